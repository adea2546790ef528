/*
 * Runs recordings end to end against a local EvaluationServer: a fake microphone feeds each
 * AudioRecord a tone, and the tests check the "recording" and "recordResult" messages, the saved
 * pcm and mp3 files, stopping, a second recording started during the first, playback and cache
 * removal. Before each test the "aicloud.url" property points SendMassage at the server, which is
 * stopped after the test.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import aicloud.EvaluationServer;
import example.CocosHost;

public class RecordingTest extends HostTest {
    private final EvaluationServer server = new EvaluationServer();
    /**
     * Filled from the recording threads and read on the test thread, hence a thread-safe list.
     */
    private final List<AudioRecord> recorders = new CopyOnWriteArrayList<>();

    @Before
    public void startService() throws Exception {
        System.setProperty("aicloud.url", server.startAndGetUrl());
    }

    @After
    public void stopService() throws Exception {
        server.stop();
    }

    /**
     * Each new recorder hears a 440 Hz tone as loud as clear speech, for the next of the given
     * seconds, then silence.
     */
    private void microphone(double... seconds) {
        // Each recorder keeps one Microphone, so its read position carries on across calls of the
        // provider.
        Map<AudioRecord, CocosHost.Microphone> mics = new HashMap<>();
        ShadowAudioRecord.setSourceProvider(recorder -> {
            // Recorders are created on other threads, and a HashMap must not be changed from two
            // at once.
            synchronized (mics) {
                return mics.computeIfAbsent(recorder, r -> {
                    // The n-th recorder made takes the n-th duration: microphone(20, 0) gives the
                    // first 20 s of tone and the second none, so a test passes one value per
                    // recorder it makes. At 16000 samples a second, 1 s is 16000 samples.
                    short[] tone = new short[(int) (16000 * seconds[recorders.size()])];
                    for (int i = 0; i < tone.length; i++) {
                        // 440 Hz sampled at 16 kHz repeats about every 36 samples; 5000 is a loud
                        // level well inside the 16-bit limit of 32767.
                        tone[i] = (short) (5000 * Math.sin(2 * Math.PI * 440 * i / 16000));
                    }
                    recorders.add(r);
                    return new CocosHost.Microphone(tone);
                });
            }
        });
    }

    private File msc(String name) {
        return new File(activity.getExternalFilesDir("msc"), name);
    }

    @Test
    public void recordingIsSavedAndScoredLetterByLetter() throws Exception {
        grantAll();
        microphone(1);
        YLRecordManager.record("{\"fileName\":\"jingyesi\",\"sentence\":\"床前明月光。\"}");
        JSONObject result = awaitScript("recordResult");
        // "recording" reaches the script side before anything else.
        assertTrue(script().get(0).startsWith("recording "));
        assertTrue(awaitScript("recording").getBoolean("isRecording"));
        JSONArray scores = result.getJSONArray("backResult");
        // Five scores for the five characters; the full stop gets none.
        assertEquals(5, scores.length());
        // The tone opens the recording, so the first letter is heard clearly.
        assertTrue(scores.toString(), scores.getInt(0) > 50);
        byte[] mp3 = Files.readAllBytes(msc("jingyesi.mp3").toPath());
        // Masks the first two bytes for the 11 set bits of an MPEG frame sync, so no tag comes
        // before the first frame.
        assertEquals(0xFFE0, ((mp3[0] & 0xFF) << 8 | mp3[1] & 0xE0));
        // 16000 samples of 2 bytes each, one second of the one-second tone.
        assertTrue(msc("jingyesi.pcm").length() >= 16000 * 2);
        // The recorder was released once the recording ended.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.get(0).getState());
    }

    @Test
    public void withoutPermissionNothingIsRecorded() throws Exception {
        YLRecordManager.record("{\"fileName\":\"a\",\"sentence\":\"春\"}");
        assertEquals("noAuth", awaitScript("recording").getString("error"));
        // No pcm file is created either.
        assertFalse(msc("a.pcm").exists());
    }

    @Test
    public void aPayloadWithoutSentenceIsReportedThenThrown() throws Exception {
        grantAll();
        try {
            YLRecordManager.record("{\"fileName\":\"a\"}");
            fail();
        } catch (RuntimeException expected) {
            // The parse error still reaches the script side before the exception leaves record.
            assertTrue(awaitScript("recording").getString("error").contains("sentence"));
        }
    }

    @Test
    public void anUnreachableServiceGivesAnErrorAndNoScores() throws Exception {
        // Binds a free port and closes it again, so nothing listens there.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("aicloud.url", "ws://127.0.0.1:" + closed.getLocalPort());
        grantAll();
        microphone(0.2);
        YLRecordManager.record("{\"fileName\":\"a\",\"sentence\":\"春\"}");
        JSONObject result = awaitScript("recordResult");
        assertFalse(result.getString("error").isEmpty());
        assertEquals(0, result.getJSONArray("backResult").length());
    }

    @Test
    public void stopRecordEndsASteadyToneAndItIsStillScored() throws Exception {
        grantAll();
        // 20 s of tone, so only stopRecord can end this recording.
        microphone(20);
        YLRecordManager.record("{\"fileName\":\"b\",\"sentence\":\"春眠\"}");
        Thread.sleep(1000);
        YLRecordManager.stopRecord();
        long stopped = System.currentTimeMillis();
        assertEquals(2, awaitScript("recordResult").getJSONArray("backResult").length());
        // The result comes within 5 s of stopping, not after the full 20 s of tone.
        assertTrue(System.currentTimeMillis() - stopped < 5000);
        assertTrue(msc("b.mp3").length() > 0);
    }

    @Test
    public void recordingAgainSavesTheFirstAndStartsTheSecondWithoutIt() throws Exception {
        grantAll();
        // Only the first recorder hears the tone; the second hears silence.
        microphone(20, 0);
        YLRecordManager.record("{\"fileName\":\"e\",\"sentence\":\"春眠\"}");
        Thread.sleep(1000);
        YLRecordManager.record("{\"fileName\":\"f\",\"sentence\":\"春\"}");
        Thread.sleep(500);
        YLRecordManager.stopRecord();
        long end = System.currentTimeMillis() + 30000;
        // Counts the messages directly, since awaitScript returns only the first "recordResult".
        while (script().stream().filter(m -> m.startsWith("recordResult ")).count() < 2) {
            assertTrue(script().toString(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // More than 16000 bytes, 8000 samples or half a second, so the first recording was kept.
        assertTrue(msc("e.pcm").length() > 16000);
        byte[] second = Files.readAllBytes(msc("f.pcm").toPath());
        assertTrue(second.length > 0);
        // Every byte of the second recording is zero, so none of the first one's audio went into
        // it.
        for (byte b : second) {
            assertEquals(0, b);
        }
    }

    @Test
    public void playPlaysTheRecordingsMp3() throws Exception {
        File mp3 = msc("c.mp3");
        // One byte is enough, since the shadow player never reads the file.
        Files.write(mp3.toPath(), new byte[]{1});
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports 1000 ms, so one second of looper time plays it to the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        YLRecordManager.play("{\"fileName\":\"c\"}");
        assertEquals(DataSource.toDataSource(mp3.getAbsolutePath()), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // END means the player was released once playback finished.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void deleteCacheRemovesTheRecordings() throws Exception {
        File dir = activity.getExternalFilesDir("msc");
        Files.write(msc("d.mp3").toPath(), new byte[]{1});
        YLRecordManager.deleteCache();
        // The whole msc folder is gone, not only the files in it.
        assertFalse(dir.exists());
    }
}
