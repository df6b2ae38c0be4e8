/*
 * Profile screen. onCreate reads the stored credentials, builds the toolbar and navigation drawer,
 * then asks BaseActivity to fill both the drawer header and the detailed profile views. Drawer
 * selections act only while a network is available: each one finishes this screen and opens the
 * chosen list or the dashboard, and logout blanks the saved password and returns to login with a
 * cleared task. Offline, or for an unknown item, the drawer just closes. It also offers a
 * background task that saves a downloaded file under DalmeLin.
 */
package com.dalmelin.doliapps.dalmelin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.dalmelin.doliapps.dalmelin.BaseApps.BaseActivity;
import com.dalmelin.doliapps.dalmelin.BaseApps.FileDownloader;
import com.dalmelin.doliapps.dalmelin.commandes.commande_1_list;
import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;
import com.dalmelin.doliapps.dalmelin.interventions.intervention_1_list;
import com.dalmelin.doliapps.dalmelin.livraisons.livraison_1_list;
import com.dalmelin.doliapps.dalmelin.propals.propal_1_list;

import java.io.File;
import java.io.IOException;

public class profile extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Same preference file name as BaseActivity, so both read the values saved at login.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK = "DolibarLink";
    private static final String PREF_USERNAME = "UserName";
    private String PasswordValue;
    private String DolibarrLinkValue;
    private String UserNameValue;

    private static final String PREF_SOCIETENAME = "SocieteName";
    private String SocieteNameValue;
    private String UnameValue;

    /**
     * Separate from MainApplication's record; BaseActivity's lifecycle methods update that record,
     * not this field.
     */
    private Activity mCurrentActivity = null;
    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }
    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }


    /**
     * Goes through BaseActivity.finish, so back plays the reverse slide.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
    protected void onStop() {
        super.onStop();

    }
    /**
     * super.onDestroy runs BaseActivity's clearReferences before finish is called.
     */
    protected void onDestroy() {
        super.onDestroy();
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate; the context is already attached at this
        // point, so getSharedPreferences works.
        SharedPreferences  sp = getSharedPreferences(PREFS_CONNEXION, Activity.MODE_PRIVATE);
        UnameValue = sp.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue =  sp.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue =  sp.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);

        // super.onCreate sets mainApplication, which loadPreferences_profile's click listeners
        // need later.
        super.onCreate(savedInstanceState);

        // Must precede every findViewById below; the layout has to supply toolbar,
        // drawer_layout_profile, nav_view and the profile views.
        setContentView(R.layout.profile);





        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_profile);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle reacts to drawer open and close events, and syncState aligns the toolbar icon
        // with the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Not null, because a toolbar was installed as the action bar just above.
        actionBar.setTitle("Mon profile");

        // Any non-empty argument selects the full profile fill; the string's content is never
        // read.
        loadPreferences_profile("profileactivity");
        ScrollView scrollViewcontent = (ScrollView) findViewById(R.id.scrollviewcontent);
        scrollViewcontent.setVisibility(View.VISIBLE);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.index, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Offline, every item skips to the drawer close at the end, so navigation stays on this
        // screen.
        if (isNetworkAvailable()) {


            if (id == R.id.accueil) {
                // finish comes first, so this screen leaves the stack. The later
                // overridePendingTransition requests the same forward slide that the overridden
                // startActivity already set.
                finish();
                Intent intenthome = new Intent(profile.this, dashboard.class);
                // NEW_TASK with CLEAR_TASK removes all existing screens, so back from the
                // dashboard does not return here.
                intenthome.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intenthome);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);


            } else if (id == R.id.propal_1_list) {
                finish();
                Intent intentlist = new Intent(profile.this, propal_1_list.class);
                startActivity(intentlist);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);


            } else if (id == R.id.intervention_1_list) {
                finish();
                Intent intentlist = new Intent(profile.this, intervention_1_list.class);
                startActivity(intentlist);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);


            } else if (id == R.id.livraison_1_list) {
                finish();
                Intent intentlist = new Intent(profile.this, livraison_1_list.class);
                startActivity(intentlist);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);


            }else if (id == R.id.facture_1_list) {
                finish();
                Intent intentlist = new Intent(profile.this, facture_1_list.class);
                startActivity(intentlist);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            } else if (id == R.id.commande_1_list) {
                finish();
                Intent intentlist = new Intent(profile.this, commande_1_list.class);
                startActivity(intentlist);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            } else if (id == R.id.logout) {
                // Only the password is blanked; username, server link and profile values stay
                // stored. apply writes asynchronously.
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE).edit();
                editor.putString(PREF_PASSWORD, "");
                editor.apply();
                finish();
                Intent intentlogin = new Intent(this, login.class);
                intentlogin.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentlogin);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            } else {
                // Unrecognised items return early, after only closing the drawer.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_profile);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        }
        // Reached after any handled navigation and whenever the network is down.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_profile);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Delegates to BaseActivity, which drops the current-activity record.
     */
    public void onPause() {
        super.onPause();  // Always call the superclass method first

    }
    /**
     * Delegates to BaseActivity, which registers this screen as current.
     */
    public void onResume() {
        super.onResume();  // Always call the superclass method first

    }

    /**
     * Saves arg0[1] as a file under DalmeLin on external storage, with content downloaded
     * from the URL in arg0[0]. Fewer than two arguments throws. createNewFile leaves an existing
     * file in place, and the download then overwrites it. IOException is only printed.
     */
    public class DownloadImage extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... arg0) {
            // Index 0 is the URL and index 1 the file name.
            String Path = arg0[0];
            String filename = arg0[1];
            try {
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File folder = new File(extStorageDirectory, "DalmeLin");
                // The folder may already exist; mkdir's result is not checked.
                folder.mkdir();
                File file = new File(folder, filename);
                file.createNewFile();
                // downloadFile swallows its own errors, so this catch only sees failures from
                // createNewFile.
                FileDownloader.downloadFile(Path, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
