/*
 * Asks for storage, camera and microphone access and reports each outcome once to every listener
 * that asked. Runtime dialogs and the all-files settings screen are keyed by request code; while
 * one is open, further callers with the same code are queued rather than starting another. The
 * host activity must forward onRequestPermissionsResult and onActivityResult so complete can drain
 * the queue. A call that finds everything already granted answers at once and never touches the
 * map.
 */
package com.velrotor.album.take.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request answered later waits here by request code until the host forwards the result.
 */
public class PermissionUtil {
    /**
     * Request codes double as keys in mListeners and as the codes passed to the system, so results
     * come back under the same value.
     */
    private static final int REQUEST_FILE = 3001;
    private static final int REQUEST_CAMERA = 3002;
    private static PermissionUtil instance;
    /**
     * A code has an entry only between its first waitFor and its complete, which is how a second
     * caller learns a request is already open.
     */
    private final Map<Integer, List<OnPermissionListener>> mListeners = new HashMap<>();

    public static synchronized PermissionUtil getInstance() {
        if (instance == null) {
            instance = new PermissionUtil();
        }
        return instance;
    }

    public interface OnPermissionListener {
        void onCompleted(boolean success, String message);
    }

    /** All-files access from the settings screen on Android 11 and later, the storage permissions before. */
    public void requestFilePermission(Activity activity, OnPermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            request(activity, REQUEST_FILE, listener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (Environment.isExternalStorageManager()) {
            // Already granted on Android 11 and later: the listener is answered at once and never
            // stored.
            listener.onCompleted(true, "已授权");
        } else if (waitFor(REQUEST_FILE, listener)) {
            // Only the first waiter opens the settings screen for this package; its outcome
            // arrives through onActivityResult with REQUEST_FILE.
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), REQUEST_FILE);
        }
    }

    /** Camera, microphone and, before Android 11, storage. */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            request(activity, REQUEST_CAMERA, listener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            request(activity, REQUEST_CAMERA, listener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
    }

    private void request(Activity activity, int requestCode, OnPermissionListener listener, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Nothing missing means success without a dialog.
        if (missing.isEmpty()) {
            listener.onCompleted(true, "已授权");
        } else if (waitFor(requestCode, listener)) {
            // Only the missing permissions are requested; for example, with CAMERA granted and
            // RECORD_AUDIO not, the dialog lists RECORD_AUDIO alone, and grantResults later holds
            // only those entries.
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    /** Keeps the listener; true when no request with this code is open yet. */
    private boolean waitFor(int requestCode, OnPermissionListener listener) {
        if (!mListeners.containsKey(requestCode)) {
            mListeners.put(requestCode, new ArrayList<OnPermissionListener>());
        }
        mListeners.get(requestCode).add(listener);
        // A size of 1 means this listener opened the entry; a second call with the same code
        // before complete returns false, so only one dialog or screen is shown and both listeners
        // hear the same outcome.
        return mListeners.get(requestCode).size() == 1;
    }

    private void complete(int requestCode, boolean success) {
        // Removing the entry before notifying reopens the code, so a listener may start a new
        // request from its callback. A code with no entry, such as a repeated or unrelated result,
        // notifies nobody.
        List<OnPermissionListener> listeners = mListeners.remove(requestCode);
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onCompleted(success, success ? "已授权" : "未授权");
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty grantResults counts as refused; otherwise every entry must be granted, e.g.
        // {GRANTED, DENIED} gives false.
        boolean success = grantResults.length > 0;
        for (int result : grantResults) {
            success &= result == PackageManager.PERMISSION_GRANTED;
        }
        complete(requestCode, success);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings-screen result is handled; resultCode is ignored and the outcome is
        // read back from isExternalStorageManager.
        if (requestCode == REQUEST_FILE) {
            complete(requestCode, Environment.isExternalStorageManager());
        }
    }
}
