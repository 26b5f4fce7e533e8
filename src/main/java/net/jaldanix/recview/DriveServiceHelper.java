package net.jaldanix.recview;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the Drive calls of the Drive panel and of the photo upload on its own executor; each result
 * comes back as a Task.
 */
public class DriveServiceHelper {
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    public Drive getDrive() {
        return mDriveService;
    }

    /** Lists the files in the user's Drive with their id, name and link. */
    public Task<FileList> queryFiles() {
        return Tasks.call(mExecutor, () ->
                mDriveService.files().list().setSpaces("drive").setFields("files(id, name, webViewLink)").execute());
    }

    /** Creates an empty text file in the root folder and gives its id. */
    public Task<String> createFile() {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("text/plain")
                    .setName("Untitled file");
            File file = mDriveService.files().create(metadata).execute();
            if (file == null)
                throw new IOException("Null result when requesting file creation.");
            return file.getId();
        });
    }

    /** Gives the name and text content of the file with the given id. */
    public Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            String name = mDriveService.files().get(fileId).execute().getName();
            try (InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream()) {
                return Pair.create(name, readText(is));
            }
        });
    }

    /** Gives the display name and text content of a document picked through the system's picker. */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(ContentResolver contentResolver, Uri uri) {
        return Tasks.call(mExecutor, () -> {
            String name;
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst())
                    throw new IOException("Empty cursor returned for file.");
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            }
            try (InputStream is = contentResolver.openInputStream(uri)) {
                return Pair.create(name, readText(is));
            }
        });
    }

    /** An intent for the system's document picker, for any openable file. */
    public Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    private static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
