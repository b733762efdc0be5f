package com.cyvinia.lelepons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the app's screens by title; a tap opens one.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	/**
	 * Same order and length as SCREEN_TITLES, so row n opens the class listed for title n.
	 */
	private static final Class<?>[] SCREEN_CLASSES = { Audio377509.class, Audio377544.class,
		Gallery170347.class, Gallery170352.class };

	private static final int[] SCREEN_TITLES = { R.string.Audio377509_activity_title,
		R.string.Audio377544_activity_title, R.string.Gallery170347_activity_title,
		R.string.Gallery170352_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		final String[] titles = new String[SCREEN_TITLES.length];
		// Titles are read on each creation, so they follow the current locale.
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(SCREEN_TITLES[i]);
		final ListView list = findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes SCREEN_CLASSES directly.
		ActivityLauncher.launch(this, new Intent(this, SCREEN_CLASSES[position]));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.main_list);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Main";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The launcher screen has no parent to go up to.
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
