/*
 * Stand-in for the ad network's loader, which is not rebuilt here: no ad is fetched and the ad
 * layout stays empty.
 */
package com.cyvinia.lelepons;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {
	static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	static void onRestart() {
	}
}
