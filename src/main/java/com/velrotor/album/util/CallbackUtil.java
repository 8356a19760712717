/*
 * Used by the capture code to turn an event name and payload into a JSON object for the JavaScript
 * side; VelrotorTakeManager passes its stored callback here for every photo, video and timer
 * event.
 */
package com.velrotor.album.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class CallbackUtil {

    /**
     * Sends {type, data} and keeps the callback alive for later events. A null callback is skipped.
     */
    public static void onKeepAliveCallback(String type, Object data, UniJSCallback jsCallback) {
        if (jsCallback == null) {
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("data", data);
        jsCallback.invokeAndKeepAlive(obj);
    }
}
