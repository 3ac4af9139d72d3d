/*
 * Robolectric tests of the shares and mine tabs of MainActivity. A share made through Api appears
 * once the shares tab is re-entered. Its copy button puts the link, the extraction code and the
 * server's promo text on the clipboard, and its delete button removes it after confirmation. Other
 * tests check that a failed delete still toasts after the activity is gone, that the mine tab
 * shows the account, quota and photo counts and opens settings, the website and about, and that
 * logout ends the session.
 */
package com.lorralia.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13, 14 and 17: the shares and mine tabs. */
public class ShareMineTest extends AppTestBase {

    @Test
    public void sharesListCopyAndDelete() throws Exception {
        MainActivity main = loginAlice();
        upload(0, "plan.doc", new byte[4]);
        selectTab(main, R.id.nav_share);
        View empty = main.findViewById(R.id.shareEmpty);
        // Before any share exists, the empty view shows.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        int id = Api.list(main, 0, null, null, null).getJSONObject(0).getInt("id");
        JSONObject share = Api.shareCreate(main, id);
        // Switching away and back lists the shares again, now including the new one.
        selectTab(main, R.id.nav_home);
        selectTab(main, R.id.nav_share);
        RecyclerView list = main.findViewById(R.id.shareList);
        waitFor(() -> rows(list, R.id.shareName).contains("plan.doc"));
        assertEquals(View.GONE, empty.getVisibility());

        list.getChildAt(0).findViewById(R.id.btnCopy).performClick();
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // The clip holds the link built from the server base and the share's url, then a line with
        // its password, and it ends with server.promo.
        assertTrue(text, text.contains("链接：" + server.url() + share.getString("url") + "\n提取码：" + share.getString("password")));
        assertTrue(text, text.endsWith(server.promo));

        list.getChildAt(0).findViewById(R.id.btnShareDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, Api.shareList(main).length());
    }

    @Test
    public void aFailedShareDeleteEndingAfterThePageClosedStillSaysSo() throws Exception {
        loginAlice();
        upload(0, "plan.doc", new byte[4]);
        // The share is made and then deleted through Api, so the page still lists it but the
        // server no longer has it.
        int id = Api.shareCreate(app, Api.list(app, 0, null, null, null).getJSONObject(0).getInt("id")).getInt("id");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        selectTab(c.get(), R.id.nav_share);
        RecyclerView list = c.get().findViewById(R.id.shareList);
        waitFor(() -> list.getChildCount() == 1);
        Api.shareDelete(app, id);
        list.getChildAt(0).findViewById(R.id.btnShareDelete).performClick();
        // The delete is confirmed and the activity destroyed while the server is held, so the
        // server's refusal arrives after the page is gone, and its toast must still show.
        synchronized (server) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            c.pause().stop().destroy();
        }
        waitFor(() -> "删除失败：分享不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mineShowsAccountAndItsRows() {
        MainActivity main = loginAlice();
        selectTab(main, R.id.nav_mine);
        TextView nickname = main.findViewById(R.id.mineNickname);
        waitFor(() -> nickname.getText().toString().equals("alice"));
        // A fresh account shows 0 B used of 1.0 GB, no phone photos and the permission row off.
        assertEquals(main.getString(R.string.quota_text, "0 B", "1.0 GB"), ((TextView) main.findViewById(R.id.mineQuota)).getText().toString());
        assertEquals("0 张 · 0 B", ((TextView) main.findViewById(R.id.phoneCount)).getText().toString());
        assertEquals(main.getString(R.string.mine_perm_off), ((TextView) main.findViewById(R.id.permStatus)).getText().toString());

        // The rows open the app's system details settings, the site root in PreviewActivity, and
        // an about dialog with version 1.6.0 and the server URL.
        main.findViewById(R.id.rowPerm).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.rowWeb).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url() + "/", web.getStringExtra("url"));
        main.findViewById(R.id.rowAbout).performClick();
        assertEquals(main.getString(R.string.about_text, "1.6.0", server.url()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The phone row switches to the files tab under the phone label.
        main.findViewById(R.id.rowPhone).performClick();
        TextView path = main.findViewById(R.id.pathText);
        waitFor(() -> main.getString(R.string.fun_phone).equals(path.getText().toString()));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity main = loginAlice();
        selectTab(main, R.id.nav_mine);
        main.findViewById(R.id.btnLogout).performClick();
        // answerDialog(null) confirms the logout prompt. The next started screen is login, and the
        // server's me action then answers with ok false.
        answerDialog(null);
        Intent it = waitForStartedActivity(main);
        assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(false, Http.getJson(server.url() + "/api/auth.php?action=me").getBoolean("ok"));

        // Not logged in, the mine tab says so.
        selectTab(main, R.id.nav_home);
        selectTab(main, R.id.nav_mine);
        TextView nickname = main.findViewById(R.id.mineNickname);
        // Re-entering the mine tab shows the login hint where the nickname was.
        waitFor(() -> nickname.getText().toString().equals(main.getString(R.string.mine_login_hint)));
    }
}
