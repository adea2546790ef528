// Stand-in for the Cocos engine's JsbBridge: it logs, under the tag "JsbBridge", each event and JSON
// that the game's scripts would receive.
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public static void sendToScript(String event, String json) {
        Log.i("JsbBridge", event + " " + json);
    }
}
