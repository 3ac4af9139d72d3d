/*
 * Robolectric tests of how files are opened. FileActions picks an image, video or web preview
 * screen by extension in any letter case, and the zip tapped in the grid is downloaded through
 * DownloadManager. Files are uploaded to the test server and tapped in the grid, and the intent
 * each tap starts is fed to the real viewer activity to check what it loads. The player test
 * toggles full screen from the overlay button, the toolbar menu item, a double tap and the back
 * key.
 */
package com.lorralia.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 11 and 18: opening files, and the video player. */
public class OpenFilesTest extends AppTestBase {

    /**
     * Encodes a blank 4 by 3 RGB image as PNG with desktop ImageIO, giving real image bytes that
     * the viewer can decode.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Waits for the name to appear in the grid, taps it and returns the activity that the tap
     * started, or null if it started none.
     */
    private Intent open(MainActivity main, String name) {
        RecyclerView grid = main.findViewById(R.id.fileGrid);
        waitFor(() -> rows(grid, R.id.fileName).contains(name));
        row(grid, name, R.id.fileName).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachKindOpensInItsViewer() throws Exception {
        MainActivity main = loginAlice();
        upload(0, "photo.png", png());
        upload(0, "clip.mp4", new byte[8]);
        upload(0, "notes.txt", "hello".getBytes());
        upload(0, "archive.zip", new byte[8]);
        selectTab(main, R.id.nav_files);

        // The image viewer shows the picture, hides its loading text and takes the file name as
        // its title; the close button finishes it.
        Intent image = open(main, "photo.png");
        ActivityController<ImagePreviewActivity> viewer = Robolectric.buildActivity(ImagePreviewActivity.class, image).setup();
        ImageView img = viewer.get().findViewById(R.id.imgPreview);
        waitFor(() -> img.getDrawable() != null);
        assertEquals(View.GONE, viewer.get().findViewById(R.id.tvImgLoading).getVisibility());
        assertEquals("photo.png", ((TextView) viewer.get().findViewById(R.id.tvImgTitle)).getText().toString());
        viewer.get().findViewById(R.id.btnImgClose).performClick();
        assertTrue(viewer.get().isFinishing());

        Intent video = open(main, "clip.mp4");
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());

        // The text file opens in PreviewActivity by id, and the cookie store holds PANSESSID for
        // that URL, so the page loads under the logged-in session.
        Intent doc = open(main, "notes.txt");
        WebView web = Robolectric.buildActivity(PreviewActivity.class, doc).setup().get().findViewById(R.id.previewWeb);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(server.url() + "/preview.php?id="));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("PANSESSID="));

        RecyclerView grid = main.findViewById(R.id.fileGrid);
        // Tapping the zip downloads it. The request carries the same cookie as the web view, as a
        // Cookie header.
        row(grid, "archive.zip", R.id.fileName).performClick();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(req).getUri().toString().startsWith(server.url() + "/download.php?id="));
        assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("Cookie", CookieManager.getInstance().getCookie(url))));

        // Where the public Downloads folder can't be made, the file goes to the app's own folder.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Swapping the folder for a plain file of the same name is how the folder is made
        // impossible to create.
        assertTrue(downloads.delete() && downloads.createNewFile());
        row(grid, "archive.zip", R.id.fileName).performClick();
        assertEquals(new File(main.getExternalFilesDir("downloads"), "archive.zip").getPath(),
                shadowOf(shadowOf(dm).getRequest(1)).getDestination().getPath());
    }

    @Test
    public void brokenImageSaysSo() {
        loginAlice();
        // No file has id 999, so loading fails and the loading text becomes the failure message.
        Intent it = new Intent(app, ImagePreviewActivity.class).putExtra("url", server.url() + "/preview.php?id=999");
        TextView loading = Robolectric.buildActivity(ImagePreviewActivity.class, it).setup().get().findViewById(R.id.tvImgLoading);
        waitFor(() -> loading.getText().toString().equals(app.getString(R.string.image_load_fail)));
    }

    @Test
    public void viewerChoiceFollowsExtensionAnyCaseAndResourceFilesNeverDownload() {
        // Each row gives a file name, whether it is a resource, and the expected viewer;
        // mixed-case extensions must still match.
        String[][] cases = {
                {"A.PNG", "false", ImagePreviewActivity.class.getName()},
                {"B.Mp4", "false", VideoPlayerActivity.class.getName()},
                {"C.PDF", "false", PreviewActivity.class.getName()},
                {"d e.JPG", "true", ImagePreviewActivity.class.getName()},
                {"f.zip", "true", PreviewActivity.class.getName()},
        };
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        for (String[] c : cases) {
            FileItem f = new FileItem();
            f.id = 5; f.name = c[0]; f.type = "file"; f.rel = "dir/" + c[0];
            // ext is the text after the last dot, for example PNG from A.PNG.
            f.ext = c[0].substring(c[0].lastIndexOf('.') + 1);
            f.isResource = Boolean.parseBoolean(c[1]);
            FileActions.open(from, f, "http://pan");
            Intent it = shadowOf(from).getNextStartedActivity();
            assertEquals(c[0], c[2], it.getComponent().getClassName());
            // Own files preview by id 5. Resource files preview by rel, form-encoded, so dir/d
            // e.JPG becomes dir%2Fd+e.JPG, and even f.zip opens in PreviewActivity instead of
            // downloading.
            assertEquals(f.isResource ? "http://pan/preview.php?resource=1&p=dir%2F" + c[0].replace(" ", "+") : "http://pan/preview.php?id=5",
                    it.getStringExtra("url"));
        }
    }

    @Test
    public void videoPlayerFullScreenByMenuButtonAndDoubleTapAndBack() {
        Intent it = new Intent(app, VideoPlayerActivity.class).putExtra("url", "http://pan/preview.php?id=1").putExtra("title", "clip.mp4");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, it).setup().get();
        Toolbar toolbar = player.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_fullscreen));

        // The overlay button enters full screen: the action bar hides, the screen turns to sensor
        // landscape and the menu item takes the exit title.
        player.findViewById(R.id.btnFullscreenOverlay).performClick();
        assertFalse(player.getSupportActionBar().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(player.getString(R.string.fullscreen_exit), toolbar.getMenu().findItem(R.id.action_fullscreen).getTitle().toString());

        // In full screen, back only leaves full screen, and the activity keeps running.
        player.onBackPressed();
        assertTrue(player.getSupportActionBar().isShowing());
        assertFalse(player.isFinishing());

        // The toolbar menu item toggles full screen on, then off.
        toolbar.getMenu().performIdentifierAction(R.id.action_fullscreen, 0);
        assertFalse(player.getSupportActionBar().isShowing());
        toolbar.getMenu().performIdentifierAction(R.id.action_fullscreen, 0);
        assertTrue(player.getSupportActionBar().isShowing());

        View video = player.findViewById(R.id.videoView);
        // Down, up, down, up at one point, 100 ms apart (t, t+100, t+200, t+300), make a double
        // tap on the video, which enters full screen again.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], 10, 10, 0));
        }
        assertFalse(player.getSupportActionBar().isShowing());

        // The first back leaves full screen and the second finishes the player.
        player.onBackPressed();
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
