package com.cyvinia.lelepons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host as the launcher would: prints what the first screen lists and saves
 * a picture of it as target/launcher.png. Not part of the test run; README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp {
	/**
	 * It is marked as a test so the Robolectric runner can host it. The NATIVE graphics mode makes
	 * the draw produce real pixels, and the qualifiers give the window a 360 × 640 dp size.
	 */
	@Test
	public void start() throws Exception {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		System.out.println(main.getTitle());
		final ListAdapter screens = ((ListView) main.findViewById(R.id.screen_list)).getAdapter();
		for (int i = 0; i < screens.getCount(); i++)
			System.out.println("  " + screens.getItem(i));

		final View decor = main.getWindow().getDecorView();
		// The decor size comes from the qualifiers. A width or height of 0 would make createBitmap
		// throw.
		final Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		// The target folder must already exist, or opening the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/launcher.png");
	}
}
