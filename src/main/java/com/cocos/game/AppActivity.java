/*
 * Keeps the running activity and an Alipay PayTask in static fields for code that has no activity
 * of its own, and passes results to the script side through JsbBridge. Permission answers come in
 * through onRequestPermissionsResult, which EasyPermissions turns into the granted or denied
 * callback, and each of those ends as one "auth" message; other results go out through
 * callJSMethodWithString.
 */
package com.cocos.game;

import android.content.Context;
import android.os.Bundle;

import com.alipay.sdk.app.PayTask;
import com.cocos.game.util.ReturnCocos;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridge;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher activity: keeps itself for the static calls of the script side and hands the answers
 * of the permission prompt back to it as "auth".
 */
public class AppActivity extends CocosActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Set in onCreate, so it stays null until the activity has been created.
     */
    public static Context context;
    public static PayTask alipay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A new PayTask is made on every creation, bound to this activity.
        alipay = new PayTask(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the answers and calls onPermissionsGranted or onPermissionsDenied
        // on this object.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The granted callback can cover only some of the permissions, so "auth" true goes out
        // only when every one in Permission.permissions is held.
        if (EasyPermissions.hasPermissions(this, Permission.permissions)) {
            JsbBridge.sendToScript("auth", ReturnCocos.getAuthBackResult(true));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        JsbBridge.sendToScript("auth", ReturnCocos.getAuthBackResult(false));
    }

    /**
     * Hands a result to the script side under the event named by its "functionName".
     */
    public static void callJSMethodWithString(String json) {
        try {
            // The whole JSON is the payload; a missing "functionName" or malformed text throws
            // JSONException, which leaves here unchecked.
            JsbBridge.sendToScript(new JSONObject(json).getString("functionName"), json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
