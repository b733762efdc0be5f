package com.cyvinia.lelepons;

/**
 * The styleable attribute arrays of the app's own views, as aapt declares them in R.
 */
final class ViewAttrs {
	static final class Styleable {
		/**
		 * This is the same array object as R's, so index constants from R.styleable apply to it
		 * unchanged.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
