package com.cyvinia.lelepons;

import android.os.Build;

/**
 * What the device can do.
 */
final class DeviceCapabilities {
	/**
	 * @return true before WallpaperManager exists (API 5)
	 */
	static boolean isWallpaperUnsupported() {
		// Checked at run time, so each device answers for itself.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}
}
