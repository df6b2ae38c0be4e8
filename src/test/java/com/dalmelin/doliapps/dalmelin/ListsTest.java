/*
 * Robolectric tests shared by the five list screens. The parallel arrays give, for each list
 * index, its activity, list view, message view and drawer item; open and message are also used by
 * DetailsTest. The tests cover the server rows, the refused and empty messages, encoded passwords,
 * the toast when the server is down, and the drawer's navigation and logout.
 */
package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelin.doliapps.dalmelin.commandes.commande_1_list;
import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;
import com.dalmelin.doliapps.dalmelin.interventions.intervention_1_list;
import com.dalmelin.doliapps.dalmelin.livraisons.livraison_1_list;
import com.dalmelin.doliapps.dalmelin.propals.propal_1_list;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends StubbedApp {

    /**
     * All four arrays use the same order, so index 4 means the invoices in each of them.
     */
    static final Class<?>[] LISTS = {propal_1_list.class, commande_1_list.class, livraison_1_list.class,
            intervention_1_list.class, facture_1_list.class};
    static final int[] LIST_VIEWS = {R.id.listview_propals, R.id.listview_commandes, R.id.listview_livraisons,
            R.id.listview_interventions, R.id.listview_factures};
    static final int[] MESSAGES = {R.id.propalsmsg, R.id.commandesmsg, R.id.livraisonsmsg, R.id.interventionsmsg,
            R.id.facturesmsg};
    static final int[] ITEMS = {R.id.propal_1_list, R.id.commande_1_list, R.id.livraison_1_list,
            R.id.intervention_1_list, R.id.facture_1_list};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Activity open(int list) {
        return Robolectric.buildActivity(LISTS[list].asSubclass(Activity.class)).setup().get();
    }

    /** Waits for the list's answer, then gives the message it shows, or "" when it shows rows. */
    static String message(Activity screen, int list) throws InterruptedException {
        // The loading panel is hidden once the answer has been handled, whatever it was, so it
        // marks the end of loading.
        waitFor(() -> screen.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        TextView message = screen.findViewById(MESSAGES[list]);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    /**
     * Builds a fresh row view for the position and reads one of its text cells.
     */
    static String cell(ListView rows, int row, int id) {
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(id)).getText().toString();
    }

    @Test
    public void eachListShowsTheServerRows() throws Exception {
        signIn("amartin", "martin2026");
        String[][] refs = {{"PR2611-0001", "PR2611-0002"}, {"CO2611-0004", "CO2611-0007"},
                {"SH2611-0003", "SH2612-0005"}, {"FI2611-0011", "FI2612-0012"}, {"FA2611-0021", "FA2612-0022"}};
        String[] states = {"Validé", "Validée", "Validée", "Validée", "Payée"};
        for (int list = 0; list < LISTS.length; list++) {
            Activity screen = open(list);
            // An empty message means rows are shown rather than a refusal or an empty notice.
            assertEquals("", message(screen, list));
            ListView rows = screen.findViewById(LIST_VIEWS[list]);
            ListAdapter adapter = rows.getAdapter();
            assertEquals(2, adapter.getCount());
            assertEquals(refs[list][0], cell(rows, 0, R.id.ref));
            assertEquals(refs[list][1], cell(rows, 1, R.id.ref));
            assertEquals(states[list], cell(rows, 0, R.id.etat));
        }
    }

    @Test
    public void listsSayWhenAccessIsRefusedOrEmpty() throws Exception {
        // Writes a user table for a private stub: refus has an empty rights column and vide has
        // all five lists, so each list gets one refused answer and one empty answer.
        Files.write(folder.getRoot().toPath().resolve("users.tsv"), ("login\tpassword\tpicture\trights\n"
                + "refus\tr\t\t\nvide\tv\t\tpropals,commandes,livraisons,interventions,factures\n").getBytes("UTF-8"));
        startStub(folder.getRoot().toPath());
        for (int list = 0; list < LISTS.length; list++) {
            // Signs in again before each open so that the next screen reads the matching stored
            // user.
            signIn("refus", "r");
            assertEquals("Accès refusé.", message(open(list), list));
            signIn("vide", "v");
            assertEquals("Aucun Résultat.", message(open(list), list));
        }
    }

    @Test
    public void aPasswordWithReservedCharactersReadsEachList() throws Exception {
        signIn("cpetit", "petit&fils+2026");
        for (int list = 0; list < LISTS.length; list++) {
            assertEquals("", message(open(list), list));
        }
    }

    @Test
    public void unreadableAnswerShowsAToast() throws Exception {
        signIn("amartin", "martin2026");
        // With the server stopped the request fails, the empty body fails to parse, and each list
        // must show the connection toast.
        server.stop(0);
        for (int list = 0; list < LISTS.length; list++) {
            // Resetting makes sure the toast that is checked belongs to this list.
            ShadowToast.reset();
            message(open(list), list);
            assertEquals("Échec de la connexion au serveur", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void drawerMovesBetweenScreensAndLogsOut() throws Exception {
        for (int list = 0; list < LISTS.length; list++) {
            signIn("amartin", "martin2026");
            NavigationView drawer = open(list).findViewById(R.id.nav_view);
            drawer.getMenu().performIdentifierAction(R.id.accueil, 0);
            assertEquals(dashboard.class.getName(), nextStarted().getComponent().getClassName());

            // The next list in order, wrapping round: for list 4 (invoices) it is 0 (quotes).
            int other = (list + 1) % LISTS.length;
            // A fresh screen is opened for each action because the previous drawer action may have
            // finished the screen.
            drawer = open(list).findViewById(R.id.nav_view);
            drawer.getMenu().performIdentifierAction(ITEMS[other], 0);
            assertEquals(LISTS[other].getName(), nextStarted().getComponent().getClassName());

            drawer = open(list).findViewById(R.id.nav_view);
            drawer.getMenu().performIdentifierAction(R.id.logout, 0);
            assertEquals(login.class.getName(), nextStarted().getComponent().getClassName());
            assertEquals("", prefs().getString("Password", null));
        }
    }
}
