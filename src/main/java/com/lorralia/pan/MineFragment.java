/*
 * Holds the "Mine" tab: it shows the user's nickname, storage quota and phone-photo totals, a
 * photo-sync switch and a sync-now button, plus rows for permission status, the web page, the
 * About dialog and logout. onViewCreated wires every view and listener, and onResume and
 * onHiddenChanged reload the data whenever the tab becomes visible. Account data is fetched on
 * background threads and posted back through the main-thread handler. A sync only starts after the
 * image permission is confirmed, and startSync hands the work to SyncService. The button then
 * stays disabled for a fixed delay, because progress is shown in the notification bar.
 */
package com.lorralia.pan;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.json.JSONObject;

/** 我的：个人信息 + 手机照片同步（进度走通知栏）+ 关于 + 登出 */
public class MineFragment extends Fragment {
    /**
     * Request code passed with every image-permission request made here;
     * onRequestPermissionsResult reacts only to this code.
     */
    private static final int REQ_PERM = 4001;
    /**
     * Chosen once when the class loads: API 33 and later ask for READ_MEDIA_IMAGES, and older
     * releases ask for READ_EXTERNAL_STORAGE.
     */
    private static final String PERM_IMAGES = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? android.Manifest.permission.READ_MEDIA_IMAGES
            : android.Manifest.permission.READ_EXTERNAL_STORAGE;

    private TextView nickname, quota, syncStats, phoneCount;
    private SwitchMaterial syncSwitch;
    private MaterialButton btnSyncNow;

    /**
     * Background threads post their UI updates through this handler, so views are only touched on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by startSync and cleared by its delayed task; only the sync-now button consults it.
     */
    private boolean busy = false;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nickname = view.findViewById(R.id.mineNickname);
        quota = view.findViewById(R.id.mineQuota);
        syncStats = view.findViewById(R.id.mineSyncStats);
        phoneCount = view.findViewById(R.id.phoneCount);
        syncSwitch = view.findViewById(R.id.mineSyncSwitch);
        btnSyncNow = view.findViewById(R.id.btnSyncNow);

        Prefs prefs = new Prefs(requireContext());
        // The stored state is applied before the listener is attached, so restoring it never
        // starts a sync.
        syncSwitch.setChecked(prefs.syncEnabled());
        syncSwitch.setOnCheckedChangeListener((buttonView, on) -> {
            // The flag is saved for both positions; switching off only stores false and does
            // nothing else here.
            prefs.setSyncEnabled(on);
            if (on) {
                if (ContextCompat.checkSelfPermission(requireContext(), PERM_IMAGES)
                        == PackageManager.PERMISSION_GRANTED) {
                    startSync();
                } else {
                    // Without the grant it only asks for it with REQ_PERM, and no sync starts from
                    // this branch.
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{PERM_IMAGES}, REQ_PERM);
                }
            }
        });

        btnSyncNow.setOnClickListener(x -> {
            // Ignores taps while a started sync is still inside its throttle window.
            if (busy) return;
            if (ContextCompat.checkSelfPermission(requireContext(), PERM_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(),
                        new String[]{PERM_IMAGES}, REQ_PERM);
                return;
            }
            startSync();
        });

        // Needs the host to be MainActivity, because mainActivity() casts to it.
        view.findViewById(R.id.rowPhone).setOnClickListener(x -> mainActivity().showPhonePhotos());

        view.findViewById(R.id.rowPerm).setOnClickListener(x -> openAppSettings());
        refreshPermStatus(view);

        view.findViewById(R.id.rowWeb).setOnClickListener(x -> {
            // Opens the server's root path in PreviewActivity.
            String url = Api.server(requireContext()) + "/";
            PreviewActivity.open(requireContext(), url, "");
        });

        // The About text is formatted with the installed version name and the current server
        // address.
        view.findViewById(R.id.rowAbout).setOnClickListener(x ->
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.mine_about)
                        .setMessage(getString(R.string.about_text, versionName(), Api.server(requireContext())))
                        .setPositiveButton(R.string.btn_confirm, null)
                        .show());

        view.findViewById(R.id.btnLogout).setOnClickListener(x -> confirmLogout());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While not resumed the reload is skipped, because onResume performs it once the fragment
        // resumes.
        if (!hidden && isResumed()) {
            refresh();
            if (getView() != null) refreshPermStatus(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment still resumes with its activity, so the reload waits for
        // onHiddenChanged.
        // The permission may have changed in the system settings meanwhile.
        if (!isHidden()) { refresh(); refreshPermStatus(getView()); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults (a cancelled request) counts as a denial and gets the toast.
        if (requestCode == REQ_PERM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSync();
            } else {
                Toast.makeText(requireContext(), "未授予相册权限，无法同步", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void refresh() {
        // Runs two blocking API calls on a thread named mine-refresh, then posts the results to
        // the main thread.
        new Thread(() -> {
            try {
                // Api.me and Api.phoneStats must both succeed; an exception from either one falls
                // through to the catch below.
                JSONObject me = Api.me(requireContext());
                String nick = me.optString("nickname", "");
                String username = me.optString("username", "");
                String used = me.optString("used_text", "0");
                String quotaT = me.optString("quota_text", "");
                JSONObject st = Api.phoneStats(requireContext());
                // For example, count 12 and size_text "3 MB" become "12 张 · 3 MB"; missing keys
                // give 0 and "0".
                String cnt = st.optInt("count", 0) + " 张 · " + st.optString("size_text", "0");
                main.post(() -> {
                    // A page closed while the calls ran has nothing to show them in.
                    if (!isAdded()) return;
                    // An empty nickname shows only the username; otherwise the text is
                    // "nickname（username）".
                    nickname.setText(nick.isEmpty() ? username : nick + "（" + username + "）");
                    quota.setText(getString(R.string.quota_text, used, quotaT));
                    phoneCount.setText(cnt);
                });
            } catch (Exception e) {
                main.post(() -> {
                    // Any failure, including one from phoneStats alone, shows the login hint and
                    // blanks the quota, while phoneCount keeps its old text.
                    nickname.setText(R.string.mine_login_hint);
                    quota.setText("");
                });
            }
        }, "mine-refresh").start();
    }

    private void startSync() {
        // The fragment only starts SyncService and throttles the button; it is never told when the
        // sync finishes.
        busy = true;
        btnSyncNow.setEnabled(false);
        syncStats.setText("正在同步，请留意通知栏进度…");
        SyncService.start(requireContext());
        // 简单节流：几秒后恢复按钮（实际进度在通知栏）
        main.postDelayed(() -> {
            busy = false;
            btnSyncNow.setEnabled(true);
            refresh();
            syncStats.setText("");
        }, 4000);
    }

    private void confirmLogout() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.mine_logout)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.btn_confirm, (d, w) -> new Thread(() -> {
                    // The logout call runs off the main thread, and its failure is ignored, so the
                    // user still returns to the login screen.
                    try { Api.logout(requireContext()); } catch (Exception ignore) {}
                    // Skips the restart if the fragment has been detached since the dialog was
                    // confirmed.
                    main.post(() -> { if (isAdded()) mainActivity().restartToLogin(); });
                }).start())
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private String versionName() {
        // Returns the installed versionName, or a fixed fallback string on any exception.
        try {
            return getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) { return "1.6.0"; }
    }

    /**
     * Throws ClassCastException if the host activity is not MainActivity.
     */
    private MainActivity mainActivity() { return (MainActivity) requireActivity(); }

    /**
     * Shows the current image-permission state; every exception is swallowed, including the one
     * thrown when the view passed in is null.
     */
    private void refreshPermStatus(View root) {
        try {
            TextView st = root.findViewById(R.id.permStatus);
            // Layouts without a permStatus view leave the method as a no-op.
            if (st == null) return;
            boolean granted = ContextCompat.checkSelfPermission(requireContext(), MainActivity.PERM_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
            st.setText(granted ? R.string.mine_perm_on : R.string.mine_perm_off);
            // Both the text and its color follow the same granted check.
            st.setTextColor(granted ? 0xFF2EB872 : 0xFFFF8F1F);
        } catch (Exception ignored) {}
    }

    /** 跳转到系统「应用详情」授权页 */
    private void openAppSettings() {
        try {
            // The package: URI points the settings screen at this app's own details page; if it
            // cannot be opened, a toast is shown.
            android.content.Intent it = new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + requireContext().getPackageName()));
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "无法打开系统设置", Toast.LENGTH_SHORT).show();
        }
    }
}
