/*
 * Checks how the app starts and asks for permissions: the statics AppActivity sets, exactly one
 * "auth" message for a prompt's answer or for permissions already held, the explanation dialog on
 * one maker's devices only, and the settings page for this app. Prompts are answered through
 * CocosHost.answerPermissions, as a user would.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import example.CocosHost;

public class PermissionTest extends HostTest {

    @Test
    public void startKeepsTheActivityAndMakesThePayTask() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SpeechApp);
        assertSame(activity, AppActivity.context);
        assertNotNull(AppActivity.alipay);
    }

    @Test
    public void alreadyGrantedAnswersAtOnceWithoutAPrompt() throws Exception {
        grantAll();
        Permission.requestPermissions();
        assertTrue(awaitScript("auth").getBoolean("isAuth"));
        // Exactly one message, and no prompt was requested.
        assertEquals(1, script().size());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void grantingThePromptAnswersTrue() throws Exception {
        Permission.requestPermissions();
        // Nothing reaches the script side while the prompt is still open.
        assertTrue(script().isEmpty());
        answer(true);
        assertTrue(awaitScript("auth").getBoolean("isAuth"));
    }

    @Test
    public void denyingThePromptAnswersFalse() throws Exception {
        Permission.requestPermissions();
        answer(false);
        assertFalse(awaitScript("auth").getBoolean("isAuth"));
    }

    @Test
    public void onHuaweiTheExplanationShowsBesideThePrompt() {
        // On this maker the explanation dialog opens together with the system request.
        ShadowBuild.setManufacturer("HUAWEI");
        Permission.requestPermissions();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("麦克风和存储权限说明", shadowOf(dialog).getTitle().toString());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void otherMakersGetNoExplanation() {
        ShadowBuild.setManufacturer("Xiaomi");
        Permission.requestPermissions();
        // No dialog at all, since each test starts from a fresh application.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void requestSettingOpensThisAppsDetails() {
        Permission.requestSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.mxin918.poetry", intent.getDataString());
    }

    private void answer(boolean grant) {
        // The prompt must ask for exactly Permission.permissions, in the same order.
        assertEquals(Arrays.asList(Permission.permissions),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        CocosHost.answerPermissions(activity, grant);
    }
}
