/*
 * Shows the signed-in user's quotes ("devis") in a list. onCreate reads the stored credentials and
 * server link from the shared preferences, builds a getpropals request URL and passes it to
 * get_article, which runs MyAsyncTaskgetPropals off the UI thread. The task downloads the JSON
 * body and hands it through publishProgress to get_data on the UI thread. get_data checks the
 * permission and count fields, rebuilds Items and binds a new MyCustomAdapter to the ListView.
 * Tapping a row copies the row's displayed texts into extras for propal_2_single, and the
 * navigation drawer switches to the other list screens or logs out by blanking the stored
 * password.
 */
package com.dalmelin.doliapps.dalmelin.propals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelin.doliapps.dalmelin.BaseApps.BaseActivity;
import com.dalmelin.doliapps.dalmelin.R;
import com.dalmelin.doliapps.dalmelin.commandes.commande_1_list;
import com.dalmelin.doliapps.dalmelin.dashboard;
import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;
import com.dalmelin.doliapps.dalmelin.interventions.intervention_1_list;
import com.dalmelin.doliapps.dalmelin.livraisons.livraison_1_list;
import com.dalmelin.doliapps.dalmelin.login;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class propal_1_list extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * List of quotes, bound in onCreate; get_data calls setAdapter on it, so it must be set by the
     * time a non-empty response is handled.
     */
    public ListView ls;
    public EditText txtsearch;
    public ArrayList<propals> Items_propals=new ArrayList<propals>();

    private final Handler mainHandler = new Handler();

    /**
     * Fallbacks passed to getString in onCreate when a preference key has never been written.
     */
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue ="";
    private final String DefaultUserNameValue = "";
    private final String DefaultSocieteNameValue = "";

    //Préférences
    private  String UnameValue,PasswordValue,DolibarrLinkValue;
    private  String UserNameValue,SocieteNameValue;

    /**
     * Preference file and key names; propal_2_single reads the same file with the same keys, and
     * logout below rewrites PREF_PASSWORD in it, so the strings must stay identical across both
     * screens.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK= "DolibarLink";
    private static final String PREF_USERNAME = "UserName";
    private static final String PREF_SOCIETENAME = "SocieteName";

    /**
     * Starts one MyAsyncTaskgetPropals with the URL and a type tag and returns at once; the list
     * is filled later, when the task's result reaches get_data. The type tag travels back through
     * publishProgress, but get_data reads only the JSON.
     */
    public void get_article(String url_service,String type)
    {
        try
        {
            MyAsyncTaskgetPropals taskRead = new MyAsyncTaskgetPropals();

            taskRead.execute(url_service,type);
        }
        catch(Exception ee)
        {
            // Reached only if the task cannot be started; the spinner is hidden and the error is
            // shown with show_msg.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            show_msg("Erreur","Échec de la connexion au serveur ! ");
        }
    }
    /**
     * Message line for the "Accès refusé." and "Aucun Résultat." cases in get_data; bound in
     * onCreate before the download starts.
     */
    public TextView propalsmsg;
    /**
     * Built in onCreate with a single "Ok" button that only dismisses it.
     */
    AlertDialog alertDialog ;

    /**
     * Backing list for the adapter; get_data clears and refills it on every response.
     */
    public ArrayList<propals>Items=new ArrayList<propals>();

    /**
     * Adapter over the list it is given (Items itself, not a copy), so any change to Items also
     * changes what the adapter reports.
     */
    class MyCustomAdapter extends BaseAdapter
    {
        ArrayList<propals> items = new ArrayList<propals>();

        MyCustomAdapter(ArrayList<propals> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        /**
         * Returns the quote's id string for the position rather than the whole record.
         */
        @Override
        public String getItem(int position)
        {
            return items.get(position).id;
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id; the click handler reads the quote id from the
            // row's views instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View messageRow = convertView;

            // A fresh row is inflated on every call, so convertView is not reused. All eight
            // TextViews, including id and otherdetails, are filled because the click handler later
            // reads the values back from these views.
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            messageRow = inflater.inflate(R.layout.propal_sample, null);

            TextView tv_id=(TextView)messageRow.findViewById(R.id.id1);
            TextView tv_date=(TextView)messageRow.findViewById(R.id.date);
            TextView tv_etat=(TextView)messageRow.findViewById(R.id.etat);
            TextView tv_ref=(TextView)messageRow.findViewById(R.id.ref);
            TextView tv_finvalidite=(TextView)messageRow.findViewById(R.id.finvalidite);
            TextView tv_montantttc=(TextView)messageRow.findViewById(R.id.montantttc);
            TextView tv_datelivraison=(TextView)messageRow.findViewById(R.id.datelivraison);
            TextView tv_otherdetails=(TextView)messageRow.findViewById(R.id.otherdetails);

            tv_id.setText(items.get(position).id);
            tv_date.setText(items.get(position).date);
            tv_etat.setText(items.get(position).etat);
            tv_ref.setText(items.get(position).ref);
            tv_finvalidite.setText(items.get(position).finvalidite);
            tv_montantttc.setText(items.get(position).montantttc);
            tv_datelivraison.setText(items.get(position).datelivraison);
            tv_otherdetails.setText(items.get(position).otherdetails);

            return messageRow;
        }
    }


    /**
     * params[0] is the request URL and params[1] the type tag. The body is read on the worker
     * thread and delivered through publishProgress, so onProgressUpdate hands it to get_data on
     * the UI thread.
     */
    public class MyAsyncTaskgetPropals extends AsyncTask<String, String,String>
    {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params)
        {
            // On any failure this default is what gets published; new JSONObject on it throws, so
            // get_data ends in its catch and shows the connection toast.
            String result_json="";
            try
            {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection;
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // Stream2String reads the whole response body into one string before the stream is
                // closed.
                result_json = Stream2String(in);
                in.close();
                urlConnection.disconnect();

                // Delivered as a progress update rather than as the task's result; onPostExecute
                // is empty.
                publishProgress(result_json,params[1]);

            }
            catch(Exception ee)
            {

                // Publishing from the catch as well means get_data runs and hides the spinner even
                // when the request fails.
                publishProgress(result_json,params[1]);

            }

            return null;
        }
        @Override
        protected void onPostExecute(String result)
        {
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // Only the JSON text is used; progress[1] (the type tag) is ignored.
            get_data(progress[0]);
        }
    }

    /**
     * Expects an object with an "otherparams" array whose first element holds permissiondata and
     * countdata, plus a "Propals" array of quotes with eight string fields. Any missing key or
     * malformed text throws into the catch. Example: permissiondata 1 and countdata 2 read
     * Propals[0] and Propals[1] into Items, then show them.
     */
    public void get_data(String result_json)
    {
        try
        {

            JSONObject ij=new JSONObject(result_json);
            int permissionData = ij.getJSONArray("otherparams").getJSONObject(0).getInt("permissiondata");
            // Zero or a negative value shows "Accès refusé." and leaves the current list
            // untouched.
            if(!(permissionData>0))
            {
                findViewById(R.id.propalsmsg).setVisibility(View.VISIBLE);
                propalsmsg.setText("Accès refusé.");
            }
            else
            {
                // The loop runs countdata times rather than ja_data.length(): with countdata 3 and
                // only two entries, index 2 throws and the catch shows the toast before any
                // adapter is set.
                int intCount = ij.getJSONArray("otherparams").getJSONObject(0).getInt("countdata");

                if(intCount>0)
                {

                    JSONArray ja_data = ij.getJSONArray("Propals");


                    MyCustomAdapter adapter;

                    // Both lists are cleared first, so a second response replaces the rows instead
                    // of appending to them.
                    Items.clear();
                    Items_propals.clear();
                    for(int i=0;i<intCount;i++)
                    {
                        JSONObject ij_data = ja_data.getJSONObject(i);

                        // Constructor order is id, date, etat, ref, finvalidite, montantttc,
                        // datelivraison, otherdetails. For a nested value, getString returns its
                        // JSON text, which propal_2_single parses later.
                        Items.add(new propals(
                                ij_data.getString("id"),
                                ij_data.getString("date"),
                                ij_data.getString("etat"),
                                ij_data.getString("ref"),
                                ij_data.getString("finvalidite"),
                                ij_data.getString("montantttc"),
                                ij_data.getString("datelivraison"),
                                ij_data.getString("otherdetails"))
                                );



                    }
                    // A new adapter is created for each response, wrapping the same Items list.
                    adapter = new MyCustomAdapter(Items);
                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    ls.setAdapter(adapter);
                    // White background is applied only once rows exist.
                    ls.setBackgroundColor(Color.WHITE);
                }
                else
                {
                    // countdata of 0 or less shows "Aucun Résultat." instead of a list.
                    findViewById(R.id.propalsmsg).setVisibility(View.VISIBLE);
                    propalsmsg.setText("Aucun Résultat.");
                }
            }

        }catch(Exception ee)
        {
            // Catches parse errors and view errors alike, so any failure here surfaces as the same
            // connection toast.
            Log.e("Constraints", "---------------------------- ERROR APP");
            ee.printStackTrace();
            Toast.makeText(getApplicationContext(), "Échec de la connexion au serveur",Toast.LENGTH_SHORT).show();
        }
        // The spinner is hidden on every path, including the refused, empty and failed ones.
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_propals);
        // With the drawer open, Back closes the whole screen instead of just the drawer; otherwise
        // the default Back handling applies.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            finish();
        } else
        {
            super.onBackPressed();

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propal_1_list);
        // Bound before the download starts so get_data can write to it whenever the result
        // arrives.
        propalsmsg = (TextView)findViewById(R.id.propalsmsg);

        // charger la toolbar ici
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);




        // le menu latéral
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_propals);
        // Keeps the toolbar's drawer icon in step with the drawer's open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        //titre de la toolbar
        getSupportActionBar().setTitle("Liste des devis");

        // An EXIT extra set to true closes this screen. finish() only schedules the close, so the
        // rest of onCreate still runs.
        boolean exit =getIntent().getBooleanExtra("EXIT", false);

        if (exit)
        {
            finish();
        }

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Credentials and the server base link come from the preferences file named
        // PREFS_CONNEXION.
        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue = settings.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = settings.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);


        String url_server = "";


        loadPreferences_profile(url_server);

        // Username and password are Uri-encoded, while the base link is used raw both as the
        // prefix and as the url parameter. Example: base BASE and user "a b" give
        // BASE/custom/dalmelin/iindex.php?action=getpropals&username=a%20b&password=…&url=BASE.
        String s_url = DolibarrLinkValue+"/custom/dalmelin/iindex.php?"+"action=getpropals&username="+Uri.encode(UnameValue)+"&password="+Uri.encode(PasswordValue)+"&url="+DolibarrLinkValue;


        //lecture des devis ...
        get_article(s_url,"all");

        //view pour les devis
        ls=(ListView)findViewById(R.id.listview_propals);
        // Values are read back from the tapped row's TextViews rather than from Items, so the
        // detail screen receives exactly the texts the adapter rendered, including the raw
        // otherdetails JSON.
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    TextView tv_id=(TextView)view.findViewById(R.id.id1);
                    TextView tv_date=(TextView)view.findViewById(R.id.date);
                    TextView tv_ref=(TextView)view.findViewById(R.id.ref);
                    TextView tv_etat=(TextView)view.findViewById(R.id.etat);
                    TextView tv_finvalidite=(TextView)view.findViewById(R.id.finvalidite);
                    TextView tv_montantttc=(TextView)view.findViewById(R.id.montantttc);
                    TextView tv_datelivraison=(TextView)view.findViewById(R.id.datelivraison);
                    TextView tv_otherdetails=(TextView)view.findViewById(R.id.otherdetails);

                    String id_value=tv_id.getText().toString();
                    String date_value=tv_date.getText().toString();
                    String ref_value=tv_ref.getText().toString();
                    String etat_value=tv_etat.getText().toString();
                    String finvalidite_value=tv_finvalidite.getText().toString();
                    String montantttc_value=tv_montantttc.getText().toString();
                    String datelivraison_value=tv_datelivraison.getText().toString();
                    String otherdetails_value=tv_otherdetails.getText().toString();

                    // These extra keys must match the names propal_2_single reads with
                    // getStringExtra.
                    Intent intentd = new Intent(propal_1_list.this, propal_2_single.class);
                    intentd.putExtra("id", id_value);
                    intentd.putExtra("date", date_value);
                    intentd.putExtra("ref", ref_value);
                    intentd.putExtra("etat", etat_value);
                    intentd.putExtra("finvalidite", finvalidite_value);
                    intentd.putExtra("montantttc", montantttc_value);
                    intentd.putExtra("datelivraison", datelivraison_value);
                    intentd.putExtra("otherdetails", otherdetails_value);
                    startActivity(intentd);
                    overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                }catch(Exception ee){

                    // Any failure while reading the row shows this toast, and the detail screen is
                    // not opened.
                    Toast.makeText(propal_1_list.this, "Erreur dans l'affichage du fichier", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.index, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No entries are handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // Ajout des résultats dans la liste des propals
    class propals
    {
        /**
         * Holds one quote's eight strings as received from the server, with no parsing or checks.
         */
        public String id, ref, otherdetails;
        String date, etat, finvalidite, montantttc, datelivraison;


        propals(String id, String date,String etat,String ref,String finvalidite,String montantttc , String datelivraison,String otherdetails )
        {
            this.id=id;
            this.date=date;
            this.etat=etat;
            this.ref=ref;
            this.finvalidite=finvalidite;
            this.montantttc=montantttc;
            this.datelivraison=datelivraison;
            this.otherdetails=otherdetails;
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Get the selected item's ID
        int id = item.getItemId();

        // Without a network nothing is started and the drawer just closes. For each known entry,
        // the current screen is finished and the target is then started. The dashboard and login
        // use NEW_TASK|CLEAR_TASK, which drops the whole back stack.
        if(isNetworkAvailable())
        {
            Intent intent_back=null;

            if (id == R.id.accueil)
            {
                finish();
                intent_back = new Intent(this,dashboard.class);
                intent_back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            }
            else if (id == R.id.propal_1_list)
            {
                finish();
                // Restarting with this screen's own intent reloads the list with the same extras.
                intent_back = getIntent();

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
                intent_back = new Intent(this,facture_1_list.class);

            }

            else if (id == R.id.commande_1_list)
            {
                finish();
                intent_back = new Intent(this,commande_1_list.class);

            }
            else if (id == R.id.logout)
            {
                // Logout blanks only the password; the username and server link stay stored.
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
                // Unknown entries close the drawer and return without starting anything.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_propals);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
            // intent_back is non-null here because the only branch that leaves it null has already
            // returned.
            startActivity(intent_back);
            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }




        // Also reached when there is no network, so the drawer closes in that case too.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_propals);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Code à s'exécuter quand l'activité redevient visible
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    protected void onStop() {
        super.onStop();  // N'oubliez pas d'appeler la méthode de la classe mère
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Evénement appelé juste avant que l'activité ne se termine.
        finish();
    }
}
