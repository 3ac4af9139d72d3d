/*
 * Plays one video from a URL passed in the launching Intent, in a VideoView with the stock
 * MediaController. Fullscreen is a single boolean that three controls toggle: the toolbar menu
 * item, the overlay button and a double tap on the video. toggleFullscreen keeps the system bars,
 * action bar, screen orientation and both fullscreen icons in step with that boolean. Back leaves
 * fullscreen before it closes the screen, and playback is paused in onPause and released in
 * onDestroy.
 */
package com.lorralia.pan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class VideoPlayerActivity extends AppCompatActivity {

    private VideoView video;
    private Toolbar toolbar;
    private boolean fullscreen = false;
    /**
     * Orientation that was requested before fullscreen began, restored on exit; it is read again
     * on every entry.
     */
    private int origOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private GestureDetector gestureDetector;
    private ImageButton btnFullscreenOverlay;

    /**
     * Callers start the player through this method; if the title is empty, the toolbar falls back
     * to the video_title string.
     */
    public static void open(Context ctx, String url, String title) {
        Intent it = new Intent(ctx, VideoPlayerActivity.class);
        it.putExtra("url", url);
        it.putExtra("title", title);
        ctx.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String t = getIntent().getStringExtra("title");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(TextUtils.isEmpty(t) ? getString(R.string.video_title) : t);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow closes the player directly rather than going through
        // onBackPressed.
        toolbar.setNavigationOnClickListener(v -> finish());
        btnFullscreenOverlay = findViewById(R.id.btnFullscreenOverlay);
        btnFullscreenOverlay.setOnClickListener(v -> toggleFullscreen());

        // 触屏手势：双击切换全屏
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                toggleFullscreen();
                return true;
            }
        });

        toolbar.inflateMenu(R.menu.menu_video);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_fullscreen) {
                toggleFullscreen();
                return true;
            }
            return false;
        });

        video = findViewById(R.id.videoView);
        MediaController mc = new MediaController(this);
        mc.setAnchorView(video);
        video.setMediaController(mc);

        String url = getIntent().getStringExtra("url");

        // Touches go to the gesture detector only so it can spot double taps.
        video.setOnTouchListener((v, ev) -> {
            gestureDetector.onTouchEvent(ev);
            return false; // 让 MediaController 正常接收点击
        });
        video.setVideoURI(Uri.parse(url));
        // Playback starts by itself once the media is prepared, and it stops at the end instead of
        // looping.
        video.setOnPreparedListener(mp -> {
            mp.setLooping(false);
            video.start();
        });
        // Returning true marks the error as handled, so VideoView shows only this toast and not
        // its own error dialog.
        video.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(this, R.string.video_load_fail, Toast.LENGTH_LONG).show();
            return true;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The support action bar rebuilds the toolbar's menu from this one.
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    private void toggleFullscreen() {
        // The flag flips first and both branches follow it, so two calls in a row restore the
        // starting state.
        fullscreen = !fullscreen;
        if (fullscreen) {
            hideSystemUI();
            try {
                // Saving the orientation here means exit restores whatever was requested before,
                // UNSPECIFIED by default. The orientation calls are wrapped so that a thrown
                // exception cannot skip the icon updates.
                origOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } catch (Exception ignored) {}
            toolbar.getMenu().findItem(R.id.action_fullscreen).setIcon(R.drawable.ic_fullscreen_exit);
            toolbar.getMenu().findItem(R.id.action_fullscreen).setTitle(R.string.fullscreen_exit);
            btnFullscreenOverlay.setImageResource(R.drawable.ic_fullscreen_exit);
        } else {
            showSystemUI();
            try {
                setRequestedOrientation(origOrientation);
            } catch (Exception ignored) {}
            toolbar.getMenu().findItem(R.id.action_fullscreen).setIcon(R.drawable.ic_fullscreen);
            toolbar.getMenu().findItem(R.id.action_fullscreen).setTitle(R.string.fullscreen_enter);
            btnFullscreenOverlay.setImageResource(R.drawable.ic_fullscreen);
        }
    }

    private void hideSystemUI() {
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly
        // and they then hide again. The LAYOUT flags keep content laid out behind the bars so it
        // does not shift when they appear or hide.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }

    private void showSystemUI() {
        // Keeping only LAYOUT_STABLE clears the hide flags set in hideSystemUI, which brings both
        // bars back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (getSupportActionBar() != null) getSupportActionBar().show();
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, Back only leaves fullscreen; a second press closes the activity.
        if (fullscreen) {
            toggleFullscreen();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (video != null && video.isPlaying()) video.pause();
    }

    @Override
    protected void onDestroy() {
        // stopPlayback releases the underlying media player before the activity is torn down.
        if (video != null) video.stopPlayback();
        super.onDestroy();
    }
}
