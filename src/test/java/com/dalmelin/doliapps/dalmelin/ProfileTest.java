/*
 * Checks that the profile screen and the navigation drawer header of the order list screen show
 * the user details kept in the shared preferences and the picture kept in external storage. JUnit
 * 4 runs the base class's @Before first, so the stub server and its link exist before this setup
 * signs in, stores the profile keys and copies a PNG in as logo.png. Each test builds its activity
 * through Robolectric and reads the views back. The drawer test also clicks the name and the
 * picture and expects each click to start the profile screen.
 */
package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelin.doliapps.dalmelin.commandes.commande_1_list;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends StubbedApp {

    @Before
    public void storeTheProfile() throws Exception {
        // signIn stores the link, which is set only once the base class has started the stub.
        signIn("amartin", "martin2026");
        // "UserName" here and "Username" from signIn are separate entries, because preference keys
        // are case-sensitive.
        prefs().edit().putString("UserName", "Alice Martin").putString("SocieteName", "Atelier Martin SARL")
                .putString("UserFonction", "Gérante").putString("UserEmail", "alice.martin@example.com")
                .putString("UserPhone", "01 23 45 67 89").putString("UserFax", "01 23 45 67 90")
                .putString("UserAddress", "12 rue des Lilas").commit();
        // The copy below fails if the DalmeLin folder is missing, so it is created first; an empty
        // name gives the folder itself.
        storage("").mkdirs();
        // The source path is relative to the working directory. REPLACE_EXISTING overwrites a logo
        // left by an earlier test.
        Files.copy(Paths.get("stubs/data/amartin.png"), storage("logo.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String text(Activity screen, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredDetailsAndPicture() {
        // setup() drives the activity through create, start and resume, so the screen has already
        // filled its views.
        profile screen = Robolectric.buildActivity(profile.class).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.scrollviewcontent).getVisibility());
        assertEquals("Alice Martin", text(screen, R.id.usernameprofile2));
        assertEquals("Gérante", text(screen, R.id.fonctionprofile));
        assertEquals("alice.martin@example.com", text(screen, R.id.emailprofile));
        assertEquals("01 23 45 67 89", text(screen, R.id.phoneprofile));
        assertEquals("01 23 45 67 90", text(screen, R.id.faxprofile));
        assertEquals("12 rue des Lilas", text(screen, R.id.adresseprofile));
        // A non-null drawable shows only that some image was set, not which one.
        assertNotNull(((ImageView) screen.findViewById(R.id.logoprofilimg2)).getDrawable());
    }

    @Test
    public void drawerHeaderShowsTheUserAndOpensTheProfile() throws Exception {
        commande_1_list screen = Robolectric.buildActivity(commande_1_list.class).setup().get();
        View header = ((NavigationView) screen.findViewById(R.id.nav_view)).getHeaderView(0);

        assertEquals("Alice Martin", ((TextView) header.findViewById(R.id.usernameprofile)).getText().toString());
        assertEquals("Atelier Martin SARL", ((TextView) header.findViewById(R.id.societeprofile)).getText().toString());
        assertNotNull(((ImageView) header.findViewById(R.id.logoprofilimg)).getDrawable());
        header.findViewById(R.id.usernameprofile).performClick();
        // nextStarted removes the intent it returns, so the second check below reads the intent
        // from the second click.
        assertEquals(profile.class.getName(), nextStarted().getComponent().getClassName());
        header.findViewById(R.id.logoprofilimg).performClick();
        assertEquals(profile.class.getName(), nextStarted().getComponent().getClassName());
    }
}
