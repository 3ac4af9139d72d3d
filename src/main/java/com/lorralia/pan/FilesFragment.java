/*
 * Drives the file browser screen, which lists one of four views: a cloud folder, phone photos,
 * search results, or the read-only resource tree. load fetches the listing through Api on a worker
 * thread and hands the parsed items to FileAdapter. Paired stacks record the folders passed
 * through so goBack can restore them. A long press starts multi mode, where selected mirrors the
 * items' flags for rename, share and delete. Those actions and mkdir run through runOp and reload
 * when they finish. Uploads take a picked document, size it and stream it to UploadHelper behind a
 * progress dialog.
 */
package com.lorralia.pan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilesFragment extends Fragment {
    /**
     * Request codes tell onActivityResult which picker returned; both lead to the same upload.
     */
    private static final int REQ_FILE = 3001;
    private static final int REQ_IMAGE = 3002;
    /**
     * mode chooses the Api call in load and the title in updateBar; resource mode also hides the
     * add button and refuses multi mode.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_PHONE = 1;
    private static final int MODE_SEARCH = 2;
    private static final int MODE_RESOURCE = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private RecyclerView grid;
    private FileAdapter adapter;
    private final List<FileItem> items = new ArrayList<>();
    /**
     * Ids of flagged items, rebuilt by updateMultiUi and read by rename, share and delete.
     */
    private final Set<Integer> selected = new HashSet<>();
    private View normalBar, multiBar; private TextView pathText, multiCount; private FloatingActionButton fab;
    private int mode = MODE_NORMAL;
    private int parentId = 0;
    /**
     * pathNames and pathIds are pushed together in enterFolder and popped together in goBack, so
     * their sizes match; pathIds holds the parentId left behind.
     */
    private final Stack<String> pathNames = new Stack<>();
    private final Stack<Integer> pathIds = new Stack<>();
    /**
     * Sent only with the normal folder listing; the other modes ignore them.
     */
    private String sort = "name", order = "asc";
    private String searchQ = "";
    /**
     * rel path of the resource folder shown; resRels keeps the paths left behind and resNames
     * their titles, pushed and popped together.
     */
    private String resDir = "";
    private final Stack<String> resNames = new Stack<>();
    private final Stack<String> resRels = new Stack<>();
    /**
     * While a load is in flight, further load() calls only set again; when it ends, its result is
     * dropped and one more load runs, so the listing shown is the one last asked for.
     */
    private boolean busy = false, again = false;

    public static FilesFragment newInstance() { return new FilesFragment(); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        grid = view.findViewById(R.id.fileGrid);
        normalBar = view.findViewById(R.id.normalBar); multiBar = view.findViewById(R.id.multiBar);
        pathText = view.findViewById(R.id.pathText); multiCount = view.findViewById(R.id.multiCount);
        fab = view.findViewById(R.id.fabAdd);
        // One column per 100 dp of width, at least three; e.g. 411 dp gives 4 and 320 dp gives 3.
        int cols = Math.max(3, getResources().getConfiguration().screenWidthDp / 100);
        grid.setLayoutManager(new GridLayoutManager(requireContext(), cols));
        adapter = new FileAdapter(Api.server(requireContext()), new FileAdapter.Listener() {
            @Override public void onItemClick(FileItem item) {
                // The adapter has already flipped the item's flag, so only the count and bars need
                // refreshing.
                if (adapter.isMultiMode()) { updateMultiUi(); return; }
                if (item.isFolder()) enterFolder(item);
                else FileActions.open(requireContext(), item, Api.server(requireContext()));
            }
            @Override public void onItemLongClick(FileItem item) { enterMultiMode(item); }
        });
        grid.setAdapter(adapter);
        view.findViewById(R.id.btnBack).setOnClickListener(v -> goBack());
        view.findViewById(R.id.btnSearch).setOnClickListener(v -> showSearchDialog());
        view.findViewById(R.id.btnSort).setOnClickListener(v -> showSortDialog());
        view.findViewById(R.id.btnCancelMulti).setOnClickListener(v -> exitMultiMode());
        view.findViewById(R.id.btnMultiRename).setOnClickListener(v -> doRename());
        view.findViewById(R.id.btnMultiShare).setOnClickListener(v -> doShare());
        view.findViewById(R.id.btnMultiDelete).setOnClickListener(v -> doDelete());
        fab.setOnClickListener(v -> showAddMenu());
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isResumed prevents a load before onResume, which starts its own.
        if (!hidden && isResumed()) load();
    }

    @Override public void onResume() {
        super.onResume();
        if (getUserVisibleHint() || !isHidden()) load();
    }

    private void load() {
        // With no view there are no grid or bars to show a result in.
        if (getView() == null) return;
        if (busy) { again = true; return; }
        busy = true;
        // mode is copied so the worker and updateBar use the mode this request was made for.
        final int m = mode;
        new Thread(() -> {
            // A failure also calls loadEnded, so busy is reset; its toast is skipped when a queued
            // load starts instead.
            try {
                JSONArray arr;
                if (m == MODE_PHONE) arr = Api.phoneList(requireContext());
                else if (m == MODE_SEARCH) arr = Api.search(requireContext(), searchQ);
                else if (m == MODE_RESOURCE) arr = Api.resourceList(requireContext(), resDir);
                else arr = Api.list(requireContext(), parentId, "", sort, order);
                final List<FileItem> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    FileItem it = FileItem.from(arr.optJSONObject(i));
                    // Set here because FileAdapter builds resource preview URLs from rel rather
                    // than id.
                    it.isResource = (m == MODE_RESOURCE);
                    list.add(it);
                }
                main.post(() -> {
                    // A page closed while the list loaded has nothing to show it in.
                    if (loadEnded() || !isAdded()) return;
                    // A new listing clears the selection and leaves multi mode, since old ids may
                    // no longer be listed.
                    items.clear(); items.addAll(list); selected.clear();
                    adapter.setItems(items); exitMultiMode();
                    updateBar(m);
                });
            } catch (Exception e) { main.post(() -> { if (!loadEnded()) toast("加载失败：" + e.getMessage()); }); }
        }, "file-load").start();
    }

    /** Ends the load in flight; if another was asked for meanwhile, its result is dropped and that one starts. */
    private boolean loadEnded() {
        busy = false;
        // E.g. two quick folder taps: the second load() only sets again; when the first result
        // arrives, busy is cleared, the second folder loads and true drops the first result.
        if (!again) return false;
        again = false; load(); return true;
    }

    private void updateBar(int m) {
        if (m == MODE_PHONE) pathText.setText(R.string.fun_phone);
        else if (m == MODE_SEARCH) pathText.setText("搜索：\"" + searchQ + "\"");
        else if (m == MODE_RESOURCE) pathText.setText(resNames.isEmpty() ? getString(R.string.resource_root) : resNames.peek());
        else pathText.setText(pathNames.isEmpty() ? getString(R.string.root_dir) : pathNames.peek());
        // The add button is hidden for resources, which are read-only here.
        fab.setVisibility(m == MODE_RESOURCE ? View.GONE : View.VISIBLE);
    }

    private void enterFolder(FileItem f) {
        if (mode == MODE_RESOURCE) {
            // The current resDir is saved before switching to the folder's rel so goBack can
            // return to it.
            resNames.push(f.name); resRels.push(resDir); resDir = f.rel; load();
        } else {
            // Opening a folder from phone or search results returns to normal mode and extends the
            // normal path.
            mode = MODE_NORMAL; pathNames.push(f.name); pathIds.push(parentId); parentId = f.id; load();
        }
    }

    private void goBack() {
        if (mode == MODE_RESOURCE) {
            // At the resource top level back does nothing.
            if (!resRels.isEmpty()) { resDir = resRels.pop(); resNames.pop(); load(); }
            return;
        }
        // Phone and search views leave parentId and its stacks untouched, so back returns to the
        // folder shown before them.
        if (mode == MODE_PHONE || mode == MODE_SEARCH) { mode = MODE_NORMAL; searchQ = ""; load(); return; }
        if (!pathIds.isEmpty()) { parentId = pathIds.pop(); pathNames.pop(); load(); }
    }

    private void enterMultiMode(FileItem item) {
        if (mode == MODE_RESOURCE) { toast(R.string.resource_readonly); return; }
        selected.clear(); selected.add(item.id);
        // Clears leftover flags so only the long-pressed item starts selected.
        for (FileItem f : items) f.selected = f == item;
        adapter.setMultiMode(true);
        updateMultiUi();
    }

    private void exitMultiMode() {
        // Also runs after each applied load, so a fresh listing starts outside multi mode.
        selected.clear();
        adapter.setMultiMode(false);
        normalBar.setVisibility(View.VISIBLE); multiBar.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
    }

    private void updateMultiUi() {
        // Rebuilt from the flags rather than updated step by step, so it matches whatever the
        // adapter toggled.
        selected.clear();
        for (FileItem it : items) if (it.selected) selected.add(it.id);
        if (adapter.isMultiMode()) {
            normalBar.setVisibility(View.GONE); multiBar.setVisibility(View.VISIBLE); fab.setVisibility(View.GONE);
            multiCount.setText(getString(R.string.selected_count, selected.size()));
        } else { normalBar.setVisibility(View.VISIBLE); multiBar.setVisibility(View.GONE); fab.setVisibility(View.VISIBLE); }
    }

    /**
     * Linear scan; returns null when the id is no longer listed.
     */
    private FileItem findItem(int id) { for (FileItem it : items) if (it.id == id) return it; return null; }

    private void doRename() {
        // Rename and share need exactly one selection; delete takes any number.
        if (selected.size() != 1) { toast("重命名仅支持单选"); return; }
        FileItem it = findItem(selected.iterator().next());
        if (it == null) return;
        EditText et = new EditText(requireContext()); et.setText(it.name);
        new AlertDialog.Builder(requireContext()).setTitle(R.string.rename).setView(et)
                .setPositiveButton(R.string.btn_confirm, (d, w) -> {
                    String name = et.getText().toString().trim();
                    // A blank name closes the dialog without a request.
                    if (name.isEmpty()) return;
                    runOp(() -> { Api.rename(requireContext(), it.id, name); main.post(() -> { exitMultiMode(); load(); }); });
                })
                .setNegativeButton(R.string.btn_cancel, null).show();
    }

    private void doShare() {
        if (selected.size() != 1) { toast("分享仅支持单选"); return; }
        FileItem it = findItem(selected.iterator().next());
        if (it == null) return;
        runOp(() -> {
            JSONObject o = Api.shareCreate(requireContext(), it.id);
            // The returned url path is appended to the server base, and the link and password go
            // to the clipboard together.
            final String link = Api.server(requireContext()) + o.optString("url", "");
            String pwd = o.optString("password", "");
            final String txt = "链接：" + link + "\n提取码：" + pwd;
            main.post(() -> {
                // requireContext throws once the fragment is detached, hence the isAdded check.
                if (!isAdded()) return;
                ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("share", txt));
                exitMultiMode();
                toast("分享已创建，链接已复制：\n" + txt);
            });
        });
    }

    private void doDelete() {
        new AlertDialog.Builder(requireContext()).setTitle(R.string.delete)
                .setMessage(getString(R.string.delete_confirm, selected.size()))
                .setPositiveButton(R.string.btn_confirm, (d, w) -> {
                    // Ids are copied on the main thread before the worker starts.
                    int[] ids = new int[selected.size()]; int i = 0;
                    for (int id : selected) ids[i++] = id;
                    runOp(() -> { Api.delete(requireContext(), ids); main.post(() -> { exitMultiMode(); load(); }); });
                })
                .setNegativeButton(R.string.btn_cancel, null).show();
    }

    private void showAddMenu() {
        String[] menus = {getString(R.string.new_folder), getString(R.string.upload_file), getString(R.string.upload_image)};
        new AlertDialog.Builder(requireContext()).setItems(menus, (d, which) -> {
            if (which == 0) showNewFolder();
            else if (which == 1) pickFile(REQ_FILE);
            else pickFile(REQ_IMAGE);
        }).show();
    }

    private void showNewFolder() {
        EditText et = new EditText(requireContext()); et.setHint(R.string.folder_name_hint);
        new AlertDialog.Builder(requireContext()).setTitle(R.string.new_folder).setView(et)
                .setPositiveButton(R.string.btn_confirm, (d, w) -> {
                    String name = et.getText().toString().trim(); if (name.isEmpty()) return;
                    // The folder is created under the current parentId, then the listing reloads
                    // on the main thread.
                    runOp(() -> { Api.mkdir(requireContext(), parentId, name); main.post(this::load); });
                })
                .setNegativeButton(R.string.btn_cancel, null).show();
    }

    private void pickFile(int req) {
        Intent it = new Intent(req == REQ_IMAGE
                ? Intent.ACTION_GET_CONTENT : Intent.ACTION_OPEN_DOCUMENT);
        it.setType(req == REQ_IMAGE ? "image/*" : "*/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        // With no app able to handle the intent, startActivityForResult throws, which ends in a
        // toast here.
        try { startActivityForResult(it, req); } catch (Exception e) { toast("无法打开文件选择器"); }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick carrying a URI uploads; a cancelled picker does nothing.
        if ((requestCode == REQ_FILE || requestCode == REQ_IMAGE) && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        }
    }

    private void upload(Uri uri) {
        try {
            // Name and size are read on the main thread; a failure here reaches the outer catch
            // before any dialog shows.
            String name = queryName(uri);
            long size = querySize(uri);
            final ProgressDialog pd = new ProgressDialog(requireContext());
            pd.setMessage(getString(R.string.uploading_hint, 0, 0));
            pd.setCancelable(false); pd.show();
            // Captured now so navigating during the upload does not change the target folder.
            final int targetParent = parentId;
            // Taken while attached: the upload goes on if the page closes.
            Context ctx = requireContext().getApplicationContext();
            new Thread(() -> {
                try {
                    ContentResolver cr = ctx.getContentResolver();
                    long finalSize = size;
                    // querySize gives -1 when the provider reports no length.
                    if (size < 0) {
                        // Unknown size: read the stream once to count its bytes, here off the main thread
                        InputStream in = cr.openInputStream(uri);
                        if (in == null) { main.post(() -> { pd.dismiss(); toast("无法读取所选文件"); }); return; }
                        byte[] tmp = new byte[8192]; long n = 0; int r;
                        // Counting stops at end of stream, and this stream is closed; a second one
                        // is opened for the upload itself.
                        try { while ((r = in.read(tmp)) > 0) n += r; } finally { in.close(); }
                        finalSize = n;
                    }
                    InputStream in = cr.openInputStream(uri);
                    final UploadHelper.Result r = UploadHelper.upload(ctx, targetParent, name, in, finalSize,
                            (done, total, currentName) -> main.post(() -> {
                                // getString needs an attached fragment, so progress is dropped
                                // after the page closes.
                                if (pd.isShowing() && isAdded()) pd.setMessage(getString(R.string.uploading_hint, done, total));
                            }));
                    main.post(() -> {
                        pd.dismiss();
                        // On success the listing reloads to show the new file.
                        if (r.ok) { toast(R.string.upload_done); load(); }
                        else toast(r.msg == null ? "上传失败" : r.msg);
                    });
                } catch (Exception e) { main.post(() -> { pd.dismiss(); toast("上传失败：" + e.getMessage()); }); }
            }, "upload").start();
        } catch (Exception e) { toast("无法读取所选文件"); }
    }

    private String queryName(Uri uri) {
        String r = "file";
        Cursor c = requireContext().getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    // getColumnIndex gives -1 when the provider has no DISPLAY_NAME column,
                    // keeping the fallback name.
                    if (idx >= 0) r = c.getString(idx);
                }
            } finally { c.close(); }
        }
        // A null or blank display name falls back to "file".
        return r == null || r.trim().isEmpty() ? "file" : r;
    }

    private long querySize(Uri uri) {
        try {
            AssetFileDescriptor fd = requireContext().getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fd == null) return -1;
            // AssetFileDescriptor reports -1 when the length is unknown, which upload handles by
            // counting.
            long len = fd.getLength(); fd.close(); return len;
        } catch (Exception e) { return -1; }
    }

    public void showSearchDialog() {
        EditText et = new EditText(requireContext()); et.setHint(R.string.search_hint);
        new AlertDialog.Builder(requireContext()).setTitle(R.string.search_hint).setView(et)
                .setPositiveButton(R.string.btn_confirm, (d, w) -> {
                    // Empty queries are ignored; a search replaces the listing until goBack.
                    String q = et.getText().toString().trim(); if (q.isEmpty()) return;
                    mode = MODE_SEARCH; searchQ = q; load();
                })
                .setNegativeButton(R.string.btn_cancel, null).show();
    }

    private void showSortDialog() {
        String[] menus = {getString(R.string.sort_name), getString(R.string.sort_time), getString(R.string.sort_size)};
        new AlertDialog.Builder(requireContext()).setTitle(R.string.sort_title).setItems(menus, (d, which) -> {
            // Name sorts ascending, time and size descending, so the newest or largest come first.
            if (which == 0) { sort = "name"; order = "asc"; }
            else if (which == 1) { sort = "time"; order = "desc"; }
            else { sort = "size"; order = "desc"; }
            load();
        }).show();
    }

    /**
     * Lets runOp take lambdas whose Api calls throw checked exceptions.
     */
    private interface ThrowingRunnable { void run() throws Exception; }

    private void runOp(ThrowingRunnable r) {
        new Thread(() -> {
            // Any failure becomes a toast on the main thread; each runnable handles its own
            // success.
            try { r.run(); } catch (Exception e) { main.post(() -> toast("操作失败：" + e.getMessage())); }
        }, "file-op").start();
    }

    // A result that ends after the page has closed is not shown.
    private void toast(String s) { if (isAdded()) Toast.makeText(requireContext(), s, Toast.LENGTH_LONG).show(); }
    private void toast(int res) { if (isAdded()) Toast.makeText(requireContext(), res, Toast.LENGTH_LONG).show(); }

    /**
     * Resources always open at their top level, dropping any previous resource path.
     */
    public void showResource() { mode = MODE_RESOURCE; resDir = ""; resNames.clear(); resRels.clear(); load(); }
    /**
     * The normal path stacks stay as they are, so goBack returns to the folder shown before.
     */
    public void showPhonePhotos() { mode = MODE_PHONE; load(); }
}
