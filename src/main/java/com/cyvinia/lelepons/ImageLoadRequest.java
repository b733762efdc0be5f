package com.cyvinia.lelepons;

import android.widget.ImageView;

/**
 * An image view waiting for the drawable of an asset path.
 */
public class ImageLoadRequest {
	/**
	 * The view's tag is compared with path before the drawable is set.
	 */
	final ImageView view;
	final String path;

	public ImageLoadRequest(ImageView view, String path) {
		this.view = view;
		this.path = path;
	}
}
