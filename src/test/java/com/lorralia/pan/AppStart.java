package com.lorralia.pan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (see README): points Prefs at the server given
 * as -Dpan.server, starts the manifest's providers as a phone does, launches the launcher activity
 * and prints each visible view's id and text. With -Dpan.login=USER:PASS it then logs in as a user
 * does and prints the main screen. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        String server = System.getProperty("pan.server");
        if (server == null) throw new IllegalArgumentException("-Dpan.server=http://127.0.0.1:PORT is required");
        new Prefs(RuntimeEnvironment.getApplication()).setServer(server);
        AppTestBase.startProviders(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("== " + login.getClass().getSimpleName() + " (server " + Api.server(login) + ")");
        print(login.getWindow().getDecorView());
        String account = System.getProperty("pan.login");
        if (account == null) return;
        int colon = account.indexOf(':');
        MainActivity main = AppTestBase.login(login, account.substring(0, colon), account.substring(colon + 1));
        System.out.println("== " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
            String text = "";
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            }
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": " + text);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
