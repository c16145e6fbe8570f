package yuku.afw;

import android.app.Activity;
import android.view.View;

/**
 * View utility. Casts the View from findViewById() automatically and removes the need for a manual cast.
 */
public class V {
	public static final String TAG = V.class.getSimpleName();

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}
}
