/*
 * Stand-in for the ad network's settings, which are not rebuilt here: there is no ad slot, and the
 * app's name for sharing is the app's label.
 */
package com.cyvinia.lelepons;

import android.content.Context;

final class AdConfig {
	static int getAdSlot(Context context) {
		return 0;
	}

	static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int appId) {
		return context.getString(appId);
	}
}
