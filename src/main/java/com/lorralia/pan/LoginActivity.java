/*
 * Launcher screen that logs a user in and then replaces itself with MainActivity; the register
 * button opens the server's register page in PreviewActivity. login checks the inputs on the UI
 * thread. A worker thread then fetches the CSRF token, posts the credentials as a multipart form
 * and, on success, refreshes Api's state before starting the main screen. Every failure comes back
 * as a toast through the main-looper handler.
 */
package com.lorralia.pan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 登录页（启动页）：账号密码登录，注册走服务器网页 */
public class LoginActivity extends AppCompatActivity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private EditText etUser, etPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUser = findViewById(R.id.etUser);
        etPass = findViewById(R.id.etPass);
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
        findViewById(R.id.btnRegister).setOnClickListener(v ->
                PreviewActivity.open(this, Api.serverUrl(this, "/register.php"), getString(R.string.login_register)));
    }

    private void login() {
        // Only the user name is trimmed; the password is sent exactly as typed, spaces included.
        String user = etUser.getText().toString().trim();
        String pass = etPass.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            try {
                // The session's CSRF token is handed out before login too; Api.me only keeps it
                // once logged in, so it is read raw here.
                JSONObject me = Http.getJson(Api.serverUrl(this, "/api/auth.php?action=me"));
                Map<String, String> f = new HashMap<>();
                f.put("action", "login");
                f.put("username", user);
                f.put("password", pass);
                JSONObject o = Http.postMultipart(Api.serverUrl(this, "/api/auth.php"), f, null, null,
                        me.optString("csrf", ""));
                // A reply without ok set to true counts as a failure. Its msg, or the generic
                // failure text when msg is absent, is shown, and the screen stays open.
                if (!o.optBoolean("ok", false)) {
                    String msg = o.optString("msg", getString(R.string.login_failed));
                    main.post(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
                    return;
                }
                // Refreshes the process-wide token for this session.
                Api.me(this);
                main.post(() -> {
                    startActivity(new Intent(this, MainActivity.class));
                    // finish removes the login screen, so Back from the main screen does not
                    // return to it.
                    finish();
                });
            } catch (Exception e) {
                // Network errors, HTTP failures and JSON parse errors all end here, shown with the
                // exception message appended.
                main.post(() -> Toast.makeText(this, getString(R.string.login_failed) + "：" + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }, "login").start();
    }
}
