/*
 * Checks and requests the microphone and two storage runtime permissions through EasyPermissions,
 * and opens this app's system settings page. requestPermissions and requestSetting both act on the
 * static context inherited from AppActivity. When every permission is already granted, the script
 * side is told at once through a JsbBridge "auth" message. Otherwise the system request is issued
 * with the tip text as its rationale, preceded by an explanation dialog when isHuawei is true.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.cocos.game.util.ReturnCocos;
import com.cocos.lib.JsbBridge;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class Permission extends AppActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "Permission";

    /**
     * Used as the EasyPermissions rationale and, with one sentence appended, as the explanation
     * dialog's message.
     */
    public static String tip = "萌萌侠少儿古诗为了“读”页面功能需要获取手机麦克风和存储权限，在该环节存储用户的录音并通过讯飞SDK识别录音内容进而进行判断读音是否准确。";
    //申请麦克风和存储权限
    public static String[] permissions = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    public static boolean checkPermission(Activity activity, String[] permissions) {
        //判断权限是否授权
        return EasyPermissions.hasPermissions(activity, permissions);
    }

    public static boolean isHuawei() {
        String manufacturer = android.os.Build.MANUFACTURER;
        // Matches regardless of case; a null or empty manufacturer gives false.
        if (!TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().equals("huawei")) {
            return true;
        } else {
            return false;
        }
    }

    //请求权限
    private static void requestPermissionList(Context context) {
        // Any exception, including a ClassCastException when context is not an Activity, is
        // printed and swallowed, so no reply reaches the script; below API 23 nothing is done at
        // all.
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //动态请求麦克风和存储权限
                if (checkPermission((Activity) context, permissions)) {
                    JsbBridge.sendToScript("auth", ReturnCocos.getAuthBackResult(true));
                } else {
                    if (isHuawei()) {
                        // The dialog does not wait for the user: the request below is issued right
                        // after, so both appear together.
                        showPermissionExplanationDialog(context);
                    }
                    PermissionRequest.Builder builder = new PermissionRequest.Builder((Activity) context, 0x000000010, permissions);
                    builder.setRationale(tip);
                    builder.setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    EasyPermissions.requestPermissions(builder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求权限
     */
    public static void requestPermissions() {
        Log.d(TAG, "请求权限");
        // context must hold an Activity when this runs, since requestPermissionList casts it.
        requestPermissionList(context);
    }


    /**
     * 跳转软件设置界面
     */
    public static void requestSetting() {
        Log.d(TAG, "跳转设置");
        toApplicationInfo(context);
    }

    /**
     * 显示麦克风和存储权限说明弹框
     */
    private static void showPermissionExplanationDialog(Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Posted with runOnUiThread because callers may be on another thread, and the dialog
            // must be created and shown on the UI thread.
            @Override
            public void run() {
                // 创建AlertDialog.Builder对象
                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                // 设置弹窗标题和内容
                builder.setTitle("麦克风和存储权限说明").setMessage(tip + "点击弹窗外任意位置关闭弹窗。");
                // 获取AlertDialog对象
                AlertDialog dialog = builder.create();
                // 设置弹窗在屏幕顶部
                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.TOP;
                window.setAttributes(params);
                // 设置弹窗外任意位置关闭弹窗
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);  // 可以用"返回键"取消
                // 显示弹窗
                dialog.show();
            }
        });
    }

    //打开App设置界面
    public static void toApplicationInfo(Context context) {
        Intent intent = new Intent();
        // NEW_TASK allows starting from a non-Activity context; the "package:" URI with this app's
        // package name selects its details page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

}
