/*
 * Robolectric tests for the dashboard against the stubbed server. After signing in, the dashboard
 * must store the profile fields under their preference keys and save the user's picture as
 * logo.png. A password containing & and + must still sign in, each tile must start its screen, and
 * disconnect must blank the password while keeping the username.
 */
package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalmelin.doliapps.dalmelin.commandes.commande_1_list;
import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;
import com.dalmelin.doliapps.dalmelin.interventions.intervention_1_list;
import com.dalmelin.doliapps.dalmelin.livraisons.livraison_1_list;
import com.dalmelin.doliapps.dalmelin.propals.propal_1_list;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends StubbedApp {

    @Test
    public void storesTheProfileAndDownloadsThePicture() throws Exception {
        signIn("amartin", "martin2026");
        Robolectric.buildActivity(dashboard.class).setup();

        // The profile arrives asynchronously, so the test waits for the name before reading the
        // other keys.
        waitFor(() -> "Alice Martin".equals(prefs().getString("UserName", "")));
        assertEquals("Atelier Martin SARL", prefs().getString("SocieteName", ""));
        assertEquals("Gérante", prefs().getString("UserFonction", ""));
        assertEquals("alice.martin@example.com", prefs().getString("UserEmail", ""));
        assertEquals("01 23 45 67 89", prefs().getString("UserPhone", ""));
        assertEquals("01 23 45 67 90", prefs().getString("UserFax", ""));
        assertEquals("12 rue des Lilas, 75011 Paris", prefs().getString("UserAddress", ""));
        byte[] picture = Files.readAllBytes(Paths.get("stubs/data/amartin.png"));
        // Waiting on the file length lets the download finish; the byte comparison below then
        // proves that the content matches, not just the size.
        waitFor(() -> storage("logo.png").length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(storage("logo.png").toPath()));
    }

    @Test
    public void aPasswordWithReservedCharactersSignsIn() throws Exception {
        // The & and + would break the query if sent unencoded; getting the right name and
        // downloading cpetit.png shows that they reach the server intact.
        signIn("cpetit", "petit&fils+2026");
        Robolectric.buildActivity(dashboard.class).setup();

        waitFor(() -> "Claire Petit".equals(prefs().getString("UserName", "")));
        byte[] picture = Files.readAllBytes(Paths.get("stubs/data/cpetit.png"));
        waitFor(() -> storage("logo.png").length() == picture.length);
    }

    @Test
    public void tilesOpenTheirScreensAndDisconnectReturnsToLogin() throws Exception {
        signIn("amartin", "martin2026");
        dashboard screen = Robolectric.buildActivity(dashboard.class).setup().get();
        // tiles[i] must start screens[i], so the two arrays are kept in the same order.
        int[] tiles = {R.id.devislinear, R.id.commandeslinear, R.id.livraisonslinear, R.id.interventionslinear,
                R.id.factureslinear, R.id.profileRelative};
        Class<?>[] screens = {propal_1_list.class, commande_1_list.class, livraison_1_list.class,
                intervention_1_list.class, facture_1_list.class, profile.class};
        for (int i = 0; i < tiles.length; i++) {
            screen.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }

        // Disconnect blanks the password but keeps the username, as the two asserts below check.
        screen.findViewById(R.id.deconnecterRelative).performClick();
        assertEquals("", prefs().getString("Password", null));
        assertEquals("amartin", prefs().getString("Username", null));
        assertEquals(login.class.getName(), nextStarted().getComponent().getClassName());
    }
}
