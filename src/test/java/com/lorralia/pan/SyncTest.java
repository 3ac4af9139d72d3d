/*
 * Tests phone photo sync under Robolectric. Before each test, a TestFiles provider registered
 * under the MediaStore authority holds two small photos. Sync is then driven in four ways: the
 * Mine tab's button and switch, SyncService, PhotoSync.run called directly, and SyncWorker run
 * through WorkManager. Each test checks the message shown to the user and the count of phone
 * photos that Api.phoneStats reports for the account. runService starts the service as the host
 * would and returns the final message, which must appear both in a toast and in notification 1001.
 */
package com.lorralia.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 and 16: photo sync now, the sync switch, and background sync. */
public class SyncTest extends AppTestBase {
    /**
     * The images collection on the external volume; the photos added below get URIs under it.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    private TestFiles media;

    @Before
    public void phoneWithPhotos() throws Exception {
        // "media" is the MediaStore authority, so the app's gallery queries and file opens reach
        // this provider instead of a real media store.
        media = Robolectric.setupContentProvider(TestFiles.class, "media");
        // The two photos get ids 1 and 2 and are 11 and 12 bytes long.
        media.add(IMAGES, "IMG_1.jpg", "first photo".getBytes());
        media.add(IMAGES, "IMG_2.jpg", "second photo".getBytes());
    }

    /** Runs the service as the host does after startForegroundService, and returns its final message. */
    private String runService(Intent intent) {
        // Flags 0 and start id 1, as a first start would send them.
        ServiceController<SyncService> c = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        // The service must already be in the foreground with its preparing text before any work is
        // done.
        Notification shown = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("正在准备同步…", shown.extras.getString(Notification.EXTRA_TEXT));
        // A run is over once a toast exists, and the test polls for it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The final text in notification 1001 must match the toast word for word.
        assertEquals(ShadowToast.getTextOfLatestToast(), shadowOf(nm).getNotification(1001).extras.getString(Notification.EXTRA_TEXT));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void syncNowAsksPermissionThenUploadsOnlyWhatIsNew() throws Exception {
        MainActivity main = loginAlice();
        selectTab(main, R.id.nav_mine);
        main.findViewById(R.id.btnSyncNow).performClick();
        // With no permission granted yet, the click asks for PERM_IMAGES instead of syncing.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(MainActivity.PERM_IMAGES, ask.requestedPermissions[0]);
        // The shadow grant comes before the callback, so any permission check the activity makes
        // there also passes.
        shadowOf(app).grantPermissions(MainActivity.PERM_IMAGES);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(SyncService.ACTION_START, start.getAction());
        // Both photos are new on the first run, so 2 are added, 0 skipped and 0 failed.
        assertEquals("完成：新增 2 张 · 跳过 0 张 · 失败 0 张", runService(start));
        assertEquals(2, Api.phoneStats(main).getInt("count"));

        // The switch, turned off and on again, starts the next run, which finds nothing new.
        CompoundButton sw = main.findViewById(R.id.mineSyncSwitch);
        sw.setChecked(false);
        sw.setChecked(true);
        // Without this reset, the first run's toast would satisfy runService's wait at once,
        // before the second run finishes.
        ShadowToast.reset();
        // Both photos are already uploaded, so the run reports that it is up to date with 2 in
        // total.
        assertEquals("已是最新：共 2 张，无需上传", runService(shadowOf(main).getNextStartedService()));

        main.showPhonePhotos();
        RecyclerView grid = main.findViewById(R.id.fileGrid);
        // The grid loads asynchronously, so the test polls until both names are listed.
        waitFor(() -> rows(grid, R.id.fileName).containsAll(Arrays.asList("IMG_1.jpg", "IMG_2.jpg")));
    }

    @Test
    public void refusedPermissionSyncsNothing() {
        MainActivity main = loginAlice();
        selectTab(main, R.id.nav_mine);
        main.findViewById(R.id.btnSyncNow).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未授予相册权限，无法同步", ShadowToast.getTextOfLatestToast());
        // A denied request must start no service at all.
        assertEquals(null, shadowOf(main).getNextStartedService());
    }

    @Test
    public void unreadablePhotosCountAsErrorsAndKnownOnesAreSkipped() throws Exception {
        loginAlice();
        // The third photo is listed by the provider, but its file is deleted, so opening it fails.
        Uri broken = media.add(IMAGES, "IMG_3.jpg", new byte[]{1});
        media.files.get(Long.parseLong(broken.getLastPathSegment())).delete();
        // Calls the sync directly with a listener that ignores progress, so no service or
        // notification takes part.
        PhotoSync.Result r = PhotoSync.run(app, new Prefs(app), (p, m) -> { });
        assertEquals("完成：新增 2 张 · 跳过 0 张 · 失败 1 张", r.message);
        r = PhotoSync.run(app, new Prefs(app), (p, m) -> { });
        assertEquals(2, r.skipped);
        // The second run skips the 2 uploaded photos, and its total of 3 also counts the photo
        // that failed.
        assertEquals("已是最新：共 3 张，无需上传", r.message);
    }

    @Test
    public void syncStopsWithoutLoginOrSpace() throws Exception {
        // Before any login, the run stops with the not-logged-in message.
        assertTrue(PhotoSync.run(app, new Prefs(app), (p, m) -> { }).message.startsWith("未登录或登录已过期"));

        loginAlice();
        PhotoSync.Result lost = PhotoSync.run(app, new Prefs(app), (p, m) -> {
            // Logging out when the message for upload 2 arrives drops the session mid-run, so only
            // the first upload counts.
            if (m.startsWith("上传 2/")) try { Api.logout(app); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals(1, lost.uploaded);
        assertEquals("登录状态已失效，请回APP重新登录后同步", lost.message);

        // The photos are 11 and 12 bytes, so a quota of 15 holds either one but not both (23), and
        // exactly one upload succeeds.
        server.addUser("bob", "pw", 15);
        login("bob", "pw");
        PhotoSync.Result full = PhotoSync.run(app, new Prefs(app), (p, m) -> { });
        assertEquals(1, full.uploaded);
        assertEquals("网盘空间不足，已停止", full.message);
    }

    private void runWorker() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(SyncWorker.class).build();
        // get() waits only for the enqueue, so the loop below polls until the work reaches a
        // finished state.
        wm.enqueue(req).getResult().get();
        waitFor(() -> { try { return wm.getWorkInfoById(req.getId()).get().getState().isFinished(); } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test
    public void backgroundSyncRunsOnlyWhenOnAndPermitted() throws Exception {
        loginAlice();
        // Logged in but without the images permission, the worker uploads nothing.
        runWorker();
        assertEquals(0, Api.phoneStats(app).getInt("count"));
        shadowOf(app).grantPermissions(MainActivity.PERM_IMAGES);
        new Prefs(app).setSyncEnabled(false);
        // With permission but the sync switch off, the worker still uploads nothing.
        runWorker();
        assertEquals(0, Api.phoneStats(app).getInt("count"));
        new Prefs(app).setSyncEnabled(true);
        runWorker();
        assertEquals(2, Api.phoneStats(app).getInt("count"));
    }
}
