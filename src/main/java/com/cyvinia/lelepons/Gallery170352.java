/*
 * Shows bundled photo assets as a grid or list of thumbnails and lets the user open, share or set
 * each one as wallpaper. PhotoAdapter binds file names from an index array to image views through
 * the shared ImageLoader. Its PhotoViewHolder sends taps to onPhotoClick and builds a long-press
 * menu whose item ids carry the adapter position. onContextItemSelected then shares the asset
 * through a content URI, or checks storage permission and calls setAsWallpaper. The
 * wallpaperPending flag is shared between direct wallpaper writes and WallpaperChangeReceiver,
 * which is registered in onCreate and removed in onDestroy.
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
import android.provider.MediaStore.Images.Media;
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

/**
 * Index of detail images (i.e. full-screen) for Gallery170352.
 */

public class Gallery170352 extends AndromoActivity
        implements PhotoClickListener
{
    /**
     * -1 marks the slot as not yet looked up; onCreate replaces it with AdConfig.getAdSlot(this)
     * only while it still holds -1.
     */
    int adSlot = -1;

    /**
     * Set to <code>true</code> to allow the user to set wallpaper from this activity.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();

    /**
     * Set to <code>true</code> to allow the user to share the photo from this activity.
     */
    private static boolean shareEnabled = true;

    /**
     * Handles navigation to the parent activity.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();

    /** layoutType = 0: LinearLayout, layoutType = 1: GridLayout. */
    private int thumbnailSize = 0;
    /**
     * Column count, computed in onCreate from the display width; it stays 0 when the layout has no
     * recycler view.
     */
    private int spanCount = 0;
    /**
     * Any value other than 1 yields a LinearLayoutManager in onCreate, and only 1 also adds the
     * spacing decoration.
     */
    private int layoutType = 1;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onCreate, and only when the layout contains the recycler view.
     */
    Gallery170352.PhotoAdapter adapter;

    private int lastSelectedIndex = -1;
    /**
     * Keeps the chosen position across the asynchronous permission request, so
     * onRequestPermissionsResult knows which photo to set as wallpaper.
     */
    private int pendingPosition;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * True while a direct WallpaperManager write is under way or waiting for its change broadcast.
     * The receiver shows the success toast and clears it, and each IOException path also clears
     * it.
     */
    private boolean wallpaperPending = false;

    /**
     * Passed to requestPermissions. onContextItemSelected sets it to 2, which is the case handled
     * in onRequestPermissionsResult.
     */
    int permissionRequestCode;

    @Override
    public final void onPhotoClick(int position)
    {
        try
        {
            // The detail activity is looked up by name at run time. If the class cannot be loaded,
            // the exception is swallowed and the tap does nothing.
            final Class<?> clz = Class.forName("com.cyvinia.lelepons.Gallery170352_Content");
            final Intent intent = new Intent(Gallery170352.this, clz);
            // If the detail activity is already in the task, CLEAR_TOP closes the activities above
            // it, so repeated taps do not keep growing the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped adapter position under the key index_position.
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        }
        catch (ClassNotFoundException ignored)
        {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery170352_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    /*
     * (non-Javadoc)
     * @see com.cyvinia.lelepons.AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.cyvinia.lelepons.AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvinia.lelepons.AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.cyvinia.lelepons.AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable()
    {
        return Gallery170352.navHelper.isReachable(this, "material");
    }

    /*
     * (non-Javadoc)
     * @see com.cyvinia.lelepons.AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The menu item id is the adapter position set in PhotoViewHolder.onCreateContextMenu, so
        // NO_POSITION means the row had no position when the menu was built.
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            // Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
            // Group 2 is consumed without action, and unknown groups go to the base class.
            switch (item.getGroupId())
            {
                case 1:
                    if (wallpaperEnabled)
                    {
                        // Both values are stored before any request, so the asynchronous result
                        // can be matched and the chosen photo recovered.
                        permissionRequestCode = 2;

                        pendingPosition = position;
                        // Setting the wallpaper writes a copy to external storage, so write
                        // permission is checked first. When it is already granted, the wallpaper
                        // is set at once.
                        final int currentPermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (currentPermissionStatus != PackageManager.PERMISSION_GRANTED)
                        {
                            // When the system advises a rationale, a yes/no dialog explains the
                            // request, and only the positive button leads on to the permission
                            // prompt.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery170352.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                final String message = getString(R.string.file_save_permission_request);
                                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery170352.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // do nothing
                                                break;
                                        }
                                    }
                                };
                                new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).create().show();
                            }
                            else
                            {
                                // Without a rationale the prompt is shown directly, and the answer
                                // arrives in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Gallery170352.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            }
                        }
                        else
                        {
                            setAsWallpaper(position);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled)
                    {
                        final Intent intent;
                        if (shareEnabled)
                        {
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");

                            // An empty path means the photo has no file name, and then no chooser
                            // is started.
                            final String filePath = getPhotoPath(position);
                            if (filePath != "")
                            {
                                // The asset path is appended to the provider's content URI, so the
                                // receiving app reads the bundled file through that provider
                                // rather than from a copy in storage.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.cyvinia.lelepons.provider.FileAssetProvider/" + filePath));
                                intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                            else
                            {
                                intent = null;
                            }
                        }
                        else
                        {
                            intent = null;
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Returns true for groups 1 to 3 even when wallpaper or sharing is disabled, so those
            // items count as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receiver stays registered for the activity's whole lifetime, matching
        // unregisterReceiver in onDestroy.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        if (adSlot == -1)
            adSlot = AdConfig.getAdSlot(this);

        setToolbarTitle(R.string.Gallery170352_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null)
        {
            final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = manager.getDefaultDisplay();

            /* We compute the thumbnail size based on the minimal size of a grid element and
               the screen size */
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // The column count is rounded up, so the final cell width never exceeds the first
            // estimate. A 1920x1080 display gives min(640, 360) = 360, then 1920 / 360 = 5.33,
            // which becomes 6 columns of 1920 / 6 = 320 pixels. A 1080x1920 display divides evenly
            // into 3 columns of 360.
            spanCount = (int) (display.getWidth() / (double) thumbnailSize);
            if (spanCount < display.getWidth() / (double) thumbnailSize)
                ++spanCount;
            thumbnailSize = display.getWidth() / spanCount;

            // Thumbnails have a fixed square size, so adapter changes do not alter the recycler's
            // own size.
            recyclerView.setHasFixedSize(true);

            switch (layoutType)
            {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // The adapter gets the final thumbnail size, which divides the width evenly, and this
            // activity as its click listener.
            adapter = new PhotoAdapter(this, thumbnailSize, this);

            if (layoutType == 1)
            {
                final float spacing = 4f;
                // The spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, spacing));
            }

            recyclerView.setAdapter(adapter);
        }

        // The ad is loaded into the content ad container here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Balances the registration made in onCreate. A receiver left registered past destruction
        // would keep this activity referenced.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
                // An empty result array means the request was interrupted. Only an explicit grant
                // goes on to use the photo remembered in pendingPosition.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsWallpaper(pendingPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Sets the activities content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Returns the asset path of the photo at the given position.
     * @return Asset path or an empty string, if the photo has no file name.
     */
    private String getPhotoPath(final int position)
    {
        // Reads the full-size file list, which is a different resource array from the index array
        // used by PhotoAdapter. The position must lie within this array.
        final String photoFiles[] = getResources().getStringArray(R.array.Gallery170352_photo_files);

        if (!"".equals(photoFiles[position]))
        {
            // Asset paths are relative to the assets root and use the same gallery folder prefix
            // as onBindViewHolder.
            return "Gallery170352/gallery_844564_679314_170352/" + photoFiles[position];
        }
        else
        {
            // Callers treat this empty result as no file and skip their action.
            return "";
        }
    }

    /**
     * Copies the asset at position into the public Pictures storage under a name that does not
     * overwrite an existing file, asks the media scanner to index it and returns its file URI. For
     * wallpaper the base name becomes wallpaper with the original extension, so repeated calls
     * give wallpaper.jpg, wallpaper1.jpg and so on. Returns null when the photo has no file name.
     * After a copy failure it shows a toast and still returns the target URI.
     */
    private Uri prepareImageUri(final int position, final boolean forWallpaper)
    {
        final String photoPath = getPhotoPath(position);
        if (photoPath != "")
        {
            Uri uri = Uri.parse(photoPath);
            if (uri != null)
            {
                String name = uri.getLastPathSegment();
                String ext = name.substring(name.lastIndexOf("."));

                if (forWallpaper)
                {
                    if (name == null || "".equals(name))
                    {
                        name = "wallpaper";
                        ext = ".jpg";
                    }
                    else
                    {
                        ext = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    }
                }
                else
                {
                    if (name == null || "".equals(name))
                    {
                        name = "image";
                        ext = ".jpg";
                    }
                }

                final File headDirectory;
                // Before Froyo the Pictures folder is built by hand from the storage root. Both
                // branches end in the same app-named subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    headDirectory =
                        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Lele Pons - Celoso");
                }
                else
                {
                    headDirectory =
                        new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                                + File.separator + "Lele Pons - Celoso");
                }

                // Missing folders are created so the copy can open its output file inside them.
                if (!headDirectory.exists())
                {
                    headDirectory.mkdirs();
                }

                String filePath = headDirectory.getAbsolutePath();
                if (filePath != null)
                {
                    filePath = buildUniqueFilePath(filePath, name, ext);
                }

                File file = null;
                if (filePath != null)
                {
                    uri = Uri.parse(filePath);
                    if (uri != null)
                    {
                        file = new File(uri.getPath());
                    }
                }
                else
                {
                    uri = null;
                }

                if (file != null)
                {
                    try
                    {
                        final AssetManager mgr = getResources().getAssets();
                        // openFd supplies the asset descriptor that copyAsset streams into the
                        // target file.
                        final AssetFileDescriptor afd = mgr.openFd(photoPath);

                        copyAsset(afd, file);
                        // The scan broadcast lets the media store pick up the new file, so
                        // setAsWallpaper can later find its row by path.
                        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(intent);
                        return uri;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * Sets the photo at position as wallpaper. On old devices without a chooser it writes the
     * asset straight to WallpaperManager. Otherwise it copies the file, gets a media store URI for
     * it and offers an ATTACH_DATA chooser. If no app handles that intent, it uses an alternative
     * handler or writes the wallpaper directly.
     */
    private void setAsWallpaper(final int position)
    {
        if (!wallpaperEnabled)
        {
            return;
        }

        // On this path the asset stream goes to WallpaperManager without being copied to storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isChooserSupported())
        {
            final String photoPath = getPhotoPath(position);
            if (photoPath != "")
            {
                try
                {
                    // Set before the write, so the change broadcast that follows is recognised by
                    // the receiver as the result of this call.
                    wallpaperPending = true;
                    try (final InputStream is = getResources().getAssets().open(photoPath))
                    {
                        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(is);
                    }

                    getActivityTitleForAnalytics();
                }
                catch (IOException e)
                {
                    // Cleared on failure, so a later wallpaper change from elsewhere does not
                    // bring up a success toast.
                    wallpaperPending = false;

                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (!wallpaperEnabled)
        {
            return;
        }

        final String photoPath = getPhotoPath(position);
        if (photoPath == "")
        {
            return;
        }

        // Passes wallpaperEnabled, which is true at this point, so the copy is named wallpaper
        // plus the asset's extension.
        final Uri uri = prepareImageUri(position, wallpaperEnabled);

        final File imageFile = new File(uri.getPath());
        final String imagePath = imageFile.getAbsolutePath();

        // Find the gallery entry for the copied image, or add one if the file exists.
        Cursor galleryCursor =
                getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID }, Media.DATA + "=? ",
                        new String[] { imagePath }, null);
        // Stays null when there is no matching row and the file is not on disk; then no chooser is
        // offered.
        Uri galleryUri = null;
        // The media store row is matched by the absolute path in the DATA column. The first match
        // supplies the id, so id 42 gives EXTERNAL_CONTENT_URI/42.
        if (galleryCursor != null && galleryCursor.moveToFirst())
        {
            final int imageId = galleryCursor.getInt(galleryCursor.getColumnIndex(Media._ID));
            galleryUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        }
        else
        {
            // A new row is inserted only when the copied file actually exists.
            if (imageFile.exists())
            {
                // Add a new record if not found
                final ContentValues values = new ContentValues();
                values.put(Media.DATA, imagePath);
                galleryUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // The cursor is closed on both branches once the URI has been derived.
        if (galleryCursor != null)
        {
            galleryCursor.close();
        }

        if (galleryUri == null)
        {
            return;
        }

        // Let the user pick an app to use the image with, e.g. to set it as wallpaper.
        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(galleryUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // These flags give the receiving apps temporary read and write access to the media store
        // URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getActivityTitleForAnalytics();

        try
        {
            startActivity(chooser);
        }
        catch (final ActivityNotFoundException e)
        {
            // When no app handles ATTACH_DATA, an alternative handler from WallpaperHelper takes
            // precedence over writing the stream directly.
            if (WallpaperHelper.hasAlternativeHandler())
            {
                WallpaperHelper.openAlternativeHandler(this);
                return;
            }

            try
            {
                if (photoPath != "")
                {
                    try
                    {
                        // The same direct write as the early path, with the same pending-flag
                        // handling for the change receiver.
                        wallpaperPending = true;
                        try (final InputStream is = getResources().getAssets().open(photoPath))
                        {
                            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(is);
                        }

                        getActivityTitleForAnalytics();
                    }
                    catch (IOException e2)
                    {
                        wallpaperPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            catch (NullPointerException npe)
            {
            }
        }
    }

    private static String buildUniqueFilePath(final String head, final String name, final String ext)
    {
        String suffix = "";
        int nb = 0;
        File file = new File(head, name + ext);
        while (file.exists())
        {
            suffix = String.valueOf(++nb);
            file = new File(head, name + suffix + ext);
        }
        return "file://" + head + File.separator + name + suffix + ext;
    }

    /**
     * Streams the asset into targetFile through an 8 KB buffer. Any read, write or close failure
     * is logged and rethrown. The finally block closes the input before the output.
     */
    private static void copyAsset(final AssetFileDescriptor assetFileDescriptor, final File targetFile)
            throws IOException
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            final byte[] buffer = new byte[8192];
            int length;
            is = new BufferedInputStream(assetFileDescriptor.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(targetFile));

            // read returns -1 at the end of the stream, and each write uses only the bytes
            // actually read.
            while ((length = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, length);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Binds thumbnail names from the index array to square image views. The item count is that
     * array's length.
     */
    public static final class PhotoAdapter
            extends RecyclerView.Adapter<Gallery170352.PhotoAdapter.PhotoViewHolder>
    {
        private ImageLoader imageLoader = null;
        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;
        private PhotoClickListener clickListener;
        int fileArrayId = R.array.Gallery170352_photo_index_files;
        private int thumbSize;

        public PhotoAdapter(final Context context, final int thumbnailSize, final PhotoClickListener listener)
        {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);

            // build indices
            resources = context.getResources();
            // The list is read once at construction, so item positions stay fixed for the
            // adapter's life.
            photoFiles = resources.getStringArray(fileArrayId);

            thumbSize = thumbnailSize;
            clickListener = listener;
        }

        @Override
        public final int getItemCount()
        {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final Gallery170352.PhotoAdapter.PhotoViewHolder viewHolder, final int position)
        {
            // The view is tagged with the asset path before loading. When the loader returns a
            // drawable at once, it is shown and the tag cleared; otherwise the tag stays alongside
            // the ImageLoadRequest, which holds the same view and path.
            if (viewHolder != null && viewHolder.thumbnail != null)
            {
                final String photo = "Gallery170352/gallery_844564_679314_170352/" + photoFiles[position];
                final ImageLoadRequest request = new ImageLoadRequest(viewHolder.thumbnail, photo);
                viewHolder.thumbnail.setTag(photo);
                final BitmapDrawable drw = imageLoader.loadDrawable(photo, request);
                if (drw != null)
                {
                    viewHolder.thumbnail.setImageDrawable(drw);
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final Gallery170352.PhotoAdapter.PhotoViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

            // Each holder receives the square size and the activity's click listener.
            return new Gallery170352.PhotoAdapter.PhotoViewHolder(itemView, thumbSize, clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            ImageView thumbnail = null;
            private PhotoClickListener listener;

            public PhotoViewHolder(final View itemView, final int thumbSize, final PhotoClickListener clickListener)
            {
                super(itemView);

                listener = clickListener;
                itemView.setOnClickListener(this);
                // Long-press menus are attached only when wallpaper or sharing is enabled.
                if (wallpaperEnabled | shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);

                thumbnail = itemView.findViewById(R.id.thumbnail);
                // The thumbnail is sized to a square of thumbSize pixels per side using
                // LinearLayout parameters.
                if (thumbnail != null)
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
            }

            @Override
            public final void onClick(final View view)
            {
                if (listener != null)
                {
                    // The current adapter position is passed on as the index for the detail
                    // screen.
                    final int position = getAdapterPosition();
                    listener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
            {
                // The position travels as the menu item id, so the activity can recover the photo
                // without keeping per-row state.
                final int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled)
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }

    }

    /**
     * Fires on every wallpaper change but reports success only while wallpaperPending is set. It
     * then clears the flag, so one write produces one toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(final Context context, final Intent intent)
        {
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
