/*
 * Opens a screen by passing the intent to the given activity's startActivity.
 */
package com.cyvinia.lelepons;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
final class ActivityLauncher {
	static void launch(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
