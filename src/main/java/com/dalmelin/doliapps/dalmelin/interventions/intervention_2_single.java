/*
 * Shows one intervention passed in by the list screen and offers its PDF. onCreate reads the
 * intent extras and parses the "otherdetails" JSON text for the full description, falling back to
 * "-". It then starts a DownloadFile task for the PDF URL built from the stored credentials and
 * fills the text views. A short delay later it reveals the PDF button, which opens display_pdf
 * when a network connection is available.
 */
package com.dalmelin.doliapps.dalmelin.interventions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelin.doliapps.dalmelin.BaseApps.BaseActivity;
import com.dalmelin.doliapps.dalmelin.R;
import com.dalmelin.doliapps.dalmelin.display_pdf;

import org.json.JSONException;
import org.json.JSONObject;

public class intervention_2_single extends BaseActivity {

    Handler handler = new Handler();
    private static final int MEGABYTE = 1024 * 1024;
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK = "DolibarLink";
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";
    private String UnameValue, PasswordValue,DolibarrLinkValue;


    public TextView description;
    public TextView montantht;
    public TextView montanttva;
    public TextView ref;
    public TextView interduration;
    public TextView etat;
    public TextView etat2;
    public TextView ref_customer;
    public TextView date;
    public TextView moderegelement;
    public TextView conditionregelement;


    private void shareit() {
        Intent i = getIntent();


        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        String url="http://"+i.getStringExtra("id");
        share.putExtra(Intent.EXTRA_TEXT, "\n\n"+url);
        share.putExtra(Intent.EXTRA_SUBJECT, i.getStringExtra("title"));
        share.putExtra(Intent.EXTRA_TITLE,i.getStringExtra("title"));
        startActivity(Intent.createChooser(share, "Share by"));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        setContentView(R.layout.intervention_2_single);

        Intent i = getIntent();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

        final Button showpdfbutton = (Button)findViewById(R.id.showpdfbutton);
        final String id                          = i.getStringExtra("id");
        final String refValue                    = i.getStringExtra("ref");
        final String etatValue                   = i.getStringExtra("etat");

        final String interdurationValue          = i.getStringExtra("interduration");

        // The extra holds the raw JSON text of the record's details, so it is wrapped as the value
        // of an "otherdetail" key to be parsed as one object; for example
        // {"descriptioncomplet":"Pompe"} becomes { "otherdetail": {"descriptioncomplet":"Pompe"} }
        // and yields "Pompe".
        String desc_string =  i.getStringExtra("otherdetails");
        desc_string = "{ \"otherdetail\": "+desc_string+" }";
        // Stays "-" when the extra is missing (the wrapped text then has null, and getJSONObject
        // throws), when the key is absent, or when the value is null.
        String descriptionValue = "-";
        try {
                JSONObject jsonObject = new JSONObject(desc_string);
                JSONObject object = jsonObject.getJSONObject("otherdetail");
                // Android's getString turns a JSON null into the string "null", so this test also
                // catches a null description.
                if ( !"null".equals(object.getString("descriptioncomplet")) ) {
                    descriptionValue = object.getString("descriptioncomplet");
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue = prefs.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = prefs.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = prefs.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);


        try {

                // Same credential encoding as the list request, with the action switched to getpdf
                // and the intervention id passed as elemid.
                final String url = DolibarrLinkValue + "/custom/dalmelin/iindex.php?action=getpdf&elemtype=interventions&elemid="+id+"&username=" + Uri.encode(UnameValue) + "&password=" + Uri.encode(PasswordValue)+"&url="+DolibarrLinkValue;
                DownloadFile downloadFile = new DownloadFile();
                // DownloadFile takes the URL and the file name "templatepdf.pdf" as its two
                // arguments.
                downloadFile.execute(url, "templatepdf.pdf");
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    public void run() {
                        showpdfbutton.setVisibility(View.VISIBLE);
                        showpdfbutton.animate().translationY(-10).setDuration(150).setStartDelay(0);
                    }
                };
                // The button appears after a fixed 750 ms and slides up 10 pixels; this is timed,
                // not tied to the download finishing.
                handler.postDelayed(runnable, 750);

        } catch (Exception e) {
            Toast.makeText(intervention_2_single.this, "Erreur dans l'affichage du fichier" , Toast.LENGTH_SHORT).show();
        }

        getSupportActionBar().setTitle("Détails de l'intervention");

        try{
                // ini textview
                ref                   = (TextView) findViewById(R.id.refSingle);
                etat                  = (TextView) findViewById(R.id.etatSingle);
                description           = (TextView) findViewById(R.id.descriptionSingle);
                interduration         = (TextView) findViewById(R.id.interdurationSingle);
                etat2                 = (TextView) findViewById(R.id.etat2Single);
                ref_customer          = (TextView) findViewById(R.id.ref_customerSingle);

                // set text from the intent extras
                ref.setText(refValue);
                etat.setText(etatValue);
                description.setText(descriptionValue);
                interduration.setText(interdurationValue);
                etat2.setText(etatValue);



        } catch (Exception e) {
            // If any view lookup or setText fails, the user gets a dialog whose single "Accueil"
            // button dismisses it and closes this screen.
            final AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Accueil", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.setTitle("");
            alertDialog.setMessage( "Désolé, le contenu demandé ne peut pas être affiché" );
            alertDialog.show();
        }



        showpdfbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Offline, the button is hidden and a toast is shown instead of opening
                        // the viewer; online, display_pdf gets the id and the ref as its title.
                        if ( isNetworkAvailable() ) {
                            final Intent itemintent = new Intent(intervention_2_single.this, display_pdf.class);
                            itemintent.putExtra("id", id);
                            itemintent.putExtra("title", refValue);
                            startActivity(itemintent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        } else {
                            showpdfbutton.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Pas d'internet ...", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

    }

}
