// Stand-in for the uni-app host SDK, which no registry serves: only what this plug-in calls.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the page drops the callback after it. */
    void invoke(Object data);

    /** Answers and keeps the callback for more answers. */
    void invokeAndKeepAlive(Object data);
}
