package com.lorralia.pan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

/**
 * 相册同步前台服务。
 * <p>
 * 真正的同步在 {@link PhotoSync}；
 * 这里只负责：用前台服务把进度挂到状态栏通知，并把后台线程回调切回主线程更新通知。
 * <p>
 * 通知通过复用同一个 notifId 做更新（{@link NotificationManager#notify(int, Notification)}
 * 重复调用时更新同 id 的通知而不是新增）；onlyAlertOnce 让通知更新不再响铃打扰用户。
 * <p>
 * running 用 volatile 防重复触发，onStartCommand 在 running 时直接返回 START_STICKY，
 * 避免重复跑一轮同步。同步完成后会 Toast 一次最终结果并 2 秒后 stopSelf。
 */
public class SyncService extends Service {
    /** 通知渠道 id。*/
    private static final String CHANNEL_ID = "sync";
    /** 通知 id，用固定 id 让通知复用同一条而非新增。*/
    private int notifId = 1001;
    /** 防重复：同步中再来启动指令直接忽略。*/
    private volatile boolean running = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    private NotificationManager nm;

    /**
     * 以前台服务方式启动同步。
     *
     * @param ctx 任意 Context（Activity 或 Application 均可）
     */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, SyncService.class);
        i.setAction(ACTION_START);
        // A service started this way must call startForeground shortly after, or the system stops
        // the app. onStartCommand does that before any other work.
        ctx.startForegroundService(i);
    }
    /** 启动动作常量。*/
    public static final String ACTION_START = "com.lorralia.pan.SYNC_START";

    /**
     * Service 实例创建时建立通知渠道。
     * <p>
     * 低重要度（IMPORTANCE_LOW）即不响铃、不弹 heads-up，但仍显示进度。
     */
    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "相册同步", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);
    }

    /**
     * 每次 startForegroundService 都会回调；running 时不再叠一轮同步。
     * <p>
     * 先调用 startForeground 挂出通知，再在子线程跑同步，主线程只更新通知。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 重复触发保护：已经在跑的同步不再启动新线程
        if (running) return START_STICKY;
        // The flag is set before the worker starts, so a second start command arriving meanwhile
        // returns at once.
        running = true;
        // 先挂一个通知让服务进入前台
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The overload with a foreground service type exists only from API 29. Older versions
            // use the two-argument form.
            startForeground(notifId, buildNotification("正在准备同步…", true),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(notifId, buildNotification("正在准备同步…", true));
        }
        new Thread(() -> {
            // 每次同步新建 Prefs
            Prefs prefs = new Prefs(this);
            PhotoSync.Result r = PhotoSync.run(this, prefs, (progress, msg) -> {
                // 后台线程里的进度回调，切回主线程再更新通知
                main.post(() -> updateNotification(msg, progress < 1f));
            });
            main.post(() -> {
                // 最终态：更新一次通知，2 秒后停止服务
                String done;
                // A null result or null message falls back to the default completion text.
                if (r == null || r.message == null) {
                    done = "同步完成";
                } else {
                    done = r.message;
                }
                updateNotification(done, false);
                try {
                    // A Toast failure is ignored so the delayed stop below is still scheduled.
                    Toast.makeText(getApplicationContext(), done, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
                // The final text stays visible for 2000 ms before the service stops, unless a new
                // sync has started by then. running is cleared right away on the main thread.
                main.postDelayed(() -> { if (!running) stopSelf(); }, 2000);
                running = false;
            });
        }, "photo-sync").start();
        return START_STICKY;
    }

    /**
     * 重复调用 nm.notify(notifId, ...) 会原地更新同 id 通知而不是弹新的；这里只换 ongoing 开关，
     * 让 onlyAlertOnce 保证通知更新不响铃。
     */
    private void updateNotification(String text, boolean ongoing) {
        nm.notify(notifId, buildNotification(text, ongoing));
    }

    /**
     * 构造前台服务通知。
     * <p>
     * 点击通知打开 MainActivity；PendingIntent 使用 FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE。
     */
    private Notification buildNotification(String text, boolean ongoing) {
        Intent i = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // built here.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                // 系统自带的“上传”小图标
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("兴国云盘 · 相册同步")
                .setContentText(text)
                .setContentIntent(pi)
                // ongoing=true 时通知不能被用户手动滑走
                .setOngoing(ongoing)
                // onlyAlertOnce: 同 id 重 notify 时不再提醒
                .setOnlyAlertOnce(true);
        return b.build();
    }

    /**
     * 同步服务不支持绑定，返回 null。
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
