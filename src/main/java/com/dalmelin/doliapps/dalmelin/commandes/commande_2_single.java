/*
 * Shows one order's details from the extras sent by commande_1_list and offers its PDF. onCreate
 * parses the otherdetails extra as JSON to fill the customer reference, totals and payment fields,
 * using "-" for any field it cannot read. It then reads the stored credentials, builds a getpdf
 * request for the order id and hands it to DownloadFile with the name "templatepdf.pdf". After 750
 * ms the PDF button appears; tapping it opens display_pdf with the order id and reference when
 * isNetworkAvailable() returns true, and otherwise hides the button.
 */
package com.dalmelin.doliapps.dalmelin.commandes;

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

public class commande_2_single extends BaseActivity{

    /**
     * Bound in onCreate through this., because local Strings there with the same names hide these
     * fields.
     */
    public TextView date;
    public TextView ref;
    public TextView etat;
    public TextView dateprevuelivr;
    public TextView montantttc;
    public TextView montantttc2;
    public TextView delailivraison;
    public TextView refclient;
    public TextView montantht;
    public TextView montanttva;
    public TextView moderegelement;
    public TextView conditionregelement;
    Handler handler = new Handler();
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";
    /**
     * Same preference file and keys as commande_1_list, so both screens read the credentials saved
     * by the login flow.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK = "DolibarLink";
    private String UnameValue;
    private String PasswordValue;
    private String DolibarrLinkValue;


    private void shareit() {
        Intent request =  getIntent();
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "";
        String ShareLink = "http://"+request.getStringExtra("id");
        shareBody = "\n\n"+ShareLink;
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, request.getStringExtra("title"));
        sharingIntent.putExtra(Intent.EXTRA_TITLE, request.getStringExtra("title"));
        startActivity(Intent.createChooser(sharingIntent, "Share by"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commande_2_single);
        Intent request = getIntent();

        Toolbar    toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow closes the screen with the reverse slide of the one used to open
        // it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

        final Button pdfButton = (Button) findViewById(R.id.showpdfbutton );

        String elemId = request.getStringExtra("id");
        String date = request.getStringExtra("date");
        String ref = request.getStringExtra("ref");
        String etat = request.getStringExtra("etat");
        String dateprevuelivr = request.getStringExtra("dateprevuelivr");
        String montantttc = request.getStringExtra("montantttc");
        String delailivraison = request.getStringExtra("delailivraison");


        // Wraps the raw extra so that any JSON text can be parsed. Example: an object extra passes
        // getJSONObject below, while a missing extra yields { "otherdetail": null }, which throws,
        // leaving all five values at "-".
        String OtherDetails = "{ \"otherdetail\": "+request.getStringExtra("otherdetails")+" }";
        String ref_clientValue = "-";
        String totalhtValue = "-";
        String totaltvaValue = "-";
        String moderegelementValue = "-";
        String conditionregelementValue = "-";
        try {
            JSONObject jsonObjOtherdetails = new JSONObject(OtherDetails).getJSONObject("otherdetail");
            // A JSON null reads back as the text "null" and is treated as absent. A missing key
            // throws and skips the remaining fields, so fields read before it keep their values
            // and later ones stay "-".
            if(!"null".equals(jsonObjOtherdetails.getString("ref_client"))){ref_clientValue = jsonObjOtherdetails.getString("ref_client");}
            if(!"null".equals(jsonObjOtherdetails.getString("total_ht"))){totalhtValue =jsonObjOtherdetails.getString("total_ht");}
            if(!"null".equals(jsonObjOtherdetails.getString("total_tva"))){totaltvaValue =jsonObjOtherdetails.getString("total_tva");}
            if(!"null".equals(jsonObjOtherdetails.getString("mode_regelement"))){moderegelementValue =jsonObjOtherdetails.getString("mode_regelement");}
            if(!"null".equals(jsonObjOtherdetails.getString("condition_regelement"))){conditionregelementValue =jsonObjOtherdetails.getString("condition_regelement");}
        }catch (JSONException e){
            e.printStackTrace();
        }

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);

        UnameValue = settings.getString(PREF_UNAME, "");
        PasswordValue = settings.getString(PREF_PASSWORD, "");
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, "");

        try {
            // The order id is appended without encoding; only the username and password go through
            // Uri.encode.
            final String url = DolibarrLinkValue+"/custom/dalmelin/iindex.php?action=getpdf&elemtype=commandes&elemid="+elemId
                    +"&username="+Uri.encode(UnameValue)+"&password="+Uri.encode(PasswordValue)+"&url="+DolibarrLinkValue;
            new DownloadFile().execute(url, "templatepdf.pdf");

            // The 750 ms delay is fixed and is not tied to the download finishing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pdfButton.setVisibility(View.VISIBLE);
                    // Lifts the button 10 pixels over 150 ms as it appears.
                    pdfButton.animate().translationY(-10).setDuration(150  ).setStartDelay(0);
                }
            }, 750 );

        } catch (Exception e) {
            Toast.makeText(this, "Erreur dans l'affichage du fichier", Toast.LENGTH_SHORT).show();
        }

        getSupportActionBar().setTitle("Détails de la commande");

        try {
            this.date = (TextView) findViewById(R.id.dateSingle);
            this.ref = (TextView) findViewById(R.id.refSingle);
            this.etat = (TextView) findViewById(R.id.etatSingle);
            this.dateprevuelivr = (TextView) findViewById(R.id.dateprevuelivrSingle);
            this.montantttc = (TextView) findViewById(R.id.montantttcSingle);
            this.montantttc2 = (TextView) findViewById(R.id.montantttc2Single);
            this.delailivraison = (TextView) findViewById(R.id.delailivraisonSingle);
            this.refclient = (TextView) findViewById(R.id.refclientSingle);
            this.montantht = (TextView) findViewById(R.id.montanthtSingle);
            this.montanttva = (TextView) findViewById(R.id.montanttvaSingle);
            this.moderegelement = (TextView) findViewById(R.id.moderegelementSingle);
            this.conditionregelement = (TextView) findViewById(R.id.conditionregelementSingle);

            this.date.setText(date);
            this.ref.setText(ref);
            this.etat.setText(etat);
            this.dateprevuelivr.setText(dateprevuelivr);
            this.montantttc.setText(montantttc);
            // The TTC amount is shown in two places on the detail layout.
            this.montantttc2.setText(montantttc);
            this.delailivraison.setText(delailivraison);
            this.refclient.setText(ref_clientValue);
            this.montantht.setText(totalhtValue);
            this.montanttva.setText(totaltvaValue);
            this.moderegelement.setText(moderegelementValue);
            this.conditionregelement.setText(conditionregelementValue);
        }catch (Exception e){
            // When any view is missing or binding fails, this dialog replaces the details, and its
            // Accueil button also finishes the screen.
            AlertDialog dialog = new AlertDialog.Builder(commande_2_single.this).create();
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Accueil", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();finish();
                } });
            dialog.setTitle("");
            dialog.setMessage("Désolé, le contenu demandé ne peut pas être affiché");
            dialog.show();
        }

        // elemId and ref are captured from the extras read above, and ref becomes display_pdf's
        // title.
        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable()){
                    Intent titleIntent = new Intent(commande_2_single.this, display_pdf.class);
                    titleIntent.putExtra("id",elemId);
                    titleIntent.putExtra("title",ref);
                    startActivity(titleIntent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }else{
                    // Without network the button is hidden and does not come back until the screen
                    // is opened again.
                    pdfButton.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),"Pas d'internet ...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


}
