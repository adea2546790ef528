// Stand-in for the speech evaluation cloud that SendMassage talks to, which cannot be had here and which
// no served package replaces: a WebSocket server on 127.0.0.1 that takes {"text": sentence} and then
// the mp3, decodes it, splits its samples into one equal part per letter of the text (punctuation and
// spaces aside), and scores each part 0..100 from its loudness. It answers with one Result and closes;
// empty text, or audio that does not decode, closes with a reason instead.
package aicloud;

import com.cocos.game.aicloud.entry.Result;
import com.cocos.game.aicloud.entry.Scores;
import com.cocos.game.aicloud.entry.Word;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EvaluationServer extends WebSocketServer {
    /** The loudness (RMS) of clear speech, which scores 100. */
    private static final double SPEECH_LEVEL = 3000;
    private final CountDownLatch started = new CountDownLatch(1);

    public EvaluationServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    /** Starts the server and returns its address. */
    public String startAndGetUrl() throws InterruptedException {
        start();
        started.await();
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.setAttachment(new Gson().fromJson(message, JsonObject.class).get("text").getAsString());
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        String text = conn.getAttachment();
        List<String> letters = new ArrayList<>();
        if (text != null) {
            text.codePoints().filter(Character::isLetterOrDigit).forEach(c -> letters.add(new String(Character.toChars(c))));
        }
        if (letters.isEmpty()) {
            conn.close(CloseFrame.POLICY_VALIDATION, "no text to evaluate");
            return;
        }
        byte[] mp3 = new byte[message.remaining()];
        message.get(mp3);
        short[] samples = decode(mp3);
        if (samples.length < letters.size()) {
            conn.close(CloseFrame.REFUSE, "audio does not decode");
            return;
        }
        Result result = new Result();
        result.words = new ArrayList<>();
        int sum = 0;
        for (int i = 0; i < letters.size(); i++) {
            int from = samples.length * i / letters.size();
            int to = samples.length * (i + 1) / letters.size();
            double squares = 0;
            for (int j = from; j < to; j++) {
                squares += (double) samples[j] * samples[j];
            }
            Word word = new Word();
            word.word = letters.get(i);
            word.scores = new Scores();
            word.scores.overall = (int) Math.min(100, Math.round(100 * Math.sqrt(squares / (to - from)) / SPEECH_LEVEL));
            result.words.add(word);
            sum += word.scores.overall;
        }
        result.overall = String.valueOf(sum / letters.size());
        conn.send(new Gson().toJson(result));
        conn.close();
    }

    /** Decodes an MP3 to its (first channel's) 16-bit samples; none when it does not decode. */
    static short[] decode(byte[] mp3) {
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        mpg.setModules(intf, common);
        intf.setModules(new VBRTag(), common);
        MPGLib.mpstr_tag hip = mpg.hip_decode_init();
        short[] left = new short[4608];
        short[] right = new short[4608];
        short[] samples = new short[0];
        MP3Data data = new MP3Data();
        // The first call takes all the bytes and may give no samples yet; each later call, with no new
        // bytes, gives the next frame's, until none is left.
        int length = mp3.length;
        int n;
        while ((n = mpg.hip_decode1_headers(hip, mp3, length, left, right, data)) > 0 || length > 0) {
            length = 0;
            n = Math.max(n, 0);
            samples = Arrays.copyOf(samples, samples.length + n);
            System.arraycopy(left, 0, samples, samples.length - n, n);
        }
        mpg.hip_decode_exit(hip);
        return samples;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
}
