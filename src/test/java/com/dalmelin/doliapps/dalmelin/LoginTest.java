/*
 * Robolectric tests for the login screen, reached through the app's launcher intent. They cover
 * empty fields, a remembered sign-in that goes straight to the dashboard on the next launch, and
 * the messages for a wrong password, a stopped server and no network. They also cover the enlarged
 * access image and the module link.
 */
package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StubbedApp {

    /**
     * Checks that the launcher intent resolves to login, then builds the screen with that intent
     * so it starts as it would from the launcher.
     */
    private ActivityController<login> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(login.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(login.class, launch).setup();
    }

    private static void connect(login screen, String login, String password, String link) {
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.linkdolibarr)).setText(link);
        screen.findViewById(R.id.connexionbtn).performClick();
    }

    @Test
    public void emptyFieldIsRefusedOnTheLauncherScreen() {
        login screen = launch().get();
        assertTrue(screen.getApplication() instanceof MainApplication);
        // The installation-manual dialog is already showing when the screen opens.
        assertEquals("Manuel d'installation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // An empty password is rejected with the fill-all-fields toast.
        connect(screen, "amartin", "", link);

        assertEquals("Veuillez remplir tous les champs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInOpensTheDashboardAndIsRememberedForTheNextStart() throws Exception {
        ActivityController<login> controller = launch();
        connect(controller.get(), "amartin", "martin2026", link);
        assertEquals(dashboard.class.getName(), started());

        // The stored values are read after the screen is paused.
        controller.pause();
        assertEquals("amartin", prefs().getString("Username", ""));
        assertEquals("martin2026", prefs().getString("Password", ""));
        assertEquals(link, prefs().getString("DolibarLink", ""));

        // A new launch with the stored sign-in goes on to the dashboard by itself.
        launch();
        assertEquals(dashboard.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void failedSignInsShowWhy() throws Exception {
        login screen = launch().get();
        connect(screen, "amartin", "wrong", link);
        waitFor(() -> "Identifiant ou mot de passe incorrect".equals(ShadowToast.getTextOfLatestToast()));

        // Stopping the server turns the next attempt into a connection failure.
        server.stop(0);
        connect(screen, "amartin", "martin2026", link);
        waitFor(() -> "Échec de la connexion au serveur".equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the no-internet toast is expected, and none of the three attempts
        // starts a screen.
        shadowOf(network).setActiveNetworkInfo(null);
        connect(screen, "amartin", "martin2026", link);
        waitFor(() -> "Pas d'internet ...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, nextStarted());
    }

    @Test
    public void aRefusedPasswordIsNotRememberedForTheNextStart() throws Exception {
        ActivityController<login> controller = launch();
        connect(controller.get(), "amartin", "wrong", link);
        waitFor(() -> "Identifiant ou mot de passe incorrect".equals(ShadowToast.getTextOfLatestToast()));

        controller.pause();
        // The refused password is not kept, so the next launch stays on login.
        assertEquals("", prefs().getString("Password", ""));
        launch();
        assertEquals(null, nextStarted());
    }

    @Test
    public void accessImageOpensLargeAndClosesOnTapOrBack() {
        login screen = launch().get();
        View large = screen.findViewById(R.id.imgliendacces2);

        screen.findViewById(R.id.imgliendacces).performClick();
        assertEquals(View.VISIBLE, large.getVisibility());
        large.performClick();
        assertEquals(View.GONE, large.getVisibility());

        screen.findViewById(R.id.imgliendacces).performClick();
        // Back closes the enlarged image instead of leaving the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, large.getVisibility());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void moduleViewOpensTheModulePage() {
        login screen = launch().get();
        ArrayList<View> views = new ArrayList<>();
        // Finds the module view by its text, then expects it to open an https page with
        // ACTION_VIEW.
        screen.getWindow().getDecorView().findViewsWithText(views, "Obtenir le module", View.FIND_VIEWS_WITH_TEXT);

        views.get(0).performClick();

        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https", page.getData().getScheme());
    }
}
