/*
 * Opens an external video or image editor for a given file and reports the result back to JS. edit
 * keeps the callback and starts the editor activity with request code 1100 for video or 1000 for
 * images. onActivityResult turns the returned savePath and oldPath into a JSON message sent
 * through the kept callback.
 */
package com.velrotor.album.component;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.zhaoss.weixinrecorded.activity.EditVideoActivity;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.util.ZMALUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import me.minetsh.imaging.IMGEditActivity;

public class VelrotorEditModule extends UniModule {

    /**
     * Extra key under which the source path is passed to the video editor.
     */
    public static final String INTENT_PATH = "intent_path";
    /**
     * Holds only the callback from the most recent edit call, so a result is reported to whichever
     * edit came last.
     */
    private UniJSCallback mTakeCallback = null;


    @UniJSMethod
    public void edit(JSONObject obj, final UniJSCallback jsCallback) {

        ZMALUtil.showAuthState(mUniSDKInstance.getContext());


        mTakeCallback = jsCallback;

        String oldPath = obj.getString("path");

        // Only the exact type "video" opens the video editor, and any other value opens the image
        // editor. A missing "type" key gives null here and throws NullPointerException.
        if (obj.getString("type").equals("video")) {
            Intent it = new Intent(mUniSDKInstance.getContext(), EditVideoActivity.class);
            it.putExtra(INTENT_PATH, oldPath);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(it, 1100);
        } else {
            String imagePath = VelrotorTakeManager.getInstance().getImageOutputPath(mUniSDKInstance.getContext());

            // Gives the output the source file's extension, if its name has one. Example: output
            // a.jpg with source b.png becomes a.png.
            int outputDot = imagePath.lastIndexOf(".");
            String outputExtension = imagePath.substring(outputDot + 1);

            int sourceDot = oldPath.lastIndexOf(".");
            // The source extension counts only if its last dot comes after its last slash, so a
            // dot in a folder name is ignored. Example: source "/a.b/c" keeps the output's own
            // extension.
            String sourceExtension = sourceDot > oldPath.lastIndexOf("/") ? oldPath.substring(sourceDot + 1) : outputExtension;

            imagePath = imagePath.substring(0, outputDot + 1) + sourceExtension;

            Intent intent = new Intent(mUniSDKInstance.getContext(), IMGEditActivity.class);
            intent.putExtra(IMGEditActivity.EXTRA_IMAGE_PATH, oldPath);
            intent.putExtra("IMAGE_SAVE_PATH", imagePath);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1000);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Built for every request code. Codes other than 1000 and 1100 still send this empty
        // object to the callback.
        JSONObject obj = new JSONObject();

        if (requestCode == 1000) {// 图片编辑

            obj.put("type", "editImage");
            // When the editor returns no Intent, only the type is sent and there is no "data" key.
            if (data != null) {
                String savePath = data.getStringExtra("savePath");
                String oldPath = data.getStringExtra("oldPath");
                JSONObject json = new JSONObject();
                json.put("savePath", savePath);
                json.put("oldPath", oldPath);
                obj.put("data", json);
            }

        } else if (requestCode == 1100) {// 视频编辑
            obj.put("type", "editVideo");

            if (data != null) {
                String savePath = data.getStringExtra("savePath");
                String oldPath = data.getStringExtra("oldPath");
                JSONObject json = new JSONObject();
                json.put("savePath", savePath);
                json.put("oldPath", oldPath);
                obj.put("data", json);
            }
        }

        if (mTakeCallback != null) {
            // Keep-alive lets the same callback also receive the results of later edits.
            mTakeCallback.invokeAndKeepAlive(obj);
        }
    }
}
