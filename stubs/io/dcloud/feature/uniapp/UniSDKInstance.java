// Stand-in for the uni-app host SDK: only what the plug-in calls.
package io.dcloud.feature.uniapp;

import android.content.Context;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireEvent(UniComponent<?> component, String type) {
    }
}
