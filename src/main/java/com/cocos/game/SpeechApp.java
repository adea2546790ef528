/*
 * Application subclass whose onCreate only runs the platform's default setup.
 */
package com.cocos.game;

import android.app.Application;

public class SpeechApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
