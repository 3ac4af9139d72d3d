/*
 * Hosts the four tab fragments in one container, adding them all once and switching with hide and
 * show so each keeps its views and state. The bottom navigation drives show. The public show
 * methods let the tabs jump to another tab, preparing the files tab first where needed. At start
 * it schedules the periodic photo sync and checks the server for a newer app version on a worker
 * thread, offering a download dialog when compareVersions finds one.
 */
package com.lorralia.pan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** 主界面：底部四个标签（首页 / 文件 / 分享 / 我的），用 show/hide 切换 Fragment */
public class MainActivity extends AppCompatActivity {
    /** 相册读取权限：API 33 起按媒体类型拆分 */
    public static final String PERM_IMAGES = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? android.Manifest.permission.READ_MEDIA_IMAGES
            : android.Manifest.permission.READ_EXTERNAL_STORAGE;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BottomNavigationView bottomNav;
    /**
     * Created with the activity, so each MainActivity owns fresh tab instances, added in this
     * order.
     */
    private final HomeFragment home = HomeFragment.newInstance();
    private final FilesFragment files = FilesFragment.newInstance();
    private final ShareFragment share = ShareFragment.newInstance();
    private final MineFragment mine = MineFragment.newInstance();
    private Fragment current = home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The four tabs are always built anew, so fragments restored by the system are dropped.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // commitNow adds the tabs synchronously, so they exist before any navigation or show call
        // reaches them.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, home)
                .add(R.id.fragmentContainer, files).hide(files)
                .add(R.id.fragmentContainer, share).hide(share)
                .add(R.id.fragmentContainer, mine).hide(mine)
                .commitNow();
        bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Any id other than files, share or mine, home included, shows the home tab.
            show(id == R.id.nav_files ? files : id == R.id.nav_share ? share : id == R.id.nav_mine ? mine : home);
            return true;
        });
        checkUpdate();
        // KEEP leaves an already scheduled photo-sync work in place, so launching the app again
        // does not restart its 6-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("photo-sync", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(SyncWorker.class, 6, TimeUnit.HOURS).build());
    }

    private void show(Fragment f) {
        // Selecting the tab that is already visible does nothing, so no empty transaction is
        // committed.
        if (f == current) return;
        getSupportFragmentManager().beginTransaction().hide(current).show(f).commit();
        current = f;
    }

    /** 文件页切到手机照片 */
    public void showPhonePhotos() {
        // The mode is set before the tab shows, so the tab's own reload is the phone listing.
        files.showPhonePhotos();
        bottomNav.setSelectedItemId(R.id.nav_files);
    }

    public void showResource() {
        files.showResource();
        bottomNav.setSelectedItemId(R.id.nav_files);
    }

    public void showSearch() {
        bottomNav.setSelectedItemId(R.id.nav_files);
        files.showSearchDialog();
    }

    public void showShares() { bottomNav.setSelectedItemId(R.id.nav_share); }

    /** 回到登录页，清空任务栈 */
    public void restartToLogin() {
        Intent it = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back from the
        // login screen cannot reach the old pages.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // MineFragment asks through the activity, so its answer is handed on here.
        mine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkUpdate() {
        new Thread(() -> {
            try {
                JSONObject o = Api.appVersion(this);
                String latest = o.optString("version", "");
                String installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // Nothing is offered when the server's version is equal or older. A missing
                // version reads as an empty string, which counts as 0 and so never beats an
                // installed 1.0.
                if (compareVersions(latest, installed) <= 0) return;
                String apk = Api.serverUrl(this, o.optString("url", ""));
                main.post(() -> {
                    // The activity may have closed while the check ran; no dialog is shown then.
                    if (isFinishing()) return;
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.update_title)
                            .setMessage(R.string.update_msg)
                            .setPositiveButton(R.string.update_now, (d, w) -> {
                                FileActions.download(this, apk, "lorralia-pan-" + latest + ".apk");
                                Toast.makeText(this, R.string.update_downloading, Toast.LENGTH_SHORT).show();
                            })
                            .setNegativeButton(R.string.update_later, null)
                            .show();
                });
            } catch (Exception ignored) {
                // No update check without the server.
            }
        }, "update-check").start();
    }

    /** 按点分数字逐段比较，如 1.10.0 大于 1.9.2 */
    static int compareVersions(String a, String b) {
        // A missing segment counts as 0, so 1.2 equals 1.2.0. For 1.3 against 1.2.5, the second
        // segment decides (3 over 2) and the result is 1.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        // Non-digits are removed before parsing, so 0-beta reads as 0 and rc2 as 2. A segment with
        // no digits, or one too long for an int, gives 0.
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }
}
