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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
 * and a resource library, and Prefs pointed at it. The manifest's providers start as a phone starts them.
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
        // A new process starts with no CSRF token cached.
        Field csrf = Api.class.getDeclaredField("csrfLoaded");
        csrf.setAccessible(true);
        csrf.set(null, false);
        startProviders(app);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Each test is a new process: the start-up and WorkManager singletons outlive the per-test Application.
        WorkManagerImpl.setDelegate(null);
        for (Field f : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                AppInitializer.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A phone creates the manifest's providers at process start, Robolectric on first use: WorkManager starts in one. */
    static void startProviders(Application app) {
        app.getContentResolver().acquireContentProviderClient("com.lorralia.pan.androidx-startup").close();
    }

    /** Runs the main looper until the condition holds; background threads post their results there. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static Intent waitForStartedActivity(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the login screen as a user does and returns the MainActivity it opens. */
    protected MainActivity login(String user, String pass) {
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, pass);
    }

    /** Types the account into the given login screen, presses log in and starts the MainActivity it opens. */
    static MainActivity login(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.etUser)).setText(user);
        ((EditText) login.findViewById(R.id.etPass)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        Intent main = waitForStartedActivity(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
        settle();
        return c.get();
    }

    /** Waits out the files tab's listing: while one is in flight, the tab holds further loads until it ends. */
    protected static void settle() { settle("file-load"); }

    /** Waits until no thread of that name runs, then runs what the last one posted. */
    protected static void settle(String thread) {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(thread)));
        waitFor(() -> true);
    }

    protected MainActivity loginAlice() { return login("alice", "secret"); }

    protected static void click(View root, int id) { root.findViewById(id).performClick(); }

    /** The tab fragments in MainActivity's order: home, files, share, mine. */
    protected static Fragment tab(MainActivity main, int index) {
        return main.getSupportFragmentManager().getFragments().get(index);
    }

    /** Taps a bottom-navigation entry. */
    protected static void selectTab(MainActivity main, int navId) {
        main.findViewById(navId).performClick();
        waitFor(() -> true);
    }

    /** The texts of one view in each row a list shows, e.g. the file names. */
    protected static List<String> rows(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    protected static View row(RecyclerView list, String text, int textId) {
        return list.getChildAt(rows(list, textId).indexOf(text));
    }

    /** Stores a file on the server through the app's own uploader. */
    protected void upload(int parentId, String name, byte[] data) {
        UploadHelper.Result r = UploadHelper.upload(app, parentId, name, new java.io.ByteArrayInputStream(data), data.length, null);
        assertTrue(r.msg, r.ok);
    }

    /** Types into the latest dialog's text field, if given, and presses its OK button. */
    protected static void answerDialog(String text) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }
}
