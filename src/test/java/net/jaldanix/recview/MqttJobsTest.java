/*
 * Tests for the app's MQTT work. Each test launches the activity from the launcher or from shared
 * text, and waits for the app's client through log lines. Host's observer publishes replies and
 * records every payload the app sends. Payloads have the form
 * ReCView;<kind>;<mac>;<target>;<data>.
 */
package net.jaldanix.recview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

import java.util.List;

/** Start, keep-alive, send a URL, target remembered, reply received, share text, sample buttons. */
public class MqttJobsTest extends Host {

    @Test
    public void startConnectsSubscribesAndLogsReplies() throws Exception {
        Activity_Main activity = launchFromLauncher();

        assertEquals("123456789.12", text(activity, R.id.editTarget));
        // A launcher start shows the default target and asks for READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        waitConnected();

        // The reply topic is strMQTT_topic_sub followed by the colon-free mac.
        observer.publish(Common.strMQTT_topic_sub + mac, new MqttMessage("ReCView;REPLY;OK".getBytes()));
        waitFor("the reply in the log", 10000, () -> logged("MESSAGE_MQTT_RECEIVED, data=[ReCView;REPLY;OK]"));
    }

    @Test
    public void unreachableBrokerIsReportedAsAFailedConnect() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port.
        Common.strMQTT_uri = "tcp://127.0.0.1:" + freePort();
        launchFromLauncher();

        waitFor("the failed connect", 10000, () -> logged("MQTT_CONNECT_FAILED"));
        // The controller is taken out of launched so stopHost does not wait for a subscription
        // that never comes.
        launched.remove(0).pause().stop().destroy();
    }

    @Test
    public void keepAliveSaysHelloAfterStart() throws Exception {
        launchFromLauncher();

        // The keep-alive sends HELLO with the default target and an empty target field, with no
        // click needed.
        waitFor("HELLO", 10000, () -> published.contains("ReCView;QUERY;" + mac + ";;HELLO,123456789.12"));
    }

    @Test
    public void sendPublishesTheUrlForTheTarget() throws Exception {
        Activity_Main activity = launchFromLauncher();
        waitConnected();

        type(activity, R.id.editTarget, "B827EB00AAAA");
        type(activity, R.id.editData, "https://example.org/a");
        click(activity, R.id.btnSend);

        // The message and the cleared field are set during the click; only the publish is
        // asynchronous.
        assertEquals("Sent OK.", text(activity, R.id.textMessage));
        assertEquals("", text(activity, R.id.editData));
        waitFor("CONTROL", 10000, () -> published.contains("ReCView;CONTROL;" + mac + ";B827EB00AAAA;URL=https://example.org/a"));
    }

    @Test
    public void sendWithAnEmptyTargetOrUrlDoesNothing() throws Exception {
        Activity_Main activity = launchFromLauncher();
        waitConnected();

        type(activity, R.id.editTarget, "");
        type(activity, R.id.editData, "https://example.org/a");
        click(activity, R.id.btnSend);
        type(activity, R.id.editTarget, "B827EB00AAAA");
        type(activity, R.id.editData, "");
        click(activity, R.id.btnSend);

        assertEquals("", text(activity, R.id.textMessage));
        assertTrue(activity.lstData.isEmpty());
        // An absent publish cannot be waited for, so a fixed pause gives any stray one time to
        // arrive. The snapshot is taken because paho's thread appends to the synchronized list,
        // and a stream over it does not hold the list's lock.
        Thread.sleep(1500);
        assertTrue(List.copyOf(published).stream().noneMatch(message -> message.contains(";CONTROL;")));
    }

    @Test
    public void targetIsSavedOnPauseAndShownAtTheNextStart() throws Exception {
        Activity_Main activity = launchFromLauncher();
        click(activity, R.id.btnT2);
        type(activity, R.id.editData, "https://example.org/b");
        click(activity, R.id.btnSend);
        // The first activity must be fully disconnected before the next launch, which runs on a
        // new broker port.
        finish(launched.remove(0));
        startBroker();

        Common.g_strHB_mac = "";
        // The target set by btnT2 is saved on pause and shown at the next start.
        assertEquals("B827EB000002", text(launchFromLauncher(), R.id.editTarget));
    }

    @Test
    public void sharedTextIsFilledInAndSent() throws Exception {
        Activity_Main activity = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/shared"));

        assertEquals("https://example.org/shared", text(activity, R.id.editData));
        // Shared text enables Send at once, with no sign-in, unlike a shared photo or video.
        assertTrue(activity.findViewById(R.id.btnSend).isEnabled());
        waitConnected();
        click(activity, R.id.btnSend);
        waitFor("CONTROL", 10000, () -> published.contains("ReCView;CONTROL;" + mac + ";123456789.12;URL=https://example.org/shared"));
    }

    @Test
    public void sampleButtonsFillTargetAndUrl() {
        Activity_Main activity = launchFromLauncher();

        click(activity, R.id.btnT1);
        assertEquals("B827EB000001", text(activity, R.id.editTarget));
        click(activity, R.id.btnT2);
        assertEquals("B827EB000002", text(activity, R.id.editTarget));
        int[] buttons = {R.id.btnU1, R.id.btnU2, R.id.btnU3, R.id.btnU4};
        String[] urls = {"https://drive.google.com/open?id=EXAMPLE_FILE_ID_1", "https://drive.google.com/open?id=EXAMPLE_FILE_ID_2",
                "https://drive.google.com/file/d/EXAMPLE_FILE_ID_3/view?usp=drivesdk", "youtu.be/EXAMPLE_VIDEO_ID"};
        // Each URL sample also sets the data label to "URL".
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(urls[i], text(activity, R.id.editData));
            assertEquals("URL", text(activity, R.id.textData));
        }
    }
}
