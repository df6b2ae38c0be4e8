/*
 * Shows the details of one delivery note, taken from the Intent extras that livraison_1_list puts
 * in, and prepares its PDF. The otherdetails extra is raw JSON text; it is wrapped in an object so
 * its etat2 value can be read as the customer reference, which defaults to "-". Credentials from
 * shared preferences build a getpdf request that is passed to DownloadFile with the file name
 * templatepdf.pdf. After 750 ms the PDF button is revealed, and tapping it opens display_pdf with
 * the note's id and ref when a network is available.
 */
package com.dalmelin.doliapps.dalmelin.livraisons;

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

public class livraison_2_single extends BaseActivity  {

    public TextView date;
    public TextView ref;
    public TextView etat;
    public TextView ref_commande;
    public TextView ref_expedition;
    public TextView etat2;
    public TextView ref_customer;

    public TextView montantht,montanttva,conditionregelement,moderegelement;
    private String UnameValue,PasswordValue,DolibarrLinkValue;
    private static final String PREFS_CONNEXION = "ConnexionPrefs" ;
    private static final String PREF_UNAME = "Username"  ;
    private static final String PREF_PASSWORD = "Password"  ;
    private static final String PREF_DOLIBARRLINK = "DolibarLink"  ;

    //Default

    private static final int  MEGABYTE = 1024 * 1024 ;
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";


    Handler updateBarHandler = new Handler();




    private void shareit()
    {
        Intent intent = getIntent();
        Intent sendIntent = new Intent();
        String linkToSend="http://"+intent.getStringExtra("id");
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, ("\n\n" +linkToSend));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,   intent.getStringExtra("title"));
        sendIntent.putExtra(Intent.EXTRA_TITLE,   intent.getStringExtra("title"));
        startActivity(Intent.createChooser(sendIntent, "Share by"));


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.livraison_2_single);

        Intent intent = getIntent();

        /***__________ Menu creating _______***/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar's up arrow closes this screen with the reverse slide animation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish(); overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);  }
        });

        final Button showpdfbutton = (Button)findViewById(R.id.showpdfbutton);




        // Keys match those put by livraison_1_list; a missing extra reads as null.
        final String id             = intent.getStringExtra("id");
        final String date           = intent.getStringExtra("date");
        final String ref            = intent.getStringExtra("ref");
        final String etat           = intent.getStringExtra("etat");
        final String ref_commande   = intent.getStringExtra("ref_commande");
        final String ref_expedition = intent.getStringExtra("ref_expedition");
        // Shown as the customer reference unless otherdetails supplies a usable etat2.
        String ref_customer="-";


        // For example, otherdetails {"etat2":"C123"} becomes { "otherdetail": {"etat2":"C123"} }
        // and gives "C123". A null extra becomes { "otherdetail": null }, and getJSONObject then
        // throws, which leaves "-".
        String otherdetails = intent.getStringExtra("otherdetails");

        // Wrap the raw details so they can be read as a JSON object
        String str = "{ \"otherdetail\": "+otherdetails+" }";



        JSONObject reader = null;

        JSONObject pinfo;
        try {

            reader = new JSONObject(str);
            pinfo = reader.getJSONObject("otherdetail");

            // A JSON null reads back through getString as the text "null", which is skipped so the
            // "-" stays.
            if(!"null".equals(pinfo.getString("etat2"))){
            ref_customer = pinfo.getString("etat2");
        }

        } catch (JSONException e) {
            e.printStackTrace();
        }

                /** Get connexion params **/
        SharedPreferences PrefConnexion = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue = PrefConnexion.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = PrefConnexion.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = PrefConnexion.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);

        // Show PDF vership
        String filetoshow = "templatepdf.pdf";

        try {

            // Requests the PDF of type livraisons for this note's id, passing the stored username
            // and password URL-encoded.
            String url = DolibarrLinkValue + "/custom/dalmelin/iindex.php?action=getpdf&elemtype=livraisons&elemid="+id+"&username="+Uri.encode(UnameValue)+"&password="+Uri.encode(PasswordValue)+"&url="+DolibarrLinkValue;
            new DownloadFile().execute(url, filetoshow);

            final Handler handler = new Handler();

            // The button appears after a fixed 750 ms delay; the delay does not wait for the
            // download to finish.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    showpdfbutton.setVisibility(View.VISIBLE);
                    showpdfbutton.animate().translationY(-10).setDuration(150).setStartDelay(0);
                }
            }, 750);



        } catch (Exception e) {
            Toast.makeText(this, "Erreur dans l'affichage du fichier", Toast.LENGTH_SHORT).show();
        }





        getSupportActionBar().setTitle("Détails du bon de livraison");

        // If any view lookup or setText throws, the catch shows a dialog whose only button closes
        // this screen.
        try {


            this.date            = (TextView) findViewById(R.id.dateSingle);
            this.ref             = (TextView) findViewById(R.id.refSingle);
            this.etat           = (TextView) findViewById(R.id.etatSingle);
            this.ref_commande    = (TextView) findViewById(R.id.ref_commandeSingle);
            this.ref_expedition  = (TextView) findViewById(R.id.ref_expeditionSingle);
            this.etat2             = (TextView) findViewById(R.id.etat2Single);
            this.ref_customer    = (TextView) findViewById(R.id.ref_customerSingle);


            this.date.setText(date);
            this.ref.setText(ref);
            this.etat.setText(etat);
            this.ref_commande.setText(ref_commande);
            this.ref_expedition.setText(ref_expedition);
            this.etat2.setText(etat);
            this.ref_customer.setText(ref_customer);

        }
        catch (Exception e){

            AlertDialog alertDialog = new AlertDialog.Builder(livraison_2_single.this).create();

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Accueil", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss(); finish();}
            });

            alertDialog.setTitle("");
            alertDialog.setMessage("Désolé, le contenu demandé ne peut pas être affiché");
            alertDialog.show();

        }



        //end of ui creating process







        showpdfbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a network the button is hidden and a toast is shown; otherwise
                // display_pdf receives the id, with the ref as its title.
                if (isNetworkAvailable()) {
                    Intent intent = new Intent(livraison_2_single.this, display_pdf.class);

                    intent.putExtra("id", id);
                    intent.putExtra("title", ref);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {

                    showpdfbutton.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Pas d'internet ...", Toast.LENGTH_SHORT).show();
                }
            }
        });



    }


    }
