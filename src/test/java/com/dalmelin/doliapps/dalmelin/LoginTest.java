package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void emptyFieldIsRefusedOnTheLauncherScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(login.class.getName(), launch.getComponent().getClassName());
        login screen = Robolectric.buildActivity(login.class, launch).setup().get();
        assertTrue(screen.getApplication() instanceof MainApplication);

        screen.findViewById(R.id.connexionbtn).performClick();

        assertEquals("Veuillez remplir tous les champs", ShadowToast.getTextOfLatestToast());
    }
}
