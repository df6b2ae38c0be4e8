/*
 * Shows the list of delivery notes fetched from the server, with a navigation drawer to the other
 * screens. onCreate reads the username, password and server link from the "ConnexionPrefs" shared
 * preferences, builds a getlivraisons request URL and hands it to get_article. get_article starts
 * MyAsyncTaskgetLivraisons, which downloads the response off the UI thread and sends it back
 * through publishProgress to get_data on the UI thread. get_data parses the JSON into livraisons
 * records in Items and binds them to the ListView through MyCustomAdapter, or shows a message when
 * there are no results or access is refused. Tapping a row copies the row's displayed texts into
 * an Intent that opens livraison_2_single.
 */
package com.dalmelin.doliapps.dalmelin.livraisons;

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
import com.dalmelin.doliapps.dalmelin.login;
import com.dalmelin.doliapps.dalmelin.propals.propal_1_list;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class livraison_1_list extends BaseActivity   implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Built in onCreate with a single "Ok" button that only dismisses it.
     */
    AlertDialog alertDialog;
    /**
     * Filled in onCreate from shared preferences; each falls back to an empty string when its key
     * is absent.
     */
    private String UnameValue;
    private String PasswordValue;
    private String DolibarrLinkValue;
    /**
     * Cleared together with Items on each successful load; the adapter is built from Items, not
     * from this list.
     */
    public ArrayList<livraisons> Items_livraisons;

    /**
     * Assigned in onCreate after the request has started; get_data can still use it, because the
     * response reaches get_data on the UI thread only after onCreate has returned.
     */
    public ListView ls;
    public EditText txtsearch;
    /**
     * Hidden message view that get_data makes visible with "Aucun Résultat." or "Accès refusé.".
     */
    public TextView livraisonsmsg;



    /**
     * Preference file and keys for the stored connection; logout in onNavigationItemSelected
     * blanks only the PREF_PASSWORD entry.
     */
    private static final String PREFS_CONNEXION = "ConnexionPrefs" ;
    private static final String PREF_UNAME = "Username"  ;
    private static final String PREF_PASSWORD = "Password"  ;
    private static final String PREF_DOLIBARRLINK = "DolibarLink"  ;

    //Default
    private final String DefaultUnameValue = "";
    private final String DefaultPasswordValue = "";
    private final String DefaultDolibarrLinkValue = "";


    Handler updateBarHandler = new Handler();


    /**
     * Creates both lists up front so that get_data can clear them on the first load.
     */
    public livraison_1_list() {
        Items = new ArrayList<livraisons>();
        Items_livraisons = new ArrayList<livraisons>();
    }
    public ArrayList<livraisons> Items ;
    /**
     * One delivery note row; every field is kept as the string read from the JSON, and
     * otherdetails holds raw JSON text that is passed on unparsed to the detail screen.
     */
    class livraisons{
        public String id;
        String date;
        String etat;
        public String ref;
        String refCommande;
        String refExpedition;
        public String otherdetails;

        livraisons(String id,String date, String etat, String ref, String refCommande, String refExpedition, String otherdetails){
            this.id=id;
            this.date=date;
            this.etat=etat;
            this.ref=ref;
            this.refCommande=refCommande;
            this.refExpedition=refExpedition;
            this.otherdetails=otherdetails;
        }
    }

    /**
     * Binds a list of livraisons to the ListView; it keeps the list reference it is given, so it
     * shows whatever Items holds when it is asked for rows.
     */
    class MyCustomAdapter extends BaseAdapter {
        ArrayList<livraisons> items = new ArrayList<livraisons>();

        MyCustomAdapter(ArrayList<livraisons> items1){items=items1;}

        @Override
        public int getCount()               {  return items.size();}

        /**
         * Returns the delivery note's id string rather than the record itself.
         */
        @Override
        public String getItem(int position) {  return items.get(position).id; }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * A new row is inflated from livraison_sample on every call; convertView is not reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.livraison_sample, null);


            // These view ids are the same ones onItemClick reads back, so a renamed id must change
            // in both places.
            TextView textViewId = (TextView) view.findViewById(R.id.id1);
            TextView textViewDate = (TextView) view.findViewById(R.id.date);
            TextView textViewEtat = (TextView) view.findViewById(R.id.etat);
            TextView textViewRef = (TextView) view.findViewById(R.id.ref);
            TextView textViewRefCommande = (TextView) view.findViewById(R.id.ref_commande);
            TextView textViewRef_expedition = (TextView) view.findViewById(R.id.ref_expedition);
            TextView textViewOtherdetails = (TextView) view.findViewById(R.id.otherdetails);


            textViewId.setText(items.get(position).id);
            textViewDate.setText(items.get(position).date);
            textViewEtat.setText(items.get(position).etat);
            textViewRef.setText(items.get(position).ref);
            textViewRefCommande.setText(items.get(position).refCommande);
            textViewRef_expedition.setText(items.get(position).refExpedition);
            textViewOtherdetails.setText(items.get(position).otherdetails);


            return view;
        }
    }

    // Class for download JSON
    public class MyAsyncTaskgetLivraisons extends AsyncTask<String, String, String>
    {   //Before running code in separate thread
        @Override protected void onPreExecute(){}

        /**
         * params[0] is the URL and params[1] a tag (for example "all") that is passed along but
         * not used by onProgressUpdate.
         */
        @Override protected String doInBackground(String... params)
        {   String BufferData ="";
            try
            {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferData = Stream2String(in);
                in.close();               urlConnection.disconnect();

                // The body is delivered through publishProgress, so get_data runs on the UI
                // thread; the task's own result is always null and onPostExecute does nothing.
                publishProgress(BufferData,params[1]);
                return null;

            } catch (Exception e) {      publishProgress(BufferData,params[1]); }

            return null;

        }       @Override protected void onPostExecute(String result){} // After
        /**
         * Only the response body, values[0], is used.
         */
        @Override protected void onProgressUpdate(final String... values) {  get_data(values[0]);}
    }


    /**
     * Starts the download task; the catch only covers failures while starting it, because network
     * errors happen inside the task.
     */
    public void get_article(String link ,String params){
        try {
            MyAsyncTaskgetLivraisons taskRead = new MyAsyncTaskgetLivraisons();
            taskRead.execute(link, params);

        } catch (Exception e) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            show_msg("Erreur","Échec de la connexion au serveur ! ");
        }  }




    // Get Data function
    public void get_data(String tmp_data){

        try {
            // Expected shape: an object with an "otherparams" array whose first element carries
            // permissiondata and countdata, plus a "Livraisons" array. For example
            // {"otherparams":[{"permissiondata":1,"countdata":2}],"Livraisons":[{...},{...}]}
            // yields two rows.
            JSONObject jsonResponse = new JSONObject(tmp_data);
            JSONArray jsonArray = jsonResponse.getJSONArray("otherparams");
            int permissiondata = jsonArray.getJSONObject(0).getInt("permissiondata");

            // A permissiondata of zero or less skips the list and shows "Accès refusé.".
            if(permissiondata> 0){
                int countdata = jsonArray.getJSONObject(0).getInt("countdata");

                // A countdata of 0 shows "Aucun Résultat." and leaves any earlier list untouched.
                if(countdata>0){
                    JSONArray list_data = jsonResponse.getJSONArray("Livraisons");
                    Items.clear();
                    Items_livraisons.clear();
                    JSONObject details;
                    // The loop runs countdata times, not to the array length; a countdata larger
                    // than the array, or a row missing any of the seven keys, throws and falls
                    // through to the toast in the catch.
                    for (int i = 0; i < countdata; i++) {   details = list_data.getJSONObject(i);
                        Items.add(new livraisons(details.getString("id"),details.getString("date"),details.getString("etat"),details.getString("ref"),details.getString("ref_commande"),details.getString("ref_expedition"),details.getString("otherdetails")));
                    }


                    // A fresh adapter is bound on every load, over the same Items list.
                    MyCustomAdapter adapter = new MyCustomAdapter(Items);

                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                    adapter.notifyDataSetChanged();
                    ls.setAdapter(adapter);
                    ls.setBackgroundColor(Color.WHITE);
                }   else {
                    findViewById(R.id.livraisonsmsg).setVisibility(View.VISIBLE);
                    livraisonsmsg.setText("Aucun Résultat.");


                }  }   else{

                findViewById(R.id.livraisonsmsg).setVisibility(View.VISIBLE);
                livraisonsmsg.setText("Accès refusé.");
            }
        } catch (Exception e) {Log.e("Constraints", "---------------------------- ERROR APP"); e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Échec de la connexion au serveur", Toast.LENGTH_SHORT).show();             }

        // Runs on every path, including after the catch, so the loading spinner is always hidden.
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);

    }




    /**
     * The back key first closes an open drawer and leaves the screen only when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_livraisons);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }




    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.livraison_1_list);


        // Looked up before the request starts so that get_data can set its text.
        livraisonsmsg = (TextView) findViewById(R.id.livraisonsmsg);

        /*_________ Menu creating _______*/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_livraisons);
        // Keeps the toolbar's drawer icon in step with the drawer's open and closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        /**get title**/
        getSupportActionBar().setTitle("Bons de livraison");

        /*_______ END Menu _______*/

        /***** get extras *****/
       boolean EXIT =  getIntent().getBooleanExtra("EXIT", false);
        // A true EXIT extra finishes the activity, but the rest of onCreate still runs.
        if (EXIT) { this.finish(); }

        /***alertDialog ****/
        alertDialog = new AlertDialog.Builder(livraison_1_list.this).create();
        // Neutral "Ok" button that just dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});

       /** Get connexion params **/
        SharedPreferences PrefConnexion = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE);
        UnameValue       = PrefConnexion.getString(PREF_UNAME, DefaultUnameValue);
        PasswordValue    = PrefConnexion.getString(PREF_PASSWORD, DefaultPasswordValue);
        // DolibarrLinkValue is the server base; the request below appends the module path, sends
        // action=getlivraisons, and passes the username and password encoded with Uri.encode.
        DolibarrLinkValue = PrefConnexion.getString(PREF_DOLIBARRLINK, DefaultDolibarrLinkValue);

        /**get users profiles **/
        loadPreferences_profile("");



       /**loading urls & create list**/
        get_article(DolibarrLinkValue + "/custom/dalmelin/iindex.php?action=getlivraisons&username=" + Uri.encode(UnameValue) + "&password=" + Uri.encode(PasswordValue) + "&url=" + DolibarrLinkValue, "all");






       /**items clicks**/

        ls = (ListView) findViewById(R.id.listview_livraisons);


        // Registered after get_article; a tap cannot arrive before onCreate has finished anyway.
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                try {
                    // Values are read back from the tapped row's own TextViews, not from Items, so
                    // they are exactly what the adapter displayed.
                    TextView textViewId = (TextView) view.findViewById(R.id.id1);
                    TextView textViewDate = (TextView) view.findViewById(R.id.date);
                    TextView textViewRef = (TextView) view.findViewById(R.id.ref);
                    TextView textViewEtat = (TextView) view.findViewById(R.id.etat);
                    TextView textViewRefCommande = (TextView) view.findViewById(R.id.ref_commande);
                    TextView textViewRef_expedition = (TextView) view.findViewById(R.id.ref_expedition);
                    TextView textViewOtherdetails = (TextView) view.findViewById(R.id.otherdetails);


                    String id2 = textViewId.getText().toString();
                    String date = textViewDate.getText().toString();
                    String ref = textViewRef.getText().toString();
                    String etat = textViewEtat.getText().toString();
                    String refCommande = textViewRefCommande.getText().toString();
                    String refExpedition = textViewRef_expedition.getText().toString();
                    String otherdetails = textViewOtherdetails.getText().toString();



                    // These extra keys are the ones livraison_2_single reads, so both screens must
                    // change together.
                    Intent intent2 = new Intent(livraison_1_list.this, livraison_2_single.class);
                    intent2.putExtra("id", id2);
                    intent2.putExtra("date", date);
                    intent2.putExtra("ref", ref);
                    intent2.putExtra("etat", etat);
                    intent2.putExtra("ref_commande", refCommande);
                    intent2.putExtra("ref_expedition", refExpedition);
                    intent2.putExtra("otherdetails", otherdetails);


                    livraison_1_list.this.startActivity(intent2);
                    livraison_1_list.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);


                } catch (Exception e) {
                    // Any exception while reading the row or starting the screen ends in this
                    // toast instead of a crash.
                    Toast.makeText(livraison_1_list.this, "Erreur dans l'affichage du fichier", Toast.LENGTH_SHORT).show();
                }

            }
        });
       }


    /**
     * Create Main menu
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.index, menu);


        // Returning true makes the inflated menu visible.
        return true;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }



    /**
     * No options item is handled here; everything goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Every navigation choice acts only when isNetworkAvailable() is true; otherwise the drawer
     * just closes. Choosing this same screen finishes it and restarts it with its own Intent,
     * which reloads the list.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (isNetworkAvailable()) {
            // Home and logout start their screens with NEW_TASK|CLEAR_TASK, which empties the back
            // stack; logout also blanks the stored password while keeping the username and link.
            if(id == R.id.accueil){  finish();    Intent intent2 = new Intent(this, dashboard.class); intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(intent2); overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left); }
            else   if (id == R.id.propal_1_list) { finish(); Intent myIntent_a = new Intent(this, propal_1_list.class); this.startActivity(myIntent_a); overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);}
            else   if (id == R.id.livraison_1_list) { finish();  Intent intent=getIntent(); startActivity(intent); overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left); }
            else   if (id == R.id.intervention_1_list) { finish();  Intent myIntent_a = new Intent(this, intervention_1_list.class); this.startActivity(myIntent_a); overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);}
            else   if (id == R.id.facture_1_list) { finish();  Intent myIntent_a = new Intent(this, facture_1_list.class); this.startActivity(myIntent_a); overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);}
            else   if (id == R.id.commande_1_list) { finish();  Intent myIntent_a = new Intent(this, commande_1_list.class); this.startActivity(myIntent_a); overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);}
            else   if (id == R.id.logout) {  SharedPreferences PrefConnexion = getSharedPreferences(PREFS_CONNEXION, MODE_PRIVATE); SharedPreferences.Editor editorConfig = PrefConnexion.edit(); editorConfig.putString(PREF_PASSWORD, ""); editorConfig.apply(); finish();    Intent intent = new Intent(this, login.class); intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  startActivity(intent); overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left); }
        }

        // The drawer is closed on every path, and returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_livraisons);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }







    @Override
    public void onPause() {   super.onPause();
    }

    @Override
    public void onResume() {  super.onResume(); }




}
