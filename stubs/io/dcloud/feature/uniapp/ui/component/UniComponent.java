// Stand-in for the uni-app host SDK: only what the plug-in calls.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View> {
    public UniSDKInstance mUniSDKInstance;
    private T mHost;

    /**
     * Parent and component data are dropped here, unlike the SDK, which keeps them.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** The host's call that creates the component's view. */
    public T createView() {
        mHost = initComponentHostView(mUniSDKInstance.getContext());
        return mHost;
    }

    public T getHostView() {
        return mHost;
    }

    public void fireEvent(String type) {
        mUniSDKInstance.fireEvent(this, type);
    }

    public void setBackgroundColor(String color) {
        // Only Color.parseColor formats work here, not the SDK's CSS colour forms.
        mHost.setBackgroundColor(Color.parseColor(color));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
