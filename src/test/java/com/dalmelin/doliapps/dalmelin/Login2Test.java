package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dalmelin.doliapps.dalmelin.factures.facture_1_list;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Login2Test extends StubbedApp {

    @Test
    public void signInOpensTheInvoices() throws Exception {
        login2 screen = Robolectric.buildActivity(login2.class).setup().get();
        EditText login = screen.findViewById(R.id.login);
        login.setText("amartin");
        ((EditText) screen.findViewById(R.id.password)).setText("martin2026");
        ((EditText) screen.findViewById(R.id.linkdolibarr)).setText(link);
        shadowOf(screen).setCurrentFocus(login);

        screen.findViewById(R.id.connexionbtn).performClick();

        assertEquals(facture_1_list.class.getName(), started());
    }
}
