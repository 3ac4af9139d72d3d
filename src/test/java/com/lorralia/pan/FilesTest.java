/*
 * Robolectric tests that drive the files tab of MainActivity through its views and dialogs, then
 * check the grid and path text against the server's state. Before each test, openFilesTab logs in,
 * selects the files tab and caches the grid and path views. Helpers tap the add button and answer
 * its menu and picker, or switch tabs away and back after changes made outside the UI. Several
 * tests hold the server object's monitor while they act, so a request stays pending while the user
 * navigates, sorts or destroys the activity; the outcome is checked once the lock is released.
 */
package com.lorralia.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-10 and 12: the files tab. */
public class FilesTest extends AppTestBase {
    /**
     * The logged-in activity. The grid and path views are looked up from it once in openFilesTab
     * and reused by every test.
     */
    private MainActivity main;
    private RecyclerView grid;
    private TextView path;

    /**
     * Runs before each test: logs in, selects the files tab and caches the two views, then calls
     * settle before any test acts on them.
     */
    @Before
    public void openFilesTab() {
        main = loginAlice();
        selectTab(main, R.id.nav_files);
        grid = main.findViewById(R.id.fileGrid);
        path = main.findViewById(R.id.pathText);
        settle();
    }

    /**
     * Waits until the names in the grid's rows equal the given names in the same order. With no
     * arguments it waits for an empty grid, as the subfolder and delete checks need.
     */
    private void showsExactly(String... names) {
        waitFor(() -> rows(grid, R.id.fileName).equals(Arrays.asList(names)));
    }

    /** Chooses "upload file" from the add button and answers the picker with the uri; returns what the picker was asked. */
    private static Intent pickFile(MainActivity m, Uri uri) {
        m.findViewById(R.id.fabAdd).performClick();
        // Item 1 of the add menu is the upload choice; item 0 makes a folder, as
        // newFolderBrowseAndBack uses it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The activity must have asked for a result. The request is answered with RESULT_OK and
        // the uri as its data, the way a picker would reply.
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return pick;
    }

    /**
     * Switching to home and back to files is used after files are added through Api or upload, so
     * that the grid then reflects them.
     */
    private void reload() {
        selectTab(main, R.id.nav_home);
        selectTab(main, R.id.nav_files);
    }

    @Test
    public void newFolderBrowseAndBack() {
        main.findViewById(R.id.fabAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A blank name is answered first. The later showsExactly("docs") proves it made no folder.
        answerDialog("   ");
        main.findViewById(R.id.fabAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerDialog("docs");
        showsExactly("docs");

        // Opening the folder sets the path text to its name, and a folder made there is the only
        // entry, so the listing is of that folder.
        row(grid, "docs", R.id.fileName).performClick();
        waitFor(() -> path.getText().toString().equals("docs"));
        main.findViewById(R.id.fabAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerDialog("inner");
        showsExactly("inner");

        // Back returns to the root: docs shows again and the path text is the root label.
        main.findViewById(R.id.btnBack).performClick();
        showsExactly("docs");
        assertEquals(main.getString(R.string.root_dir), path.getText().toString());
    }

    @Test
    public void openingAFolderWhileAListingLoadsShowsThatFolder() throws Exception {
        // Builds docs/inner directly through Api, using the id of the newly made docs as the
        // parent.
        Api.mkdir(main, Api.mkdir(main, 0, "docs").getInt("id"), "inner");
        reload();
        showsExactly("docs");
        row(grid, "docs", R.id.fileName).performClick();
        showsExactly("inner");
        // While the test holds the server's monitor, the root listing that the back tap asks for
        // can't complete.
        synchronized (server) {
            main.findViewById(R.id.btnBack).performClick();
            // Once the server holds the root's listing, the user opens "inner".
            waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.toString(e.getValue()).contains("PanServer.handle")));
            row(grid, "inner", R.id.fileName).performClick();
        }
        // After release, the stale root listing must not replace the newer one: the grid stays
        // empty and the path reads inner.
        showsExactly();
        assertEquals("inner", path.getText().toString());
    }

    @Test
    public void leavingWhileAListingLoadsIsNoCrash() {
        // A separate activity is built here so it can be destroyed without touching the main
        // field.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        selectTab(c.get(), R.id.nav_files);
        settle();
        synchronized (server) {
            // A sort choice is made and the activity is torn down while the server is held. Any
            // request it started is answered only after destroy, and the later settle must pass
            // without an exception.
            c.get().findViewById(R.id.btnSort).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            c.pause().stop().destroy();
        }
        settle();
    }

    @Test
    public void leavingWhileAnUploadRunsIsNoCrash() throws Exception {
        // Registers a TestFiles provider under the picker authority and adds a nine-byte a.bin to
        // it, getting its content uri.
        Uri uri = Robolectric.setupContentProvider(TestFiles.class, "picker").add(Uri.parse("content://picker/docs"), "a.bin", new byte[9]);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        selectTab(c.get(), R.id.nav_files);
        synchronized (server) {
            // The upload starts and the activity is destroyed while the server is held.
            pickFile(c.get(), uri);
            c.pause().stop().destroy();
        }
        // After settle("upload"), the root listing fetched with the application context, since the
        // activity is gone, has a.bin first, so the upload finished despite the destroy.
        settle("upload");
        assertEquals("a.bin", Api.list(app, 0, null, null, null).getJSONObject(0).getString("name"));
    }

    @Test
    public void sortBySizeAndName() {
        upload(0, "b.txt", new byte[300]);
        upload(0, "a.txt", new byte[100]);
        upload(0, "c.txt", new byte[200]);
        reload();
        // The default order is by name, whatever the upload order b, a, c.
        showsExactly("a.txt", "b.txt", "c.txt");
        main.findViewById(R.id.btnSort).performClick();
        // Option 2 orders by size, largest first: 300, 200 and 100 bytes give b, c, a.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        showsExactly("b.txt", "c.txt", "a.txt");
        main.findViewById(R.id.btnSort).performClick();
        // Option 1 gives c, a, b, the reverse of the upload order b, a, c, which matches newest
        // first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        showsExactly("c.txt", "a.txt", "b.txt");
    }

    @Test
    public void searchIgnoresBlankAndBackReturns() throws Exception {
        Api.mkdir(main, 0, "music");
        upload(0, "song.mp3", new byte[10]);
        reload();
        showsExactly("music", "song.mp3");
        main.findViewById(R.id.btnSearch).performClick();
        // A blank query is ignored: the path text stays at the root label.
        answerDialog(" ");
        assertEquals(main.getString(R.string.root_dir), path.getText().toString());
        main.findViewById(R.id.btnSearch).performClick();
        // Matching ignores case: SONG finds song.mp3 but not music, and the path text quotes the
        // query.
        answerDialog("SONG");
        showsExactly("song.mp3");
        assertEquals("搜索：\"SONG\"", path.getText().toString());
        // Back from a search restores the root listing.
        main.findViewById(R.id.btnBack).performClick();
        showsExactly("music", "song.mp3");
    }

    @Test
    public void resourceLibraryIsBrowsableAndReadOnly() {
        // The library has manuals and logo.png at its top, and the add button is hidden there.
        main.showResource();
        showsExactly("manuals", "logo.png");
        assertEquals(View.GONE, main.findViewById(R.id.fabAdd).getVisibility());
        // A long press, which starts selection in the user's own files, here only toasts the
        // read-only message and leaves the multi-select bar hidden.
        row(grid, "logo.png", R.id.fileName).performLongClick();
        assertEquals(main.getString(R.string.resource_readonly), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.multiBar).getVisibility());

        row(grid, "manuals", R.id.fileName).performClick();
        showsExactly("guide.pdf");
        assertEquals("manuals", path.getText().toString());
        // A resource file is previewed by its relative path rather than by id: manuals/guide.pdf
        // is encoded as manuals%2Fguide.pdf with resource=1.
        row(grid, "guide.pdf", R.id.fileName).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(server.url() + "/preview.php?resource=1&p=manuals%2Fguide.pdf", it.getStringExtra("url"));

        main.findViewById(R.id.btnBack).performClick();
        showsExactly("manuals", "logo.png");
        // A second back at the library's top still leaves the resource root label in the path
        // text.
        main.findViewById(R.id.btnBack).performClick();
        assertEquals(main.getString(R.string.resource_root), path.getText().toString());
    }

    @Test
    public void uploadThroughThePickerInChunks() throws Exception {
        TestFiles picker = Robolectric.setupContentProvider(TestFiles.class, "picker");
        // CHUNK_SIZE + 1000 bytes need at least two chunks. The last byte is set to 7 so the
        // download comparison catches a lost or misplaced tail.
        byte[] data = new byte[UploadHelper.CHUNK_SIZE + 1000];
        data[data.length - 1] = 7;
        Uri uri = picker.add(Uri.parse("content://picker/docs"), "big.bin", data);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickFile(main, uri).getAction());

        waitFor(() -> main.getString(R.string.upload_done).equals(ShadowToast.getTextOfLatestToast()));
        showsExactly("big.bin");
        JSONArray list = Api.list(main, 0, null, null, null);
        assertEquals(data.length, list.getJSONObject(0).getLong("size"));
        // Both the stored size and a full download, compared byte for byte, must equal the source.
        assertTrue(Arrays.equals(data, Http.getBytes(server.url() + "/download.php?id=" + list.getJSONObject(0).getInt("id"))));
    }

    @Test
    public void aPickedFileOfUnknownSizeIsCountedOffTheMainThread() throws Exception {
        Uri uri = Uri.parse("content://nosize/1");
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        // Only a stream is registered for this uri, with no size given, so the app has to count
        // the bytes by reading them. Each read records the thread it ran on.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[3000]) {
            @Override public synchronized int read(byte[] b, int off, int len) {
                readers.add(Thread.currentThread());
                return super.read(b, off, len);
            }
        });
        pickFile(main, uri);
        waitFor(() -> main.getString(R.string.upload_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3000, Api.list(main, 0, null, null, null).getJSONObject(0).getLong("size"));
        // All 3000 bytes were counted and uploaded, and no read ran on the main looper's thread.
        assertFalse(readers.contains(Looper.getMainLooper().getThread()));
    }

    @Test
    public void selectRenameShareDeleteAndCancel() throws Exception {
        upload(0, "one.txt", new byte[1]);
        upload(0, "two.txt", new byte[2]);
        reload();
        showsExactly("one.txt", "two.txt");
        TextView count = main.findViewById(R.id.multiCount);

        row(grid, "one.txt", R.id.fileName).performLongClick();
        // A condition that is already true makes waitFor only give queued work its turn before the
        // bar is checked.
        waitFor(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.multiBar).getVisibility());
        assertEquals(main.getString(R.string.selected_count, 1), count.getText().toString());
        // With one item selected, rename applies to it and the bar closes afterwards.
        main.findViewById(R.id.btnMultiRename).performClick();
        answerDialog("first.txt");
        showsExactly("first.txt", "two.txt");
        assertEquals(View.GONE, main.findViewById(R.id.multiBar).getVisibility());

        row(grid, "two.txt", R.id.fileName).performLongClick();
        waitFor(() -> true);
        // Sharing one file puts a link on the clipboard: the server's /s/ path with the code of
        // the share just made, followed by an extraction-code line.
        main.findViewById(R.id.btnMultiShare).performClick();
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> cm.getPrimaryClip() != null);
        String code = Api.shareList(main).getJSONObject(0).getString("code");
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("链接：" + server.url() + "/s/" + code + "\n提取码："));

        row(grid, "two.txt", R.id.fileName).performLongClick();
        waitFor(() -> true);
        // Cancel leaves selection mode and shows the normal bar again.
        main.findViewById(R.id.btnCancelMulti).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.normalBar).getVisibility());

        row(grid, "first.txt", R.id.fileName).performLongClick();
        waitFor(() -> true);
        // In selection mode a plain tap adds a second item instead of opening it, so the count
        // becomes 2.
        row(grid, "two.txt", R.id.fileName).performClick();
        waitFor(() -> true);
        assertEquals(main.getString(R.string.selected_count, 2), count.getText().toString());
        // Rename refuses two items with a toast. Delete asks to confirm for 2 items, and
        // confirming empties the root on the server too.
        main.findViewById(R.id.btnMultiRename).performClick();
        assertEquals("重命名仅支持单选", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnMultiDelete).performClick();
        assertEquals(main.getString(R.string.delete_confirm, 2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answerDialog(null);
        showsExactly();
        assertEquals(0, Api.list(main, 0, null, null, null).length());
    }

    @Test
    public void uploaderCountsChunksAndStopsOnAFailedChunk() throws Exception {
        AtomicInteger total = new AtomicInteger();
        byte[] one = new byte[UploadHelper.CHUNK_SIZE];
        // A stream of exactly CHUNK_SIZE bytes is one chunk, so the progress callback reports all
        // as 1.
        UploadHelper.Result exact = UploadHelper.upload(main, 0, "one.bin", new ByteArrayInputStream(one), one.length,
                (done, all, name) -> total.set(all));
        assertTrue(exact.msg, exact.ok);
        assertEquals(1, total.get());

        // The session ends after the first of two chunks: the upload stops with the server's message.
        byte[] data = new byte[UploadHelper.CHUNK_SIZE * 2];
        // The callback records the chunk count, which is 2 for twice CHUNK_SIZE bytes, then logs
        // out so later chunks meet no session.
        UploadHelper.Result r = UploadHelper.upload(main, 0, "big.bin", new ByteArrayInputStream(data), data.length,
                (done, all, name) -> { total.set(all); try { Api.logout(main); } catch (Exception e) { throw new AssertionError(e); } });
        assertFalse(r.ok);
        assertTrue(r.msg, r.msg.contains("安全校验"));
        assertEquals(2, total.get());

        // A stream shorter than its stated size is refused at merge.
        loginAlice();
        // Logging in again restores a session. A null callback is accepted, and 5 bytes against a
        // stated 10 fail with the server's size-mismatch message.
        UploadHelper.Result shortStream = UploadHelper.upload(main, 0, "short.bin", new ByteArrayInputStream(new byte[5]), 10, null);
        assertFalse(shortStream.ok);
        assertEquals("文件大小不符", shortStream.msg);
    }
}
