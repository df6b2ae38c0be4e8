/*
 * Shows the PDF stored at DalmeLin/templatepdf.pdf on external storage, with the "title" intent
 * extra as its heading. When the file is missing, or opening it throws, the layout and the viewer
 * are hidden and a message view is shown in their place. The toolbar's up arrow closes the screen
 * with a slide back to the left.
 */
package com.dalmelin.doliapps.dalmelin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelin.doliapps.dalmelin.BaseApps.BaseActivity;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class display_pdf extends BaseActivity {

    PDFView pdfView;
    public LinearLayout mainlayout_displaypdf;
    public TextView notexistfilemsg;

    @Override
    public void onBackPressed() {
        // Back keeps the default behaviour, with none of the custom slide used by the toolbar
        // arrow.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_pdf);
        Intent intent = this.getIntent();
        // This is used for Action bar in the header part
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display_pdf.this.finish();
                display_pdf.this.overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                }
        });
        String title = intent.getStringExtra("title");
        getSupportActionBar().setTitle(title);
        notexistfilemsg=(TextView)findViewById(R.id.notexistfilemsg);
        mainlayout_displaypdf=(LinearLayout)findViewById(R.id.mainlayout_displaypdf);
        try {
            // The path is fixed, so the screen always shows whichever file was last saved there,
            // whatever the title says.
            File pdffile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DalmeLin/templatepdf.pdf");
            pdfView = (PDFView) findViewById(R.id.pdfView);
            // Loading starts only after the file has been found; otherwise the message replaces
            // the viewer.
            if(pdffile.exists()) {
                pdfView.fromFile(pdffile).load();
            }
            else {
                findViewById(R.id.mainlayout_displaypdf).setVisibility(View.GONE);
                findViewById(R.id.pdfView).setVisibility(View.GONE);
                findViewById(R.id.notexistfilemsg).setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e) {
                    // Same fallback as a missing file, used when the lookup or loading throws.
                    findViewById(R.id.mainlayout_displaypdf).setVisibility(View.GONE);
                    findViewById(R.id.pdfView).setVisibility(View.GONE);
                    findViewById(R.id.notexistfilemsg).setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }
}
