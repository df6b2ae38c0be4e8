/*
 * Shows one quote's details from the extras sent by propal_1_list and starts fetching its PDF. The
 * otherdetails extra is wrapped into a small JSON object so that the client reference, totals and
 * payment terms can be read from it, with "-" for missing or null values. Stored credentials and
 * the server link build a getpdf URL, which is passed to DownloadFile with the name
 * templatepdf.pdf. The button that opens display_pdf appears after a fixed delay.
 */
package com.dalmelin.doliapps.dalmelin.propals;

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

import com.dalmelin.doliapps.dalmelin.R;
import com.dalmelin.doliapps.dalmelin.display_pdf;

import org.json.JSONException;
import org.json.JSONObject;

public class propal_2_single extends com.dalmelin.doliapps.dalmelin.BaseApps.BaseActivity
{
    //Préférences
    private  String UnameValue,PasswordValue,DolibarrLinkValue;

    /**
     * Same preference file and keys as the list screen; they must stay identical for the stored
     * credentials to be found.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK= "DolibarLink";

    private final Handler mainHandler = new Handler();

    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue ="";

    public TextView ref, montantttc,finvalidite,etat,date,datelivraison;
    public TextView montantht,montanttva,montantttc2,conditionregelement,moderegelement,refclient;

    private static final int  MEGABYTE = 1024 * 1024;
    private void shareit()
    {

        Intent i_intent = getIntent();
        Intent i_share = new Intent();
        i_share.setAction(Intent.ACTION_SEND);
        i_share.setType("text/plain");
        String link = "http://" + i_intent.getStringExtra("id");
        i_share.putExtra(Intent.EXTRA_TEXT, "\n\n"+link);
        i_share.putExtra(Intent.EXTRA_SUBJECT, i_intent.getStringExtra("title"));
        i_share.putExtra(Intent.EXTRA_TITLE, i_intent.getStringExtra("title"));
        startActivity(Intent.createChooser(i_share, "Share by"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propal_2_single);
        Intent intent = getIntent();




        // charger la toolbar ici
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the toolbar's up arrow; its listener below closes this screen with the reverse
        // slide animation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);

            }
        });
        // Declared final so the delayed runnable and the click listener can both reach it.
        final Button showpdfbutton = (Button)findViewById(R.id.showpdfbutton);


        // Final locals so the click listener can capture id and ref; they share names with the
        // TextView fields, which is why the fields are written through this below.
        final String id = intent.getStringExtra("id");
        final String date = intent.getStringExtra("date");
        final String ref = intent.getStringExtra("ref");
        final String etat = intent.getStringExtra("etat");
        final String finvalidite = intent.getStringExtra("finvalidite");
        final String montantttc = intent.getStringExtra("montantttc");
        final String datelivraison = intent.getStringExtra("datelivraison");
        // Wraps the raw otherdetails text under the key "otherdetail" so it parses as a JSON
        // object. A null extra becomes the text null, getJSONObject then throws, and every field
        // keeps "-".
        String otherdetails="{ \"otherdetail\": "+intent.getStringExtra("otherdetails")+" }";

        // Dashes are the shown values whenever parsing fails or a field is null.
        String otherdetails_ref_client = "-";
        String otherdetails_total_ht = "-";
        String otherdetails_total_tva = "-";
        String otherdetails_mode_regelement = "-";
        String otherdetails_condition_regelement = "-";

        try
        {
            JSONObject jsonObjOtherdetails = new JSONObject(otherdetails).getJSONObject("otherdetail");

            // Android's getString returns a JSON null as the text "null", which is mapped to "-".
            // A missing key throws instead, so that field and every later one keep "-".
            otherdetails_ref_client= !"null".equals(jsonObjOtherdetails.getString("ref_client")) ? jsonObjOtherdetails.getString("ref_client") : "-";
            otherdetails_total_ht= !"null".equals(jsonObjOtherdetails.getString("total_ht")) ? jsonObjOtherdetails.getString("total_ht") : "-";
            otherdetails_total_tva= !"null".equals(jsonObjOtherdetails.getString("total_tva")) ? jsonObjOtherdetails.getString("total_tva") : "-";
            otherdetails_mode_regelement= !"null".equals(jsonObjOtherdetails.getString("mode_regelement")) ? jsonObjOtherdetails.getString("mode_regelement") : "-";
            otherdetails_condition_regelement= !"null".equals(jsonObjOtherdetails.getString("condition_regelement")) ? jsonObjOtherdetails.getString("condition_regelement") : "-";


        } catch (JSONException e) {
            // Parse errors are only logged; the screen still shows with dashes.
            e.printStackTrace();
        }
        //récupération des préférences

        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue = settings.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = settings.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);

        try
        {
            // The id is inserted as received, while the credentials are Uri-encoded just as on the
            // list screen.
            final String s_url = DolibarrLinkValue+"/custom/dalmelin/iindex.php?action=getpdf&elemtype=propals&elemid="+id+"&username="+Uri.encode(UnameValue)+"&password="+Uri.encode(PasswordValue)+"&url="+DolibarrLinkValue;

            new DownloadFile().execute(s_url, "templatepdf.pdf");
            // Showing the button is timed rather than tied to the download: after 750 ms it
            // appears and slides 10 px up over 150 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showpdfbutton.setVisibility(View.VISIBLE);
                    showpdfbutton.animate().translationY(-10).setDuration(150).setStartDelay(0);
                }
            }, 750);

        }
        catch (Exception ee)
        {
            Toast.makeText(this, "Erreur dans l'affichage du fichier", Toast.LENGTH_SHORT).show();
        }

        getSupportActionBar().setTitle("Détails du devis");
        try
        {

            // If any view lookup or setText fails, the catch below shows a dialog whose "Accueil"
            // button closes this screen.
            this.date = (TextView)findViewById(R.id.dateSingle);
            this.ref = (TextView)findViewById(R.id.refSingle);
            this.etat = (TextView)findViewById(R.id.etatSingle);
            this.finvalidite = (TextView)findViewById(R.id.finvaliditeSingle);
            this.montantttc = (TextView)findViewById(R.id.montantttcSingle);
            this.montantttc2 = (TextView)findViewById(R.id.montantttc2Single);
            this.datelivraison = (TextView)findViewById(R.id.datelivraisonSingle);

            this.refclient = (TextView)findViewById(R.id.refclientSingle);
            this.montantht = (TextView)findViewById(R.id.montanthtSingle);
            this.montanttva = (TextView)findViewById(R.id.montanttvaSingle);
            this.moderegelement = (TextView)findViewById(R.id.moderegelementSingle);
            this.conditionregelement = (TextView)findViewById(R.id.conditionregelementSingle);
            this.date.setText(date);
            this.ref.setText(ref);
            this.etat.setText(etat);
            this.finvalidite.setText(finvalidite);
            this.montantttc.setText(montantttc);
            // The total including tax is shown in two places on the layout.
            this.montantttc2.setText(montantttc);
            this.datelivraison.setText(datelivraison);
            this.refclient.setText(otherdetails_ref_client);
            this.montantht.setText(otherdetails_total_ht);
            this.montanttva.setText(otherdetails_total_tva);
            this.moderegelement.setText(otherdetails_mode_regelement);
            this.conditionregelement.setText(otherdetails_condition_regelement);


        }
        catch (Exception ee)
        {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Accueil", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            alertDialog.setTitle("");
            alertDialog.setMessage("Désolé, le contenu demandé ne peut pas être affiché");
            alertDialog.show();
        }


        // Online, opens display_pdf with the quote id and its ref as the title. Offline, the
        // button is hidden again and a toast is shown.
        showpdfbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                if(isNetworkAvailable())
                {
                    Intent intent = new Intent(propal_2_single.this, display_pdf.class);
                    intent.putExtra("id", id);
                    intent.putExtra("title", ref);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                }
                else
                {
                    showpdfbutton.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),"Pas d'internet ...",Toast.LENGTH_SHORT).show();

                }



            }
        });
    }
}
