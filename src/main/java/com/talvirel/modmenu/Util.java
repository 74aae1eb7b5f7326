/*
 * Static helpers for the overlay: a foreground check on this process and a scale from bar step to
 * view alpha.
 */
package com.talvirel.modmenu;

import android.app.ActivityManager;

public class Util {

	// True while this process is not in the foreground, e.g. after the user left the app.
	public static boolean isAppBackground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		// getMyMemoryState fills info for the calling process; any importance but foreground,
		// cached for one, counts as background.
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	// Icon opacity bar step (0..10) to the alpha that View.setAlpha takes (0..1).
	public static float getConvertetValue(int progress) {
		// Float division: step 3 gives 0.3f, where integer division would give 0.
		return progress / 10f;
	}
}
