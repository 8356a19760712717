/*
 * Hosts a VelrotorAlbumView inside a uni-app page and forwards most JS calls straight to it. When
 * the view is created it requests file permission, and only a successful result sets up the list
 * and applies the stored settings. Calls to showLocation, setlocationImage, albumType and
 * getAlbumTypeNames before that point only record their values in fields. Once hadRequest is 1,
 * those calls also reach the view at once. Permission and activity results are passed on to the
 * PermissionUtil singleton, and getImageExif reads a file's EXIF tags directly.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.take.util.PermissionUtil;
import com.velrotor.album.util.CallbackUtil;
import com.velrotor.album.util.ZMALUtil;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.IOException;

public class VelrotorAlbumComponent extends UniComponent<VelrotorAlbumView> {

    /**
     * Starts at 0 and becomes 1 after the first successful file-permission result; the deferred
     * setters compare against 1 to decide whether the view can be updated now.
     */
    private int hadRequest;
    /**
     * Set by setEventCallback and used to report "noAuthority" when file permission is refused; it
     * stays null if JS has not registered a callback before the result arrives.
     */
    private UniJSCallback mTakeCallback = null;
    private boolean isLocation;
    private String locationImage;
    private int mtype;
    private UniJSCallback nameCallback = null;

    public VelrotorAlbumComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public VelrotorAlbumView initComponentHostView(Context context) {
        ZMALUtil.showAuthState(mUniSDKInstance.getContext());

        VelrotorAlbumView view = new VelrotorAlbumView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // The stored fields are read only when the permission result arrives, so values set by JS
        // before then still reach the view. Location settings go in before setupRecyclerView, and
        // album names and type after it.
        PermissionUtil.getInstance().requestFilePermission(activity, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean success, String message) {
                if (success) {
                    if (hadRequest == 2) {
                        view.getAlbumTypeNames(nameCallback);
                        view.setAlbumType(mtype);
                    }
                    view.showLocation(isLocation);
                    view.setlocationImage(locationImage);
                    view.setupRecyclerView();
                    view.getAlbumTypeNames(nameCallback);
                    view.setAlbumType(mtype);
                    // Set last, so setter calls that arrive before this point only store their
                    // values, and the block above applies them.
                    hadRequest = 1;
                } else {
                    CallbackUtil.onKeepAliveCallback("noAuthority", null, mTakeCallback);
                }
            }
        });
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that PermissionUtil can see results returned to this component.
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @UniJSMethod
    public void checkPermission(final UniJSCallback jsCallback) {
        Activity context = (Activity) mUniSDKInstance.getContext();
        PermissionUtil.getInstance().requestPermissions(context, new PermissionUtil.OnPermissionListener() {
            @Override
            public void onCompleted(boolean success, String message) {
                if (success) {
                    CallbackUtil.onKeepAliveCallback("success", success, jsCallback);
                } else {
                    CallbackUtil.onKeepAliveCallback("noAuthority", null, jsCallback);
                }
            }
        });
    }


    @UniJSMethod
    public void getAlbumTypeNames(final UniJSCallback jsCallback) {
        // Kept so that the post-permission setup can also send the names to this callback if it
        // arrives before permission does.
        nameCallback = jsCallback;
        if (hadRequest == 1) {
            getHostView().getAlbumTypeNames(nameCallback);
        }
    }


    @UniJSMethod
    public void setGutter(int gutter) {
        getHostView().setGutter(gutter);
    }


    @UniJSMethod
    public void setAlbumColor(String color) {
        // Changes the component's background through UniComponent rather than calling a method on
        // the album view.
        setBackgroundColor(color);
    }



    @UniJSMethod
    public void setRound(int round) {
        getHostView().setRound(round);
    }


    @UniJSMethod
    public void setSelectNumColor(String color) {
        getHostView().setSelectNumColor(color);
    }


    @UniJSMethod
    public void setAlbumSelectNum(boolean selectNum) {
        getHostView().setAlbumSelectNum(selectNum);
    }




    @UniJSMethod
    public void setEventCallback(UniJSCallback jsCallback) {
        mTakeCallback = jsCallback;
        getHostView().setEventCallback(jsCallback);
    }


    @UniJSMethod
    public void setCustomButtons(JSONArray arr) {
        getHostView().setCustomButtons(arr);
    }


    @UniJSMethod
    public void showLocation(boolean show) {
        // Stored for the post-permission setup; forwarded at once only after that setup has run.
        isLocation = show;
        if (hadRequest == 1) {
            getHostView().showLocation(isLocation);
        }
    }


    @UniJSMethod
    public void setlocationImage(String image) {
        locationImage = image;
        if (hadRequest == 1) {
            getHostView().setlocationImage(locationImage);
        }
    }


    @UniJSMethod
    public void albumType(int type) {
        // The type is passed to the view's setAlbumType, either now or after permission succeeds.
        mtype = type;
        if (hadRequest == 1) {
            getHostView().setAlbumType(mtype);
        }
    }




    @UniJSMethod
    public void setSpanCount(int count) {
        getHostView().setColumnCount(count);
    }


    @UniJSMethod
    public void setMaxCount(int count) {
        getHostView().setMaxImageCount(count);
    }


    @UniJSMethod
    public void setMaxVideoCount(int count) {
        getHostView().setMaxVideoCount(count);
    }




    @UniJSMethod
    public void loadAlbum(String albumName) {
        getHostView().loadAlbum(albumName);
    }


    @UniJSMethod
    public void getImageExif(String resource, UniJSCallback jsCallback) throws IOException {
        ExifInterface exif = new ExifInterface(resource);
        JSONObject obj = new JSONObject();
        // Absent string tags are stored as null. Width and height default to 0, and orientation
        // defaults to ORIENTATION_NORMAL.
        obj.put("date", exif.getAttribute(ExifInterface.TAG_DATETIME));
        obj.put("width", exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        obj.put("height", exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        obj.put("orientation", exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        obj.put("make", exif.getAttribute(ExifInterface.TAG_MAKE));
        obj.put("model", exif.getAttribute(ExifInterface.TAG_MODEL));
        String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        // GPS keys are added only when both coordinates exist. Each reference tag (N/S or E/W)
        // must also be present, because convertRationalLatLonToFloat calls equals on it.
        if (latitude != null && longitude != null) {
            obj.put("latitude", VelrotorAlbumManager.convertRationalLatLonToFloat(latitude, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)));
            obj.put("longitude", VelrotorAlbumManager.convertRationalLatLonToFloat(longitude, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)));
        }
        jsCallback.invoke(obj);
    }


    @UniJSMethod
    public void getCheckedImagePaths(UniJSCallback jsCallback) {
        getHostView().getCheckedImagePaths(jsCallback);
    }


    @UniJSMethod
    public void getCheckedImagePathsSymbolicLink(UniJSCallback jsCallback) {
        getHostView().getCheckedImagePathsSymbolicLink(jsCallback);
    }


    @UniJSMethod
    public void getCheckedImageOrginPaths(UniJSCallback jsCallback) {
        // Calls the same view method as getCheckedImagePaths, so both JS methods return the same
        // result.
        getHostView().getCheckedImagePaths(jsCallback);
    }


    @UniJSMethod
    public void getSymbolicLinkRealLind(UniJSCallback jsCallback) {
        getHostView().getSymbolicLinkRealLind(jsCallback);
    }


    @UniJSMethod
    public void clearCheckedImages(){
        getHostView().clearCheckedImages();
    }

    @UniJSMethod
    public void clearCheckedIndex(int index){
        getHostView().clearCheckedIndex(index);
    }

    @UniJSMethod
    public void changeListEditImage(JSONObject obj){
        getHostView().changeListEditImage(obj);
    }
}
