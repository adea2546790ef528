/*
 * Holds the API key, secret and app id as private constants and exposes each through a static
 * getter, so callers cannot reassign them.
 */
package com.cocos.game.aicloud.config;

public class PropertiesConfig {

    private static final String apiKey = "YOUR_API_KEY";
    private static final String apiSecret = "YOUR_API_SECRET";
    private static final String appId = "YOUR_APP_ID";

    public static String getApiKey(){
        return apiKey;
    }

    public static String getApiSecret(){
        return apiSecret;
    }

    public static String getAppId(){
        return appId;
    }
}
