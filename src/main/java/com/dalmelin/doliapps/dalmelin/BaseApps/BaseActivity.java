/*
 * Base for the app's screens. It applies slide animations to every activity start and finish. It
 * keeps the shared MainApplication's current-activity record pointing at whichever screen is
 * resumed. It fills the navigation drawer header, and optionally a full profile screen, from the
 * "ConnexionPrefs" preferences and a logo image stored under DalmeLin on external storage.
 * onCreate must run before the lifecycle and click handlers, because they all go through
 * mainApplication. It also offers helpers for reading a stream into a string, checking
 * connectivity and downloading a file in the background.
 */
package com.dalmelin.doliapps.dalmelin.BaseApps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelin.doliapps.dalmelin.MainApplication;
import com.dalmelin.doliapps.dalmelin.R;
import com.dalmelin.doliapps.dalmelin.profile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BaseActivity extends AppCompatActivity {

    /**
     * Preference file that all keys below are read from; profile opens the same name, so both
     * classes see one store.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK = "DolibarLink";
    /**
     * Assigned in onCreate and null before it, so clearReferences, onResume and the drawer click
     * listeners all depend on onCreate having run first.
     */
    protected MainApplication mainApplication;
    private static final String PREF_USERNAME = "UserName";
    private static final String PREF_SOCIETENAME = "SocieteName";
    private static final String PREF_USERFONCTION = "UserFonction";
    private static final String PREF_USEREMAIL = "UserEmail";
    private static final String PREF_USERPHONE = "UserPhone";
    private static final String PREF_USERFAX = "UserFax";
    private static final String PREF_USERADDRESS = "UserAddress";
    /**
     * Values cached from the preferences by loadPreferences_profile; each call overwrites them.
     */
    private String PasswordValue;
    private String DolibarrLinkValue;
    private String UserNameValue;
    private String SocieteNameValue;
    private String UserFonctionValue;
    private String UserEmailValue;
    private String UserPhoneValue;
    private String UserAddressValue;
    private String UserFaxValue;
    private String UnameValue;
    /**
     * show_msg calls methods on this dialog, so it must hold a dialog before show_msg is used.
     */
    AlertDialog  alertDialog;
    private final String DefaultUserNameValue = "";
    private final String DefaultSocieteNameValue = "";
    private final String DefaultFonctionValue = "";
    private final String DefaultEmailValue = "";
    private final String DefaultPhoneValue = "";
    private final String DefaultFaxValue = "";
    private final String DefaultAddressValue = "";

    /**
     * Clears the record only if it still points at this instance. When screen A opens screen B,
     * B's onResume has usually registered B before A is destroyed, so A must not wipe B's entry.
     */
    private void clearReferences(){
        Activity currActivity = mainApplication.getCurrentActivity();
        if (this.equals(currActivity))
            mainApplication.setCurrentActivity(null);
    }


    /**
     * Reads the stream line by line and joins the lines with no separator, so "a\nb" comes back as
     * "ab". Any exception is swallowed and the text read so far is returned. The stream is closed
     * only when reading reaches the end without error.
     */
    public String Stream2String(InputStream is)
    {
        BufferedReader rd = new BufferedReader(
                new InputStreamReader(is));
        String line = "";
        StringBuffer response = new StringBuffer();
        try {
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            is.close();
        } catch (Exception e) {
        }
        return response.toString();
    }
    /**
     * Forward slide: the new screen enters from the right and the old one leaves to the left. It
     * must follow startActivity directly for the system to pick it up.
     */
    protected void startTransition(){
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

    }

    /**
     * Reverse slide used on finish, mirroring startTransition.
     */
    protected void finishTransition(){
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Overriding here gives every startActivity from a subclass the forward slide without extra
     * code.
     */
    @Override
    public void startActivity(Intent myintent) {
        super.startActivity(myintent);
        startTransition();
    }

    /**
     * Every finish, including the back press in profile, plays the reverse slide.
     */
    @Override
    public void finish() {
        super.finish();
        finishTransition();
    }


    /**
     * Empty body; calling it on this class has no effect.
     */
    public void getDetailUser(String UsernameValue) {

    }
    /**
     * Empty body; calling it on this class has no effect.
     */
    public void loadProfileinfo() {

    }

    /**
     * Returns false when there is no active network, where getActiveNetworkInfo returns null, and
     * also when a network exists but is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Must run after setContentView with a layout holding nav_view. An empty param fills only the
     * drawer header. Any other value, including null because "".equals(null) is false, also fills
     * the profile-screen views. Any exception, such as a missing view, is logged and leaves the
     * views partly filled.
     */
    public void loadPreferences_profile(String param) {

        try {
            NavigationView navigationview = (NavigationView) findViewById(R.id.nav_view);
            View headerView = navigationview.getHeaderView(0);
            TextView profilename2 = (TextView) headerView.findViewById(R.id.usernameprofile);
            TextView profilesociete = (TextView) headerView.findViewById(R.id.societeprofile);
            SharedPreferences  sp = this.getSharedPreferences(PREFS_CONNEXION, Activity.MODE_PRIVATE);
            UserNameValue = sp.getString(PREF_USERNAME, DefaultUserNameValue);
            SocieteNameValue = sp.getString(PREF_SOCIETENAME, DefaultSocieteNameValue);

            ImageView logoprofil = (ImageView) headerView.findViewById(R.id.logoprofilimg);
            // Same DalmeLin folder that the download tasks write into.
            String logoPath = Environment.getExternalStorageDirectory() + "/DalmeLin/" + "logo" + ".png";
            // decodeFile returns null for a missing or undecodable file, leaving the view without
            // a drawable, which the check below detects.
            Bitmap logoMyBitmap = BitmapFactory.decodeFile(logoPath);
            logoprofil.setImageBitmap(logoMyBitmap);
            Drawable testDrawable = logoprofil.getDrawable();
            if (testDrawable == null) {
                // Looks up the fallback image by its resource name at runtime.
                int id = getResources().getIdentifier("@drawable/unknown", null, this
                        .getPackageName());
                logoprofil.setImageDrawable(getResources().getDrawable(id));
            }

            UserFonctionValue = sp.getString(PREF_USERFONCTION, DefaultFonctionValue);
            // Extra profile views exist only in the profile layout, so they are touched only when
            // a caller asks for them with a non-empty param.
            if (!"".equals(param)) {
                TextView usernameview2 = (TextView) findViewById(R.id.usernameprofile2);
                TextView fonctionview2 = (TextView) findViewById(R.id.fonctionprofile);
                TextView emailview2 = (TextView) findViewById(R.id.emailprofile);
                TextView phoneview2 = (TextView) findViewById(R.id.phoneprofile);
                TextView faxview2 = (TextView) findViewById(R.id.faxprofile);
                TextView addressview2 = (TextView) findViewById(R.id.adresseprofile);
                ImageView logoprofil2 = (ImageView) findViewById(R.id.logoprofilimg2);
                UserEmailValue = sp.getString(PREF_USEREMAIL, DefaultEmailValue);
                UserPhoneValue = sp.getString(PREF_USERPHONE, DefaultPhoneValue);
                UserFaxValue = sp.getString(PREF_USERFAX, DefaultFaxValue);
                UserAddressValue = sp.getString(PREF_USERADDRESS, DefaultAddressValue);

                usernameview2.setText(UserNameValue);
                fonctionview2.setText(UserFonctionValue);
                emailview2.setText(UserEmailValue);
                phoneview2.setText(UserPhoneValue);
                faxview2.setText(UserFaxValue);
                addressview2.setText(UserAddressValue);
                logoprofil2.setImageBitmap(BitmapFactory.decodeFile(logoPath));
                Drawable testDrawable2 = logoprofil2.getDrawable();

                if (testDrawable2 == null) {
                    int id2 = getResources().getIdentifier("@drawable/unknown", null, this
                            .getPackageName());
                    logoprofil2.setImageDrawable(getResources().getDrawable(id2));
                }

            }
            // Tapping the logo or the name fades the view in from 30% to full opacity over 500 ms,
            // then opens the profile screen. The Intent uses the registered current activity as
            // context, which onResume set.
            logoprofil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    Animation animFadein = new AlphaAnimation(0.3f, 1.0f);
                    animFadein.setDuration(500);
                    buttonView.startAnimation(animFadein);

                    Activity mCurrentActivity = mainApplication.getCurrentActivity();
                    Intent profile = new Intent(mCurrentActivity, profile.class);
                    startActivity(profile);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });
            profilename2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    Animation animFadein = new AlphaAnimation(0.3f, 1.0f);
                    animFadein.setDuration(500);
                    buttonView.startAnimation(animFadein);

                    Activity mCurrentActivity = mainApplication.getCurrentActivity();
                    Intent profile = new Intent(mCurrentActivity, profile.class);
                    startActivity(profile);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            });

            // Header texts are set last; if anything above throws, they keep their layout
            // defaults.
            profilename2.setText(UserNameValue);
            profilesociete.setText(SocieteNameValue);

        } catch (Exception s)
        {
            // Failures are only logged, so callers never learn that the header was not filled.
            final String LOG_TAG = "Constraints";
            Log.e(LOG_TAG, "---------------------------- BaseActivity - ERROR APP :"  );

            s.printStackTrace();
        }

    }
    /**
     * Removes any existing DalmeLin/templatepdf.pdf, then downloads arg0[0] into arg0[1] in
     * that folder. The deleteFile fallback acts on the app's private files directory by name, not
     * on the external path.
     */
    public class DownloadFile extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... arg0) {
            // Index 0 is the source URL and index 1 is the target file name; fewer than two
            // arguments throws.
            String Path = arg0[0];
            String filename = arg0[1];
            String extStorageDirectory = Environment.getExternalStorageDirectory()
                    .toString();

            File folder = new File(extStorageDirectory, "DalmeLin");
            // mkdir returns false when the folder already exists; the result is not checked.
            folder.mkdir();
            final File myFile = new File(extStorageDirectory, "DalmeLin/templatepdf.pdf");
            // The template is deleted even when filename names a different file.
            myFile.delete();
            if (myFile.exists()) {
                try {
                    myFile.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (myFile.exists()) {
                    getApplicationContext().deleteFile(myFile.getName());
                }
            }
            // The name resolves inside DalmeLin, so passing "templatepdf.pdf" refetches the file
            // just removed.
            File file = new File(folder, filename);
            try
            {
                // createNewFile leaves an existing file untouched; the download then overwrites
                // its contents.
                file.createNewFile();
                // downloadFile catches its own I/O errors, so only createNewFile's IOException
                // reaches the catch below.
                FileDownloader.downloadFile(Path, file);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if the application object is not a MainApplication.
        mainApplication =((MainApplication)getApplicationContext());


    }
    /**
     * Clears the current-activity record before the system tears the screen down.
     */
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();

    }
    /**
     * Pausing drops the record; onResume registers the screen again when it returns.
     */
    protected void onPause() {
        clearReferences();
        super.onPause();

    }
    @Override
    protected void onResume() {
        super.onResume();

        // Runs after super.onResume so the record points at the fully resumed screen.
        mainApplication.setCurrentActivity(this);

    }

    /**
     * Reuses one dialog instance, so each call replaces the previous title and message.
     */
    public void show_msg(String titre,String msg)
    {
        alertDialog.setTitle(titre);
        alertDialog.setMessage(msg);
        alertDialog.show();
    }
}
