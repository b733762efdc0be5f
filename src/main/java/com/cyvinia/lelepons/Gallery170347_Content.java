package com.cyvinia.lelepons;

/**
 * Detail screen of Gallery170347: the photo at extra "index_position", full size.
 */
public class Gallery170347_Content extends Gallery170352_Content {

	@Override
	protected String getGalleryName() {
		return "Gallery170347";
	}

	@Override
	protected String getPhotoFolder() {
		// Relative to the assets root. The names in getPhotoFilesId() are appended to it.
		return "Gallery170347/gallery_844564_679314_170347/";
	}

	@Override
	protected int getPhotoFilesId() {
		return R.array.Gallery170347_photo_files;
	}

	@Override
	protected int getTitleId() {
		return R.string.Gallery170347_activity_title;
	}
}
