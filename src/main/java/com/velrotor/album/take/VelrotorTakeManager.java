/*
 * Process-wide holder of the JavaScript event callback for capture results, and source of
 * timestamped output file names. Views store the callback once through setEventCallback, and every
 * later photo, video or timer event goes out through onTakeCallback.
 */
package com.velrotor.album.take;

import android.content.Context;
import android.os.Environment;

import com.velrotor.album.util.CallbackUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VelrotorTakeManager {
    private static VelrotorTakeManager instance;
    /**
     * Only the last callback set is kept, so every view that calls setEventCallback shares one
     * receiver.
     */
    private UniJSCallback mCallback;

    public static synchronized VelrotorTakeManager getInstance() {
        if (instance == null) {
            instance = new VelrotorTakeManager();
        }
        return instance;
    }

    public void setEventCallback(UniJSCallback callback) {
        mCallback = callback;
    }

    /**
     * Before any callback is set, mCallback is null and CallbackUtil drops the event.
     */
    public void onTakeCallback(String type, Object data) {
        CallbackUtil.onKeepAliveCallback(type, data, mCallback);
    }

    public String getImageOutputPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Millisecond timestamps give names of the form IMG_yyyyMMdd_HHmmss_SSS.jpg; two calls
        // within the same millisecond get the same path. Locale.US keeps the digits ASCII.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + name + ".jpg").getPath();
    }
}
