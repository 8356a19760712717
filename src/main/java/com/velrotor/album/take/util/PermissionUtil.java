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
 * Asks for the album's and the camera's permissions. Requests that are answered later wait here,
 * by request code, until the host forwards the results.
 */
public class PermissionUtil {
    private static final int REQUEST_FILE = 3001;
    private static final int REQUEST_CAMERA = 3002;
    private static PermissionUtil instance;
    private final Map<Integer, List<OnPermissionListener>> mListeners = new HashMap<>();

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    private PermissionUtil() {
    }

    public interface OnPermissionListener {
        void onCompleted(boolean success, String message);
    }

    /**
     * On Android 11 and later, all-files access from the settings screen; before it, the storage
     * permissions.
     */
    public void requestFilePermission(Activity activity, OnPermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            request(activity, storagePermissions(), REQUEST_FILE, listener);
        } else if (Environment.isExternalStorageManager()) {
            listener.onCompleted(true, "已授权");
        } else if (waitFor(REQUEST_FILE, listener)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_FILE);
        }
    }

    /**
     * Camera, microphone and, before Android 11, storage.
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        for (String permission : storagePermissions()) {
            permissions.add(permission);
        }
        request(activity, permissions.toArray(new String[0]), REQUEST_CAMERA, listener);
    }

    private String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new String[0];
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private void request(Activity activity, String[] permissions, int requestCode, OnPermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onCompleted(true, "已授权");
        } else if (waitFor(requestCode, listener)) {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    /** Keeps the listener; true when no request with this code is already open. */
    private boolean waitFor(int requestCode, OnPermissionListener listener) {
        List<OnPermissionListener> listeners = mListeners.get(requestCode);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(requestCode, listeners);
        }
        listeners.add(listener);
        return listeners.size() == 1;
    }

    private void complete(int requestCode, boolean success) {
        List<OnPermissionListener> listeners = mListeners.remove(requestCode);
        if (listeners == null) {
            return;
        }
        for (OnPermissionListener listener : listeners) {
            listener.onCompleted(success, success ? "已授权" : "未授权");
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean success = grantResults.length > 0;
        for (int result : grantResults) {
            success &= result == PackageManager.PERMISSION_GRANTED;
        }
        complete(requestCode, success);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE) {
            complete(requestCode, Environment.isExternalStorageManager());
        }
    }
}
