package it.qbit.televideo.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

public final class FullscreenHelper {
	/** Requests the action bar overlay features and hides the action bar on Honeycomb+ Android devices. */
	public static void setFullscreen(Activity activity) {

		// The action bar window features exist only from API 11, so older devices are left
		// untouched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;

        // Window features must be requested before the content view is set, otherwise Android
        // throws.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (activity.getActionBar() == null) {return;}

        // hide the action bar
        activity.getActionBar().hide();
	}
}
