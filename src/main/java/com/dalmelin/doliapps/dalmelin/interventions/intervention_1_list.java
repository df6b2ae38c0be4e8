/*
 * Shows the signed-in user's interventions in a list, with a navigation drawer that leads to the
 * app's other screens. onCreate reads the stored username, password and server link, builds the
 * request URL and starts MyAsyncTaskgetInterventions. That task downloads the response and hands
 * the body to get_data on the main thread. get_data checks the permission and count flags, fills
 * Items and binds it to the ListView through MyCustomAdapter, or shows a message instead. Tapping
 * a row copies its six displayed strings into extras for intervention_2_single.
 */
package com.dalmelin.doliapps.dalmelin.interventions;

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

public class intervention_1_list extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public ListView ls;
    public EditText txtsearch;
    AlertDialog alertDialog;

    public TextView interventionsmsg;

    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK = "DolibarLink";
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";
    private String UnameValue, PasswordValue,DolibarrLinkValue;
    Handler handler = new Handler();
    /**
     * Backing list for the adapter; get_data empties it and refills it on each successful load, so
     * all six strings of a row come from one server record.
     */
    public ArrayList<interventions> Items = new ArrayList<interventions>();
    public ArrayList<interventions> Items_interventions = new ArrayList<interventions>();

    /**
     * One row of the server's list, kept exactly as the strings the JSON returned; nothing is
     * parsed or converted here.
     */
    class interventions {
        public String id;
        String etat;
        public String ref;
        String description;
        String interduration;
        public String otherdetails;



        interventions(String id, String etat, String ref,String description,String interduration,String otherdetails) {
            this.id = id;
            this.etat = etat;
            this.ref = ref;
            this.description = description;
            this.interduration = interduration;
            this.otherdetails = otherdetails;
        }

    }


    /**
     * Adapter that holds the list it is given rather than a copy, so it reflects whatever Items
     * contains when the ListView redraws.
     */
    class MyCustomAdapter extends BaseAdapter {
        ArrayList<interventions> items=new ArrayList<interventions>();
        MyCustomAdapter(ArrayList<interventions> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public String getItem(int i)
        {
            // Returns the intervention's id string, not the row object; getItemId simply returns
            // the position.
            return items.get(i).id ;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            View v = convertView;

            LayoutInflater inflater = (LayoutInflater)getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so the six text views always belong to
            // position i and never carry text from a recycled row.
            v = inflater.inflate(R.layout.intervention_sample, null);

            TextView id               = (TextView)v.findViewById(R.id.id1);
            TextView etat             = (TextView)v.findViewById(R.id.etat);
            TextView ref              = (TextView)v.findViewById(R.id.ref);
            TextView description      = (TextView)v.findViewById(R.id.description);
            TextView interduration    = (TextView)v.findViewById(R.id.interduration);
            TextView otherdetails     = (TextView)v.findViewById(R.id.otherdetails);


            id.setText(items.get(i).id);
            etat.setText(items.get(i).etat);
            ref.setText(items.get(i).ref);
            description.setText(items.get(i).description);
            interduration.setText(items.get(i).interduration);
            otherdetails.setText(items.get(i).otherdetails);
            return v;

        }

    }

    /**
     * Starts the background download; the type string travels with the result through
     * publishProgress, but only the response body reaches get_data.
     */
    public void get_article(String url, String type) {

        try {
            new MyAsyncTaskgetInterventions().execute(url, type);
        }
        catch (Exception e) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            // This branch runs only if starting the task itself throws; network and parse failures
            // are reported later by get_data.
            show_msg("Erreur",  "Échec de la connexion au serveur ! ");
        }

    }


    /**
     * Downloads on a worker thread and passes the body back through onProgressUpdate; onPreExecute
     * and onPostExecute do nothing.
     */
    public class MyAsyncTaskgetInterventions extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try{URL url = new URL(params[0]);
                HttpURLConnection connection= (HttpURLConnection)url.openConnection();
                InputStream in= new BufferedInputStream(connection.getInputStream());
                // Stream2String comes from BaseActivity and turns the whole response into one
                // string before the stream and connection are closed.
                result = Stream2String(in);
                in.close();
                connection.disconnect();
                publishProgress(result,params[1]);
            }
            catch (Exception e) {
                // On any failure the still-empty result is published anyway, so get_data always
                // runs; parsing the empty string then throws, which shows the connection toast and
                // hides the loading panel.
                publishProgress(result,params[1]);
            }
            // Nothing is returned because all UI work has already happened in onProgressUpdate.
            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread, so get_data can touch views directly.
            get_data(progress[0]);
        }
        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Expects an object with an "otherparams" array whose first element holds integer
     * "permissiondata" and "countdata", plus an "Interventions" array of records with six string
     * keys.
     */
    public void get_data(String mydata) {
        try {
            JSONObject object = new JSONObject(mydata);
            int permissiondata = object.getJSONArray("otherparams").getJSONObject(0).getInt("permissiondata");

            // A permission value of 0 or below shows "Accès refusé." and leaves the list
            // untouched.
            if ( permissiondata > 0) {

                int countdata = object.getJSONArray("otherparams").getJSONObject(0).getInt("countdata");

                // Permission granted but a count of 0 or below shows "Aucun Résultat." instead of
                // a list; the list is not cleared in that case.
                if ( countdata > 0) {

                    JSONArray interventions = object.getJSONArray("Interventions");

                    // Both lists are emptied before refilling so that a repeated load replaces
                    // rows instead of appending them.
                    Items.clear();
                    Items_interventions.clear();

                    for (int index = 0; index < interventions.length(); index += 1) {
                        JSONObject jsonObject = interventions.getJSONObject(index);


                        // getString throws if any of the six keys is missing, which skips the
                        // adapter update and falls through to the catch.
                        Items.add(new interventions(jsonObject.getString("id"),jsonObject.getString("etat"),jsonObject.getString("ref"),jsonObject.getString("description"),jsonObject.getString("interduration"),jsonObject.getString("otherdetails")));

                    }
                    // A new adapter is attached on each load, all wrapping the same Items list.
                    MyCustomAdapter adapter = new MyCustomAdapter(Items);
                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    ls.setAdapter(adapter);
                    // The white background is set only once a result list exists, covering the
                    // layout's default background behind the rows.
                    ls.setBackgroundColor(Color.WHITE);


                    } else {
                    findViewById(R.id.interventionsmsg).setVisibility(View.VISIBLE);
                    interventionsmsg.setText("Aucun Résultat.");
                    }

                } else {
                    findViewById(R.id.interventionsmsg).setVisibility(View.VISIBLE);
                    interventionsmsg.setText("Accès refusé.");
                }

            } catch (Exception e) {
                Log.e("Constraints", "---------------------------- ERROR APP");
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),"Échec de la connexion au serveur",Toast.LENGTH_SHORT).show();
        }
            // Placed after the try/catch so the loading panel is hidden on every path, including
            // the error and empty-result cases.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // shut.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_interventions);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {





        super.onCreate(savedInstanceState);
        setContentView(R.layout.intervention_1_list);
        interventionsmsg = (TextView) findViewById(R.id.interventionsmsg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_interventions);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getSupportActionBar().setTitle("Liste des interventions");
        boolean EXIT = getIntent().getBooleanExtra("EXIT", false);
        // finish() only schedules the close, so the rest of onCreate, including the request, still
        // runs on this pass.
        if (EXIT) {
            finish();
        }

        // Built once with an Ok button that only dismisses; the title and message are left for
        // later callers to set.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Any value that was never stored comes back as an empty string, and the request is still
        // sent with it.
        SharedPreferences prefs = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);

        UnameValue = prefs.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue = prefs.getString(PREF_PASSWORD, DefaultPasswordValue);
        DolibarrLinkValue = prefs.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);

       // Called before the list request with an empty argument; what it does is defined in
       // BaseActivity.
       loadPreferences_profile("");

        // Username and password go through Uri.encode, so spaces or ampersands in them cannot
        // split the query, while the server link is appended as-is, both as the base and as the
        // url parameter.
        get_article(DolibarrLinkValue + "/custom/dalmelin/iindex.php?action=getinterventions&username=" + Uri.encode(UnameValue) + "&password=" + Uri.encode(PasswordValue)+"&url="+DolibarrLinkValue, "all");
        // ls is assigned after the task starts, which works because onProgressUpdate is queued on
        // the main thread and cannot run until onCreate returns.
        ls   = (ListView) findViewById(R.id.listview_interventions);

        // display Detail when user Click on item
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int i, long arg3)
            {
                try {

                    // The detail values are read back from the clicked row's text views rather
                    // than from Items, so they are exactly the strings the adapter displayed.
                    TextView vid = (TextView) view.findViewById(R.id.id1);
                    TextView vref = (TextView) view.findViewById(R.id.ref);
                    TextView vetat = (TextView) view.findViewById(R.id.etat);
                    TextView vdescription = (TextView) view.findViewById(R.id.description);
                    TextView vinterduration = (TextView) view.findViewById(R.id.interduration);
                    TextView votherdetails = (TextView) view.findViewById(R.id.otherdetails);

                    String id = vid.getText().toString();
                    String ref = vref.getText().toString();
                    String etat = vetat.getText().toString();
                    String description = vdescription.getText().toString();
                    String interduration = vinterduration.getText().toString();
                    String otherdetails = votherdetails.getText().toString();

                    // The extra names must match what intervention_2_single reads; "otherdetails"
                    // carries the record's otherdetails value as a string for the detail screen to
                    // parse.
                    Intent itemintent = new Intent(intervention_1_list.this,intervention_2_single.class);
                    itemintent.putExtra("id", id);
                    itemintent.putExtra("ref", ref);
                    itemintent.putExtra("etat", etat);
                    itemintent.putExtra("description", description);
                    itemintent.putExtra("interduration", interduration);
                    itemintent.putExtra("otherdetails", otherdetails);
                    startActivity(itemintent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }catch (Exception e) {
                    Toast.makeText(intervention_1_list.this, "Erreur dans l'affichage du fichier" , Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.index, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Without a network connection no navigation happens, but the drawer still closes below.
        if ( isNetworkAvailable()) {

            if (id == R.id.accueil) {
                finish();
                Intent i = new Intent(this, dashboard.class);
                // Clearing the task makes the dashboard the only screen left, so back from it does
                // not return here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            } else if (id == R.id.propal_1_list) {
                finish();
                Intent i = new Intent(this, propal_1_list.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            } else if (id == R.id.livraison_1_list) {
                finish();
                Intent i = new Intent(this, livraison_1_list.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            } else if (id == R.id.intervention_1_list) {
                finish();
                // Reopens this screen with its own intent after finishing it, which runs onCreate
                // again and reloads the list.
                Intent i = getIntent();
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            } else if (id == R.id.facture_1_list) {
                finish();
                Intent i = new Intent(this, facture_1_list.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            } else if (id == R.id.commande_1_list) {
                finish();
                Intent i = new Intent(this, commande_1_list.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            } else if (id == R.id.logout) {

                // Logout blanks only the stored password; the username and server link stay so the
                // login screen can reuse them.
                SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(PREF_PASSWORD, "");
                editor.apply();

                finish();
                Intent i = new Intent(this, login.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

            }

        }

        // Reached for every item, so the drawer is closed on every path; returning true marks the
        // selection as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_interventions);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
