// Stand-in for the uni-app host SDK: only what the plug-in calls.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
