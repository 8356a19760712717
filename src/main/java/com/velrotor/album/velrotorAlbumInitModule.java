/*
 * Checks an authorization key via ZMALUtil.checkAuth and keeps the result in the static
 * ZMALUtil.enable. The result goes to the callback, and getAuthState reports the same flag later.
 */
package com.velrotor.album;

import com.velrotor.album.util.ZMALUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class velrotorAlbumInitModule extends UniModule {
    @UniJSMethod
    public void initAuth(String key,final UniJSCallback jsCallback){
        // The flag is static, so getAuthState on any module instance reports the result of the
        // most recent initAuth call.
        ZMALUtil.enable = ZMALUtil.checkAuth(mUniSDKInstance.getContext(),key);
        if(jsCallback != null){
            jsCallback.invoke(ZMALUtil.enable);
        }
    }

    @UniJSMethod
    public void getAuthState(UniJSCallback jsCallback){
        if(jsCallback != null){
            jsCallback.invoke(ZMALUtil.enable);
        }
    }
}
