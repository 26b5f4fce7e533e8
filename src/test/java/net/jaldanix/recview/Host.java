package net.jaldanix.recview;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import local.googleapis.GoogleApisServer;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the host does for the app under Robolectric: a real mosquitto broker on a free loopback port with
 * Common.strMQTT_uri pointed at it, paho's MqttService created, started and bound as Android does it, the
 * activity launched from an intent, and a plain MQTT client that records what the app publishes. The
 * replacement of Google's Drive and YouTube servers runs beside it, with Common.strGoogleApi_uri pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String ACCOUNT = "tester@example.org";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    Process broker;
    MqttClient observer;
    GoogleApisServer google;
    /** Every payload published on Common.strMQTT_topic_pub, in order. */
    final List<String> published = Collections.synchronizedList(new ArrayList<>());
    final List<ActivityController<Activity_Main>> launched = new ArrayList<>();
    int launches;
    String mac;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startBroker();
        mac = Common.read_mac(app).replaceAll(":", "");

        Intent intent = new Intent(app, MqttService.class);
        MqttService service = Robolectric.buildService(MqttService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(intent));

        google = new GoogleApisServer();
        Common.strGoogleApi_uri = google.rootUrl();
    }

    /**
     * Starts mosquitto on a new free port, in place of the one before, and the observer on it. A new port
     * gives a relaunched activity a connection of its own in paho's service.
     */
    void startBroker() throws Exception {
        if (broker != null)
            stopBroker();
        int port = freePort();
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
        broker = new ProcessBuilder("mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end)
                    throw new IllegalStateException("mosquitto did not start", e);
                Thread.sleep(50);
            }
        }
        Common.strMQTT_uri = "tcp://127.0.0.1:" + port;

        observer = new MqttClient(Common.strMQTT_uri, "observer" + System.nanoTime(), new MemoryPersistence());
        observer.connect();
        observer.subscribe(Common.strMQTT_topic_pub, (topic, message) -> published.add(message.toString()));
    }

    void stopBroker() throws Exception {
        observer.disconnect();
        broker.destroy();
        broker.waitFor();
    }

    @After
    public void stopHost() throws Exception {
        for (ActivityController<Activity_Main> controller : launched)
            finish(controller);
        stopBroker();
        google.stop();
    }

    /**
     * Ends the activity as the system does, once its MQTT connection is up and subscribed, and waits for
     * the disconnect, so that no callback of it is left for a later activity.
     */
    void finish(ActivityController<Activity_Main> controller) throws InterruptedException {
        waitFor("the subscription", 10000, () -> logCount("Subscribe OK, topic=") >= launches);
        long lost = logCount("MQTT_MQTT_DISCONNECTED");
        controller.pause().stop().destroy();
        waitFor("the disconnect", 10000, () -> logCount("MQTT_MQTT_DISCONNECTED") > lost);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    File file(String name, byte[] content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Launches the activity from another app's share of the file as the given type, with a MediaStore row
     * for the file behind the shared content URI and a Google account on the device.
     */
    Activity_Main share(String type, File file) {
        Robolectric.setupContentProvider(MediaRows.class, "media");
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        return launch(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, MediaRows.add(1, file)));
    }

    /** Launches the activity as the system does for the intent; onCreate runs on the main thread. */
    Activity_Main launch(Intent intent) {
        ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class, intent).setup();
        launched.add(controller);
        launches++;
        return controller.get();
    }

    Activity_Main launchFromLauncher() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The next screen that the activity started for a result, past the system's permission request. */
    static ShadowActivity.IntentForResult nextStarted(Activity_Main activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null && started.requestCode == Activity_Main.PERMISSION_REQUEST__READ_EXTERNAL_STORAGE)
            started = shadowOf(activity).getNextStartedActivityForResult();
        return started;
    }

    static String text(Activity_Main activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity_Main activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void click(Activity_Main activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the main looper until the condition holds, failing after the given time. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static long logCount(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    static boolean logged(String text) {
        return logCount(text) > 0;
    }

    /** Waits until the app's MQTT client has subscribed to its reply topic. */
    void waitConnected() throws InterruptedException {
        waitFor("the subscription", 10000, () -> logged("Subscribe OK, topic=" + Common.strMQTT_topic_sub + mac));
    }
}
