// Stand-in for the uni-app host SDK, which no registry serves: only what this plug-in calls.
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

    /** The host hands a component's event to the page here. */
    public void fireEvent(UniComponent<?> component, String type) {
    }
}
