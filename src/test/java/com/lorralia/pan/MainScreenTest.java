/*
 * Robolectric tests of MainActivity's shell and home tab. Selecting a bottom-navigation item shows
 * its fragment and hides the other three, and a restart to login clears the task. The update
 * dialog appears only when the server reports a newer version, and the home shortcuts and recent
 * files lead to their screens. Tests set server.version and server.apk before logging in so the
 * version check sees those values.
 */
package com.lorralia.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: the main screen and the home tab. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void tabsSwitchByShowAndHide() {
        MainActivity main = loginAlice();
        int[] nav = {R.id.nav_home, R.id.nav_files, R.id.nav_share, R.id.nav_mine};
        // The tabs are walked from last to first so each selection must hide every other tab,
        // whichever was shown before. tab(main, j) is the fragment for nav[j].
        for (int i = 3; i >= 0; i--) {
            selectTab(main, nav[i]);
            for (int j = 0; j < 4; j++) assertEquals(i != j, tab(main, j).isHidden());
        }
        // A file uploaded after the files tab was hidden must still appear when the tab is shown
        // again.
        upload(0, "a.txt", "a".getBytes());
        selectTab(main, R.id.nav_files);
        RecyclerView grid = main.findViewById(R.id.fileGrid);
        waitFor(() -> rows(grid, R.id.fileName).contains("a.txt"));
    }

    @Test
    public void restartToLoginLeavesNothingBehind() {
        MainActivity main = loginAlice();
        main.restartToLogin();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
        // CLEAR_TASK on the intent, together with this activity finishing, leaves no old screen
        // behind login.
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerServerVersionOffersTheUpdate() throws Exception {
        // 1.10.0 must count as newer than the app's 1.6.0, so versions are compared part by part
        // as numbers; as text, "1.10" would sort before "1.6".
        server.version = "1.10.0";
        server.apk = new byte[]{1, 2};
        MainActivity main = loginAlice();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_msg), shadowOf(d).getMessage());
        // Accepting queues one DownloadManager request for the server's app.apk and toasts that
        // the download is running.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        assertEquals(server.url() + "/app.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals(main.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast());

        // The periodic background sync is scheduled once, as a job whose service the phone knows.
        List<WorkInfo> work = WorkManager.getInstance(main).getWorkInfosForUniqueWork("photo-sync").get();
        assertEquals(1, work.size());
        // The job's service must declare BIND_JOB_SERVICE, or the system won't bind it to run the
        // job.
        List<JobInfo> jobs = main.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals("android.permission.BIND_JOB_SERVICE",
                main.getPackageManager().getServiceInfo(jobs.get(0).getService(), 0).permission);
    }

    @Test
    public void sameOrOlderServerVersionAsksNothing() {
        // The same version as the app must raise no dialog.
        server.version = "1.6.0";
        loginAlice();
        waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeShowsRecentFilesAndOpensThem() {
        MainActivity main = loginAlice();
        RecyclerView recent = main.findViewById(R.id.recentList);
        // The empty-recent view is found by its tag in the home fragment's view, and it shows
        // while there are no files.
        View empty = tab(main, 0).getView().findViewWithTag("recentEmpty");
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        upload(0, "report.pdf", "%PDF".getBytes());
        // Leaving home and returning lists the recent files again, which then include report.pdf
        // and hide the empty view.
        selectTab(main, R.id.nav_mine);
        selectTab(main, R.id.nav_home);
        waitFor(() -> rows(recent, R.id.recentName).contains("report.pdf"));
        assertEquals(View.GONE, empty.getVisibility());
        // Tapping a recent item opens the preview screen with the file's id in the URL.
        recent.getChildAt(0).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(it.getStringExtra("url").startsWith(server.url() + "/preview.php?id="));
    }

    @Test
    public void homeEntriesReachTheirScreens() {
        MainActivity main = loginAlice();
        ViewGroup fun = main.findViewById(R.id.funGrid);
        TextView path = main.findViewById(R.id.pathText);

        // The first shortcut opens the files tab under the phone label, the second opens the
        // resource library, and the third opens the shares tab. The search box opens a search
        // dialog and the files tab.
        fun.getChildAt(0).performClick();
        waitFor(() -> main.getString(R.string.fun_phone).equals(path.getText().toString()));
        assertFalse(tab(main, 1).isHidden());

        selectTab(main, R.id.nav_home);
        fun.getChildAt(1).performClick();
        waitFor(() -> main.getString(R.string.resource_root).equals(path.getText().toString()));

        selectTab(main, R.id.nav_home);
        fun.getChildAt(2).performClick();
        waitFor(() -> !tab(main, 2).isHidden());

        selectTab(main, R.id.nav_home);
        main.findViewById(R.id.searchBox).performClick();
        assertEquals(main.getString(R.string.search_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        waitFor(() -> !tab(main, 1).isHidden());
    }
}
