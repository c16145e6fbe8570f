package telrevo.maps.util;

import telrevo.maps.R;

public class MarkerAnimation {

	/** Size = number of frames + 1. The last one is repeated. */
	public static final int[] a_icon = {
		R.drawable.current_blank,
		R.drawable.current_firstarc,
		R.drawable.current_secondarc,
		R.drawable.current_blank,
	};

	/**
	 * One delay per frame, so a_icon always needs exactly one entry more than this array.
	 */
	public static final int[] a_delay = { 60, 100, 160 };
}
