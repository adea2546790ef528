/*
 * Reads the whole recording into memory, opens a WebSocket to the evaluation service, then sends
 * the sentence as a JSON text frame and the audio as one binary frame. The first message back is
 * parsed as a Result, turned into the words' overall scores in order, and the connection is
 * closed. Every outcome, scores or error, reaches the script side through backResult on the game
 * thread, at most once per connection because of the answered flag.
 */
package com.cocos.game.websocket;

import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.aicloud.config.PropertiesConfig;
import com.cocos.game.aicloud.entry.Result;
import com.cocos.game.aicloud.entry.Word;
import com.cocos.game.util.ReturnCocos;
import com.cocos.lib.CocosHelper;
import com.google.gson.Gson;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends a recording and the sentence it should be to the speech evaluation cloud, and reports one
 * score per word to the script side as "recordResult".
 */
public class SendMassage {
    private static final String TAG = "SendMassage";
    /**
     * The service's address is the system property "aicloud.url".
     */
    private static final String DEFAULT_URL = "wss://YOUR_AICLOUD_HOST/evaluate";

    public static void sendMassage(String sentence, String mp3FilePath) {
        try {
            File mp3 = new File(mp3FilePath);
            // The array is sized from the file's length and readFully fills it exactly, so the
            // whole file goes out in one frame.
            final byte[] audio = new byte[(int) mp3.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(mp3));
            in.readFully(audio);
            in.close();
            final String text = new JSONObject().put("text", sentence).toString();
            // The app id and key ride in the query string; a host or test points the client
            // elsewhere by setting the property before this call.
            URI uri = new URI(System.getProperty("aicloud.url", DEFAULT_URL)
                    + "?appId=" + PropertiesConfig.getAppId() + "&apiKey=" + PropertiesConfig.getApiKey());
            new WebSocketClient(uri) {
                // Set before close() so the onClose that follows does not send a second, empty
                // result.
                private boolean answered;

                @Override
                public void onOpen(ServerHandshake handshake) {
                    // Text first, audio second: the service has the expected sentence before the
                    // recording arrives.
                    send(text);
                    send(audio);
                }

                @Override
                public void onMessage(String message) {
                    Result result = new Gson().fromJson(message, Result.class);
                    List<Integer> scores = new ArrayList<>();
                    // One score per word, in the service's order; a Result with no words gives an
                    // empty list.
                    for (Word word : result.words) {
                        scores.add(word.scores.overall);
                    }
                    answered = true;
                    backResult(scores, "");
                    close();
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A close with no answer carries the service's reason, or the connection's error.
                    if (!answered) {
                        backResult(new ArrayList<Integer>(), reason);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // Only logged; the script side learns of a failed connection from onClose.
                    Log.e(TAG, "评测出错", ex);
                }
            }.connect();
        } catch (Exception e) {
            // Covers failures before the connection starts, such as an unreadable file or a bad
            // URI, with empty scores and the exception text.
            backResult(new ArrayList<Integer>(), e.toString());
        }
    }

    private static void backResult(final List<Integer> scores, final String error) {
        // WebSocket callbacks run on the client's own thread, so the report is moved to the game
        // thread before it reaches the script side.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.callJSMethodWithString(ReturnCocos.getBackResult(scores, error));
            }
        });
    }
}
