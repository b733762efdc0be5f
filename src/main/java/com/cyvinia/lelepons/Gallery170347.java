/*
 * Shows bundled asset images as square thumbnails in a grid or list, opens a detail screen on tap,
 * and offers a long-press menu to set an image as wallpaper or share it. onCreate sizes the
 * thumbnails from the display and hands them to PhotoAdapter, whose ThumbnailHolder sends taps to
 * onPhotoClick and builds menu items whose item id is the adapter position and whose group id
 * picks the action. Wallpaper requests pass a storage-permission check, and pendingPosition
 * carries the chosen position into onRequestPermissionsResult. setAsWallpaper either streams the
 * asset straight to WallpaperManager or copies it into the public Pictures folder and offers it
 * through a chooser. wallpaperPending is shared with WallpaperChangeReceiver, which is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.cyvinia.lelepons;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery170347 extends AndromoActivity implements PhotoClickListener
{
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Both flags are static and read by ThumbnailHolder: they decide whether a context menu is
	 * attached at all and which items it gets.
	 */
	private static boolean shareEnabled = true;
	/**
	 * Evaluated once, when the class is loaded, so it cannot change while the process lives.
	 */
	private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();

	protected RecyclerView recyclerView;
	PhotoAdapter adapter;
	protected RecyclerView.LayoutManager layoutManager;

	int adSlotId = -1;

	// 设置壁纸所需事物
	private int pendingPosition;
	private int lastIndex = -1;
	/**
	 * Set to true just before the activity writes a wallpaper itself, so that the next
	 * wallpaper-changed broadcast shows a success toast; cleared again by the receiver or on
	 * failure.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	// 权限相关变量
	int permissionRequestCode;

	// 缩略图尺寸、列数与布局类型
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects a grid with spacing, 0 a list; any other value also falls back to a list.
	 */
	private int layoutType = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//注册设置壁纸的广播接收器
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registration here must stay paired with unregisterReceiver in onDestroy, which throws if
		// the receiver was never registered.
		registerReceiver(wallpaperReceiver, filter);

		// The ad slot is fetched only while it still holds the -1 default.
		if(this.adSlotId == -1){
			this.adSlotId = AdConfig.getAdSlot(this);
		}

		//设置标题
		setToolbarTitle(R.string.Gallery170347_activity_title);

		//设置RecycleView
		recyclerView = findViewById(R.id.recycler);
		if(recyclerView != null)
		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Example: a 1080x1920 display gives min(360, 640) = 360, so 3 columns of 360 px; a
			// 1000x1920 display gives 333, 1000/333 = 3 but 3 < 3.003, so 4 columns of 1000/4 =
			// 250 px.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;

			// Rounds the column count up when the width does not divide evenly, and the next line
			// then shrinks the thumbnails so the columns fill the width.
			if (columnCount < (double) display.getWidth() / thumbnailSize)
				columnCount += 1;

			thumbnailSize = display.getWidth() / columnCount;
			recyclerView.setHasFixedSize(true);
			switch(layoutType)//1表示网格，0表示列表
			{
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);

			// 设置适配器
			adapter = new PhotoAdapter(this, thumbnailSize, this);

			if(layoutType == 1)
			{
				// Spacing is added only in grid mode; the list layout gets none.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}
			recyclerView.setAdapter(adapter);
		}
		//加载广告
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the ad again into the same container once the delayed-load callback fires.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		//摧毁广播接收器
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// The activity type is used to group similar activities together.
		return "Photo Index";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The activity title is used to identify a particular activity in the group. Each activity
		// shows a title, so this roughly translates to the activity's title.
		return getString(R.string.Gallery170347_activity_title);
	}

	/**
	 * Called by ThumbnailHolder with the adapter position of the tapped cell.
	 */
	@Override
	public void onPhotoClick(int position)
	{
		try
		{
			//内容界面的类
			Class detailClass = Class.forName("com.cyvinia.lelepons" + ".Gallery170347_Content");
			Intent detailIntent = new Intent(this, detailClass);
			// CLEAR_TOP makes an existing instance of the detail activity in the task come to the
			// front and drops any activities above it.
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra("index_position", position);

			ActivityLauncher.launch(this, detailIntent);
		}
		catch (ClassNotFoundException ex)
		{
		}
	}

	/**
	 * Reads the list of thumbnail file names once, in the constructor, and shows one cell per
	 * entry.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		private ImageLoader imageLoader = null;
		/**
		 * Thumbnails come from this array while photoPath reads a separate full-size array, and
		 * both are indexed by the same position, so their entries must line up.
		 */
		int fileArrayId = R.array.Gallery170347_photo_index_files;

		private final LayoutInflater inflater;
		Resources resources;
		String[] filenames;

		// Thumbnail size in pixels.
		private int thumbSize;
		private PhotoClickListener listener;

		public PhotoAdapter(Context c, int thumbSize, PhotoClickListener listener)
		{
			inflater = LayoutInflater.from(c);
			imageLoader = ImageLoader.getInstance(c);
			resources = c.getResources();
			filenames = resources.getStringArray(fileArrayId);
			this.thumbSize = thumbSize;
			this.listener = listener;
		}

		@Override
		public final int getItemCount()
		{
			return filenames.length;
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
		{
			final ThumbnailHolder thumbnailHolder = (ThumbnailHolder)holder;
			if (thumbnailHolder == null || thumbnailHolder.thumbnail == null)
			{
				// View is not ready yet, do nothing.
				return;
			}

			// Load the full path to the thumbnail image.
			String path = "Gallery170347" + "/" + "gallery_844564_679314_170347" + "/" + filenames[position];
			ImageLoadRequest request = new ImageLoadRequest(thumbnailHolder.thumbnail, path);
			// The view is tagged with the path it expects before loading; when loadDrawable
			// returns a drawable at once it is shown and the tag is cleared, otherwise the image
			// is left to the request object.
			thumbnailHolder.thumbnail.setTag(path);
			BitmapDrawable thumbnailBitmap = imageLoader.loadDrawable(path, request);
			if (thumbnailBitmap != null)
			{
				thumbnailHolder.thumbnail.setImageDrawable(thumbnailBitmap);
				thumbnailHolder.thumbnail.setTag(null);
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Inflate the new holder.
			View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			// thumbSize is passed on so each new holder can make its image square.
			return new ThumbnailHolder(holderView, thumbSize, listener);
		}

		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;
			private PhotoClickListener listener;

			public ThumbnailHolder(View root, int thumbSize, PhotoClickListener listener)
			{
				super(root);
				this.listener = listener;
				root.setOnClickListener(this);
				// A context-menu listener is attached only when at least one menu action is
				// enabled.
				if (wallpaperEnabled || shareEnabled)
				{
					root.setOnCreateContextMenuListener(this);
				}

				thumbnail = (ImageView)root.findViewById(R.id.thumbnail);
				if (thumbnail != null)
				{
					// Forces the image to a thumbSize by thumbSize square.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
				}
			}

			@Override
			public final void onClick(View view)
			{
				if (listener != null)
				{
					// getAdapterPosition can return RecyclerView.NO_POSITION when the holder is
					// not bound; it is passed on as is.
					int position = getAdapterPosition();
					listener.onPhotoClick(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				final int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);

				// If wallpaper setting is enabled, add an option to set the image as wallpaper.
				if (wallpaperEnabled)
				{
					// The group id selects the action (1 wallpaper, 3 share), and the item id
					// carries the position that onContextItemSelected reads back.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}

				// If share is enabled, add an option to share the image.
				if (shareEnabled)
				{
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the adapter position stored by ThumbnailHolder.onCreateContextMenu.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:
				if (wallpaperEnabled)
				{
					permissionRequestCode = 2;
					// The position is remembered before any permission request so that
					// onRequestPermissionsResult can resume with it.
					pendingPosition = position;
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						// When the system asks for a rationale, a dialog explains the request
						// first, and only its positive button goes on to request the permission.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							String dialogMessage = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialogInterface, int which)
								{
									if (which != DialogInterface.BUTTON_POSITIVE)
									{
										return;
									}
									ActivityCompat.requestPermissions(Gallery170347.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								}
							};
							new android.app.AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).create().show();
							return true;
						}
						else
						{
							// Request code 2 is the value onRequestPermissionsResult checks for.
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
							return true;
						}
					}
					// The permission is already granted, so the wallpaper is set at once.
					setAsWallpaper(pendingPosition);
					return true;
				}
			case 2:
				return true;
			case 3:
				if (shareEnabled)
				{
					// Share the image at the given position using an intent.
					Intent sharedIntent = null;
					if (shareEnabled)
					{
						sharedIntent = new Intent(Intent.ACTION_SEND);
						// Shares the asset through a content URI built from its asset path,
						// wrapped in a chooser titled with the share string.
						sharedIntent.setType("image/jpeg");
						String photoPath = photoPath(position);
						if (photoPath != "")
						{
							sharedIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.cyvinia.lelepons.provider.FileAssetProvider/" + photoPath));
							sharedIntent = Intent.createChooser(sharedIntent, getString(R.string.share_using));
						}
						else
						{
							sharedIntent = null;
						}
					}

					if (sharedIntent != null)
					{
						startActivity(sharedIntent);
						return true;
					}
				}
				// The selection is reported as handled even when no share intent could be started.
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the wallpaper storage request uses code 2; other codes go to the superclass.
		if (requestCode != 2)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result array, as when the request is cancelled, is treated like a denial and
		// nothing happens.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			setAsWallpaper(pendingPosition);
		}
	}

	// 由于将文件放在Asset下所以利用AssetFileDescriptor控制传递
	private void setAsWallpaper(int position)
	{
		if (!wallpaperEnabled)
		{
			return;
		}
		// On releases before GINGERBREAD without chooser support, the asset bytes are streamed
		// straight into WallpaperManager.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isChooserSupported())
		{
			// Set the wallpaper directly from the asset stream.
			String photoPath = photoPath(position);
			if (photoPath != "")
			{
				try
				{
					// The flag is raised before the stream is written, so the wallpaper-changed
					// broadcast finds it set and shows the success toast.
					wallpaperPending = true;

					AssetManager assetManager = getResources().getAssets();
					// try-with-resources closes the asset stream whether or not setStream
					// succeeds.
					try (InputStream istr = assetManager.open(photoPath))
					{
						WallpaperManager wm = WallpaperManager.getInstance(this);
						wm.setStream(istr);
					}

					getActivityTitleForAnalytics();
				}
				catch (IOException e)
				{
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		if (wallpaperEnabled)
		{
			String photoPath = photoPath(position);
			if (photoPath != "")
			{
				// Save the image using MediaStore so that it can be used as a wallpaper.
				Uri targetUri = saveToPictures(position, wallpaperEnabled);
				File targetFile = new File(targetUri.getPath());

				String filePath = targetFile.getAbsolutePath();
				// Looks for an existing MediaStore row whose DATA column equals the file's
				// absolute path.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[] {filePath}, null);
				Uri contentUri = null;
				if (cursor != null && cursor.moveToFirst())
				{
					int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					// Example: a row with _ID 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
					contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
				}
				else if (targetFile.exists())
				{
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, filePath);
					// When no row is found but the copied file exists, a new MediaStore row is
					// inserted for that path.
					contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (cursor != null) cursor.close();

				if (contentUri != null)
				{
					String mimeType = "image/*";
					// ATTACH_DATA asks other apps to use the image, for example as wallpaper; the
					// grant flags let the chosen app open the content URI.
					Intent setAsIntent = new Intent("android.intent.action.ATTACH_DATA");
					setAsIntent.setDataAndType(contentUri, mimeType);
					setAsIntent.putExtra("mimeType", mimeType);
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
					// NEW_TASK lets the chooser start as its own task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();

					try
					{
						startActivity(chooserIntent);
					}
					catch (ActivityNotFoundException ex)
					{
						// No activity can accept the intent.
						if(WallpaperHelper.hasAlternativeHandler()){
							// When no app handles the chooser, a helper-provided handler is tried
							// first; otherwise the image is written directly with WallpaperManager
							// as in the older-release branch.
							WallpaperHelper.openAlternativeHandler(this);
						}
						else
						{
							try
							{
								if (photoPath != "")
								{
									try
									{
										wallpaperPending = true;

										AssetManager assetManager = getResources().getAssets();
										try (InputStream istr = assetManager.open(photoPath))
										{
											WallpaperManager wm = WallpaperManager.getInstance(this);
											wm.setStream(istr);
										}

										getActivityTitleForAnalytics();
									}
									catch (IOException e)
									{
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
								return;
							}
							catch(NullPointerException ex2){}
						}
					}
				}
			}
		}
	}

	private Uri saveToPictures(int position, boolean forWallpaper)
	{
		String photoPath = photoPath(position);
		if (photoPath != "")
		{
			Uri sourceUri = Uri.parse(photoPath);
			if (sourceUri != null)
			{
				String filename = sourceUri.getLastPathSegment();
				// lastIndexOf keeps the dot, so "a.jpg" gives ".jpg".
				String extension = filename.substring(filename.lastIndexOf("."));

				if (forWallpaper)
				{
					if (filename != null && !"".equals(filename))
					{
						extension = filename.substring(filename.lastIndexOf("."));
						// Wallpaper copies are always named "wallpaper" plus the asset's
						// extension; uniqueFileUrl then appends a number if that name is taken.
						filename = "wallpaper";
					}
					else
					{
						filename = "wallpaper";
						extension = ".jpg";
					}
				}
				else if (filename == null || "".equals(filename))
				{
					filename = "image";
					extension = ".jpg";
				}

				File galleryDirectory;
				// From FROYO on, the public Pictures directory comes from the platform; older
				// releases build the same path under external storage by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					galleryDirectory = new File(picturesDirectory, File.separator + "Lele Pons - Celoso");
				}
				else
				{
					galleryDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Lele Pons - Celoso");
				}
				if (!galleryDirectory.exists())
				{
					// mkdirs also creates any missing parent directories.
					galleryDirectory.mkdirs();
				}
				String galleryPath = galleryDirectory.getAbsolutePath();

				if (galleryPath != null)
				{
					// Find a filename that is free in the public directory by adding a number.
					galleryPath = uniqueFileUrl(galleryPath, filename, extension);
				}

				// Save the file in the public directory for the gallery.
				Uri galleryUri;
				File savedFile = null;

				galleryUri = (galleryPath != null ? Uri.parse(galleryPath) : null);
				if (galleryUri != null)
				{
					savedFile = new File(galleryUri.getPath());
				}

				if (savedFile != null)
				{
					try
					{
						// openFd only works for assets stored uncompressed in the package;
						// otherwise it throws an IOException, which is caught below.
						AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
						copyStream(afd, savedFile);
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, galleryUri);
						// The media scanner broadcast asks the system to index the new file;
						// setAsWallpaper also copes with a missing MediaStore row by inserting one
						// itself.
						sendBroadcast(mediaScanIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}

				// The URI is returned even when the copy failed and only the error toast was
				// shown.
				return galleryUri;
			}
		}
		return null;
	}

	/**
	 * Maps a position to its asset path under the gallery folder, or to "" when the array entry is
	 * empty; position must be a valid index into the array.
	 */
	private String photoPath(int position)
	{
		String photoPath = "";

		String[] assetArray = getResources().getStringArray(R.array.Gallery170347_photo_files);
		if (!"".equals(assetArray[position]))
		{
			photoPath = "Gallery170347/gallery_844564_679314_170347/" + assetArray[position];
		}
		return photoPath;
	}

	/**
	 * Copies the descriptor's bytes to targetFile in 8 KB chunks until read returns -1; errors are
	 * logged and rethrown, and both streams are closed in finally.
	 */
	private static void copyStream(AssetFileDescriptor assetFileDescriptor,File targetFile) throws IOException
	{
		InputStream input = null;
		OutputStream output = null;

		try
		{
			try
			{
				byte[] buf = new byte[8192];
				input = new BufferedInputStream(assetFileDescriptor.createInputStream());
				output = new BufferedOutputStream(new FileOutputStream(targetFile));

				int read;
				while ((read = input.read(buf)) != -1) output.write(buf, 0, read);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		finally
		{
			try
			{
				if (input != null) input.close();
				if (output != null) output.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	private static String uniqueFileUrl(String path, String filename, String extension)
	{
		int count = 0;
		File file = new File(path, filename + extension);
		while (file.exists())
		{
			count++;
			file = new File(path, filename + count + extension);
		}
		String uniquePath = "file://" + path + File.separator + filename + (count > 0 ? count : "") + extension;

		return uniquePath;
	}

	// Receives a broadcast when the wallpaper was changed.
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// The toast appears only for a change the activity itself started, and clearing the
			// flag keeps later changes made elsewhere from showing it.
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

}
