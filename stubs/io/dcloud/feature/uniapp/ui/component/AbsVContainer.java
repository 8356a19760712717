// Stand-in for the uni-app host SDK, which no registry serves: only what this plug-in calls.
package io.dcloud.feature.uniapp.ui.component;

/** The container that holds a component on the page. */
public class AbsVContainer {
}
