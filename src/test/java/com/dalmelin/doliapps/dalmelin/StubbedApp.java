/*
 * Gives each test its own stub server on a free port and the link to it, started before and
 * stopped after every test. Helpers write the app's "ConnexionPrefs" preferences, run the main
 * looper until a condition holds, read the activities started, and build paths under the DalmeLin
 * storage folder.
 */
package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.ErpModuleStub;

/** Runs each test against the ERP module stand-in on a free port of 127.0.0.1. */
public abstract class StubbedApp {

    protected HttpServer server;
    protected String link;

    @Before
    public void startStub() throws IOException {
        startStub(Paths.get("stubs/data"));
    }

    /**
     * Stops any server already running, so a subclass can call this again with another data folder
     * without leaving the first one bound.
     */
    protected void startStub(Path data) throws IOException {
        if (server != null) {
            server.stop(0);
        }
        // With port 0 the system picks the port, so the link has to be read back from the bound
        // address.
        server = ErpModuleStub.start(0, data);
        link = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopStub() {
        server.stop(0);
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ConnexionPrefs", Context.MODE_PRIVATE);
    }

    /** The credentials that a sign-in leaves in the preferences. */
    protected void signIn(String login, String password) {
        // commit() writes at once, so a screen built next reads these values.
        prefs().edit().putString("Username", login).putString("Password", password)
                .putString("DolibarLink", link).commit();
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks queued on Robolectric's paused main looper, so posted UI work happens
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The class of the next screen started, after waiting for it. */
    protected static String started() throws InterruptedException {
        // A lambda can capture only effectively final locals, so the array carries the intent out.
        // It must keep that intent, because nextStarted removes it from the queue.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0].getComponent().getClassName();
    }

    protected static File storage(String name) {
        return new File(Environment.getExternalStorageDirectory(), "DalmeLin/" + name);
    }
}
