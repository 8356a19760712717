/*
 * Owns one android.hardware.Camera, shows its preview on this SurfaceView, and writes photos and
 * videos to files named by VelrotorTakeManager. The camera may be opened before or after the
 * surface exists: openCamera and surfaceCreated both call startPreview, which runs only once both
 * are ready. Size, flash and focus changes go straight into Camera.Parameters on the open camera,
 * so openCamera must have run first. Results leave through VelrotorTakeManager.onTakeCallback as
 * takePhoto and takeVideo events.
 */
package com.velrotor.album.take.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velrotor.album.take.VelrotorTakeManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The camera preview, once the surface exists; photos and videos reach the event callback as
 * {type, data: path}.
 */
public class SurfacePreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private MediaRecorder mRecorder;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Index, among Camera.getNumberOfCameras(), of the open camera; setDisplayOrientation reads
     * its info.
     */
    private int mCameraId;
    private boolean mSurfaceReady;
    /**
     * Set by frontPictureReverse; front-camera photos are mirrored before saving only while this
     * is true.
     */
    private boolean mReverse;
    /**
     * When true, preview restarts after each photo; otherwise it stays stopped until
     * resetCameraPreview.
     */
    private boolean mContinue;
    /**
     * Requested size in pixels, 0 until setCameraSize; applySize does nothing while either
     * dimension is 0.
     */
    private int mWidth;
    private int mHeight;
    private String mVideoPath;

    public SurfacePreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear after openCamera, so preview is started here too, whichever
        // happens last.
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open; when the surface is created again, startPreview reattaches it.
        mSurfaceReady = false;
        mCamera.stopPreview();
    }

    public void openCamera() {
        if (mCamera != null) {
            // The old camera is released before opening the new one, so switching facing never
            // holds two.
            mCamera.release();
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The last camera with the wanted facing wins; with no match mCameraId keeps its previous
        // value, 0 on first use.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                mCameraId = i;
            }
        }
        mCamera = Camera.open(mCameraId);
        setDisplayOrientation();
        // A size already set through setCameraSize is applied again to the newly opened camera.
        applySize();
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // Display rotation constants 0 to 3 times 90 give degrees. The context must be an
        // Activity, or the cast throws.
        int degrees = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation() * 90;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera mirrors its preview, so the sum is negated: orientation 270 at
            // rotation 0 gives (360 - 270) % 360 = 90, and at rotation 90 gives (360 - 0) % 360 =
            // 0.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera: orientation 90 at rotation 0 gives 90; at rotation 90 it gives (90 - 90
            // + 360) % 360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
    }

    public void useFrontCamera(Boolean front) {
        // The camera is reopened at once, so orientation, stored size and preview are re-applied
        // to it.
        mFacing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera();
    }

    public void setEventCallback(UniJSCallback callback) {
        VelrotorTakeManager.getInstance().setEventCallback(callback);
    }

    public void flashLightAction(Boolean on) {
        Camera.Parameters parameters = mCamera.getParameters();
        // Torch keeps the LED lit continuously; false turns it off.
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
    }

    public void setCameraSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        applySize();
        startPreview();
    }

    private void applySize() {
        // Until both sizes are known the camera keeps its own defaults, so calling openCamera
        // before setCameraSize is allowed.
        if (mWidth == 0 || mHeight == 0) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size preview = nearest(parameters.getSupportedPreviewSizes());
        Camera.Size picture = nearest(parameters.getSupportedPictureSizes());
        // Preview is stopped before the preview size changes; callers start it again afterwards.
        mCamera.stopPreview();
        parameters.setPreviewSize(preview.width, preview.height);
        parameters.setPictureSize(picture.width, picture.height);
        mCamera.setParameters(parameters);
    }

    private Camera.Size nearest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Strict less-than keeps the first of equally close sizes; an empty list returns null.
            if (best == null || distance(size) < distance(best)) {
                best = size;
            }
        }
        return best;
    }

    private int distance(Camera.Size size) {
        // Sum of width and height gaps, e.g. 640x480 against a request of 700x500 scores 60 + 20 =
        // 80.
        return Math.abs(size.width - mWidth) + Math.abs(size.height - mHeight);
    }

    public void focusOnTouch(MotionEvent event) {
        // Maps a touch onto the camera's -1000..1000 focus grid: on a view 720 px wide, x = 180
        // gives 180 / 720 * 2000 - 1000 = -500.
        int x = (int) (event.getX() / getWidth() * 2000 - 1000);
        int y = (int) (event.getY() / getHeight() * 2000 - 1000);
        // A 200-unit box around the point, clamped at the edges, e.g. x = -950 gives left -1000
        // and right -850.
        Rect rect = new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000), Math.min(x + 100, 1000), Math.min(y + 100, 1000));
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // Weight 1000 is the highest the Camera API allows; the area is set only when the
            // device supports focus areas.
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
        }
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setParameters(parameters);
        // A single focus pass with no result callback.
        mCamera.autoFocus(null);
    }

    public void takePicture() {
        // Only the JPEG callback is given, and the camera stops its preview after capturing.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                String path = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                try (FileOutputStream out = new FileOutputStream(path)) {
                    // Front-camera shots with mReverse set are decoded, flipped and re-encoded as
                    // JPEG at quality 100; every other shot is written byte for byte as delivered.
                    if (mReverse && mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        Matrix matrix = new Matrix();
                        // Scaling x by -1 mirrors left to right; createBitmap with filter true
                        // builds the flipped copy.
                        matrix.postScale(-1, 1);
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
                                .compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } else {
                        out.write(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write sends no event and leaves preview stopped.
                    return;
                }
                VelrotorTakeManager.getInstance().onTakeCallback("takePhoto", path);
                // Preview restarts only in continuous mode; otherwise resetCameraPreview must be
                // called.
                if (mContinue) {
                    camera.startPreview();
                }
            }
        });
    }

    public void startRecordAction() {
        // Same timestamped name as a photo, with .mp4 in place of .jpg; the regex touches only the
        // ending.
        mVideoPath = VelrotorTakeManager.getInstance().getImageOutputPath(getContext()).replaceAll("\\.jpg$", ".mp4");
        // unlock hands the camera to MediaRecorder and stopRecordAction locks it again; the
        // setters follow MediaRecorder's required order of sources, format, encoders, then output
        // and prepare.
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(mVideoPath);
        mRecorder.setPreviewDisplay(getHolder().getSurface());
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecordAction() {
        // With no recording running, this returns without sending a takeVideo event.
        if (mRecorder == null) {
            return;
        }
        mRecorder.stop();
        mRecorder.release();
        // Clearing the field makes a second stop return early; lock gives the camera back for
        // photos and preview.
        mRecorder = null;
        mCamera.lock();
        VelrotorTakeManager.getInstance().onTakeCallback("takeVideo", mVideoPath);
    }

    public void continueTake(boolean go) {
        mContinue = go;
    }

    public void resetCameraPreview() {
        // Stopping first lets this restart preview whether or not it is running, e.g. after a
        // non-continuous photo.
        mCamera.stopPreview();
        startPreview();
    }

    public void frontPictureReverse(boolean reverse) {
        mReverse = reverse;
    }
}
