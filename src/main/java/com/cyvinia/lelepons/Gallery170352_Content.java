package com.cyvinia.lelepons;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Detail screen of Gallery170352: the photo at extra "index_position", full size.
 */
public class Gallery170352_Content extends AndromoActivity {

	/**
	 * A subclass overrides these four to show another gallery on the same screen.
	 */
	protected String getGalleryName() {
		return "Gallery170352";
	}

	protected String getPhotoFolder() {
		return "Gallery170352/gallery_844564_679314_170352/";
	}

	protected int getPhotoFilesId() {
		return R.array.Gallery170352_photo_files;
	}

	protected int getTitleId() {
		return R.string.Gallery170352_activity_title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(getTitleId());

		// Defaults to the first photo. An index past the end of the array throws.
		final int position = getIntent().getIntExtra("index_position", 0);
		final String path = getPhotoFolder() + getResources().getStringArray(getPhotoFilesId())[position];
		final ImageView photo = findViewById(R.id.photo);
		// The tag names the path the view waits for. The loader sets its drawable only while the
		// tag still equals it.
		photo.setTag(path);
		final BitmapDrawable drawable = ImageLoader.getInstance(this).loadDrawable(path,
			new ImageLoadRequest(photo, path));
		if (drawable != null) {
			photo.setImageDrawable(drawable);
			// Found in the cache, so it is shown at once and the tag is cleared, as nothing waits.
			photo.setTag(null);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_detail);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(getTitleId());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Detail";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Up leads to the gallery's list screen, named by its class in this package.
		return new String[] { "com.cyvinia.lelepons." + getGalleryName() };
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
