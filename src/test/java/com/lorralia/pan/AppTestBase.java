package com.lorralia.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PanServer;

/**
 * Each test gets its own stand-in server on a free loopback port, with the account alice/secret
 * and a resource library, and Prefs pointed at it. WorkManager is initialised as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected PanServer server;
    protected Path resources;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resources = Files.createTempDirectory("resources");
        Files.createDirectories(resources.resolve("manuals"));
        Files.write(resources.resolve("manuals/guide.pdf"), "%PDF-1.4 guide".getBytes());
        Files.write(resources.resolve("logo.png"), new byte[]{1, 2, 3});
        server = new PanServer(0, resources);
        server.addUser("alice", "secret", 1 << 30);
        new Prefs(app).setServer(server.url());
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // WorkManager's singleton outlives the per-test Application.
        WorkManagerImpl.setDelegate(null);
        Field f = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds; background threads post their results there. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected Intent waitForStartedActivity(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the login screen as a user does and returns the MainActivity it opens. */
    protected MainActivity login(String user, String pass) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUser)).setText(user);
        ((EditText) login.findViewById(R.id.etPass)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        Intent main = waitForStartedActivity(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
        return c.get();
    }

    protected MainActivity loginAlice() { return login("alice", "secret"); }

    protected static void click(View root, int id) { root.findViewById(id).performClick(); }
}
