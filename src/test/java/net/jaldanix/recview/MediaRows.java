/*
 * Serves the content rows behind shared and picked URIs once Host.share registers the provider
 * under "media". The static map lets tests add rows whether or not the provider exists yet. A URI
 * missing from the map yields an empty cursor, which openFileUsingStorageAccessFramework reports
 * as an IOException.
 */
package net.jaldanix.recview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's content rows behind shared and picked content URIs (authority "media"): each names a file
 * by its path (MediaStore's DATA column) and display name.
 */
public class MediaRows extends ContentProvider {
    /**
     * Static and never cleared, so it is shared by every instance.
     */
    static final Map<Uri, File> rows = new HashMap<>();

    /**
     * The id becomes the URI's last segment; adding the same id again replaces that row.
     */
    static Uri add(int id, File file) {
        Uri uri = Uri.parse("content://media/external/file/" + id);
        rows.put(uri, file);
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor has the same two columns whether or not a row matches.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME});
        File file = rows.get(uri);
        if (file != null)
            cursor.addRow(new Object[] {file.getPath(), file.getName()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
