/*
 * Plays the engine's part without a device: it starts AppActivity under Robolectric with a local
 * EvaluationServer and a microphone fed from an optional WAV file, then runs the call file line by
 * line. After every line, settle runs the main looper, starts this app's own activities that were
 * asked for, and prints only what is new since the last settle, so the output under each line
 * shows that line's effects. PermissionTest and RecordingTest reuse answerPermissions and
 * Microphone.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cocos.game.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioSystem;

import aicloud.EvaluationServer;

/**
 * The host's part of the game, as the engine does it: starts AppActivity, then runs the lines of the
 * file named by -Dcalls. "Class.method [argument]" calls that static method of com.cocos.game by
 * reflection; "grant" or "deny" answers the permission prompt; "wait N" lets N seconds pass. It prints
 * what the script receives, toasts, dialogs, playbacks and started activities.
 * Run: mvn -q test -Dtest=CocosHost -Dcalls=example/calls.txt [-Dmic=FILE.wav (16 kHz mono 16-bit)]
 */
@RunWith(RobolectricTestRunner.class)
public class CocosHost {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Index of the next "JsbBridge" log entry to print; the entries before it were already
     * printed.
     */
    private int scriptSeen;
    /**
     * Number of toasts already counted.
     */
    private int toastsSeen;
    /**
     * The last dialog printed, so the same one is not printed twice.
     */
    private AlertDialog dialogSeen;

    @Test
    public void run() throws Exception {
        String mic = System.getProperty("mic");
        // One source serves every recorder, so a second recording goes on from where the first
        // stopped reading; without -Dmic it hears only silence.
        ShadowAudioRecord.setSource(new Microphone(mic == null ? new short[0] : readWav(mic)));
        // Every media source lasts 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        EvaluationServer server = new EvaluationServer();
        System.setProperty("aicloud.url", server.startAndGetUrl());
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines and lines starting with "#" are skipped.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first space only, so an argument keeps its own spaces:
            // "YLRecordManager.record {"fileName": "a"}" gives the target and the whole JSON.
            String[] words = line.trim().split(" ", 2);
            if (words[0].equals("grant") || words[0].equals("deny")) {
                answerPermissions(activity, words[0].equals("grant"));
            } else if (words[0].equals("wait")) {
                // "wait 3" runs settle for 3000 ms.
                settle(Long.parseLong(words[1]) * 1000);
            } else {
                call(words[0], words.length > 1 ? words[1] : null);
            }
            // 300 ms after every line gives work on other threads time to report under that line.
            settle(300);
        }
        server.stop();
    }

    private static void call(String target, String argument) throws Exception {
        // The last dot splits class from method: "WXPay.YLWXPay.buy" loads
        // com.cocos.game.WXPay.YLWXPay and looks for buy.
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName("com.cocos.game." + target.substring(0, dot));
        for (Method method : cls.getDeclaredMethods()) {
            // Matches by name and by arity, none without an argument and one with it; the argument
            // is always passed as a String.
            if (method.getName().equals(target.substring(dot + 1)) && method.getParameterCount() == (argument == null ? 0 : 1)) {
                // Lets private methods be called too.
                method.setAccessible(true);
                try {
                    // Static methods only: the receiver is null.
                    method.invoke(null, argument == null ? new Object[0] : new Object[]{argument});
                } catch (InvocationTargetException e) {
                    // An exception from the called method is printed and the run goes on.
                    System.out.println("throws " + e.getCause());
                }
                return;
            }
        }
        // A line naming no such method stops the whole run.
        throw new NoSuchMethodException(target);
    }

    /** Answers the pending permission prompt as the user would. */
    public static void answerPermissions(Activity activity, boolean grant) {
        // A prompt must be pending; with none, the request is null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The grant is recorded before the callback, because AppActivity sends "auth" true
            // only when its permission check passes.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Delivers the answers as Android would after the prompt closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets the given time pass, running the main looper, and prints what happened meanwhile. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Runs at least once, so settle(0) still runs the looper.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every activity start asked for since the last settle.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  started: " + intent);
            // Android starts this app's own activities; the others belong to other apps.
            if (app.getPackageName().equals(intent.getComponent() == null ? null : intent.getComponent().getPackageName())) {
                // Builds and runs the activity, for example WXPayEntryActivity, whose onCreate
                // then handles the intent.
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            }
        }
        List<ShadowLog.LogItem> script = ShadowLog.getLogsForTag("JsbBridge");
        for (; scriptSeen < script.size(); scriptSeen++) {
            System.out.println("  script receives: " + script.get(scriptSeen).msg);
        }
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked, and it is printed once.
        if (dialog != null && dialog != dialogSeen) {
            dialogSeen = dialog;
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        // Iterates over a copy, since players are removed inside the loop.
        for (ShadowMediaPlayer player : new ArrayList<>(players)) {
            // A player is printed once, when first seen started, and then dropped.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                players.remove(player);
                // Reads the DataSource's "dataSource" field by reflection to print what the player
                // was given.
                System.out.println("  playing: " + ReflectionHelpers.getField(player.getDataSource(), "dataSource"));
            }
        }
    }

    private static short[] readWav(String path) throws Exception {
        byte[] bytes = AudioSystem.getAudioInputStream(new File(path)).readAllBytes();
        // Two bytes a sample; the file must already be 16-bit mono, as the run line says.
        short[] samples = new short[bytes.length / 2];
        // Little-endian, as WAV stores samples: the bytes 0x10 0x27 give 10000.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * The microphone: hands out the given samples, then silence, as fast as a real one, 16 a millisecond.
     */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final short[] samples;
        private int position;

        public Microphone(short[] samples) {
            this.samples = samples;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            // Past the end of the given samples every slot is filled with 0.
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = position < samples.length ? samples[position++] : 0;
            }
            try {
                // 16 samples a millisecond is 16 kHz: 1600 shorts sleep 100 ms, and fewer than 16
                // do not sleep at all.
                Thread.sleep(sizeInShorts / 16);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
            // Always reports the full request as read.
            return sizeInShorts;
        }
    }
}
