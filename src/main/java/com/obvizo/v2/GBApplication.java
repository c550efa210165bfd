/*
 * Stores the application context in a static field when the process starts, so static helpers such
 * as Settings can reach assets without a Context argument.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: it keeps the application context for code that has none at hand.
 */
public class GBApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return sAppContext;
    }
}
