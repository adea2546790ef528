/*
 * Base for the app's tests: a fresh AppActivity before every test, and helpers that read what the
 * script side was sent from the log entries tagged "JsbBridge".
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does; the tests then make the static calls as the game's scripts do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AppActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    protected void grantAll() {
        // Grants at the application level, so permission checks pass without any prompt.
        shadowOf(activity.getApplication()).grantPermissions(Permission.permissions);
    }

    /** The messages the script side received so far, each "event json". */
    protected static List<String> script() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsbBridge")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the script side has received the event, and returns its JSON. */
    protected static JSONObject awaitScript(String event) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs tasks posted to the main looper, where results handed over from other threads
            // may be waiting.
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : script()) {
                // The space after the event name keeps "recording" from matching a message such as
                // "recordResult {...}".
                if (message.startsWith(event + " ")) {
                    // The earliest matching message wins.
                    return new JSONObject(message.substring(event.length() + 1));
                }
            }
            Thread.sleep(20);
        }
        // After 30 seconds the test fails, listing every message sent so far.
        throw new AssertionError("the script side never received " + event + ": " + script());
    }
}
