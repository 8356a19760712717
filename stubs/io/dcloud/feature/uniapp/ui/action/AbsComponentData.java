// Stand-in for the uni-app host SDK, which no registry serves: only what this plug-in calls.
package io.dcloud.feature.uniapp.ui.action;

/** The attributes and styles that the page gives a component. */
public class AbsComponentData {
}
