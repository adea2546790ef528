/*
 * Checks the static host services as the script side calls them: opening WeChat, saving the QR
 * code picture to the album behind its permission check, toasts asked for from any thread, and the
 * app's recording folder. Toasts are shown through the main looper, so awaitToast keeps running it
 * until one has appeared.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.cocos.game.util.MyFileUtils;
import com.mxin918.poetry.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class AppServicesTest extends HostTest {

    private static String awaitToast() throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openWXStartsWeChat() {
        YLRecordManager.openWX();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        assertEquals("com.tencent.mm.ui.LauncherUI", intent.getComponent().getClassName());
    }

    @Test
    public void openWXWithoutWeChatToasts() {
        // Makes startActivity fail for intents nothing resolves, so WeChat counts as not
        // installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        YLRecordManager.openWX();
        assertEquals("检查到您手机没有安装微信，请安装后使用该功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveToAlbumCopiesTheQrCodeIntoPictures() throws Exception {
        grantAll();
        YLRecordManager.saveToAlbum();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // Eight digits, an underscore, six digits, then "_mmx.jpg".
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}_mmx\\.jpg"));
        // The saved file holds exactly the bytes of R.drawable.mmx.
        assertArrayEquals(activity.getResources().openRawResource(R.drawable.mmx).readAllBytes(), Files.readAllBytes(saved[0].toPath()));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("二维码已保存到相册，请打开微信扫码联系老师", awaitToast());
    }

    @Test
    public void saveToAlbumWithoutPermissionAnswersNoAuth() throws Exception {
        YLRecordManager.saveToAlbum();
        // Without the storage grant the answer arrives as a "recording" message whose error is
        // "noAuth".
        assertEquals("noAuth", awaitScript("recording").getString("error"));
    }

    @Test
    public void toastMessageFromAnotherThreadShows() throws Exception {
        // The toast is asked for on a thread that has no looper, yet it still shows on the main
        // one.
        Thread caller = new Thread(() -> YLRecordManager.toastMessage("读得真好"));
        caller.start();
        caller.join();
        assertEquals("读得真好", awaitToast());
    }

    @Test
    public void getExternalFileDirIsTheAppsFolder() {
        assertEquals(activity.getExternalFilesDir("msc").getAbsolutePath(),
                MyFileUtils.getInstance(activity).getExternalFileDir("msc"));
    }
}
