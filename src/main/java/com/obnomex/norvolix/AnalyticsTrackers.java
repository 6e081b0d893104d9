/*
 * Keeps one analytics Tracker per TrackerTarget in a process-wide singleton; initialize must run
 * before getInstance, which otherwise throws IllegalStateException. Each Tracker is created on
 * first request and reused afterwards, and all access is synchronized.
 */
package com.obnomex.norvolix;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the app's analytics trackers, one for each target.
 */
public final class AnalyticsTrackers {

    public enum TrackerTarget {
        APP
    }

    private static AnalyticsTrackers instance;
    private final Map<TrackerTarget, Tracker> trackers = new EnumMap<>(TrackerTarget.class);

    public static synchronized void initialize(Context context) {
        // Repeated calls keep the first instance, and the context is not used.
        if (instance == null) {
            instance = new AnalyticsTrackers();
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    public synchronized Tracker getTracker(TrackerTarget target) {
        if (!trackers.containsKey(target)) {
            trackers.put(target, new Tracker());
        }
        return trackers.get(target);
    }
}
