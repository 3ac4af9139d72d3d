/*
 * Robolectric tests of LoginActivity: a correct login leaves an active session on the server,
 * empty or wrong input keeps the user on the screen with a toast, and the register button opens
 * the server's sign-up page in PreviewActivity.
 */
package com.lorralia.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the login screen. */
public class LoginTest extends AppTestBase {

    @Test
    public void rightPasswordOpensMainAndLogsIn() throws Exception {
        // Api.me asks the server whose session this is, so the test checks the login itself and
        // not only that a screen opened.
        MainActivity main = loginAlice();
        assertEquals("alice", Api.me(main).getString("username"));
    }

    @Test
    public void emptyOrWrongInputStaysOnLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUser)).setText("alice");
        // Only the user name is filled, so the button fails on the input alone with the
        // empty-input toast.
        click(login.getWindow().getDecorView(), R.id.btnLogin);
        assertEquals(login.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.etPass)).setText("wrong");
        click(login.getWindow().getDecorView(), R.id.btnLogin);
        // The server refuses the wrong password. Its message becomes the toast, and no activity is
        // started.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerOpensTheSignUpPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.getWindow().getDecorView(), R.id.btnRegister);
        Intent it = shadowOf(login).getNextStartedActivity();
        // The register intent is fed to a real PreviewActivity to check which page its web view
        // loads.
        PreviewActivity page = Robolectric.buildActivity(PreviewActivity.class, it).setup().get();
        WebView web = page.findViewById(R.id.previewWeb);
        assertEquals(server.url() + "/register.php", shadowOf(web).getLastLoadedUrl());
    }
}
