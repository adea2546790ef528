/*
 * Builds the JSON strings the native side sends to the script layer. Each method fills a map with
 * a functionName and, where relevant, an error and a payload, then serializes it through
 * JSONObject. An empty error marks success; a non-empty one marks failure and changes the payload.
 * The class also holds key and app id constants.
 */
package com.cocos.game.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReturnCocos {
    public static final String appId = "YOUR_APP_ID";
    public static final String apiKey = "YOUR_API_KEY";
    public static final String apiSecret = "YOUR_API_SECRET";
    public static final String wxAppId = "YOUR_WX_APP_ID";
    public static String getRecordReturn(String error) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("functionName", "recording");
        Boolean isRecording;
        // A non-empty error means recording failed: getRecordReturn("no mic") gives functionName
        // recording, error "no mic", isRecording false. Otherwise error is sent as an empty string
        // and isRecording is true.
        if (StringUtils.isNotEmpty(error)){
            properties.put("error", error);
            isRecording = false;
        }else {
            properties.put("error", "");
            isRecording = true;
        }
        properties.put("isRecording", isRecording);

        return new JSONObject(properties).toString();
    }

    public static String getBackResult(List<Integer> ret, String error) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("functionName", "recordResult");
        // An empty ret is treated as failure. error carries the given message and backResult
        // becomes a new empty list. When ret has items, error is "" and the error argument is
        // ignored.
        if (ret.size() == 0){
            properties.put("error", error);
            ret = new ArrayList<>();
        }else {
            properties.put("error", "");
        }

        // JSONObject turns the list into a JSON array of integers.
        properties.put("backResult", ret);
        return new JSONObject(properties).toString();
    }

    // 返回授权结果
    public static String getAuthBackResult(Boolean isauth) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("functionName", "auth");
        properties.put("isAuth", isauth);
        return new JSONObject(properties).toString();
    }

    // 返回录音状态
    public static String getRecordReturn(String recordType, String error) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("functionName", recordType);
        Boolean isRecording;
        if (StringUtils.isNotEmpty(error)){
            properties.put("error", error);
            isRecording = false;
        }else {
            properties.put("error", "");
            isRecording = true;
        }
        properties.put("isRecording", isRecording);
        return new JSONObject(properties).toString();
    }

    // 返回支付结果
    public static String payResult(String orderNo,String error) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("functionName", "pay");

        // The error takes precedence over the order number. payResult("A1", "") gives orderNo "A1"
        // and error "". payResult("A1", "failed") gives orderNo "" and error "failed".
        if (StringUtils.isNotEmpty(error)){
            properties.put("error", error);
            properties.put("orderNo", "");
        }else {
            properties.put("error", "");
            properties.put("orderNo", orderNo);
        }
        return new JSONObject(properties).toString();
    }
}
