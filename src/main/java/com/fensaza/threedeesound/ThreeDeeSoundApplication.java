/*
 * Stores itself statically in onCreate so that static helpers can reach a context; getContext
 * returns null before that.
 */
package com.fensaza.threedeesound;

import android.app.Application;
import android.content.Context;

/** Keeps the application's context for the helpers that are called without one. */
public class ThreeDeeSoundApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
