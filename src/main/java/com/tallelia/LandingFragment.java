/*
 * Shows a column of tappable rows, one per storage location or cloud service, for the screen
 * chosen through newInstance. onCreateView rebuilds the item list for that screen and inflates one
 * equally weighted row per item. Each row is tagged with its index, so its click handler can look
 * up the device, hand it to the host activity and ask it to load that device's path. The options
 * menu launches storage statistics for internal or SD card storage and hides the SD card entry
 * when no secondary storage is present.
 */
package com.tallelia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the devices of a landing screen.
 */
public class LandingFragment extends Fragment {
    /**
     * Rebuilt on each onCreateView; row tags are indexes into this list, so its order is the
     * on-screen order.
     */
    private List<LandingItem>	mDevices;
    /**
     * Row views of the current layout, in the same order as mDevices.
     */
    private List<View>			mDeviceViews = new ArrayList<View>();
    /**
     * Home is shown when no screen was given through newInstance.
     */
    private LandingScreens 		mLandingScreen = LandingScreens.LandingHome;
    /**
     * Set in onAttach; null before the fragment is attached.
     */
    private ActivityServiceLauncher mParentActivity;

    private class LandingItem {
        public int	drawableResource;
        public String landingName;
        /**
         * Parsed by Color.parseColor, so it must be a form that method accepts, such as "#RRGGBB".
         */
        public String iconColor;
        public BrowsingDevice device;

        public LandingItem(int drawable, String name, String color, BrowsingDevice bdevice) {
            drawableResource = drawable;
            landingName = name;
            iconColor	= color;
            device = bdevice;
        }
    }

    public enum LandingScreens {
        LandingHome,
        LandingCloud
    }

    public static LandingFragment newInstance(LandingScreens setting) {
        LandingFragment f = new LandingFragment();
        // The setting is kept in a field rather than in fragment arguments; setRetainInstance in
        // onCreate is what carries it across activity recreation.
        f.setLandingScreenSetting(setting);
        return f;
    }

    public void setLandingScreenSetting(LandingScreens setting) {
        mLandingScreen = setting;
    }

    public LandingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mLandingScreen, across activity recreation, while the
        // views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_landing, container, false);
        // The retained fragment outlives its views, so the old rows go with them.
        mDeviceViews.clear();

        switch (mLandingScreen) {
            case LandingHome:
                createHomeLandingView();
                break;
            case LandingCloud:
                createCloudLandingView();
                break;
            default:
                break;
        }

        LinearLayout landingLayout = (LinearLayout) mainView.findViewById(R.id.landing_layout);

        // Time to add the devices
        for (int index = 0 ; index < mDevices.size() ; index++) {

            View linearItemView = View.inflate(mainView.getContext(), R.layout.list_item_landing, null);
            // Zero height with weight 1 makes the rows share the layout's height equally; the four
            // home rows each take a quarter.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            llp.weight = 1.0f;
            llp.gravity = Gravity.CENTER;
            landingLayout.addView(linearItemView, llp);

            // So that we can get the view in the click handler later
            linearItemView.setTag(index);

            // Set the click listener.
            linearItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Let's browse the clicked device
                    mParentActivity.setBrowsingDevice(mDevices.get((Integer) v.getTag()).device);
                    // Now tell the services to load the device's path
                    mParentActivity.loadPath(-1, null, null);
                }
            });

            LandingItem landingItem = mDevices.get(index);
            TextView text = (TextView)linearItemView.findViewById(R.id.landing_item_text);
            ImageView image = (ImageView)linearItemView.findViewById(R.id.landing_item_icon);
            text.setText(landingItem.landingName);
            image.setImageResource(landingItem.drawableResource);
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            image.setBackgroundColor(Color.parseColor(landingItem.iconColor));

            mDeviceViews.add(linearItemView);
        }

        if (mLandingScreen == LandingScreens.LandingCloud) {
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // setMargins takes pixels, so this inset does not scale with screen density.
            relativeLayoutParams.setMargins(0, 390, 0, 390);
            // The params type has to match the parent of landing_layout in the inflated layout.
            landingLayout.setLayoutParams(relativeLayoutParams);
        }

        return mainView;
    }

    private void createHomeLandingView() {
        mDevices = new ArrayList<LandingItem>();
        mDevices.add(new LandingItem(R.drawable.ic_ls_internal, getString(R.string.landing_internal_storage), "#0097A7", BrowsingDevice.Internal_sd_card));

        // The SD card row exists only when SECONDARY_STORAGE is set and non-empty, so the home
        // screen has three or four rows and the later indexes shift by one.
        if (FileManagerUtils.isSecondaryStorageAvailable()) {
            mDevices.add(new LandingItem(R.drawable.ic_ls_extsd, getString(R.string.landing_external_storage), "#999888", BrowsingDevice.External_sd_card));
        }
        mDevices.add(new LandingItem(R.drawable.ic_ls_favorites, getString(R.string.landing_favorites), "#FFC140", BrowsingDevice.Favorites));
        mDevices.add(new LandingItem(R.drawable.ic_ls_cloud, getString(R.string.landing_cloud), "#6FA8DC", BrowsingDevice.Cloud));
    }

    private void createCloudLandingView() {
        mDevices = new ArrayList<LandingItem>();
        mDevices.add(new LandingItem(R.drawable.ic_ls_dropbox, getString(R.string.landing_dropbox), "#EFF3EF",  BrowsingDevice.Dropbox));
        mDevices.add(new LandingItem(R.drawable.ic_ls_googledrive, getString(R.string.landing_google_drive), "#EFF3EF", BrowsingDevice.GoogleDrive));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear the menu before adding this fragment's items
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_landing, menu);

        // Hide the SD card stats when there is no secondary storage
        if (!FileManagerUtils.isSecondaryStorageAvailable()) {
            // Hidden rather than removed, so the item stays in the menu but is not shown.
            menu.findItem(R.id.action_stats_sdcard).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Consumed without any action.
            return true;
        } else if (id == R.id.action_stats_internal) {
            mParentActivity.launchDeviceStats(BrowsingDevice.Internal_sd_card);
        } else if (id == R.id.action_stats_sdcard) {
            mParentActivity.launchDeviceStats(BrowsingDevice.External_sd_card);
        }

        // The stats items launch their screen and still fall through to the base class, which
        // reports the event as not handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // ActivityServiceLauncher.
        mParentActivity = (ActivityServiceLauncher) activity;
    }
}
