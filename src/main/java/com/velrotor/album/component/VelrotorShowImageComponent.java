/*
 * Shows a zoomable image that fills its parent in a uni-app page. It fires onViewCreated when the
 * view is built, and setImageFilePath decodes a local file into a bitmap for the view.
 */
package com.velrotor.album.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class VelrotorShowImageComponent extends UniComponent<ZoomImageView> {
    public VelrotorShowImageComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public ZoomImageView initComponentHostView(Context context) {
        ZoomImageView view = new ZoomImageView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        fireEvent("onViewCreated");
        return view;
    }

    @UniJSMethod
    public void setImageFilePath(String path){
        // Decodes at full resolution. decodeFile returns null for a missing or undecodable file,
        // and that null is passed on to the view.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        getHostView().setImageBitmap(bitmap);
    }
}
