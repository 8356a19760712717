/*
 * Hosts a TakeVideoView camera view in a uni-app page. It requests permissions when the view is
 * created, and on success sizes the view's subviews to a portrait 9:16 frame based on the screen
 * height. The onViewCreated event fires right after the request is made, without waiting for the
 * answer. The JS methods forward straight to the view. The event callback is kept in a field so
 * the permission result can attach it or report a refusal.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.take.view.TakeVideoView;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.ZMALUtil;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class VelrotorCameraComponent extends UniComponent<TakeVideoView> {
    /**
     * Set by setEventCallback; read when the permission result arrives, which may be before JS has
     * set it.
     */
    private UniJSCallback mTakeCallback = null;

    public VelrotorCameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected TakeVideoView initComponentHostView(Context context) {

        ZMALUtil.showAuthState(mUniSDKInstance.getContext());

        TakeVideoView videoView = new TakeVideoView(context);
        // The view context is assumed to be an Activity; any other context throws
        // ClassCastException here.
        Activity activity = (Activity) context;

        PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean success, String message) {
                //成功回调
                if (success) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point outSize = new Point();
                    display.getSize(outSize);
                    int screenHeight = outSize.y;
                    // Width is derived as height × 9/16; 16 / 9.0f keeps the division in floating
                    // point. Example: a 1920-pixel screen height gives a width of 1080.
                    int width = (int) (screenHeight / (16 / 9.0f));
                    videoView.initSubView(width, screenHeight);
                    // If JS has not registered a callback yet, setEventCallback attaches it to the
                    // view later instead.
                    if (mTakeCallback != null) {
                        videoView.setEventCallback(mTakeCallback);
                    }

                } else {
                    // mTakeCallback is still null when no callback has been registered, and that
                    // null is what gets passed on.
                    CallbackUtil.onKeepAliveCallback("noAuthority", null, mTakeCallback);
                }


            }
        });

        // Fired right after the permission request, so JS can get this event before initSubView
        // has run.
        fireEvent("onViewCreated");

        return videoView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


    @UniJSMethod
    public void checkPermission(final UniJSCallback jsCallback) {
        // When the context is not an Activity, nothing is requested and jsCallback is never
        // invoked. On success this component reports no data, unlike the album component, which
        // reports true.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(context, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean success, String message) {
                    if (success) {
                        CallbackUtil.onKeepAliveCallback("success", null, jsCallback);
                    } else {
                        CallbackUtil.onKeepAliveCallback("noAuthority", null, jsCallback);
                    }
                }
            });
        }
    }


    @UniJSMethod
    public void frontPictureReverse(boolean has) {
        getHostView().frontPictureReverse(has);
    }


    @UniJSMethod
    public void changeType(int type) {
        getHostView().changeType(type);
    }


    @UniJSMethod
    public void useFrontCamera(Boolean front) {
        getHostView().useFrontCamera(front);
    }


    @UniJSMethod
    public void flashLightAction(Boolean flash) {
        getHostView().flashLightAction(flash);
    }


    @UniJSMethod
    public void setCameraSize(int w, int h) {
        getHostView().setCameraSize(w, h);
    }


    @UniJSMethod
    public void setEventCallback(UniJSCallback jsCallback) {
        mTakeCallback = jsCallback;
        getHostView().setEventCallback(jsCallback);
    }


    @UniJSMethod
    public void takePhotoAction() {
        getHostView().takePicture();
    }


    @UniJSMethod
    public void takeVideoAction(boolean start) {
        // true starts recording and false stops it, the same as calling stopRecordAction.
        if (start) {
            getHostView().startRecordAction();
        } else {
            getHostView().stopRecordAction();
        }
    }


    @UniJSMethod
    public void stopRecordAction() {
        getHostView().stopRecordAction();
    }

    @UniJSMethod
    public void continueTake(boolean go) {
        getHostView().continueTake(go);
    }

    @UniJSMethod
    /**
     * 重置预览
     */
    public void resetCameraPreview() {
        getHostView().resetCameraPreview();
    }
}
