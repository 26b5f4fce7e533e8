package net.jaldanix.recview;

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
            System.out.println("[screen] target=" + text(activity, R.id.editTarget)
                    + " | " + text(activity, R.id.textData) + "=" + text(activity, R.id.editData)
                    + " | message=" + text(activity, R.id.textMessage)
                    + " | Send " + (activity.findViewById(R.id.btnSend).isEnabled() ? "enabled" : "disabled"));
        }
        ShadowLog.stream = null;
    }
}
