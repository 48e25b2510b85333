package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app module base class that the host provides; the plug-in calls none of
 * its members.
 */
public abstract class UniModule {
}
