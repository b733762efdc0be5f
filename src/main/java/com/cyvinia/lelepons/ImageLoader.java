package com.cyvinia.lelepons;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes asset images off the main thread and keeps the recent ones in memory.
 */
public class ImageLoader {
	private static ImageLoader instance;

	private final AssetManager assets;
	private final Resources resources;
	/**
	 * Holds up to 32 drawables, counted by entry, not by bytes.
	 */
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(32);
	/**
	 * A single thread decodes, so loads finish in request order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(Context context) {
		assets = context.getAssets();
		resources = context.getResources();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null)
			instance = new ImageLoader(context.getApplicationContext());
		return instance;
	}

	/**
	 * @return the cached drawable of the asset, or null while it is decoded; it is then set on the
	 * request's view if the view's tag still equals the path
	 */
	public BitmapDrawable loadDrawable(final String path, final ImageLoadRequest request) {
		final BitmapDrawable cached = cache.get(path);
		if (cached != null)
			return cached;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(path);
				// A missing or undecodable asset leaves the view as it is.
				if (bitmap == null)
					return;
				final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
				cache.put(path, drawable);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may since wait for another path or already be filled. The tag
						// check keeps a late result off it.
						if (request.path.equals(request.view.getTag())) {
							request.view.setImageDrawable(drawable);
							request.view.setTag(null);
						}
					}
				});
			}
		});
		return null;
	}

	private Bitmap decode(String path) {
		try (InputStream in = assets.open(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
