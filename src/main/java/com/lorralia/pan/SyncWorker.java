/*
 * Runs one background photo sync for WorkManager, but only when sync is turned on and the app can
 * read images. It hands the work to PhotoSync.run with a progress callback that does nothing,
 * since no screen is attached.
 */
package com.lorralia.pan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** 后台同步 */
public class SyncWorker extends Worker {
    private static final String TAG = "LorraliaSync";

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Prefs p = new Prefs(ctx);
        if (!p.syncEnabled()) return Result.success();

        // 没有相册授权就跳过
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? android.Manifest.permission.READ_MEDIA_IMAGES
                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        // Android 13 (API 33) and later grant image access through READ_MEDIA_IMAGES; older
        // releases still need READ_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(ctx, permission)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "无相册权限，跳过后台同步");
            return Result.success();
        }

        PhotoSync.Result r = PhotoSync.run(ctx, p, (progress, text) -> { });
        Log.i(TAG, "后台同步：" + (r == null ? "null" : r.message));
        // Success is returned on every path, even after a failed sync, so WorkManager does not
        // retry this run.
        return Result.success();
    }
}
