/*
 * Second login screen that uses the same ConnexionPrefs file and keys as login, but opens
 * facture_1_list instead of the dashboard and has no empty-field check or setup guide. onCreate
 * starts facture_1_list at once when the user name, password and link are all stored, then builds
 * the form anyway. The connect button hides the keyboard, builds the identification URL and runs
 * AsyncTaskConnexion; Stream2StringConnex wraps the reply under the key Connextion and get_data
 * reads it. Only a connexion value of exactly Connect counts as success; it sets passwordAccepted
 * so the following onPause stores the password.
 */
package com.dalmelin.doliapps.dalmelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class login2 extends Activity{

    Button connectButton;
    EditText loginInput;
    EditText passwordInput;
    EditText linkInput;
    /**
     * Shown when a request starts and dismissed at the end of every get_data call.
     */
    ProgressDialog progressDialog;
    AlertDialog alertDialog;

    // PREFERENCES
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK = "DolibarLink";
    /**
     * Empty defaults make a missing key read as "", which the skip check in onCreate treats as not
     * stored.
     */
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";
    private String UnameValue;
    private String PasswordValue;
    private String DolibarrLinkValue;
    // Set when the server accepts the typed password: only then does the next pause store it.
    private boolean passwordAccepted = false;
    //PREFERENCES
    private void loadPreferences() {

        // Called from onResume: replaces the inputs with the stored values, so an unaccepted
        // password typed before a pause is lost.
        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue = settings.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = settings.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);
        loginInput.setText(UnameValue);
        passwordInput.setText(PasswordValue);
        linkInput.setText(DolibarrLinkValue);

    }
    /**
     * Runs on every pause: it always writes the user name and link, writes the password only after
     * an accepted login since the last save, then clears the flag.
     */
    private void savePreferences() {

        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = settings.edit();
        UnameValue = loginInput.getText().toString();
        PasswordValue = passwordInput.getText().toString();
        DolibarrLinkValue = linkInput.getText().toString();
        preferenceEditor.putString(PREF_UNAME, UnameValue);
        if (passwordAccepted) {
            preferenceEditor.putString(PREF_PASSWORD, PasswordValue);
        }
        passwordAccepted = false;
        preferenceEditor.putString(PREF_DOLIBARRLINK, DolibarrLinkValue);
        preferenceEditor.apply();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // PREFERENCES
        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue = settings.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = settings.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);
        Boolean disabledLoadPreferences = false;
        if ( (!"".equals(UnameValue)) && (!"".equals(PasswordValue)) && (!"".equals(DolibarrLinkValue)) && (disabledLoadPreferences == false) ){
            // facture_1_list is launched while onCreate continues, so the form is still built and
            // stays beneath it.
            Intent i = new Intent(login2.this, facture_1_list.class);
            startActivity(i);
        }

        super.onCreate(savedInstanceState);

        //Inflate L'interface graphique :
        setContentView(R.layout.login);

        // POPUP
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        loginInput = (EditText)findViewById(R.id.login);
        passwordInput = (EditText)findViewById(R.id.password);
        linkInput = (EditText)findViewById(R.id.linkdolibarr);
        connectButton = (Button) findViewById(R.id.connexionbtn);
        // Only the login field gets the colorTextHint resource for its hint.
        loginInput.setHintTextColor(getResources().getColor(R.color.colorTextHint));
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /************************************
                 * Masquer le clavier
                 * **********************************/
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard of the currently focused view before the request starts.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // There is no emptiness check here. An empty link gives a path starting with
                // /custom/dalmelin/ that new URL rejects for lack of a protocol, so get_data
                // receives an empty page and shows a connectivity toast.
                String finalURL = linkInput.getText().toString();
                Uri.Builder preURL = Uri.parse( finalURL + "/custom/dalmelin/iindex.php?action=identification" ).buildUpon();
                preURL.appendQueryParameter("username", loginInput.getText().toString());
                preURL.appendQueryParameter("password", passwordInput.getText().toString());
                preURL.appendQueryParameter("url", finalURL);
                finalURL = preURL.build().toString();
                try {
                                progressDialog = ProgressDialog.show(login2.this, "", "Chargement en cours...", true);
                                new AsyncTaskConnexion().execute(finalURL,"identification");
                            }
                            catch(Exception e){
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Erreur", Toast.LENGTH_SHORT).show();
                            }
            }
        });

    }

    /**
     * Works like the reader in login but wraps the text under Connextion, the key get_data reads
     * here; lines are joined without breaks and read errors are swallowed.
     */
    public String Stream2StringConnex(InputStream is){
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = "", page = "";

        try
        {
            while( ( line = reader.readLine() ) != null ) {
                page += line;
            }
            is.close();
        }catch(Exception e){}
        page = "{ \"Connextion\":" + page + " }";
        return page;
    }
    /**
     * Fetches the URL in the background and delivers the page to get_data through publishProgress
     * on the UI thread; the result value is unused.
     */
    public class AsyncTaskConnexion extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... urlPage) {
            String page = "";
            try{
                URL url = new URL(urlPage[0]);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                InputStream in = new BufferedInputStream (urlConnection.getInputStream());
                page = Stream2StringConnex(in);
                in.close();
                urlConnection.disconnect();
                publishProgress(page, urlPage[1]);

            }catch(Exception e){
                // A failure before reading still publishes the empty page, so get_data runs and
                // the progress dialog is dismissed.
                publishProgress(page, urlPage[1]);
            }
            return(null);
        }

        @Override
        protected void onProgressUpdate(String... progress){
            get_data(progress[0]);
        }

        @Override
        protected void onPostExecute(String result){
        }
    }
    /**
     * Success requires connexion to be exactly Connect in the first array element; any other value
     * only closes the dialog. Parse errors or missing keys show a short toast chosen by
     * isNetworkAvailable.
     */
    public void get_data(String page) {
        try{

            JSONObject jsonObject = new JSONObject(page);
            JSONArray jsonArray = jsonObject.getJSONArray("Connextion");
            JSONObject JO = jsonArray.getJSONObject(0);
            String resAuthentification = JO.getString("connexion");
            if(resAuthentification.equals("Connect")){
                // Set before startActivity because the pause caused by the launch is what stores
                // the password.
                passwordAccepted = true;
                Intent i = new Intent(login2.this, facture_1_list.class);
                startActivity(i);
            }
        }
        catch(Exception e){
            if(isNetworkAvailable()){
                Toast.makeText(getApplicationContext(), "Échec de la connexion au serveur", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "Pas d'internet ...", Toast.LENGTH_SHORT).show();
            }
        }
        // Reached on every path, including after the catch, because neither branch returns early.
        progressDialog.dismiss();
    }
    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Saves on each pause, including the one caused by launching facture_1_list after a successful
     * login.
     */
    @Override
    public void onPause(){
        super.onPause();
        savePreferences();
    }
    /**
     * Reloads the stored values into the inputs, discarding anything the last pause did not save.
     */
    @Override
    public void onResume(){
        super.onResume();
        loadPreferences();
    }
}
