/*
 * Main-looper Handler: posted runnables run on the UI thread, and removeCallback cancels every
 * pending post of one runnable.
 */
package com.velrotor.album.take;

import android.os.Handler;
import android.os.Looper;

public class TimeTaskHandler extends Handler {
    public TimeTaskHandler() {
        super(Looper.getMainLooper());
    }

    public void removeCallback(Runnable runnable) {
        removeCallbacks(runnable);
    }
}
