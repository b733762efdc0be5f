package com.cyvinia.lelepons;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the action bar title and its Up arrow, and
 * hands the action bar colour to the screen once the bar is set up.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether a screen's parent can be reached with Up in the given toolbar style.
	 */
	public static class ActivityHelper {
		/**
		 * The style is not consulted. Up counts as reachable whenever one of the listed parent
		 * classes loads.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return activity.findParentClass() != null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass sets its layout first, and only then is the action bar looked up.
		setContentView();
		final ActionBar bar = getActionBar();
		// The Up arrow is turned on only when all three hold. Otherwise the bar keeps whatever the
		// theme gives it.
		if (bar != null && isToolbarEnabled() && isParentReachable())
			bar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The screen's own onCreate has run by now, so its views exist when the colours reach it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Reads colorPrimary from the current theme. -1 is the value when the theme does not set
		// it.
		final TypedArray attrs = obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
		final int barColor = attrs.getColor(0, -1);
		// The TypedArray must be recycled once the colour has been read.
		attrs.recycle();
		// No image colour is known at this point, so the swatch is passed as -1.
		onToolbarSwatchReady(barColor, -1);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * @param backgroundColor the action bar colour, -1 when there is none
	 * @param swatchColor a colour taken from the screen's image, -1 when there is none
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes to the first parent class that loads. CLEAR_TOP reuses that screen if it is
		// already in the task and drops the ones above it. With no parent, the item falls through
		// to super.
		if (item.getItemId() == android.R.id.home) {
			final Class<?> parent = findParentClass();
			if (parent != null) {
				final Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * @return the first class of getParentClassNamesArray that can be loaded, or null
	 */
	Class<?> findParentClass() {
		// Names are tried in array order, and one that fails to load is skipped. An empty array
		// gives null.
		for (String name : getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return null;
	}
}
