/*
 * Tests for the Drive side of Activity_Main, run through Host. Each test launches the activity
 * from a shared file and answers the screens it starts for a result through Robolectric's shadow.
 * It then waits on the main looper for screen text, log lines or records in the GoogleApisServer.
 * nextSignInScreen and signIn expect the activity to have already started its sign-in request,
 * which the share launch does, so they must come after share.
 */
package net.jaldanix.recview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.gson.JsonObject;

import local.googleapis.GoogleApisServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** Sharing a photo to Drive, with the sign-in fallback, and the Drive panel after sign-in. */
public class DriveJobsTest extends Host {
    /**
     * Takes the next screen started for a result, skipping the permission request, and checks that
     * it is the sign-in request. It returns the intent so the caller can answer it with
     * receiveResult.
     */
    static Intent nextSignInScreen(Activity_Main activity) {
        ShadowActivity.IntentForResult started = nextStarted(activity);
        assertEquals(Activity_Main.REQUEST_CODE_SIGN_IN, started.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        return started.intent;
    }

    /** The sign-in screen answers with the device's account. */
    static void signIn(Activity_Main activity) throws InterruptedException {
        // The result carries the account that Host.share added to AccountManager, under
        // AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(nextSignInScreen(activity), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Send becoming enabled marks the end of sign-in; waitFor keeps running the main looper so
        // the callbacks can land.
        waitFor("sign-in", 5000, () -> activity.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void sharedPhotoIsUploadedToDriveAndItsLinkSent() throws Exception {
        // The check below compares against the file's bytes read back, so the charset that
        // getBytes uses does not matter.
        File photo = file("beach.jpg", "\u00ff\u00d8 not really a jpeg".getBytes());
        Activity_Main activity = share("image/jpeg", photo);
        // For a shared image the data field shows the path that MediaRows gives in its DATA
        // column.
        assertEquals(photo.getPath(), text(activity, R.id.editData));
        assertFalse(activity.findViewById(R.id.btnSend).isEnabled());

        signIn(activity);
        assertTrue(activity.findViewById(R.id.btnFQuery).isEnabled());
        // The CONTROL message is only seen once the app's MQTT client is connected, so the test
        // waits for its subscription first.
        waitConnected();
        click(activity, R.id.btnSend);

        waitFor("Sent OK.", 15000, () -> text(activity, R.id.textMessage).equals("Sent OK."));
        // The server holds exactly one file in this test, so the first value is the upload.
        GoogleApisServer.Item uploaded = google.files.values().iterator().next();
        assertEquals("beach.jpg", uploaded.resource.get("name").getAsString());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.content.toByteArray());
        JsonObject permission = uploaded.permissions.get(0).getAsJsonObject();
        assertEquals("anyone", permission.get("type").getAsString());
        assertEquals("reader", permission.get("role").getAsString());
        String link = uploaded.resource.get("webViewLink").getAsString();
        // The link the server gave the file must come back in the CONTROL payload, after the
        // sender's mac and the default target.
        waitFor("CONTROL", 10000, () -> published.contains("ReCView;CONTROL;" + mac + ";123456789.12;URL=" + link));
    }

    @Test
    public void failedSignInFallsBackOnceWithoutIdToken() throws Exception {
        Activity_Main activity = share("image/jpeg", file("beach.jpg", "photo".getBytes()));

        Intent first = nextSignInScreen(activity);
        assertNotNull(first.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN_CLIENT_ID));
        shadowOf(activity).receiveResult(first, Activity.RESULT_CANCELED, null);
        // The second request is started from a callback on the main looper, so the test waits for
        // its log line before taking the next screen.
        waitFor("the second sign-in", 5000, () -> logged("_requestSignIn2()"));
        Intent second = nextSignInScreen(activity);
        assertNull(second.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN_CLIENT_ID));

        shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null);
        // One failure line per cancelled screen gives 2; no third screen may follow.
        waitFor("the failure", 5000, () -> logCount("GG Signin NG") == 2);
        assertNull(nextStarted(activity));
        assertFalse(activity.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void drivePanelCreatesQueriesReadsAndLists() throws Exception {
        Activity_Main activity = share("image/jpeg", file("beach.jpg", "photo".getBytes()));
        signIn(activity);

        click(activity, R.id.btnFCreate);
        // Creation runs on DriveServiceHelper's executor, so the file only appears after a wait.
        waitFor("the new file", 10000, () -> !google.files.isEmpty());
        String id = google.files.keySet().iterator().next();
        assertEquals("Untitled file", google.files.get(id).resource.get("name").getAsString());

        click(activity, R.id.btnFQuery);
        // The listed url is the server's webViewLink for the new id.
        waitFor("the list", 10000, () -> logged("name=Untitled file, id=" + id + ", url= https://drive.google.com/file/d/" + id + "/view?usp=drivesdk"));

        click(activity, R.id.btnFRead);
        ShadowActivity.IntentForResult picker = nextStarted(activity);
        assertEquals(Activity_Main.REQUEST_CODE_OPEN_DOCUMENT, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File note = file("note.txt", "hello drive".getBytes());
        // Row 2 keeps the note apart from row 1, the shared photo.
        // openFileUsingStorageAccessFramework takes DISPLAY_NAME from this row's cursor and the
        // content from the registered stream.
        Uri document = MediaRows.add(2, note);
        shadowOf(app.getContentResolver()).registerInputStream(document, new FileInputStream(note));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        waitFor("the document", 10000, () -> logged("name=note.txt, content=hello drive"));

        // The example id's processing check runs without a YouTube account, which the server refuses.
        click(activity, R.id.btnFList);
        waitFor("the check", 10000, () -> text(activity, R.id.textMessage).equals("Video process error."));
    }
}
