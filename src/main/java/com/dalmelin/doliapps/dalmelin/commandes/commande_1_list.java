/*
 * Lists orders fetched from the server and opens a detail screen for the one tapped. onCreate
 * reads the username, password and server link from the "ConnexionPrefs" shared preferences,
 * builds a getcommandes request URL and passes it to MyAsyncTaskgetCommandes. That task downloads
 * the response on a background thread and hands the text back through onProgressUpdate to get_data
 * on the UI thread. get_data parses the JSON into commandes objects held in Items and binds them
 * to the ListView through MyCustomAdapter. Tapping a row copies its displayed texts into extras
 * for commande_2_single, and the drawer handler finishes this screen before opening another
 * section or logging out.
 */
package com.dalmelin.doliapps.dalmelin.commandes;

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
import com.dalmelin.doliapps.dalmelin.dashboard;
import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;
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

public class commande_1_list extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Status line shown instead of the list when the server reports no results or refuses access;
     * it is bound in onCreate before the request starts, so get_data can always write to it.
     */
    public TextView commandesmsg;
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";
    /**
     * Preference file and keys shared with commande_2_single and with the logout branch below, so
     * renaming any of them cuts the link between the screens.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs";
    private static final String PREF_UNAME = "Username";
    private static final String PREF_PASSWORD = "Password";
    private static final String PREF_DOLIBARRLINK = "DolibarLink";
    private String UnameValue;
    private String PasswordValue;
    private String DolibarrLinkValue;
    /**
     * Assigned in onCreate only after get_article starts the request; this works because results
     * reach get_data through the UI thread, which runs after onCreate returns.
     */
    public ListView ls;
    public EditText txtsearch;
    Handler handler = new Handler();
    AlertDialog dialog;
    /**
     * Rows of the latest successful response; get_data clears and refills it, and the adapter it
     * builds holds this same list.
     */
    public ArrayList<commandes> Items = new ArrayList<commandes>();
    public ArrayList<commandes> Items_commandes = new ArrayList<commandes>();


    /**
     * Only a failure to start the task lands in this catch; network and parsing errors surface
     * later in get_data, which receives an empty string when the download fails.
     */
    public void get_article(String url, String type){
        try{
            new MyAsyncTaskgetCommandes().execute(new String[] { url,type });

        }catch(Exception e){
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            show_msg("Erreur","Échec de la connexion au serveur ! ");
        }
    }

    /**
     * Expects an object with an "otherparams" array whose first element carries integer
     * "permissiondata" and "countdata", plus a "Commandes" array of objects with eight string
     * fields. Example: permissiondata 1 with countdata 0 shows "Aucun Résultat."; permissiondata 0
     * shows "Accès refusé." whatever countdata is; unparsable text such as the empty string throws
     * in the JSONObject constructor and ends in the toast.
     */
    public  void get_data(String str){
        try {

            JSONObject jsonObject = new JSONObject(str);
            int permission=jsonObject.getJSONArray("otherparams")
                    .getJSONObject(0).getInt("permissiondata");
            // Permission is checked first, so countdata is never read for a refused request.
            if(permission>0){
                int countdata=jsonObject.getJSONArray("otherparams")
                        .getJSONObject(0).getInt("countdata");
                if(countdata>0){
                    JSONArray jsonArray = jsonObject.getJSONArray("Commandes");
                    // Clearing before the loop keeps a reload from appending duplicate rows.
                    Items.clear();
                    Items_commandes.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        // Arguments follow the constructor order (id, date, etat, ref, ...), not
                        // the field order. getString throws on a missing key, so one malformed row
                        // sends the whole response to the catch and no adapter is set.
                        Items.add(new commandes(
                                object.getString("id"),
                                object.getString("date"),
                                object.getString("etat"),
                                object.getString("ref"),
                                object.getString("dateprevuelivr"),
                                object.getString("montantttc"),
                                object.getString("delailivraison"),
                                object.getString("otherdetails") ));
                    }

                    // A new adapter is built over the shared Items list on every successful load.
                    BaseAdapter adapter = new MyCustomAdapter(Items);
                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    // Set the adapter
                    adapter.notifyDataSetChanged();
                    ls.setAdapter(adapter);
                    ls.setBackgroundColor(Color.WHITE);
                }else{
                    findViewById(R.id.commandesmsg).setVisibility(View.VISIBLE);
                    commandesmsg.setText("Aucun Résultat.");
                }
            }else{
                findViewById(R.id.commandesmsg).setVisibility(View.VISIBLE);
                commandesmsg.setText("Accès refusé.");
            }

        } catch (Exception e) {
            Log.e("Constraints", "---------------------------- ERROR APP" );
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),"Échec de la connexion au serveur", Toast.LENGTH_SHORT).show();
        }
        // Runs on every path, including after the catch, so the loading panel never stays visible
        // once a response has been handled.
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_commandes);

        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before any findViewById call, which would otherwise return null.
        setContentView(R.layout.commande_1_list);
        commandesmsg = (TextView) findViewById(R.id.commandesmsg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_commandes);
        // Links the toolbar's drawer icon to the drawer; syncState sets the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getSupportActionBar().setTitle("Liste des commandes");
        //Getting Intent
        Intent intent = getIntent();

        // finish() does not return from onCreate, so the remaining setup and the network request
        // still run after it.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
        }

        // Prebuilt alert whose single Ok button only dismisses it.
        dialog = new AlertDialog.Builder(commande_1_list.this).create();
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            } });


        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);

        // An empty string is used when a key has never been stored.
        UnameValue = settings.getString(PREF_UNAME, "");
        PasswordValue = settings.getString(PREF_PASSWORD, "");
        DolibarrLinkValue = settings.getString(PREF_DOLIBARRLINK, "");
        loadPreferences_profile("");
        // Only the username and password go through Uri.encode (a username "a b" becomes "a%20b");
        // the server link is inserted as stored, both as the base and as the url parameter.
        String url = DolibarrLinkValue+"/custom/dalmelin/iindex.php?action=getcommandes&username="+Uri.encode(UnameValue)
                +"&password="+Uri.encode(PasswordValue)+"&url="+DolibarrLinkValue;

        get_article(url,"all");

        ls = (ListView) findViewById(R.id.listview_commandes);

        // Values are read back from the tapped row's TextViews rather than from Items, so the
        // extras carry exactly what getView displayed; the view ids must match those set in
        // MyCustomAdapter.
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                                    long arg3) {
                try {
                    TextView id = view.findViewById(R.id.id1);
                    TextView date = view.findViewById(R.id.date);
                    TextView ref = view.findViewById(R.id.ref);
                    TextView etat = view.findViewById(R.id.etat);
                    TextView dateprevuelivr = view.findViewById(R.id.dateprevuelivr);
                    TextView montantttc = view.findViewById(R.id.montantttc);
                    TextView delailivraison = view.findViewById(R.id.delailivraison);
                    TextView otherdetails = view.findViewById(R.id.otherdetails);
                    String idValue = id.getText().toString();
                    String dateValue = date.getText().toString();
                    String refValue = ref.getText().toString();
                    String etatValue = etat.getText().toString();
                    String dateprevuelivrValue = dateprevuelivr.getText().toString();
                    String montantttcValue = montantttc.getText().toString();
                    String delailivraisonValue = delailivraison.getText().toString();
                    String otherdetailsValue = otherdetails.getText().toString();
                    Intent titleIntent = new Intent(commande_1_list.this, commande_2_single.class);
                    titleIntent.putExtra("id", idValue);
                    titleIntent.putExtra("date", dateValue);
                    titleIntent.putExtra("ref", refValue);
                    titleIntent.putExtra("etat", etatValue);
                    titleIntent.putExtra("dateprevuelivr", dateprevuelivrValue);
                    titleIntent.putExtra("montantttc", montantttcValue);
                    titleIntent.putExtra("delailivraison", delailivraisonValue);
                    titleIntent.putExtra("otherdetails", otherdetailsValue);
                    startActivity(titleIntent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }catch (Exception e){
                    Toast.makeText(commande_1_list.this, "Erreur dans l'affichage du fichier", Toast.LENGTH_SHORT).show();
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

    /**
     * Navigation happens only when isNetworkAvailable() returns true; otherwise a toast is shown
     * and the drawer still closes. Each branch finishes this screen so sections replace each other
     * instead of stacking.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if(isNetworkAvailable()){
            if (id == R.id.accueil) {
                finish();
                Intent intent = new Intent(commande_1_list.this, dashboard.class);
                // NEW_TASK with CLEAR_TASK clears the whole back stack, so Back from the dashboard
                // cannot return to this list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            } else if (id == R.id.propal_1_list) {
                Intent titleIntent = new Intent(commande_1_list.this, propal_1_list.class);
                finish();
                startActivity(titleIntent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }else if (id == R.id.livraison_1_list) {
                Intent titleIntent = new Intent(commande_1_list.this, livraison_1_list.class);
                finish();
                startActivity(titleIntent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }else if (id == R.id.intervention_1_list) {
                Intent titleIntent = new Intent(commande_1_list.this, intervention_1_list.class);
                finish();
                startActivity(titleIntent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }else if (id == R.id.facture_1_list) {
                Intent titleIntent = new Intent(commande_1_list.this, facture_1_list.class);
                finish();
                startActivity(titleIntent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }else if (id == R.id.commande_1_list) {
                finish();
                // Restarting with the same intent reloads the list from the server.
                startActivity(getIntent());
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }else if (id == R.id.logout) {
                SharedPreferences settings = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Only the password is cleared; username and server link stay stored for the next
                // login.
                editor.putString(PREF_PASSWORD, "");
                editor.apply();
                finish();
                Intent intent = new Intent(commande_1_list.this, login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        }else{
            Toast.makeText(getApplicationContext(),"Pas d'internet ...", Toast.LENGTH_SHORT).show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_commandes);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the item as selected; the drawer has already been closed above.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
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



    /**
     * params[0] is the request URL and params[1] the type tag. The body is delivered through
     * publishProgress instead of the return value, so onPostExecute does nothing; on any exception
     * the still-empty result is published, and get_data reports it as a failed connection.
     */
    public class MyAsyncTaskgetCommandes extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = "";
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                result = Stream2String(inputStream);
                inputStream.close();
                urlConnection.disconnect();
                publishProgress(result,params[1]);
            } catch (Exception e) {
                publishProgress(result,params[1]);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String result) {
        }
        @Override
        protected void onProgressUpdate(String... progress){
            // onProgressUpdate runs on the UI thread, which is why get_data may touch views
            // directly.
            get_data(progress[0]);
        }
    }





    // Class for creating commandes object
    class  commandes {
        public String id;
        public String ref;
        String date;
        String etat;
        String dateprevuelivr;
        String delailivraison;
        String montantttc;
        public String otherdetails;
        /**
         * Parameter order differs from the field declaration order; callers such as get_data must
         * follow this signature.
         */
        commandes(String id,String date,String etat,String ref,String dateprevuelivr,String montantttc,String delailivraison,String otherdetails){
            this.id = id;
            this.date = date;
            this.etat = etat;
            this.ref = ref;
            this.dateprevuelivr = dateprevuelivr;
            this.montantttc = montantttc;
            this.delailivraison = delailivraison;
            this.otherdetails = otherdetails;
        }
    }


    //Adapter Class for Custom List
    class MyCustomAdapter extends BaseAdapter {

        /**
         * The constructor replaces this list with the caller's reference, so the adapter reads
         * Items directly instead of a copy.
         */
        ArrayList<commandes> items = new ArrayList<commandes>();

        MyCustomAdapter(ArrayList<commandes> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            // Returns the order id string rather than the commandes object.
            return items.get(position).id;

        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {



            // A fresh commande_sample row is inflated on every call, so the recycled view argument
            // is not reused.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.commande_sample, null);

            TextView id = view.findViewById(R.id.id1);
            TextView date = view.findViewById(R.id.date);
            TextView etat = view.findViewById(R.id.etat);
            TextView ref = view.findViewById(R.id.ref);
            TextView dateprevuelivr = view.findViewById(R.id.dateprevuelivr);
            TextView montantttc = view.findViewById(R.id.montantttc);
            TextView delailivraison = view.findViewById(R.id.delailivraison);
            TextView otherdetails = view.findViewById(R.id.otherdetails);

            // Each field lands in a view whose id the click listener in onCreate reads back, so
            // both lists of ids must stay in step.
            id.setText( items.get(position).id);
            date.setText( items.get(position).date);
            etat.setText( items.get(position).etat);
            ref.setText( items.get(position).ref );
            dateprevuelivr.setText( items.get(position).dateprevuelivr );
            montantttc.setText( items.get(position).montantttc );
            delailivraison.setText( items.get(position).delailivraison );
            otherdetails.setText( items.get(position).otherdetails);

            return view;
        }
    }

}
