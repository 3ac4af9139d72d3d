/*
 * Wraps one private SharedPreferences file holding the server address, the sync switch and the
 * last-sync timestamp, each behind a getter and setter pair.
 */
package com.lorralia.pan;

import android.content.Context;
import android.content.SharedPreferences;

/** 偏好存储：服务器地址、同步开关、上次同步时间 */
public class Prefs {
    private static final String NAME = "lorralia_pan";
    private static final String KEY_SERVER = "server";
    private static final String KEY_SYNC = "sync_enabled";
    private static final String KEY_LAST_TS = "last_sync_ts";

    public static final String DEFAULT_SERVER = "https://cloud-drive.example";

    private final SharedPreferences sp;

    public Prefs(Context c) {
        sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing or blank value falls back to DEFAULT_SERVER, and the result is trimmed with every
     * trailing slash removed; a value ending in "///" loses all three slashes.
     */
    public String server() {
        String s = sp.getString(KEY_SERVER, DEFAULT_SERVER);
        if (s == null || s.trim().isEmpty()) s = DEFAULT_SERVER;
        // 去掉末尾斜杠
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public void setServer(String s) {
        // null stores DEFAULT_SERVER; other values are trimmed, and any trailing slash is only
        // removed when server() reads the value.
        sp.edit().putString(KEY_SERVER, s == null ? DEFAULT_SERVER : s.trim()).apply();
    }

    public boolean syncEnabled() {
        // Sync counts as enabled until it is explicitly switched off.
        return sp.getBoolean(KEY_SYNC, true);
    }

    public void setSyncEnabled(boolean on) {
        sp.edit().putBoolean(KEY_SYNC, on).apply();
    }

    public long lastSyncTs() {
        // Returns 0 when no sync time has been stored.
        return sp.getLong(KEY_LAST_TS, 0);
    }

    public void setLastSyncTs(long ts) {
        sp.edit().putLong(KEY_LAST_TS, ts).apply();
    }
}
