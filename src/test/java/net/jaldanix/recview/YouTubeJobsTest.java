/*
 * Tests for a shared video. The test controls whether Play Services counts as installed through
 * the package manager. The device account is answered through the account picker instead of
 * sign-in. Uploads appear in google.videos, and the watch link is expected in the CONTROL payload.
 */
package net.jaldanix.recview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.gson.JsonObject;

import local.googleapis.GoogleApisServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Sharing a video: upload it to YouTube, wait for its processing and send its watch link. */
public class YouTubeJobsTest extends Host {
    /** Launches the activity from a share of the file as video/*, with Play Services installed or not. */
    Activity_Main shareVideo(File video, boolean playServicesInstalled) {
        // Without this package the app shows the Play Services error dialog, as the test further
        // down expects.
        if (playServicesInstalled) {
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(playServices);
        }
        return share("video/mp4", video);
    }

    /** The account picker answers with the device's account. */
    static void pickAccount(Activity_Main activity) throws InterruptedException {
        ShadowActivity.IntentForResult picker = nextStarted(activity);
        assertEquals(Activity_Main.REQUEST_CODE_ACCOUNT_PICKER, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Send becoming enabled marks the account as accepted.
        waitFor("Send enabled", 5000, () -> activity.findViewById(R.id.btnSend).isEnabled());
    }

    static void send(Activity_Main activity, String expectedMessage) throws InterruptedException {
        click(activity, R.id.btnSend);
        // A longer wait covers both the upload and the processing check before the message
        // changes.
        waitFor(expectedMessage, 20000, () -> text(activity, R.id.textMessage).equals(expectedMessage));
    }

    @Test
    public void sharedVideoIsUploadedAndItsWatchLinkSent() throws Exception {
        byte[] bytes = "\0\0\0\u0018ftypmp42 a short clip".getBytes();
        Activity_Main activity = shareVideo(file("clip.mp4", bytes), true);
        assertFalse(activity.findViewById(R.id.btnSend).isEnabled());
        pickAccount(activity);
        waitConnected();

        send(activity, "Sent OK.");
        // Only one video is uploaded, so the first value is it.
        GoogleApisServer.Item video = google.videos.values().iterator().next();
        assertArrayEquals(bytes, video.content.toByteArray());
        JsonObject resource = video.resource;
        assertEquals("unlisted", resource.getAsJsonObject("status").get("privacyStatus").getAsString());
        // The title must carry a timestamp shaped like 2024/01/31 12:34:56 in brackets.
        assertTrue(resource.getAsJsonObject("snippet").get("title").getAsString()
                .matches("ReCView video \\(\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\)"));
        // The watch link is built from the id the server gave the video.
        waitFor("CONTROL", 10000, () -> published.contains(
                "ReCView;CONTROL;" + mac + ";123456789.12;URL=https://www.youtube.com/watch?v=" + video.id()));
    }

    @Test
    public void accountSavedByAnEarlierPickIsUsedWithoutThePicker() throws Exception {
        File clip = file("clip.mp4", new byte[] {1, 2, 3});
        pickAccount(shareVideo(clip, true));
        // Ending the first activity and moving to a new broker lets the second launch connect on
        // its own. The saved account must then spare it the picker.
        finish(launched.remove(0));
        startBroker();

        Activity_Main activity = shareVideo(clip, true);
        assertTrue(activity.findViewById(R.id.btnSend).isEnabled());
        assertNull(nextStarted(activity));
    }

    @Test
    public void missingPlayServicesShowsTheErrorDialogAndLeavesSendDisabled() throws Exception {
        Activity_Main activity = shareVideo(file("clip.mp4", new byte[] {1, 2, 3}), false);

        // The dialog is already showing right after launch, with no click needed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void videoThatFailsProcessingShowsTheProcessError() throws Exception {
        // Empty content is expected to upload but then fail the processing check.
        Activity_Main activity = shareVideo(file("empty.mp4", new byte[0]), true);
        pickAccount(activity);

        send(activity, "Video process error.");
    }

    @Test
    public void sharedRowNamingAMissingFileShowsTheUploadError() throws Exception {
        // The row names a file that was never created, so the upload fails and the server stores
        // no video.
        Activity_Main activity = shareVideo(new File(folder.getRoot(), "gone.mp4"), true);
        pickAccount(activity);

        send(activity, "Video upload error.");
        assertTrue(google.videos.isEmpty());
    }
}
