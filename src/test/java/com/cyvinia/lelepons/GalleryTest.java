/*
 * Robolectric tests of the launcher list, the gallery screens, their photo detail screen, the
 * aspect-ratio image view and the asset content provider. openFromLauncher taps the row whose text
 * matches a title and builds the started activity from the captured intent, so each screen is
 * opened the way a user reaches it. awaitImage waits for the background image loader by polling
 * the view's tag while idling the main looper. contextItem builds menu items whose group id
 * selects the action and whose item id selects the photo, and these drive onContextItemSelected.
 * read drains a stream so asset and provider bytes can be compared.
 */
package com.cyvinia.lelepons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Asset folder of Gallery170352's photos; it is used both to build provider URIs and to open
	 * the same asset directly.
	 */
	private static final String FOLDER_352 = "Gallery170352/gallery_844564_679314_170352/";

	/** Starts the launcher and taps the screen with the given title, as a user would. */
	private static <T extends Activity> T openFromLauncher(Class<T> screen, int titleId) {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.screen_list);
		final String title = main.getString(titleId);
		// Clicks every row whose adapter item equals the title; if none matches, no activity is
		// started and the next assertion fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(list.getAdapter().getItem(i)))
				list.performItemClick(null, i, i);
		final Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// The screen is built from the captured intent, so it receives exactly what the launcher
		// sent.
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Lets the image loader's worker finish and its results reach the main thread. */
	private static void awaitImage(ImageView view) throws InterruptedException {
		// A non-null tag marks a pending load. Polling stops when the tag is cleared or after 200
		// rounds of 10 ms, about 2 s, and each round idles the main looper so posted results are
		// applied.
		for (int i = 0; i < 200 && view.getTag() != null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static MenuItem contextItem(int group, int position) {
		// The item id carries the photo position, e.g. contextItem(3, 1) means action group 3 on
		// the photo at position 1.
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private static byte[] read(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		// Reads in 4096-byte chunks until read returns -1, then closes the stream.
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void launcherListsTheScreensAndOpensAGalleryWithItsTitle() {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The launcher lists four screens.
		assertEquals(4, ((ListView) main.findViewById(R.id.screen_list)).getAdapter().getCount());

		final Gallery170347 gallery = openFromLauncher(Gallery170347.class, R.string.Gallery170347_activity_title);
		assertEquals(gallery.getString(R.string.Gallery170347_activity_title), gallery.getTitle());
	}

	@Test
	public void galleryShowsOneThumbnailPerPhotoInAGrid() throws Exception {
		final Gallery170352 gallery = openFromLauncher(Gallery170352.class, R.string.Gallery170352_activity_title);
		final RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
		assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
		assertEquals(3, recycler.getAdapter().getItemCount());

		// measure(0, 0) uses unspecified specs; the layout then gives the grid a 1080 by 1920 area
		// so that it creates a view for each of the three photos.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1080, 1920);
		assertEquals(3, recycler.getChildCount());
		final ImageView thumbnail = (ImageView) recycler.getChildAt(1).findViewById(R.id.thumbnail);
		awaitImage(thumbnail);
		assertNull(thumbnail.getTag());
		// The loader's result replaces the tag with a bitmap 64 pixels wide.
		assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void tappingAThumbnailOpensThatPhotoInItsDetailScreen() throws Exception {
		final Gallery170347 gallery = openFromLauncher(Gallery170347.class, R.string.Gallery170347_activity_title);
		gallery.onPhotoClick(2);
		final Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery170347_Content.class.getName(), intent.getComponent().getClassName());
		// onPhotoClick passes the tapped position as the "index_position" extra of the detail
		// intent.
		assertEquals(2, intent.getIntExtra("index_position", -1));

		final Gallery170347_Content detail = Robolectric.buildActivity(Gallery170347_Content.class, intent).setup().get();
		final ImageView photo = (ImageView) detail.findViewById(R.id.photo);
		assertTrue(photo instanceof AspectRatioImageView);
		awaitImage(photo);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);

		// a cap by an ancestor that the photo doesn't have keeps the sizes it is given
		final AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		// The parent id names a recycler that isn't among this view's ancestors, so no width ratio
		// can be applied.
		final AspectRatioImageView capped = new AspectRatioImageView(detail, attrs);
		((ViewGroup) detail.findViewById(R.id.contentAdLayout)).addView(capped);
		// Both specs are EXACTLY, and the measured width stays at the given 300.
		capped.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertEquals(300, capped.getMeasuredWidth());
	}

	@Test
	public void wallpaperWithPermissionCopiesThePhotoAndStartsTheChooser() {
		final Application app = RuntimeEnvironment.getApplication();
		// With the permission already granted, the action goes ahead without asking.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final Gallery170352 gallery = Robolectric.setupActivity(Gallery170352.class);

		assertTrue(gallery.onContextItemSelected(contextItem(1, 0)));

		final Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		// The copy is recorded through the first insert into the media store, whose DATA column
		// holds the copied file's path.
		final String copied = shadowOf(app.getContentResolver()).getInsertStatements().get(0)
			.getContentValues().getAsString(MediaStore.Images.Media.DATA);
		assertTrue(copied.endsWith("Pictures/Lele Pons - Celoso/wallpaper.jpg"));
		assertEquals(677, new java.io.File(copied).length());
	}

	@Test
	public void wallpaperWithoutPermissionAsksAndGoesOnOnlyWhenGranted() {
		final Gallery170347 gallery = Robolectric.setupActivity(Gallery170347.class);
		assertTrue(gallery.onContextItemSelected(contextItem(1, 1)));

		final ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// Robolectric shows the permission request as a started ACTION_REQUEST_PERMISSIONS
		// activity.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());

		gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] { PackageManager.PERMISSION_DENIED });
		// A denial starts nothing.
		assertNull(shadowOf(gallery).getNextStartedActivity());

		gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] { PackageManager.PERMISSION_GRANTED });
		// A grant resumes the pending wallpaper action and opens the chooser for
		// ACTION_ATTACH_DATA.
		final Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void shareSendsTheProviderUriThatOpensExactlyThatAsset() throws Exception {
		final Gallery170352 gallery = Robolectric.setupActivity(Gallery170352.class);
		// Group 3 shares; position 1 is photo2.jpg.
		assertTrue(gallery.onContextItemSelected(contextItem(3, 1)));

		final Intent chooser = shadowOf(gallery).getNextStartedActivity();
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is the provider's authority followed by the photo's asset path.
		assertEquals("content://com.cyvinia.lelepons.provider.FileAssetProvider/" + FOLDER_352 + "photo2.jpg", uri.toString());

		final FileAssetProvider provider = Robolectric.setupContentProvider(FileAssetProvider.class,
			"com.cyvinia.lelepons.provider.FileAssetProvider");
		assertEquals("image/jpeg", provider.getType(uri));
		// The bytes read through the provider must equal the asset's own bytes.
		assertArrayEquals(read(gallery.getAssets().open(FOLDER_352 + "photo2.jpg")),
			read(provider.openAssetFile(uri, "r").createInputStream()));
	}

	@Test(expected = FileNotFoundException.class)
	public void providerRefusesAMissingAsset() throws Exception {
		final FileAssetProvider provider = Robolectric.setupContentProvider(FileAssetProvider.class,
			"com.cyvinia.lelepons.provider.FileAssetProvider");
		// An asset path that doesn't exist must make openAssetFile throw FileNotFoundException.
		provider.openAssetFile(Uri.parse("content://com.cyvinia.lelepons.provider.FileAssetProvider/" + FOLDER_352 + "missing.jpg"), "r");
	}

	@Test
	public void upFromAGalleryReturnsToTheLauncher() {
		final ActivityController<Gallery170347> controller = Robolectric.buildActivity(Gallery170347.class).setup();
		final Gallery170347 gallery = controller.get();
		// The home item must return to the launcher with FLAG_ACTIVITY_CLEAR_TOP set and finish
		// the gallery.
		assertTrue(gallery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		final Intent up = shadowOf(gallery).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(gallery.isFinishing());
	}
}
