package net.jaldanix.recview;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): opens Activity_Main under Robolectric as the launcher does, with the host's
 * part from Host, prints the app's log and, every five seconds, the screen's fields; ends after
 * -Dstart.seconds.
 */
public class Start extends Host {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity_Main activity = launchFromLauncher();
        long seconds = Long.parseLong(System.getProperty("start.seconds", "20"));
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            long next = Math.min(end, System.currentTimeMillis() + 5000);
            waitFor("the next print", 6000, () -> System.currentTimeMillis() >= next);
            System.out.println("[screen] target=" + field(activity, R.id.editTarget)
                    + " | " + field(activity, R.id.textData) + "=" + field(activity, R.id.editData)
                    + " | message=" + field(activity, R.id.textMessage)
                    + " | Send " + (activity.findViewById(R.id.btnSend).isEnabled() ? "enabled" : "disabled"));
        }
        ShadowLog.stream = null;
    }

    static String field(Activity_Main activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
