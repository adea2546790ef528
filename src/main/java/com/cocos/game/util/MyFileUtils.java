/*
 * Lazily creates a single shared helper that keeps only the application context, so it holds no
 * reference to an activity. It returns absolute paths of app-specific external directories.
 */
package com.cocos.game.util;

import android.content.Context;

public class MyFileUtils {


    private Context mContext;
    private static MyFileUtils sInstance;

    private MyFileUtils(Context context) {

        mContext = context.getApplicationContext(); //getApplicationContext()取的全局变量
    }


    /**
     * Synchronized so concurrent first calls cannot create two instances; the context passed in
     * later calls is ignored.
     */
    public static synchronized MyFileUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyFileUtils(context);
        }
        return sInstance;
    }




    public String getExternalFileDir(String name) {
        return mContext.getExternalFilesDir(name).getAbsolutePath();
    }
}
