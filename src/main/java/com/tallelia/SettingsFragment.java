/*
 * Settings screen that shows a version line and two actions: clearing the stored Dropbox login and
 * clearing the local file manager's cache. Both actions look up their file manager through the
 * host activity captured in onAttach. They therefore need a host that implements
 * ActivityServiceLauncher.
 */
package com.tallelia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsFragment extends Fragment {

	private ActivityServiceLauncher mParentActivity;

	public static SettingsFragment newInstance() {
		SettingsFragment f = new SettingsFragment();
		return f;
	}

	public SettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes; onAttach replaces mParentActivity each time the
		// fragment attaches to a new activity.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.fragment_settings, container,
				false);

		TextView version = (TextView) mainView
				.findViewById(R.id.settings_version_info);
		// The version number is a fixed string appended to the localized label.
		version.setText(this.getString(R.string.settings_version) + " 1.0");

		LinearLayout dropbox = (LinearLayout) mainView
				.findViewById(R.id.setting_dropbox);
		dropbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParentActivity.getSpecificFileManager(ActivityServiceLauncher.FM_DROPBOX)
						.clearLoginInformation();
				// A Toast confirms the Dropbox logout; clearing the cache below gives no feedback.
				Toast.makeText(
						SettingsFragment.this.getActivity()
								.getApplicationContext(),
						SettingsFragment.this
								.getString(R.string.login_cleared_dropbox),
						Toast.LENGTH_SHORT).show();
			}
		});

		TextView clearCache = (TextView) mainView
				.findViewById(R.id.setting_clear_cache);
		clearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParentActivity.getSpecificFileManager(ActivityServiceLauncher.FM_LOCAL)
						.clearCache();
			}
		});

		return mainView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes menu items added by other fragments and adds none of its own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings action is consumed here, so selecting it while this screen is open does
		// nothing more.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParentActivity = (ActivityServiceLauncher) activity;
	}

	private class LandingItem {
		public String landingName;
		public BrowsingDevice device;
		public int drawableResource;
		public String iconColor;

		public LandingItem(int drawableResource, String landingName,
				String iconColor, BrowsingDevice device) {
			this.drawableResource = drawableResource;
			this.landingName = landingName;
			this.iconColor = iconColor;
			this.device = device;
		}
	}

}
