/*
 * Login screen that keeps the user name, the server link and, once the server has accepted it, the
 * password in the private ConnexionPrefs file, and opens the dashboard. On creation it reads the
 * stored values. When all three are non-empty it starts the dashboard at once, and it always shows
 * a setup guide dialog. The connect button builds an identification URL from the three inputs and
 * hands it to AsyncTaskConnexion; the fetched text is wrapped by Stream2StringConnex and parsed on
 * the UI thread by get_data. A successful reply sets passwordAccepted, so the pause that follows
 * the dashboard launch stores the password through savePreferences, and onResume refills the
 * inputs from the file.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class login extends Activity{

    /**
     * Bound in onCreate after setContentView; loadPreferences and savePreferences read them, which
     * works because onResume and onPause always come after onCreate.
     */
    Button connectButton;
    EditText loginInput;
    EditText passwordInput;
    EditText linkInput;
    /**
     * Created each time the connect button starts a request and dismissed by get_data; it stays
     * null until the first request.
     */
    ProgressDialog progressDialog;
    AlertDialog alertDialog;

    // Onglet Accès
    ImageView accessImage;
    /**
     * Full-size image opened by tapping the small access image; its visibility also decides what
     * the back button does.
     */
    ImageView accessImageLarge;

    // PREFERENCES
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    /**
     * Keys inside ConnexionPrefs; login2 reads and writes the same file with the same keys.
     */
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK = "DolibarLink";
    /**
     * Empty defaults make a missing key read as "", which is exactly what the skip check in
     * onCreate tests against.
     */
    final private String DefaultUnameValue = "";
    final private String DefaultPasswordValue = "";
    final private String DefaultDolibarrLinkValue = "";
    private String UnameValue;
    private String PasswordValue;
    private String DolibarrLinkValue;
    // Set when the server accepts the typed password: only then does the next pause store it.
    private boolean passwordAccepted = false;

    //PROFILE UTILISATEUR
    private static final String PREF_USERNAME = "UserName";
    /**
     * Profile keys in the same preference file; this class only reads them, in onCreate.
     */
    private static final String PREF_SOCIETENAME = "SocieteName";
    private static final String PREF_USERFONCTION = "UserFonction";
    private static final String PREF_USEREMAIL = "UserEmail";
    private static final String PREF_USERPHONE = "UserPhone";
    private static final String PREF_USERFAX = "UserFax";
    private static final String PREF_USERADDRESS = "UserAddress";
    private String UserNameValue;
    private String SocieteNameValue;
    private String UserFonctionValue;
    private String UserEmailValue;
    private String UserPhoneValue;
    private String UserFaxValue;
    private String UserAddressValue;
    final private String DefaultUserNameValue = "";
    final private String DefaultSocieteNameValue = "";
    final private String DefaultUserFonctionValue = "";
    final private String DefaultUserEmailValue = "";
    final private String DefaultUserPhoneValue = "";
    final private String DefaultUserFaxValue = "";
    final private String DefaultUserAddressValue = "";

    //PREFERENCES
    private void loadPreferences(String uname, String upassword) {
        // Called from onResume: overwrites whatever is in the inputs with the stored values, so a
        // password that was typed but never accepted comes back as the previously stored one, or
        // empty.
        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue = settings.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = settings.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);
        loginInput.setText(UnameValue);
        passwordInput.setText(PasswordValue);
        linkInput.setText(DolibarrLinkValue);
    }
    /**
     * Writes the inputs only when data[0] is null, which is how onPause calls it; with any other
     * first element the editor is applied with no changes. The password key is written only if
     * get_data flagged an accepted login since the last save, and the flag is then cleared.
     * Example: a wrong password gets a msgerror reply, so the pause stores the user name and link
     * while the old password stays.
     */
    private void savePreferences(String[] data) {
        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = settings.edit();
        if (data[0] == null){
            UnameValue = loginInput.getText().toString();
            PasswordValue = passwordInput.getText().toString();
            DolibarrLinkValue = linkInput.getText().toString();
            preferenceEditor.putString(PREF_UNAME, UnameValue);
            if (passwordAccepted) {
                preferenceEditor.putString(PREF_PASSWORD, PasswordValue);
            }
            passwordAccepted = false;
            preferenceEditor.putString(PREF_DOLIBARRLINK, DolibarrLinkValue);
        }
        // apply() writes the file asynchronously and reports no failure.
        preferenceEditor.apply();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // PREFERENCES
        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        // In this class the password key is written only after an accepted login, so the skip
        // below needs an earlier successful connection.
        UnameValue = settings.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = settings.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);
        UserNameValue = settings.getString(PREF_USERNAME, DefaultUserNameValue);
        SocieteNameValue = settings.getString(PREF_SOCIETENAME, DefaultSocieteNameValue);
        UserFonctionValue = settings.getString(PREF_USERFONCTION, DefaultUserFonctionValue);
        UserEmailValue = settings.getString(PREF_USEREMAIL, DefaultUserEmailValue);
        UserPhoneValue = settings.getString(PREF_USERPHONE, DefaultUserPhoneValue);
        UserFaxValue = settings.getString(PREF_USERFAX, DefaultUserFaxValue);
        UserAddressValue = settings.getString(PREF_USERADDRESS, DefaultUserAddressValue);

        // Manuel d'installation
        if ( (!"".equals(UnameValue)) && (!"".equals(PasswordValue)) && (!"".equals(DolibarrLinkValue)) ){
            // This activity is not finished, so it keeps building its layout and remains in the
            // back stack under the dashboard.
            Intent i = new Intent(login.this, dashboard.class);
            startActivity(i);
        }

        // Any exception from the guide dialog is logged and reported with a short "Erreur" toast
        // instead of aborting onCreate.
        try {
            // Affichage d'une popup avec le manuel d'installation
            showInformationDetails();
        } catch (Exception e) {
            Log.e("Constraints", "---------------------------- ERROR APP");
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Erreur", Toast.LENGTH_SHORT).show();
        }


        // FULLSCREEN
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature and the fullscreen flag are applied before setContentView, because
        // window features must be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Onglet ACCES
        this.accessImage = (ImageView) findViewById(R.id.imgliendacces);
        this.accessImageLarge = (ImageView) findViewById(R.id.imgliendacces2);
        // Tapping the small image opens the large one, and tapping the large one hides it again;
        // onBackPressed also closes it.
        accessImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accessImageLarge.setImageResource(R.drawable.lienacces);
                accessImageLarge.setVisibility(View.VISIBLE);
            }
        });
        accessImageLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accessImageLarge.setVisibility(View.GONE);
            }
        });

        // POPUP
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // IDENTIFICATION
        loginInput = (EditText)findViewById(R.id.login);
        passwordInput = (EditText)findViewById(R.id.password);
        linkInput = (EditText)findViewById(R.id.linkdolibarr);
        connectButton = (Button) findViewById(R.id.connexionbtn);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Any empty field stops here with a toast and sends no request;
                    // whitespace-only values still pass.
                    if( ("".equals(loginInput.getText().toString()) ) || ("".equals(passwordInput.getText().toString()) ) || ("".equals(linkInput.getText().toString()) )) {
                        Toast.makeText(getApplicationContext(), "Veuillez remplir tous les champs", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        String finalURL = linkInput.getText().toString();
                        // The link is used as a prefix. For a link L the request becomes
                        // L/custom/dalmelin/iindex.php?action=identification followed by encoded
                        // username, password and url parameters, where url repeats L.
                        Uri.Builder preURL = Uri.parse( finalURL + "/custom/dalmelin/iindex.php?action=identification" ).buildUpon();
                        preURL.appendQueryParameter("username", loginInput.getText().toString());
                        preURL.appendQueryParameter("password", passwordInput.getText().toString());
                        preURL.appendQueryParameter("url", finalURL);
                        finalURL = preURL.build().toString();
                        // The dialog stays up until get_data dismisses it.
                        progressDialog = ProgressDialog.show(login.this, "", "Chargement en cours...", true);
                        // The second argument travels to onProgressUpdate, but only the page is
                        // used there.
                        new AsyncTaskConnexion().execute(finalURL, "identification");
                    }
                }
                catch(Exception e){
                        Log.e("Constraints", "---------------------------- ERROR APP");
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Erreur", Toast.LENGTH_SHORT).show();
                    }
            }
        });

    }
    /**
     * Back first closes the enlarged image and drops its drawable; only when the image is hidden
     * does back leave the screen.
     */
    @Override
        public void onBackPressed() {
            if(accessImageLarge.getVisibility() == View.VISIBLE){
                accessImageLarge.setImageDrawable(null);
                accessImageLarge.setVisibility(View.GONE);
            }
            else {
                super.onBackPressed();
            }
        }

        /**
         * Joins all lines without their line breaks, then wraps the text as the value of key
         * Connexionapp, so a top-level JSON array can be read as an object field. Example: a reply
         * [{"msgerror":"","connexion":"1"}] becomes {
         * "Connexionapp":[{"msgerror":"","connexion":"1"}] }. A read error is swallowed and the
         * partial text is wrapped.
         */
        public String Stream2StringConnex(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "", page = "";

            try {
                while ((line = reader.readLine()) != null) {
                    page += line;
                }
                is.close();
            } catch (Exception e) {
            }
            page = "{ \"Connexionapp\":" + page + " }";
            return page;
        }
        /**
         * Fetches the URL off the UI thread and passes the text to get_data through
         * publishProgress, so parsing and UI changes run on the UI thread; doInBackground returns
         * null and onPostExecute does nothing.
         */
        public class AsyncTaskConnexion extends AsyncTask<String, String, String> {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... urlPage) {
                String page = "";
                try {
                    URL url = new URL(urlPage[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    page = Stream2StringConnex(in);
                    in.close();
                    urlConnection.disconnect();
                    publishProgress(page, urlPage[1]);

                } catch (Exception e) {
                    // When the failure comes before the page is read, the empty string is
                    // published. It cannot be parsed, so get_data takes its catch branch, closes
                    // the dialog and shows a connectivity toast.
                    publishProgress(page, urlPage[1]);
                }
                return (null);
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                get_data(progress[0]);
            }


            @Override
            protected void onPostExecute(String result) {
            }
        }

        /**
         * Reads the first element of the wrapped array. An empty msgerror with an empty connexion
         * only closes the dialog and shows no message. A non-empty msgerror is shown as a long
         * toast. Missing keys, an empty array or unparsable text land in the catch.
         */
        public void get_data(String page) {
            try {

                JSONObject jsonObject = new JSONObject(page);
                JSONArray jsonArray = jsonObject.getJSONArray("Connexionapp");
                JSONObject JO = jsonArray.getJSONObject(0);
                String resAuthentification = JO.getString("msgerror");
                if ("".equals(resAuthentification)) {
                    String connexion = JO.getString("connexion");
                    if ( ! "".equals(connexion) ) {
                        // Set before startActivity because the pause caused by the launch is what
                        // stores the password.
                        passwordAccepted = true;
                        Intent i = new Intent(login.this, dashboard.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                    progressDialog.dismiss();
                }
                else {
                    Toast.makeText(getApplicationContext(),resAuthentification,Toast.LENGTH_LONG).show();
                    if (!"".equals(progressDialog) && progressDialog.isShowing()){progressDialog.dismiss();}
                    return;
                }
            }
            catch (Exception e) {
                    if (!"".equals(progressDialog) && progressDialog.isShowing()){progressDialog.dismiss();}
                    Log.e("Constraints", "---------------------------- ERROR APP");
                    e.printStackTrace();
                    // With an active, connected network the failure is blamed on the server;
                    // otherwise on missing internet.
                    if(isNetworkAvailable()){
                        Toast.makeText(getApplicationContext(), "Échec de la connexion au serveur", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Pas d'internet ...", Toast.LENGTH_LONG).show();
                    }
                }
        }

    /**
     * Opens a fixed web page in whichever app handles ACTION_VIEW. The View parameter lets it
     * serve as a click handler, and startActivity throws if no app can handle the intent.
     */
    public void goToModuleInDolistore(View view) {
        Uri uri = Uri.parse("https://www.dolistore.com/fr/modules/1088-dolibarr-mobile.html");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }
    /**
     * Builds and shows a five-step setup guide; onCreate calls it every time, even when it has
     * just launched the dashboard.
     */
    private void showInformationDetails() {
        String messageInformation =
                "\n1 - Acheter le module 'Dolibarr Mobile' chez Dolistore.\n\n" +
                        "2 - Activer le module depuis votre interface de gestion des modules Dolibarr.\n\n" +
                        "3 - Activer le module 'API/Web services (serveur REST)'.\n\n" +
                        "4 - Générer 'Clé pour l'API' dans votre profile 'Utilisateur' puis sauvegarder.\n\n" +
                        "5 - Se connecter à l'application Mobile avec vos informations.\n";

        new AlertDialog.Builder(this).setTitle("Manuel d'installation").setMessage(messageInformation)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * True only when an active network exists and reports itself connected; here it only selects
     * the error toast.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Every pause is a save point, both leaving for the dashboard and going to the background.
     */
    @Override
    public void onPause(){
        super.onPause();
        savePreferences(new String[]{null});
    }
    /**
     * Reloads the stored values into the inputs on every resume, discarding anything the previous
     * pause did not save.
     */
    @Override
    public void onResume(){
        super.onResume();
        loadPreferences(null, null);
    }
}
