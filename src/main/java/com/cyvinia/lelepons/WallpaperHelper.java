package com.cyvinia.lelepons;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * The ways of setting a wallpaper beside writing it straight to WallpaperManager.
 */
final class WallpaperHelper {
	/**
	 * @return true where the "set as" chooser for ACTION_ATTACH_DATA exists (Gingerbread on)
	 */
	static boolean isChooserSupported() {
		// The check looks at the API level only, not at whether some app handles the intent.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * @return true where the platform's wallpaper picker (ACTION_SET_WALLPAPER) exists
	 */
	static boolean hasAlternativeHandler() {
		// True exactly when DeviceCapabilities.isWallpaperUnsupported() is false.
		return !DeviceCapabilities.isWallpaperUnsupported();
	}

	static void openAlternativeHandler(Activity activity) {
		// createChooser shows the picker even when only one app handles the intent.
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
			activity.getString(R.string.set_as_chooser_title)));
	}
}
