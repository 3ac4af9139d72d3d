/*
 * A ContentProvider that serves real temporary files. add writes the bytes and returns the base
 * URI with a sequential id appended. query describes every file, or only the one the URI's numeric
 * last segment names. openFile opens the mapped file read-only. The write methods change nothing.
 */
package com.lorralia.pan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** A content provider holding real files: the host's media store or a document picker's source. */
public class TestFiles extends ContentProvider {
    /**
     * Keeps insertion order, so query lists files in the order they were added.
     */
    final Map<Long, File> files = new LinkedHashMap<>();

    public Uri add(Uri base, String name, byte[] data) throws IOException {
        // Each file gets its own new temporary directory, so equal names never overwrite each
        // other.
        File f = new File(Files.createTempDirectory("files").toFile(), name);
        Files.write(f.toPath(), data);
        // Ids start at 1 and follow the map size: the third add gets id 3 and the URI base/3.
        long id = files.size() + 1;
        files.put(id, f);
        return Uri.withAppendedPath(base, String.valueOf(id));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Projection, selection, arguments and sort order are ignored; these three columns are
        // always returned.
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, OpenableColumns.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED});
        for (Map.Entry<Long, File> e : files.entrySet()) {
            // A digit last segment selects that one id. Any other, such as "media" at the end of
            // the images collection URI, lists every file.
            if (uri.getLastPathSegment().equals(String.valueOf(e.getKey())) || !uri.getLastPathSegment().matches("\\d+")) {
                // DATE_ADDED is a fixed base plus the id, so later files count as newer.
                c.addRow(new Object[]{e.getKey(), e.getValue().getName(), 1700000000L + e.getKey()});
            }
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A last segment that is not all digits makes parseLong throw NumberFormatException.
        File f = files.get(Long.parseLong(uri.getLastPathSegment()));
        if (f == null) throw new FileNotFoundException(uri.toString());
        // An id still in the map whose file was deleted makes open throw FileNotFoundException.
        // The mode argument is ignored, and files always open read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
