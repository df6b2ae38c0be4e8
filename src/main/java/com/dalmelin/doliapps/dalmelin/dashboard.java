/*
 * Shows the main menu after login. onCreate reads the saved username, password and server link
 * from the "ConnexionPrefs" preference file and uses them to build two server requests.
 * DownloadImage saves the profile picture into a "DalmeLin" folder on external storage.
 * AsyncTaskDashboard fetches the identification reply: Stream2StringConnex wraps it as JSON,
 * get_data checks it, and savePreferencesdashboard writes the profile fields back into the same
 * preference file. Each menu tile opens its list screen, and the disconnect tile blanks the stored
 * password before returning to login.
 */
package com.dalmelin.doliapps.dalmelin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmelin.doliapps.dalmelin.BaseApps.FileDownloader;
import com.dalmelin.doliapps.dalmelin.commandes.commande_1_list;
import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;
import com.dalmelin.doliapps.dalmelin.interventions.intervention_1_list;
import com.dalmelin.doliapps.dalmelin.livraisons.livraison_1_list;
import com.dalmelin.doliapps.dalmelin.propals.propal_1_list;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class dashboard extends AppCompatActivity {
    /**
     * Name of the single preference file that holds both the login keys read in onCreate and the
     * profile keys written by savePreferencesdashboard.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME="Username";
    private static final String PREF_PASSWORD="Password";
    private static final String PREF_DOLIBARRLINK="DolibarLink";
    // For preferences user attributes
    private static final String PREF_USERNAME="UserName";
    private static final String PREF_SOCIETENAME="SocieteName";
    private static final String PREF_USERFONCTION="UserFonction";
    private static final String PREF_USEREMAIL="UserEmail";
    private static final String PREF_USERPHONE="UserPhone";
    private static final String PREF_USERFAX="UserFax";
    private static final String PREF_USERADDRESS="UserAddress";
    // Login information
    private String UnameValue;
    private String PasswordValue;
    private String DolibarrLinkValue;
    private final String DefaultUnameValue  = "";
    private final String DefaultPasswordValue = "";
    /**
     * These defaults apply when a key was never saved. With an empty link the URLs below start
     * with "/custom/...", new URL throws, the task publishes an empty string, and get_data only
     * logs the parse error.
     */
    private final String DefaultDolibarrLinkValue = "";
    private Activity activity;
    // Allow permission for reading and write in external storage
    private int STORAGE_PERMISSION_CODE = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    @Override
    public void onBackPressed() {
        // Ends the dashboard with no transition animation, unlike the tile handlers, which each
        // set a slide.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // -------------- LOAD PREFERENCES ------------------------------------
        SharedPreferences settingsConnexion = getSharedPreferences(PREFS_CONNEXION,
                MODE_PRIVATE);
        // The values are only read here, so loading them before super.onCreate needs no views.
        UnameValue = settingsConnexion.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = settingsConnexion.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue   = settingsConnexion.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);
        // ---------------------- END LOAD PREFEENCES -------------------------------------------
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature above is requested before setContentView, because window features
        // cannot be requested once content has been set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        // The permission request is asynchronous, so the picture download below starts whatever
        // the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            requestStoragePermission();

        String url_getimgprofile = DolibarrLinkValue +
                "/custom/dalmelin/iindex.php?action=getprofilepic&username="+
                Uri.encode(UnameValue)+"&password="+
                Uri.encode(PasswordValue)+"&extension="+"png"+"&url="+ DolibarrLinkValue;
        // Used only for the saved file name, so the picture lands at DalmeLin/logo.png. The
        // request above hardcodes png on its own.
        String file_extension = "png";
        // ---------- Download the user profile image
        new DownloadImage().execute(url_getimgprofile,"logo."+file_extension);

        // ---------- Dynamic LinearLayout Settings -------------------------
        final LinearLayout linear_devis = (LinearLayout) findViewById(R.id.devislinear);
        // Each id must exist in the dashboard layout, because a missing view makes findViewById
        // return null and the matching setOnClickListener below throw.
        final LinearLayout linear_facture = (LinearLayout) findViewById(R.id.factureslinear);
        final LinearLayout linear_commande = (LinearLayout) findViewById(R.id.commandeslinear);
        final LinearLayout linear_livraison = (LinearLayout) findViewById(R.id.livraisonslinear);
        final LinearLayout linear_intervention = (LinearLayout) findViewById(R.id.interventionslinear);

        final RelativeLayout relativeLayoutDeconnecter=(RelativeLayout)findViewById(R.id.deconnecterRelative);
        final RelativeLayout relativeLayoutprofile=(RelativeLayout)findViewById(R.id.profileRelative);
        // ----------------- Getting dynamic information of the connected user ---------------------
        try {
            // Same query pattern as the picture request. The reply reaches get_data through
            // onProgressUpdate on the UI thread.
            String url = DolibarrLinkValue + "/custom/dalmelin/iindex.php?action=identification&username=" + Uri.encode(UnameValue) + "&password=" + Uri.encode(PasswordValue) + "&url="+ DolibarrLinkValue;
            // This catch covers only building and starting the task; network failures are handled
            // inside doInBackground.
            new AsyncTaskDashboard().execute(url, "identification");
        }
        catch(Exception e) {
            Log.e("Constraints", "---------------------------- ERROR APP");
            e.printStackTrace();
        }
        // --------------------- EVENTS ---------------------------------------------------------------
        // Open Interface relative to your selected objects
        linear_devis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set animation to all others activities which use the dashboard.
                Animation anim1 = new AlphaAnimation(0.3f, 1.0f);
                // Fades the tapped tile from 30% to full opacity over 500 ms as feedback. The next
                // screen starts at once without waiting for the fade to end.
                anim1.setDuration(500); //You can manage the blinking time with this parameter
                v.startAnimation(anim1);
                Intent intent = new Intent(dashboard.this, propal_1_list.class);
                dashboard.this.startActivity(intent);
                // Called right after startActivity so the new screen slides in from the right.
                dashboard.this.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
            }
        });
        linear_facture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set animation to all others activities which use the dashboard.
                Animation anim1 = new AlphaAnimation(0.3f, 1.0f);
                anim1.setDuration(500); //You can manage the blinking time with this parameter
                v.startAnimation(anim1);
                // Same feedback and slide as the quotes tile, opening the invoice list.
                Intent intent = new Intent(dashboard.this, facture_1_list.class);
                dashboard.this.startActivity(intent);
                dashboard.this.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
            }
        });
        linear_commande.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set animation to all others activities which use the dashboard.
                Animation anim1 = new AlphaAnimation(0.3f, 1.0f);
                anim1.setDuration(500); //You can manage the blinking time with this parameter
                v.startAnimation(anim1);
                // Opens the order list with the same fade and slide.
                Intent intent = new Intent(dashboard.this, commande_1_list.class);
                dashboard.this.startActivity(intent);
                dashboard.this.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
            }
        });
        linear_livraison.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set animation to all others activities which use the dashboard.
                Animation anim1 = new AlphaAnimation(0.3f, 1.0f);
                anim1.setDuration(500); //You can manage the blinking time with this parameter
                v.startAnimation(anim1);
                // Opens the delivery list with the same fade and slide.
                Intent intent = new Intent(dashboard.this, livraison_1_list.class);
                dashboard.this.startActivity(intent);
                dashboard.this.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
            }
        });
        linear_intervention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set animation to all others activities which use the dashboard.
                Animation anim1 = new AlphaAnimation(0.3f, 1.0f);
                anim1.setDuration(500); //You can manage the blinking time with this parameter
                v.startAnimation(anim1);
                // Opens the intervention list with the same fade and slide.
                Intent intent = new Intent(dashboard.this, intervention_1_list.class);
                dashboard.this.startActivity(intent);
                dashboard.this.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
            }
        });
        relativeLayoutprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set animation to all others activities which use the dashboard.
                Animation anim1 = new AlphaAnimation(0.3f, 1.0f);
                anim1.setDuration(500); //You can manage the blinking time with this parameter
                v.startAnimation(anim1);
                // Opens the profile screen; this is the only tile that targets a class in this
                // package.
                Intent intent = new Intent(dashboard.this, profile.class);
                dashboard.this.startActivity(intent);
                dashboard.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
        // ------ Disconnection system
        relativeLayoutDeconnecter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set animation to all others activities which use the dashboard.
                Animation anim1 = new AlphaAnimation(0.3f, 1.0f);
                anim1.setDuration(500); //You can manage the blinking time with this parameter
                v.startAnimation(anim1);
                SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION,
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Only the password is blanked. The username, link and profile keys stay in the
                // file, and apply writes them in the background.
                editor.putString(PREF_PASSWORD, "");
                editor.apply();
                // Finishing before starting login removes the dashboard from the back stack, so
                // Back on the login screen cannot return here.
                dashboard.this.finish();
                Intent intent = new Intent(dashboard.this, login.class);
                dashboard.this.startActivity(intent);
                // Slides in the opposite direction to the tiles, marking the move back to login.
                dashboard.this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });
        // -------------------------- END EVENTS -----------------------------------------------
        this.activity = this;
        // Allow Permission Dolibarr -----------------------------
        // Check if permission is required for versions of Android >= 6
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // This path asks for storage access only when a rationale is due, the case
            // requestStoragePermission skips. The reply arrives in onRequestPermissionsResult with
            // code 1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                // MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
    }
    // ----- Asynctask to get information from dynamic link like identification
    public class AsyncTaskDashboard extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {
            // Starts empty so that a failure still publishes a string, which get_data then
            // rejects.
            String result = "";
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // Reads the whole body before closing the stream and the connection.
                result=Stream2StringConnex(in);
                in.close();
                urlConnection.disconnect();
                // The reply is handed over through publishProgress rather than returned, so
                // onProgressUpdate processes it on the UI thread and onPostExecute has nothing to
                // do.
                publishProgress(result, params[1]);
            }
            catch(Exception e) {
                // Any failure, including HTTP errors thrown by getInputStream, publishes the
                // still-empty result.
                publishProgress(result, params[1]);
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // Only the reply text is used; get_data parses it and stores the profile.
            get_data(progress[0]);
        }
    }
    /**
     * Joins lines without separators, then wraps the body as the value of key "Connexionapp". For
     * example, [{"msgerror":""}] becomes { "Connexionapp":[{"msgerror":""}] }. An empty body gives
     * { "Connexionapp": }, which fails to parse in get_data. A read error keeps whatever was read
     * so far.
     */
    public String Stream2StringConnex(InputStream is){
        String line = "";
        String rep = "";
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        try {
            while ((line = rd.readLine()) != null) {
                rep += line;
            }
            is.close();
        }catch (Exception e) {
        }
        rep="{ \"Connexionapp\":"+rep+" }";
        return rep;
    }
    // ------------------ JSON methods ----------------------
    public void get_data(String idjson) {
        // Expects an array whose first object carries msgerror and connexion. A missing key or
        // element throws JSONException, which is logged, and nothing is saved.
        try {
            JSONObject json   = new JSONObject(idjson);
            JSONArray jdata   = json.getJSONArray("Connexionapp");  // Extract "Connexionapp" array
            JSONObject e      = jdata.getJSONObject(0);
            String msg_error  = e.getString("msgerror");
            String msgCnx     = e.getString("connexion");
            // Saves only when msgerror is empty and connexion is not. For example, msgerror ""
            // with connexion "ok" stores the profile, while any non-empty msgerror skips it.
            if ( msg_error.equals("") ) {
                // Allow access for connected users
                if(!msgCnx.equals("")) {
                    String username = e.getString("username");
                    String societename = e.getString("societename");
                    String userfonction = e.getString("fonctionprofile");
                    String useremail = e.getString("emailprofile");
                    String userphone = e.getString("phoneprofile");
                    String userfax = e.getString("faxprofile");
                    String useraddress = e.getString("addressprofile");
                    // Index 0 is unused
                    String[] arraystrings = {"",username,societename,userfonction,useremail,userphone,userfax,useraddress};
                    // The profile fields go into the same preference file as the login keys.
                    this.savePreferencesdashboard(arraystrings);
                }
            }
        }catch (Exception ee) {
            Log.e("Constraints", "---------------------------- ERROR APP");
            ee.printStackTrace();
        }
    }
    /*
        This task downloads the user profile image to external storage
    */
    public class DownloadImage extends AsyncTask<String,Void,Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // strings[0] is the request URL and strings[1] the file name inside the DalmeLin
            // folder.
            String URL = strings[0];
            String FileName = strings[1];
            try {
                File root = Environment.getExternalStorageDirectory();
                File file = new File(root,"DalmeLin");
                // The return value is not checked; when the folder already exists, mkdir returns
                // false and the code goes on.
                file.mkdir();
                File outputFile = new File(file,FileName);
                // Returns false when the file already exists; the download still targets the same
                // File.
                outputFile.createNewFile();
                FileDownloader.downloadFile(URL, outputFile);
            } catch (IOException e) {
                // Only IOException is caught; the failure is printed and the task ends without a
                // file.
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Skips the request when the system says a rationale should be shown; onCreate covers that
     * case.
     */
    private void requestStoragePermission() {
        // Ask for the permission unless an explanation should be shown first
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
    }
    /**
     * Because both codes are 1, replies to either request arrive here. An empty grantResults, as
     * happens when the request is interrupted, is reported as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE) {
            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Displaying a toast
                Toast.makeText(this, "Permission accordée", Toast.LENGTH_SHORT).show();
            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(this, "Permission refusée", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Reads indices 1 to 7 into their keys. A shorter array throws before apply is reached, so
     * nothing is written and the error is logged.
     */
    private void savePreferencesdashboard(String[] arraystrings){
        try {
            // Save the user preferences as the used user
            SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION,
                    MODE_PRIVATE);
            SharedPreferences.Editor editor=settings.edit();
            // Store all returned information in the preferences
            editor.putString(PREF_USERNAME, arraystrings[1]);
            editor.putString(PREF_SOCIETENAME, arraystrings[2]);
            editor.putString(PREF_USERFONCTION, arraystrings[3]);
            editor.putString(PREF_USEREMAIL, arraystrings[4]);
            editor.putString(PREF_USERPHONE, arraystrings[5]);
            editor.putString(PREF_USERFAX, arraystrings[6]);
            editor.putString(PREF_USERADDRESS, arraystrings[7]);
            editor.apply();
        }
        catch(Exception e) {
            Log.e("Constraints", "---------------------------- ERROR APP");
            e.printStackTrace();
        }
    }
}
