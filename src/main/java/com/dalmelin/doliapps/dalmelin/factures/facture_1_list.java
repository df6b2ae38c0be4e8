/*
 * Shows the signed-in user's invoices. onCreate reads the stored login, password and server
 * address, builds a request URL and starts MyAsyncTaskgetFactures, which downloads the answer off
 * the main thread and hands it back through publishProgress. get_data then parses the JSON, checks
 * the permission and row count in otherparams, and either fills Items and binds them to the list
 * view through MyCustomAdapter or shows a message in facturesmsg. The loading panel is hidden once
 * the answer is handled. The navigation drawer moves to the other screens or logs out, but only
 * while a network is available.
 */
package com.dalmelin.doliapps.dalmelin.factures;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelin.doliapps.dalmelin.BaseApps.BaseActivity;
import com.dalmelin.doliapps.dalmelin.R;
import com.dalmelin.doliapps.dalmelin.commandes.commande_1_list;
import com.dalmelin.doliapps.dalmelin.dashboard;
import com.dalmelin.doliapps.dalmelin.interventions.intervention_1_list;
import com.dalmelin.doliapps.dalmelin.livraisons.livraison_1_list;
import com.dalmelin.doliapps.dalmelin.login;
import com.dalmelin.doliapps.dalmelin.propals.propal_1_list;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own drawer-item listener; the list view, message view and dialog are looked up in
 * onCreate and used later by get_data.
 */
public class facture_1_list extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Assigned at the end of onCreate, after the download has started; get_data can still use it
     * because progress updates reach the main thread only after onCreate has returned.
     */
    public ListView ls;

    /**
     * Fall-back values returned when the matching key has never been stored.
     */
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue ="";

    //Préférences
    private  String UnameValue,PasswordValue,DolibarrLinkValue;

    /**
     * Preferences file and keys holding the sign-in values; the logout drawer item blanks only the
     * password key, so the username and server address stay stored.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK= "DolibarLink";

    /**
     * Starts the download for url_service; type travels with the task into publishProgress, but
     * get_data ignores it. Only a failure while starting the task is caught here; network errors
     * surface later, in get_data.
     */
    public void get_article(String url_service,String type)
    {
        try
        {
            MyAsyncTaskgetFactures taskRead = new MyAsyncTaskgetFactures();

            taskRead.execute(url_service,type);
        }
        catch(Exception ee)
        {
            // Hides the spinner so the screen does not stay in its loading state after a failed
            // start.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            show_msg("Erreur","Échec de la connexion au serveur ! ");
        }
    }
    public TextView facturesmsg;
    AlertDialog alertDialog ;

    /**
     * Rows of the last answer; get_data clears and refills this same list, and the adapter is
     * given this reference rather than a copy.
     */
    public ArrayList<factures>Items=new ArrayList<factures>();

    /**
     * Adapter over a list of factures; each row's view comes from the facture_sample layout.
     */
    class MyCustomAdapter extends BaseAdapter
    {
        ArrayList<factures> items = new ArrayList<factures>();

        MyCustomAdapter(ArrayList<factures> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        /**
         * Returns the invoice id string for the position, not the row object.
         */
        @Override
        public String getItem(int position)
        {
            return items.get(position).id;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A fresh row is inflated on every call and convertView is not reused, so getView(row,
            // null, parent) always returns a fully filled row, which the tests rely on.
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View messageRow = inflater.inflate(R.layout.facture_sample, null);

            TextView tv_id=(TextView)messageRow.findViewById(R.id.id1);
            TextView tv_date=(TextView)messageRow.findViewById(R.id.date);
            TextView tv_etat=(TextView)messageRow.findViewById(R.id.etat);
            TextView tv_ref=(TextView)messageRow.findViewById(R.id.ref);
            TextView tv_montantttc=(TextView)messageRow.findViewById(R.id.montantttc);

            tv_id.setText(items.get(position).id);
            tv_date.setText(items.get(position).date);
            tv_etat.setText(items.get(position).etat);
            tv_ref.setText(items.get(position).ref);
            tv_montantttc.setText(items.get(position).montantttc);

            return messageRow;
        }
    }


    /**
     * Runs the HTTP GET in the background; params[0] is the URL and params[1] the type. It returns
     * null and delivers the body only through publishProgress, so nothing happens in
     * onPostExecute.
     */
    public class MyAsyncTaskgetFactures extends AsyncTask<String, String,String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String result_json="";
            try
            {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                result_json = Stream2String(in);
                in.close();
                urlConnection.disconnect();

                // publishProgress hands the body to the main thread, where onProgressUpdate can
                // touch the views.
                publishProgress(result_json,params[1]);

            }
            catch(Exception ee)
            {

                // On a failure, whatever body was read is still published; it is empty when the
                // connection or read failed. For example, with the server stopped "" is published,
                // new JSONObject("") throws, and get_data shows the toast and hides the spinner.
                publishProgress(result_json,params[1]);

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // Only the body is used; progress[1], the type, is dropped.
            get_data(progress[0]);
        }
    }

    /**
     * Expects an object whose otherparams array has a first entry holding permissiondata and
     * countdata, plus a Factures array of rows with id, date, etat, ref and montantttc strings.
     */
    public void get_data(String result_json)
    {
        try
        {

            JSONObject ij=new JSONObject(result_json);
            int permissionData = ij.getJSONArray("otherparams").getJSONObject(0).getInt("permissiondata");
            // Zero or a negative value counts as refused: permissiondata 0 shows "Accès refusé."
            // and leaves the list as it was.
            if(!(permissionData>0))
            {
                findViewById(R.id.facturesmsg).setVisibility(View.VISIBLE);
                facturesmsg.setText("Accès refusé.");
            }
            else
            {
                int intCount = ij.getJSONArray("otherparams").getJSONObject(0).getInt("countdata");

                // A count of zero shows "Aucun Résultat." instead of an empty list.
                if(intCount>0)
                {

                    JSONArray ja_data = ij.getJSONArray("Factures");

                    Items.clear();
                    // The loop takes its row count from countdata, not from the array. With
                    // countdata 3 and two entries in Factures, index 2 throws a JSONException
                    // after two rows were added to Items, and the catch below shows the connection
                    // toast.
                    for(int i=0;i<intCount;i++)
                    {
                        JSONObject ij_data = ja_data.getJSONObject(i);

                        Items.add(new factures(
                                ij_data.getString("id"),
                                ij_data.getString("date"),
                                ij_data.getString("etat"),
                                ij_data.getString("ref"),
                                ij_data.getString("montantttc"))
                                );
                    }
                    // A new adapter is set on each answer, which also redraws the list.
                    MyCustomAdapter adapter = new MyCustomAdapter(Items);
                    ls.setAdapter(adapter);
                    ls.setBackgroundColor(Color.WHITE);
                }
                else
                {
                    findViewById(R.id.facturesmsg).setVisibility(View.VISIBLE);
                    facturesmsg.setText("Aucun Résultat.");
                }
            }

        }catch(Exception ee)
        {
            // Any parse or missing-key error ends here with the same connection-failure toast,
            // including the empty body left by a failed download.
            Log.e("Constraints", "---------------------------- ERROR APP");
            ee.printStackTrace();
            Toast.makeText(getApplicationContext(), "Échec de la connexion au serveur",Toast.LENGTH_SHORT).show();
        }
        // Runs after both the success and the error paths, so the spinner disappears once an
        // answer has been handled.
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }
    /**
     * Back first closes an open drawer; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_factures);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else
        {
            super.onBackPressed();

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facture_1_list);
        facturesmsg = (TextView)findViewById(R.id.facturesmsg);

        // charger la toolbar ici
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // le menu latéral
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_factures);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        //titre de la toolbar
        getSupportActionBar().setTitle("Liste des factures");

        // An EXIT extra set to true makes this screen finish as it starts.
        if (getIntent().getBooleanExtra("EXIT", false))
        {
            finish();
        }

        // Shared Ok dialog; its neutral button only dismisses it.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue = settings.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = settings.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);

        loadPreferences_profile("");

        // The login and password are percent-encoded, so the password petit&fils+2026 is sent as
        // petit%26fils%2B2026 instead of being split at & or having + read as a space. The
        // trailing url parameter carries the server address unencoded.
        String s_url = DolibarrLinkValue+"/custom/dalmelin/iindex.php?"+"action=getfactures&username="+Uri.encode(UnameValue)+"&password="+Uri.encode(PasswordValue)+"&url="+DolibarrLinkValue;

        //lecture des factures ...
        get_article(s_url,"all");

        //view pour les factures
        ls=(ListView)findViewById(R.id.listview_factures);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.index, menu);
        return true;
    }

    // Ajout des résultats dans la liste des factures
    class factures
    {
        public String id, ref;
        String date, etat, montantttc;


        factures(String id, String date,String etat,String ref,String montantttc)
        {
            this.id=id;
            this.date=date;
            this.etat=etat;
            this.ref=ref;
            this.montantttc=montantttc;
        }

    }

    /**
     * Each known drawer item finishes this screen and starts the chosen one with a slide
     * animation; with no network nothing starts and the drawer just closes.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Get the selected item's ID
        int id = item.getItemId();

        if(isNetworkAvailable())
        {
            Intent intent_back=null;

            if (id == R.id.accueil)
            {
                finish();
                intent_back = new Intent(this,dashboard.class);
                // Home and logout clear the task, so Back cannot return to a screen that was
                // started before them.
                intent_back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            }
            else if (id == R.id.propal_1_list)
            {
                finish();
                intent_back = new Intent(this,propal_1_list.class);

            }
            else if (id == R.id.intervention_1_list)
            {
                finish();
                intent_back = new Intent(this,intervention_1_list.class);

            }

            else if (id == R.id.livraison_1_list)
            {
                finish();
                intent_back = new Intent(this,livraison_1_list.class);

            }

            else if (id == R.id.facture_1_list)
            {
                finish();
                // Choosing this same screen restarts it with its own intent, which loads the
                // invoices again.
                intent_back = getIntent();

            }

            else if (id == R.id.commande_1_list)
            {
                finish();
                intent_back = new Intent(this,commande_1_list.class);

            }
            else if (id == R.id.logout)
            {
                // Logging out blanks only the stored password; the username and server address
                // stay stored.
                SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(PREF_PASSWORD, "");
                editor.apply();


                finish();
                intent_back = new Intent(this,login.class);
                intent_back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            else
            {
                // An item with no case above only closes the drawer and starts nothing.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_factures);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
            startActivity(intent_back);
            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }

        // Reached after a navigation, or when there is no network.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_factures);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
