package telrevo.maps.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics trackers, one per target. No analytics service is part of this build: a tracker here
 * only names its target and reports nothing.
 */
public final class AnalyticsTrackers {
	public enum Target {
		APP,
	}

	public static final class Tracker {
		public final Target target;

		Tracker(Target target) {
			this.target = target;
		}
	}

	private static AnalyticsTrackers sInstance;

	public static synchronized void initialize(Context context) {
		if (sInstance == null) {
			sInstance = new AnalyticsTrackers();
		}
	}

	public static synchronized AnalyticsTrackers getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("Call initialize() before getInstance()");
		}
		return sInstance;
	}

	private final Map<Target, Tracker> mTrackers = new HashMap<>();

	private AnalyticsTrackers() {
	}

	public synchronized Tracker get(Target target) {
		Tracker tracker = mTrackers.get(target);
		if (tracker == null) {
			tracker = new Tracker(target);
			mTrackers.put(target, tracker);
		}
		return tracker;
	}
}
