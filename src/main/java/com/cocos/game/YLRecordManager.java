/*
 * Records microphone audio at 16 kHz, mono, 16-bit. When a session ends it writes a .pcm file,
 * encodes it to .mp3 with LameUtil and passes the sentence and MP3 path to
 * SendMassage.sendMassage. record starts a session from a JSON request; stopRecord, or the
 * recording thread itself on silence or the time cap, ends it. All state is static and shared by
 * the calling and recording threads, with the class lock guarding the thread reference, the PCM
 * buffer and the start/stop handover. The rest plays saved MP3s, clears the recordings folder,
 * launches an app, saves a bundled image and shows toasts.
 */
package com.cocos.game;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cocos.game.util.ReturnCocos;
import com.cocos.game.websocket.SendMassage;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.mxin918.poetry.R;
import com.yl.lameUtil.LameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class YLRecordManager extends CocosActivity {

    private static final String TAG = "YLRecordManager";
    private static final int SAMPLE_RATE = 16000; // 采样率
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 单声道
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 音频格式
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    private static final int MAX_RECORDING_TIME_MS = 8000; // 最大录音时长（毫秒）
    /**
     * Not final: the recording loop rewrites it on every quiet chunk, to 1000 once a loud chunk
     * has been heard and to 10000 before that.
     */
    private static int MAX_SILENCE_TIME_MS = 10000; // 最大静音时长（毫秒）
    private static final int LOW_VOLUME = 1000; // 低音量阈值
    private static String filePath; // 录音文件路径
    private static String mp3FilePath; // 录音文件路径
    private static AudioRecord audioRecord; // AudioRecord对象
    private static Thread recordingThread; // 录音线程
    private static MediaPlayer mediaPlayer; // 播放器，留住引用以免播放中被回收
    private static volatile boolean isRecording = false; // 是否正在录音
    /**
     * Set once when the read loop starts and never moved, so the loop condition limits the whole
     * recording to MAX_RECORDING_TIME_MS, whatever the volume.
     */
    private static long lastSoundTime; // 录音计时起点（毫秒）
    private static long startTime; // 录音开始时间（毫秒）
    private static long silenceTime; // 静音时间（毫秒）
    private static String fileName;
    private static String sentence;

    /**
     * Holds the current session's PCM bytes; the recording thread appends to it, and stopRecord
     * writes it out and then empties it, both under the class lock.
     */
    private static byte[] pcmData = new byte[0];
    private static String category;
    private static String mLastResult;
    private static String result_level;

    /**
     * 检查录音权限
     */
    public static boolean checkPermission(final Context context) {
        // Below API 23 the permissions count as granted. Otherwise, if any of the three is
        // missing, a "noAuth" record result is posted to the script on the game thread and false
        // is returned, so callers simply return.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查麦克风和存储权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AppActivity.callJSMethodWithString(ReturnCocos.getRecordReturn("noAuth"));
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * 录音方法
     */
    public static void record(String data) {
        try {
            if (!checkPermission(AppActivity.context)) {
                return;
            }
            JSONObject json = new JSONObject(data);
            // 上一段还在录音时先结束并保存它，等它的线程退出后再开始新的一段
            Thread previous = recordingThread;
            stopRecord();
            if (previous != null) {
                // The join matters because the old thread calls stopRecord when its loop ends. If
                // it were still running once recordingThread points at the new thread, that call
                // would stop and save the new session.
                previous.join();
            }
            // Assigned only after the previous thread has finished, so that session's stopRecord
            // has already sent its own sentence; this one is read when the new session stops.
            fileName = json.getString("fileName");
            sentence = json.getString("sentence");
            recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startRecording(fileName);
                }
            });
            recordingThread.start();
        } catch (JSONException e) {
            // A malformed request or a missing key is reported to the script as the exception text
            // and then rethrown unchecked; no new recording starts.
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    AppActivity.callJSMethodWithString(ReturnCocos.getRecordReturn(e.toString()));
                }
            });
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 播放声音
     */
    public static void play(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String fileName = json.getString("fileName");
            // Plays fileName + ".mp3", the recording that record() wrote to the app's external "msc" folder.
            String filePath = AppActivity.context.getExternalFilesDir("msc").getAbsolutePath() + "/" + fileName + ".mp3";
            // Creates a new player per call, and the field keeps only the latest one. The
            // completion listener releases each player when it finishes; a missing file makes
            // setDataSource or prepare throw, and that is rethrown unchecked.
            mediaPlayer = new MediaPlayer();
            // 播完即释放播放器
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pcm合成
     */
    private static byte[] concat(byte[] data1, byte[] data2) {
        // Returns a fresh array with data1 followed by data2; for example, 3200 bytes plus a
        // 640-byte chunk give 3840 bytes, with the chunk starting at index 3200.
        int data1Length = data1.length;
        int data2Length = data2.length;
        byte[] newData = new byte[data1Length + data2Length];
        System.arraycopy(data1, 0, newData, 0, data1Length);
        System.arraycopy(data2, 0, newData, data1Length, data2Length);
        return newData;
    }

    /**
     * 转换mp3
     */
    public static void convertToMp3(String pcmFilePath, String mp3FilePath) {
        // The PCM file is read in 64 KB blocks; each read of n bytes yields n/2 samples by integer
        // division, so 65536 bytes give 32768 samples.
        int bufferSize = 64 * 1024;
        byte[] inputBuffer = new byte[bufferSize];
        int inputBufferSize = 0;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        LameUtil.init(SAMPLE_RATE, 1, SAMPLE_RATE, 32, 5);
        try {
            inputStream = new FileInputStream(pcmFilePath);
            outputStream = new FileOutputStream(mp3FilePath);
            int bytesRead;
            while ((bytesRead = inputStream.read(inputBuffer)) > 0) {
                inputBufferSize = bytesRead / 2;
                short[] inputSamples = new short[inputBufferSize];
                for (int i = 0; i < inputBufferSize; i++) {
                    // Rebuilds each sample little-endian, the inverse of short2byte: bytes 0x34,
                    // 0x12 give 0x1234. Masking with 0xff stops a negative low byte from
                    // sign-extending over the high byte.
                    inputSamples[i] = (short) ((inputBuffer[i * 2] & 0xff) | (inputBuffer[i * 2 + 1] & 0xff) << 8);
                }
                byte[] outputBuffer = new byte[bufferSize];
                int outputSamples = LameUtil.encode(inputSamples, inputSamples, inputBufferSize, outputBuffer);
                if (outputSamples > 0) {
                    outputStream.write(outputBuffer, 0, outputSamples);
                }
            }
            byte[] outputBuffer = new byte[bufferSize];
            int outputSamples;
            while ((outputSamples = LameUtil.flush(outputBuffer)) > 0) {
                outputStream.write(outputBuffer, 0, outputSamples);
            }
        } catch (Exception e) {
            // Failures are only printed, so stopRecord still goes on to send the MP3 path.
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LameUtil.close();
    }

    /**
     * 开始录音
     */
    private static void startRecording(String file) {
        try {
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    // An empty result tells the script that the session has begun; it is posted
                    // before any file work.
                    AppActivity.callJSMethodWithString(ReturnCocos.getRecordReturn(""));
                }
            });
            // Both files sit in the app-specific external "msc" folder under the requested name;
            // stale files with that name are deleted, and an empty MP3 is created.
            filePath = AppActivity.context.getExternalFilesDir("msc").getAbsolutePath() + "/" + file + ".pcm";
            File mp3File;
            File pcmFile = new File(filePath);
            if (pcmFile.exists()) {
                pcmFile.delete();
            }
            mp3FilePath = AppActivity.context.getExternalFilesDir("msc").getAbsolutePath() + "/" + file + ".mp3";
            mp3File = new File(mp3FilePath);
            if (mp3File.exists()) {
                mp3File.delete();
            }
            mp3File.createNewFile();
            // Uses the same monitor as the static synchronized stopRecord, so the ownership check,
            // opening the AudioRecord and setting isRecording form one step. A stop lands either
            // before it, and this thread exits without touching the microphone, or after it, and
            // the stop sees isRecording true and saves.
            synchronized (YLRecordManager.class) {
                // stopRecord 在录音开始前已结束了这次录音
                if (recordingThread != Thread.currentThread()) {
                    return;
                }
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);

                audioRecord.startRecording();
                isRecording = true;
            }
            // BUFFER_SIZE is in bytes; 16-bit samples halve it into shorts.
            short[] audioBuffer = new short[BUFFER_SIZE / 2];
            long lastNonLowVolumeTime = System.currentTimeMillis();
            lastSoundTime = System.currentTimeMillis();
            boolean heardSound = false;
            // Runs until isRecording is cleared, 8000 ms pass since lastSoundTime, or a silence
            // break occurs; when the loop ends by itself, the stopRecord call after it saves and
            // sends the session.
            while (isRecording && System.currentTimeMillis() - lastSoundTime <= MAX_RECORDING_TIME_MS) {
                int numRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                float volume = calculateVolume(audioBuffer, numRead);
                // Trace: a loud chunk at 2.0 s sets heardSound and the timestamp. If every later
                // chunk stays under 1000 RMS, the first chunk read more than 1000 ms later, around
                // 3.0 s, breaks the loop. Before any loud chunk, the allowed gap is 10000 ms.
                if (volume < LOW_VOLUME) {
                    // 已检测到声音时静音1秒即结束，否则最多等待10秒
                    if (heardSound) {
                        MAX_SILENCE_TIME_MS = 1000;
                    } else {
                        MAX_SILENCE_TIME_MS = 10000;
                    }
                    if (System.currentTimeMillis() - lastNonLowVolumeTime > MAX_SILENCE_TIME_MS) {
                        break;
                    }
                } else {
                    // 如果当前分组不为低音量，则更新上一个语音分组不为低音量的时间
                    lastNonLowVolumeTime = System.currentTimeMillis();
                    heardSound = true;
                }
                // Converts the whole buffer, not only numRead samples, and zeroes it, so any
                // samples a short read leaves untouched are appended as zeros.
                byte[] audioBuffer8 = short2byte(audioBuffer);
                // Every chunk is appended, silent or not, so the PCM keeps leading and trailing
                // quiet; once stopRecord has saved the PCM, the chunk read meanwhile is dropped.
                synchronized (YLRecordManager.class) {
                    if (!isRecording) {
                        break;
                    }
                    pcmData = concat(pcmData, audioBuffer8);
                }
            }
            // 停止录音
            stopRecord();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits each sample into two bytes, low byte first: 0x1234 becomes 0x34, 0x12, and -2
     * (0xFFFE) becomes 0xFE, 0xFF because the right shift keeps the sign. Each source sample is
     * cleared after it is copied.
     */
    private static byte[] short2byte(short[] sData){
        int iLen = sData.length;
        byte[] bData = new byte[iLen*2];
        for (int i=0;i<iLen;i++ ) {
            bData[i*2] = (byte)(sData[i] & 0x00ff);
            bData[i*2+1] = (byte)(sData[i] >> 8);
            sData[i]=0;
        }
        return bData;
    }

    /**
     * 计算音频分组的均方根音量
     */
    private static float calculateVolume(short[] audioBuffer, int numRead) {
        // Root mean square of the first numRead samples, compared with LOW_VOLUME. For example,
        // samples 1000, -1000, 2000, 0 sum to 6,000,000; divided by 4 that is 1,500,000, whose
        // root is about 1224.7, so that chunk counts as sound.
        long sum = 0;
        for (int i = 0; i < numRead; i++) {
            sum += audioBuffer[i] * audioBuffer[i];
        }
        // With numRead 0 or negative the loop adds nothing, so this early return also keeps the
        // division below from dividing by zero.
        if (sum == 0) {
            return 0;
        }
        return (float) Math.sqrt(sum / numRead);
    }

    /**
     * 停止录音
     */
    public static synchronized void stopRecord() {
        // static synchronized locks the class object, the monitor startRecording also uses. With
        // no recordingThread this does nothing. With a thread that has not yet set isRecording, it
        // only clears the reference, which makes that thread return before opening the microphone.
        if (recordingThread != null) {
            if (isRecording) {
                try {
                    isRecording = false;
                    audioRecord.stop();
                    audioRecord.release();
                    // The whole session is written at once and pcmData is emptied for the next
                    // one. Encoding and sending also run inside the lock, so a concurrent record
                    // or stop waits until they finish.
                    FileOutputStream outputStream = new FileOutputStream(filePath);
                    outputStream.write(pcmData);
                    outputStream.close();
                    pcmData = new byte[0];
                    Log.d(TAG, "结束录音");
                    convertToMp3(filePath, mp3FilePath);
                    SendMassage.sendMassage(sentence, mp3FilePath);
                    filePath = null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any non-I/O exception is rethrown unchecked on the calling thread, which
                    // skips the reset of recordingThread below.
                    throw new RuntimeException(e);
                }
            }
            recordingThread = null;
        }
    }

    /**
     * 清除缓存
     */
    public static void deleteCache() {
        Log.d(TAG, "清除缓存");
        deleteDirectory(new File(AppActivity.context.getExternalFilesDir("msc").getAbsolutePath()));
    }

    /**
     * Works depth-first, deleting files and subfolders before their parent. Only the top-level
     * delete result is returned, failures inside are ignored, and a missing directory yields
     * false.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        return directory.delete();
    }

    /**
     * 打开微信
     */
    public static void openWX() {
        try {
            // Starts an explicit launcher component in a new task, which NEW_TASK allows from a
            // non-Activity context; if that app is absent, ActivityNotFoundException becomes a
            // toast.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            AppActivity.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(AppActivity.context, "检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存二维码图片到相册
     */
    public static void saveToAlbum() {
        if (!checkPermission(AppActivity.context)) {
            return;
        }
        try {
            // Copies the bundled image in 1 KB blocks to a public picture folder;
            // try-with-resources closes both streams even if a write fails.
            InputStream in = AppActivity.context.getResources().openRawResource(R.drawable.mmx);
            File outputFile = createOutputFile(AppActivity.context, getFileDisplayName("mmx.jpg"));
            try (in; FileOutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            // The MediaStore row points its DATA column at the written file; if insert returns
            // null, only the failure toast is shown.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileDisplayName("mmx.jpg"));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
            Uri uri = AppActivity.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    AppActivity.context.sendBroadcast(intent);
                }
                // The toast is posted to the main looper from a short-lived thread, so it appears
                // on the UI thread whichever thread called.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AppActivity.context, "二维码已保存到相册，请打开微信扫码联系老师", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AppActivity.context, "二维码保存失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppActivity.context, "二维码保存失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }).start();
        }
    }

    private static File createOutputFile(Context context, String fileName) {
        String directory;
        // Android 10 and later use the public Pictures folder; earlier versions use DCIM.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            directory = Environment.DIRECTORY_PICTURES;
        } else {
            directory = Environment.DIRECTORY_DCIM;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        return new File(dir, fileName);
    }

    private static String getFileDisplayName(String fileName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String dateStr = sdf.format(new Date());
        return dateStr + "_" + fileName;
    }

    /**
     * 通过线程提示吐司
     */
    public static void toastMessage(final String message) {
        // Callable from any thread: the spawned thread only posts to the main looper, where the
        // Toast is created and shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppActivity.context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

}
