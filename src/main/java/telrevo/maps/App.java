/*
 * Application subclass that starts analytics tracking when the app starts and serves one shared
 * Gson, created lazily by a nested holder class.
 */
package telrevo.maps;

import com.google.gson.Gson;

import telrevo.maps.util.AnalyticsTrackers;

public class App extends yuku.afw.App {
	@Override
	public void onCreate() {
		super.onCreate();

		// analytics init
		AnalyticsTrackers.initialize(context);
		AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
	}

	public static Gson getGson() {
		return GsonWrapper.instance;
	}

	static class GsonWrapper {
		static Gson instance = new Gson();
	}
}
