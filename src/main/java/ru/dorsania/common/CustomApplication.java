package ru.dorsania.common;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own, such as GPToken's static
 * block. It is set in onCreate, before any activity starts.
 */
public class CustomApplication extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getCustomAppContext() {
        return mContext;
    }
}
