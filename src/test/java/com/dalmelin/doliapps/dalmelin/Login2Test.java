/*
 * Robolectric tests for login2: a correct sign-in starts the invoice list, and a refused password
 * is not kept, so a new login2 starts no screen by itself.
 */
package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Login2Test extends StubbedApp {

    private void connect(login2 screen, String password) {
        EditText login = screen.findViewById(R.id.login);
        login.setText("amartin");
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.linkdolibarr)).setText(link);
        // Gives the screen a focused view before the click, as the user's typing would.
        shadowOf(screen).setCurrentFocus(login);

        screen.findViewById(R.id.connexionbtn).performClick();
    }

    @Test
    public void signInOpensTheInvoices() throws Exception {
        connect(Robolectric.buildActivity(login2.class).setup().get(), "martin2026");

        assertEquals(facture_1_list.class.getName(), started());
    }

    @Test
    public void aRefusedPasswordIsNotRememberedForTheNextStart() throws Exception {
        ActivityController<login2> controller = Robolectric.buildActivity(login2.class).setup();
        connect(controller.get(), "wrong");
        // Waits until the sign-in attempt has ended before the screen is paused.
        waitFor(() -> !controller.get().progressDialog.isShowing());

        controller.pause();
        Robolectric.buildActivity(login2.class).setup();
        // null means that the new screen started nothing by itself.
        assertEquals(null, nextStarted());
    }
}
