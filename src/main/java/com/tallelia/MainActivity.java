/*
 * Runs the file browser's main screen: a ViewPager whose first mPreScreens pages are landing
 * screens and whose later pages each show one folder level from a path history. Every folder page
 * shares one FileManagerThreaded wrapper, and setBrowsingDevice points it at the local,
 * document-tree, Dropbox or favorites backend. Selecting files and holding them on a clipboard
 * (mParkedItems) runs through a support ActionMode whose menu is rebuilt from the state field
 * mStateUi. A long operation is started on the current page's file manager and then polled every
 * 150 ms on the UI thread behind a progress dialog, until the matching handleFinish method runs. A
 * navigation drawer offers shortcuts into folders under internal storage, plus a settings entry.
 */
package com.tallelia;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The activity passes itself to the lower toolbar fragment as its ActivityServiceLauncher, so page
 * changes, dialogs and file operations are all driven from here.
 */
public class MainActivity extends ActionBarActivity implements
		ActivityServiceLauncher {

	private ViewPagerAdapter mViewPagerAdapter;
	private ViewPager mViewPager;
	private LowerToolBarFragment mLowerToolBarFragment;
	/**
	 * The fragment on the selected page, or null when that page is a landing screen or not alive;
	 * the dialog callbacks below read it again when a button is pressed.
	 */
	private FileManagerFragment mCurrentFileUi;
	/**
	 * Count of leading non-folder pages: 1 for the home landing page, 2 when a cloud landing page
	 * follows it (Cloud and Dropbox). Page p shows path history entry p - mPreScreens.
	 */
	private int mPreScreens;
	/**
	 * Shared by every ordinary folder page; swapping its backend with setFileManager changes what
	 * all of those pages browse.
	 */
	private FileManagerThreaded mFileManager;
	/**
	 * Backend for internal storage, rooted at the EXTERNAL_STORAGE environment variable.
	 */
	private FileManager mFileManagerLocal;
	private FileManager mFileManagerDropbox;
	private FileManager mFileManagerLocalDocumentEngine2;
	private FileManager mFileManagerFavorites;
	/**
	 * Name of the preferences file that holds the first-start flag read by startIntro.
	 */
	public static final String PREFS_NAME = "TalleLiaIntro";
	private BrowsingDevice mCurrentBrowsingDevice;
	private int mCurrentPos = 0;
	/**
	 * NormalState means no action mode; SelectionState means files are being picked; ActionState
	 * means the clipboard holds items; ParkingState means the clipboard fragment is on screen.
	 */
	private ActionBarState mStateUi;
	private FragmentID mCurrentFragment;
	/**
	 * Null whenever no action mode is running; startActionMode and stopActionMode use this to stay
	 * idempotent.
	 */
	private ActionMode mSelectActionMode;
	private ActionMode.Callback mSelectActionModeCallback = new MyActionMode();
	/**
	 * Clipboard of files waiting for paste, share, zip or bookmark; one container lives for the
	 * activity and is emptied rather than replaced.
	 */
	private ParkingContainer mParkedItems;
	/**
	 * Restored by onBackPressed when Settings is closed.
	 */
	private FragmentID mPreviousFragment;
	/**
	 * True while the clipboard or device stats overlay sits on the back stack, so back and home
	 * pop it first.
	 */
	private boolean mParkingActive = false;
	private boolean mDeviceStatsActive = false;
	/**
	 * Built on the UI thread during construction, so the poll runnable posted to it runs on the
	 * main thread.
	 */
	private Handler mHandler = new Handler();
	private MaterialDialog mProgressDialog;
	private String mProgressAction;
	private Tracker mTracker;
	/**
	 * Set by back during an operation so that, once the manager is idle, handleFinishOperation
	 * skips the result handler.
	 */
	private Boolean mStoppedOperation = false;

	private ActionBarDrawerToggle mDrawerToggle;
	private RelativeLayout mDrawerPane;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private String[] mPlanetTitles;
	private DeviceStatsFragment mStats;

	/**
	 * Order matters here: the file managers exist before the adapter is built because getItem
	 * hands mFileManager to new pages, and setBrowsingDevice runs only after the adapter exists
	 * because it rewrites the adapter's history.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// initilize fields
		mStateUi = ActionBarState.NormalState;
		mParkedItems = new ParkingContainer();

		Toolbar toolbar = (Toolbar) findViewById(R.id.smartfm_toolbar);
		setSupportActionBar(toolbar);

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// One screen view named Main is sent to analytics on every create.
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Main");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// setup viewpager to hold LandingPage and filemanagers
		mPreScreens = 1;
		mLowerToolBarFragment = new LowerToolBarFragment();
		mLowerToolBarFragment.setActivityServiceLauncher(this);

		// The wrapper starts on the local backend until setBrowsingDevice chooses another.
		mFileManager = new FileManagerThreaded();
		mFileManagerLocal = new FileManagerLocal();
		mFileManagerDropbox = new FileManagerDropbox();
		mFileManagerLocalDocumentEngine2 = new FileManagerLocalDocument2();

		// set default local filemanager to local filemanager
		mFileManager.setFileManager(mFileManagerLocal);
		
		// Dropbox paths start at "/"; the Dropbox backend is also given the local manager.
		mFileManagerDropbox.setParentActivity(this);
		mFileManagerDropbox.setBasePath("/");

		mFileManagerLocal.setBasePath(System.getenv("EXTERNAL_STORAGE"));
		mFileManagerLocal.setParentActivity(this);
		mFileManagerLocalDocumentEngine2.setParentActivity(this);
		
		((FileManagerDropbox) mFileManagerDropbox)
				.setLocalFileManager(mFileManagerLocal);

		// setup favorites
		mFileManagerFavorites = new FileManagerFavorites();
		mFileManagerFavorites.setParentActivity(this);

		// Asked at start-up; an approved tree comes back through onActivityResult, which stores it
		// as the document backend's root.
		if (mFileManagerLocalDocumentEngine2.needUserPermissionRequest()) {
			mFileManagerLocalDocumentEngine2.askUserPermission();
		}

		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		// Keeps two pages on each side of the current one alive, so getFragment usually finds the
		// neighbours that onPageSelected restores.
		mViewPager.setOffscreenPageLimit(2);

		mViewPager.setAdapter(mViewPagerAdapter);

		// Each page change re-applies the toolbar layout, restores the neighbouring pages, ends
		// selection, and repoints mCurrentFileUi.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Position 0 is the home landing page; position 1 is the cloud landing page only
				// when mPreScreens is 2; every other position is a folder page.
				mCurrentPos = position;
				// An open action mode is invalidated so onPrepareActionMode re-reads
				// isLandingMainPage and isLandingCloudPage for the new page.
				if (position==0) {
					setLayoutForFragment(FragmentID.LandingPageID, false);
					if (mSelectActionMode!=null&&mStateUi!=ActionBarState.NormalState) {
						mSelectActionMode.invalidate();
					}
				}else if (position==1&&mPreScreens>1) {
					setLayoutForFragment(FragmentID.LandingPageCloudID,
							false);
					if (mSelectActionMode!=null&&mStateUi!=ActionBarState.NormalState) {
						mSelectActionMode.invalidate();
					}
				}else if (position==1){
					setLayoutForFragment(FragmentID.FileManagerID, true);
					if (mSelectActionMode!=null&&mStateUi!=ActionBarState.NormalState) {
						mSelectActionMode.invalidate();
					}
				}else if (position==2) {
					if (mSelectActionMode!=null&&mStateUi!=ActionBarState.NormalState) {
						mSelectActionMode.invalidate();
					}
					setLayoutForFragment(FragmentID.FileManagerID, true);
				}else{
					setLayoutForFragment(FragmentID.FileManagerID, true);
				}
				// Neighbour pages drop any search or selection view, so returning to them shows a
				// plain listing; a missing fragment is skipped.
				restoreViewOfFileManagerPage(position - 1);
				restoreViewOfFileManagerPage(position + 1);
				// A selection belongs to one page, so it ends on swipe; with parked items the mode
				// stays in ActionState.
				if (mStateUi == ActionBarState.SelectionState)
					stopSelectionMode();
				mCurrentPos = position;
				// getPath yields null for landing positions, so the toolbar gets no path there.
				mLowerToolBarFragment.setCurrentPath(
						mViewPagerAdapter.getPath(position),	mCurrentPos);				
				// Null on landing pages, and every dialog guarded by a null check then does
				// nothing.
				mCurrentFileUi = getFileManagerFragment(position);
				if (mCurrentFileUi!=null) {
					// Position 1 under Favorites is the favorites list, which gets the reduced
					// menu.
					mCurrentFileUi.setSimplifiedActionMenu(isFavoriteMainPage());
				}
				// Set after every branch above, landing pages included.
				mCurrentFragment = FragmentID.FileManagerID;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The lower toolbar is attached with the platform FragmentManager, while pages and
		// overlays use the support manager.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.add(R.id.fragmentLowerToolBarContainer, mLowerToolBarFragment)
				.commit();

		// select landing page
		setBrowsingDevice(BrowsingDevice.LandingPage);
		// Starts on the home landing page with the toolbar set to LandingPage.
		launchFragment(ActivityServiceLauncher.FragmentID.LandingPageID);
		setupDrawer();
		// Runs last, so the intro activity opens over a fully built main screen.
		startIntro();
	}

	/**
	 * The shortcut list must be filled before the adapter is created over it.
	 */
	private void setupDrawer() {
		generateDrawerShortcuts(); 
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerPane = (RelativeLayout) findViewById(R.id.left_drawer);
		mDrawerList = (ListView) findViewById(R.id.left_drawer_list);

		// Set the adapter for the list view
		mDrawerList.setAdapter(new DrawerAdapter(this, mDrawerShortcuts));
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Settings opens only once; a second tap with Settings showing just closes the drawer.
		LinearLayout settings = (LinearLayout) findViewById(R.id.drawer_settings);
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentFragment != FragmentID.SettingsID)
					launchFragment(FragmentID.SettingsID);
				mDrawerLayout.closeDrawer(mDrawerPane);
			}
		});

		/* ActionBarDrawerToggle ties together the the proper interactions
		* between the sliding drawer and the action bar app icon */
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		// The toggle follows drawer slides so the home icon animates between the drawer and arrow
		// states.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Home taps reach onOptionsItemSelected, where the toggle gets them first.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	/**
	 * Reads the preference off the UI thread; on the first start only it launches IntroMain and
	 * clears the flag.
	 */
	private void startIntro() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				// A missing key counts as a first start, so a fresh install shows the intro.
				boolean isFirstStart = prefs.getBoolean("firstStart", true);

				if (isFirstStart) {

					Intent intent = new Intent(MainActivity.this, IntroMain.class);
					startActivity(intent);

					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean("firstStart", false);

					// apply writes asynchronously; the intro shows once unless the preferences are
					// cleared.
					e.apply();
				}
			}
		});

		t.start();

	}
	
	/**
	 * One drawer row: its label, icon, absolute folder path and the backend that browses it.
	 */
	private class DrawerContainer {
		public String name;
		public int iconResourceId; 
		public String path; 
		public FileManager fm;
		public DrawerContainer(String name_, int iconResourceId_,
				String path_, FileManager fm_) {
			super();
			this.name = name_;
			this.iconResourceId = iconResourceId_;
			this.path = path_;
			this.fm = fm_;
		}
	}
	
	/**
	 * Shared with DrawerAdapter; the adapter reads it, so rows follow this list's order.
	 */
	private List<DrawerContainer> mDrawerShortcuts = new ArrayList<DrawerContainer>();
	
	/**
	 * Builds five shortcuts by appending a folder name to the internal storage root; with a root
	 * of /sdcard the first becomes /sdcard/Download.
	 */
	private void generateDrawerShortcuts() {		
		// Cleared first so that calling this again does not duplicate rows.
		mDrawerShortcuts.clear();
		String newPath;
		
		newPath = getDevicePath(BrowsingDevice.Internal_sd_card)
				+ "/Download";
		mDrawerShortcuts.add(new DrawerContainer(getString(R.string.drawer_downloads), R.drawable.ic_drawer_downloads, newPath, mFileManagerLocal));	
		
		newPath =  getDevicePath(BrowsingDevice.Internal_sd_card) + "/DCIM";		
		if (newPath != null) {
			mDrawerShortcuts.add(new DrawerContainer(getString(R.string.drawer_photos), R.drawable.ic_drawer_camera, newPath, mFileManagerLocal));	
		}
		
		newPath =  getDevicePath(BrowsingDevice.Internal_sd_card) + "/Pictures";		
		mDrawerShortcuts.add(new DrawerContainer(getString(R.string.drawer_pictures), R.drawable.ic_card_picture, newPath, mFileManagerLocal));	
		
		newPath =  getDevicePath(BrowsingDevice.Internal_sd_card) + "/Movies";		
		mDrawerShortcuts.add(new DrawerContainer(getString(R.string.drawer_movies), R.drawable.ic_card_movie, newPath, mFileManagerLocal));	
		
		newPath =  getDevicePath(BrowsingDevice.Internal_sd_card) + "/Music";		
		mDrawerShortcuts.add(new DrawerContainer(getString(R.string.drawer_music), R.drawable.ic_card_music, newPath, mFileManagerLocal));	
	}

	/**
	 * On every resume, the first one included, the Dropbox backend is given the chance to finish
	 * its login.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mFileManagerDropbox.finishLogin();
	}

	/**
	 * Any OK result, whatever its request code, is taken as the tree URI granted for the document
	 * backend.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		if (resultCode == Activity.RESULT_OK) {
			Uri treeUri = resultData.getData();
			((FileManagerLocalDocument2) mFileManagerLocalDocumentEngine2).setRootUri(treeUri);
			// The open page is reloaded so it reflects the newly granted root.
			if (mCurrentFileUi!=null) {
				mCurrentFileUi.refresh();	
			}
		}
	}

	/**
	 * Online means an active network exists and reports itself connected; with showDialog set, an
	 * offline check also queues the retry dialog.
	 */
	@Override
	public boolean isNetworkAvailable(boolean showDialog) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		boolean isOnline = ((activeNetworkInfo != null) && (activeNetworkInfo
				.isConnected()));
		// Login also runs on the file managers' worker threads, so the dialog is shown on the UI
		// thread.
		if (!isOnline && showDialog) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					launchNoInternetDialog();
				}
			});
		}
		// Returned at once; the dialog is only queued and does not delay the answer.
		return isOnline;
	}

	@Override
	public void refreshFileFragment() {
		if (mCurrentFileUi!=null) {
			mCurrentFileUi.refresh();
		}
	}

	/**
	 * Landing and folder pages are reached by moving the pager; Parking and Settings are added
	 * over it in fragmentContainer with a back stack entry, which onBackPressed later pops.
	 */
	@Override
	public void launchFragment(FragmentID fragmentID) {
		// Saved so closing Settings can return to the layout shown before it.
		mPreviousFragment = mCurrentFragment;
		mCurrentFragment = fragmentID;
		switch (fragmentID) {
		case LandingPageID: {
			mViewPager.setCurrentItem(0);
			setLayoutForFragment(FragmentID.LandingPageID, true);
		}
			break;
		case FileManagerID: {
			mViewPager.setCurrentItem(1);
			setLayoutForFragment(FragmentID.FileManagerID, true);
		}
			break;
		case ParkingID: {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
			// The clipboard fragment is given the activity's own container, not a copy made here.
			ParkingFragment park = ParkingFragment.newInstance(mParkedItems);
			ft.add(R.id.fragmentContainer, park)
					.setCustomAnimations(R.anim.anim_down, R.anim.anim_up,
							R.anim.anim_down, R.anim.anim_up).show(park)
					.addToBackStack(null).commit();
			setLayoutForFragment(FragmentID.ParkingID, true);
			// The page under the overlay drops its selection view.
			restoreViewOfFileManagerPage(mViewPager.getCurrentItem());
		}
			break;
		case SettingsID: {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
			SettingsFragment set = SettingsFragment.newInstance();
			ft.add(R.id.fragmentContainer, set).show(set).addToBackStack(null)
					.commit();
			setLayoutForFragment(FragmentID.SettingsID, true);
		}
			break;
		default:
			// fragment is not recognized - do nothing			
			break;
		}
	}

	/**
	 * Acts only while the clipboard or stats overlay is up; otherwise back would move the pager
	 * instead.
	 */
	@Override
	public void unLaunchLastFragment() {
		if (mParkingActive || mDeviceStatsActive)
			onBackPressed();
	}

	/**
	 * Shows storage statistics for a device as an overlay; mStats is kept so back can stop its
	 * collecting.
	 */
	@Override
	public void launchDeviceStats(BrowsingDevice device) {
		// getDevicePath gives an empty string for devices other than the two storages.
		mStats = DeviceStatsFragment.newInstance(getDevicePath(device));
		mStats.setLocalFileManager((FileManagerLocal)mFileManagerLocal);
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragmentContainer, mStats)
				.setCustomAnimations(R.anim.anim_down, R.anim.anim_up,
						R.anim.anim_down, R.anim.anim_up).show(mStats)
				.addToBackStack(null).commit();
		// The title is set after this call because setLayoutForFragment clears it.
		setLayoutForFragment(FragmentID.DeviceStatsID, true);

		String deviceTitle = getString(R.string.stats_title_internal);
		if (device == BrowsingDevice.External_sd_card) {
			deviceTitle = getString(R.string.stats_title_external);
		}

		getSupportActionBar().setTitle(deviceTitle);
	}

	/**
	 * A non-negative preScreenIndex jumps straight to that landing page; otherwise the path is
	 * shown in the pager, after switching backend when fm is given.
	 */
	@Override
	public void loadPath(int preScreenIndex, List<String> newPath, FileManager fm) {
		List<String> newAdjustedPath = newPath;
		if (preScreenIndex >= 0) {
			mViewPager.setCurrentItem(preScreenIndex);
			mLowerToolBarFragment.setCurrentPath(null, preScreenIndex);
		} else {
			if (fm != null) {
				mFileManager.setFileManager(fm);
			}
			// On the favorites page the path is cut into two entries: the parent joined into a
			// string as base path, then the last segment. [p0,p1,p2] gives [string of p0,p1 ; p2];
			// [p0] gives ["/", p0]; an empty list gives ["/"].
			if (isFavoriteMainPage()) {			
				newAdjustedPath = new ArrayList<String>();	
				String basePath = "/";
				if (newPath.size()>1) {
					basePath = FileItem.convertPathToString(newPath.subList(0, newPath.size()-1));
				}
				mFileManager.setBasePath(basePath);
				newAdjustedPath.add(basePath);
				if (newPath.size()>0) {
					newAdjustedPath.add(newPath.get(newPath.size()-1));	
				}
				
			} 
			// Outside Cloud a null path resets all history and restarts from the backend's base
			// path; in Cloud the null reaches the adapter, which returns the cloud landing
			// position.
			if (newAdjustedPath == null && mCurrentBrowsingDevice!=BrowsingDevice.Cloud) {
				mViewPagerAdapter.clearAllPaths();
				mLowerToolBarFragment.clearPath();
				newAdjustedPath = new ArrayList<String>();
				newAdjustedPath.add(mFileManager.getBasePath());
			}
			// The adapter returns the pager position of the entry, which becomes the current page
			// and the toolbar's path.
			int index = mViewPagerAdapter.loadPath(newAdjustedPath);
			if (index >= 0) {
				mViewPager.setCurrentItem(index);
				mLowerToolBarFragment.setCurrentPath(newAdjustedPath, index);
			}
		}
	}

	/**
	 * The action mode starts only when leaving NormalState; setMode then triggers a menu rebuild
	 * for the new state.
	 */
	@Override
	public void setActionBarState(ActionBarState state) {
		if (mStateUi == ActionBarState.NormalState
				&& state != mStateUi) {
			startActionMode();
		}
		setMode(state);
	}

	/**
	 * Maps the two known names to their backends; any other name gives null.
	 */
	@Override
	public FileManager getSpecificFileManager(String fileManagerName) {
		return fileManagerName.equals(FM_LOCAL) ? mFileManagerLocal
				: fileManagerName.equals(FM_DROPBOX) ? mFileManagerDropbox
						: null;
	}

	/**
	 * Matches by identity, so favorites, the document backend and the wrapper all give null.
	 */
	@Override
	public String getNameSpecificFileManager(FileManager fileManager) {

		return fileManager == mFileManagerLocal ? FM_LOCAL
				: fileManager == mFileManagerDropbox ? FM_DROPBOX
						: null;
	}

	/**
	 * Each device change resets mPreScreens to 1 and clears all path history before a backend is
	 * picked, so no folder pages from the old device remain.
	 */
	@Override
	public void setBrowsingDevice(BrowsingDevice device) {
		mCurrentBrowsingDevice = device;
		mPreScreens = 1;
		mViewPagerAdapter.removeUnvalidPathHistory(0);
		switch (mCurrentBrowsingDevice) {
		case Internal_sd_card:
			mFileManager.setFileManager(mFileManagerLocal);
			mFileManager.setBasePath(getDevicePath(device));
			break;
		case External_sd_card:			
			// External storage asks for the tree grant again if still needed, but switches backend
			// either way.
			if (mFileManagerLocalDocumentEngine2.needUserPermissionRequest()) {
				mFileManagerLocalDocumentEngine2.askUserPermission();
			} 			
			mFileManager.setFileManager(mFileManagerLocalDocumentEngine2);
			mFileManager.setBasePath(getDevicePath(device));
			break;
		case Favorites:
			mFileManager.setFileManager(mFileManagerFavorites);
			break;
		case Cloud:			
			// This first notify runs with mPreScreens still at 1; the one at the end runs after it
			// is raised to 2.
			mViewPagerAdapter.notifyDataSetChanged();
			mPreScreens = 2;
			// Cloud has no backend of its own; the wrapper is emptied until a cloud provider is
			// chosen.
			mFileManager.setFileManager(null);
			mLowerToolBarFragment.clearPath();
			break;
		case Dropbox:
			mPreScreens = 2;
			mFileManager.setFileManager(mFileManagerDropbox);
			mFileManager.setBasePath("/");
			// Dropbox keeps the cloud landing page at position 1, starts at "/" and begins login.
			mFileManagerDropbox.login();
			break;
		default:
			break;
		}
		// Makes the pager re-read getCount and getItemPosition after the history and page count
		// change.
		mViewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the storage roots from environment variables; getenv returns null when a variable is
	 * unset, and any other device maps to "".
	 */
	private String getDevicePath(BrowsingDevice device) {
		return device == BrowsingDevice.Internal_sd_card ? System
				.getenv("EXTERNAL_STORAGE")
				: device == BrowsingDevice.External_sd_card ? System
						.getenv("SECONDARY_STORAGE") : "";
	}

	/**
	 * True when at least one installed activity resolves the intent.
	 */
	@SuppressWarnings("unused")
	private boolean isIntentLaunchable(Intent intent) {
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(
				intent, 0);
		boolean isIntentSafe = activities.size() > 0;
		return isIntentSafe;
	}
	
	/**
	 * Callback for the one action mode; it inflates menu_filemanager_action and sets item
	 * visibility from mStateUi and the current page on each invalidate.
	 */
	private class MyActionMode implements ActionMode.Callback {

		/**
		 * Called again after each invalidate, so every visibility set here is worked out from
		 * scratch; the two dummy items start hidden.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			menu.findItem(R.id.action_dummy).setVisible(false);
			menu.findItem(R.id.action_dummy2).setVisible(false);
			if (mStateUi == ActionBarState.ActionState) {
				// Menu item 0 is taken as the clipboard item, and its icon shows the parked count.
				MenuItem park = menu.getItem(0);
				int iconId = R.drawable.ic_tb_clipboard_base_icon;
				// Counts 0 to 10 have their own icon; three parked files give ic_tb_clipboard_3,
				// and eleven or more give ic_tb_clipboard_10p.
				switch (mParkedItems.size()) {
				case 0:
					iconId = R.drawable.ic_tb_clipboard_base_icon;
					break;
				case 1:
					iconId = R.drawable.ic_tb_clipboard_1;
					break;
				case 2:
					iconId = R.drawable.ic_tb_clipboard_2;
					break;
				case 3:
					iconId = R.drawable.ic_tb_clipboard_3;
					break;
				case 4:
					iconId = R.drawable.ic_tb_clipboard_4;
					break;
				case 5:
					iconId = R.drawable.ic_tb_clipboard_5;
					break;
				case 6:
					iconId = R.drawable.ic_tb_clipboard_6;
					break;
				case 7:
					iconId = R.drawable.ic_tb_clipboard_7;
					break;
				case 8:
					iconId = R.drawable.ic_tb_clipboard_8;
					break;
				case 9:
					iconId = R.drawable.ic_tb_clipboard_9;
					break;
				case 10:
					iconId = R.drawable.ic_tb_clipboard_10;
					break;
				default:
					iconId = R.drawable.ic_tb_clipboard_10p;
					break;
				}
				park.setIcon(iconId);
				menu.findItem(R.id.action_delete).setVisible(false);
				menu.findItem(R.id.action_paste).setVisible(true);
				menu.findItem(R.id.action_paste).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.findItem(R.id.action_paste).setIcon(R.drawable.ic_tb_paste);
				menu.findItem(R.id.action_select_all).setVisible(false);
				menu.findItem(R.id.action_add_folder).setVisible(true);
				menu.findItem(R.id.action_bookmark).setVisible(true);
				menu.findItem(R.id.action_share).setVisible(true);
				menu.findItem(R.id.action_zip).setVisible(true);	
				// On the favorites list or a landing page only the clipboard icon stays, with the
				// dummy items shown as spacers.
				if (isFavoriteMainPage()||isLandingMainPage()||isLandingCloudPage()) {					
					menu.findItem(R.id.action_paste).setVisible(false);
					menu.findItem(R.id.action_add_folder).setVisible(false);
					menu.findItem(R.id.action_bookmark).setVisible(false);
					menu.findItem(R.id.action_share).setVisible(false);
					menu.findItem(R.id.action_zip).setVisible(false);
					menu.findItem(R.id.action_dummy).setVisible(true);
					menu.findItem(R.id.action_dummy2).setVisible(true);
				}
			} else if (mStateUi == ActionBarState.SelectionState) {
				// In selection the park item acts as copy-to-clipboard, hidden on the favorites
				// list.
				menu.findItem(R.id.action_park).setIcon(R.drawable.ic_tb_copy);
				menu.findItem(R.id.action_park).setVisible(true);
				if (isFavoriteMainPage()) {					
					menu.findItem(R.id.action_park).setVisible(false);
				}
				menu.findItem(R.id.action_delete).setVisible(true);
				menu.findItem(R.id.action_paste).setVisible(false);
				menu.findItem(R.id.action_select_all)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.findItem(R.id.action_select_all).setVisible(true);
				// With items already parked the icon becomes copy-plus and delete is hidden,
				// except on the favorites list where delete stays to remove favorites.
				if (mParkedItems.containsItems()||isFavoriteMainPage()) {
					if (!isFavoriteMainPage()) {
						menu.findItem(R.id.action_delete).setVisible(false);	
					}					
					menu.findItem(R.id.action_park)
							.setIcon(R.drawable.ic_tb_copy_plus);
					menu.findItem(R.id.action_dummy).setVisible(true);
					menu.findItem(R.id.action_add_folder).setVisible(false);
					menu.findItem(R.id.action_bookmark).setVisible(false);
					menu.findItem(R.id.action_share).setVisible(false);
					menu.findItem(R.id.action_zip).setVisible(false);
				}
				// Add folder is never offered while selecting.
				menu.findItem(R.id.action_add_folder).setVisible(false);

			}
			return true;
		}

		/**
		 * Runs when the user closes the mode or finish is called; the clipboard survives only if
		 * the mode ended during parking or selection.
		 */
		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			restoreViewOfFileManagerPage(mViewPager.getCurrentItem());
			if (mStateUi != ActionBarState.ParkingState
					&& mStateUi != ActionBarState.SelectionState)
				mParkedItems.clearParkedItems();
			// Cleared before anything below can restart a mode, so startActionMode will not see a
			// stale one.
			mSelectActionMode = null;
			// A selection closed from the bar restarts the clipboard mode when items remain; the 1
			// ms timer posts that to the UI thread so it runs after this callback returns.
			if (mStateUi == ActionBarState.SelectionState) {
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								checkToStartEditMode();
							}
						});
						// One run is all it does, so its thread ends here.
						timer.cancel();
					}
				}, 1);
			}
			// Set before the timer fires, so checkToStartEditMode then moves it on to ActionState.
			mStateUi = ActionBarState.NormalState;
			
			
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			MenuInflater inflater = actionMode.getMenuInflater();
			inflater.inflate(R.menu.menu_filemanager_action, menu);
			return true;
		}

		/**
		 * Each button handled here returns true, except bookmark and unknown ids.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode actionMode,
				MenuItem menuItem) {
			boolean handled = true;
			// A new operation clears any earlier stop, so its result handler will run.
			mStoppedOperation = false;
			switch (menuItem.getItemId()) {
			case R.id.action_add_folder:
				launchAddFolderDialog();
				break;
			// While selecting, park adds the chosen files to the clipboard and leaves selection;
			// in ActionState it opens the clipboard overlay.
			case R.id.action_park:
				if (mStateUi == ActionBarState.SelectionState) {
					if (mCurrentFileUi!=null) {
						// With nothing chosen a toast appears, and the break leaves the switch
						// before stopSelectionMode, so selection stays open.
						if (mCurrentFileUi.getSelectedCount() == 0) {
							Toast.makeText(MainActivity.this,
									getText(R.string.no_files_selected),
									Toast.LENGTH_SHORT).show();
							break;
						} else {
							String count = String.valueOf(mCurrentFileUi
									.getSelectedCount());
							mCurrentFileUi.addSelectedItemsToParking(mParkedItems);

							Toast.makeText(
									MainActivity.this,
									count
											+ " "
											+ getText(R.string.files_added_to_clipboard),
									Toast.LENGTH_SHORT).show();
						}
					}
					stopSelectionMode();
				} else if (mStateUi == ActionBarState.ActionState) {
					launchFragment(FragmentID.ParkingID);
				}
				break;

			case R.id.action_delete:
				if (mStateUi == ActionBarState.SelectionState) {
					// The chosen files go into a throwaway container, so deleting never touches
					// the clipboard.
					ParkingContainer temp = new ParkingContainer();
					if (mCurrentFileUi!=null) {
						mCurrentFileUi.addSelectedItemsToParking(temp);	
					}					
					launchDeleteDialog(temp);
				}
				break;
			case R.id.action_paste:
				launchCopyMoveDialog();
				break;
			case R.id.action_bookmark:
				launchAddToFavoritesDialog();
				handled = false;
				break;
			case R.id.action_select_all:
				mCurrentFileUi.selectAll();
				break;
			case R.id.action_share:
				launchShareDialog();
				break;
			case R.id.action_zip:
				launchZipDialog();
				break;
			default:
				handled = false;
			}
			return handled;
		}

	}

	/**
	 * Does nothing if a mode is already running, so repeated state changes keep one mode.
	 */
	private void startActionMode() {
		if (mSelectActionMode == null) {
			mSelectActionMode = startSupportActionMode(mSelectActionModeCallback);
		}
	}

	/**
	 * Whether or not a mode was running, the state ends as NormalState.
	 */
	private void stopActionMode() {
		if (mSelectActionMode != null) {
			mSelectActionMode.finish();
			mSelectActionMode = null;
		}
		mStateUi = ActionBarState.NormalState;

	}

	private void setMode(ActionBarState newState) {
		mStateUi = newState;
		// The rebuild only happens when a mode is running; otherwise the new state waits for the
		// next mode.
		if (mSelectActionMode != null)
			mSelectActionMode.invalidate();
	}

	/**
	 * Leaves selection: with parked items the bar falls back to ActionState, and with none the
	 * mode ends.
	 */
	public void stopSelectionMode() {
		restoreViewOfFileManagerPage(mViewPager.getCurrentItem());
		if (mParkedItems.containsItems()) {
			setMode(ActionBarState.ActionState);
		} else {
			setMode(ActionBarState.NormalState);
			stopActionMode();
		}
	}

	/**
	 * Pages 0..mPreScreens-1 are landing screens, and then comes one page per mPathsHistory entry.
	 * Entries are path lists whose index 0 is the base path, and a deeper entry is a longer list.
	 */
	private class ViewPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Live fragments keyed by pager position, so other code can reach a page without the
		 * pager.
		 */
		private final SparseArray<Fragment> mFragmentReferences = new SparseArray<Fragment>();
		private List<List<String>> mPathsHistory = new ArrayList<List<String>>();
		/**
		 * History index from which pages are rebuilt on the next notify: pages past mPreScreens -
		 * 1 + this index report POSITION_NONE.
		 */
		private int mFragmentRefreshPathIndex = 0;

		public ViewPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		/**
		 * Builds the fragment for a position: the home landing at 0; at 1 the favorites list under
		 * Favorites or the cloud landing when mPreScreens is 2; otherwise a folder page over the
		 * shared wrapper.
		 */
		@Override
		public Fragment getItem(int pos) {
			Fragment frag;
			// Clamped so landing positions don't index below 0; with mPreScreens 2, position 3
			// reads entry 1, and a missing entry leaves path null.
			int newPos = pos - mPreScreens;
			if (newPos < 0) {
				newPos = 0;
			}
			List<String> path = null;
			if (newPos < mPathsHistory.size()) {
				path = mPathsHistory.get(newPos);
			}
			switch (pos) {
			case 0:
				frag = LandingFragment.newInstance(LandingFragment.LandingScreens.LandingHome);
				break;
			default:
				// The favorites list gets its own wrapper, so swapping the shared backend cannot
				// change it.
				if (mCurrentBrowsingDevice == BrowsingDevice.Favorites && pos == 1) {
					FileManagerThreaded fmt = new FileManagerThreaded();
					fmt.setFileManager(mFileManagerFavorites);
					frag = FileManagerFragment.newInstance(fmt, path);
				} else if (pos == 1&&mPreScreens==2) {
					frag = LandingFragment.newInstance(LandingFragment.LandingScreens.LandingCloud);
				}
				else{				
					frag = FileManagerFragment.newInstance(mFileManager, path);	
				}				
			}
			// Recorded so getItemPosition and getFragment can find this page later.
			mFragmentReferences.put(pos, frag);
			return frag;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Dropped so getFragment reports no live page here.
			mFragmentReferences.remove(position);
		}

		/**
		 * One page per landing screen plus one per history entry; 1 landing page and 3 entries
		 * give 4 pages.
		 */
		@Override
		public int getCount() {
			return mPreScreens + mPathsHistory.size();
		}

		/**
		 * Finds the fragment's position by scanning keys 0 to size-1. Pages past the refresh index
		 * are rebuilt, earlier ones kept, and a fragment not found is rebuilt.
		 */
		@Override
		public int getItemPosition(Object item) {
			int result = POSITION_NONE;
			try {
				for (int i = 0; i < mFragmentReferences.size(); i++) {
					if (mFragmentReferences.get(i) == item) {
						// With mPreScreens 1 and refresh index 2, positions 0 to 2 stay and
						// position 3 onward is recreated.
						if (i > mFragmentRefreshPathIndex + (mPreScreens - 1)) {
							result = POSITION_NONE;
						} else {
							result = POSITION_UNCHANGED;
						}
						break;
					}
				}
			} catch (ClassCastException e) {
				result = POSITION_UNCHANGED;
			}
			return result;
		}

		/**
		 * Null when no live fragment sits at that position.
		 */
		public Fragment getFragment(int position) {
			return mFragmentReferences.get(position);
		}

		/**
		 * Returns the pager position for a path, adding it to the history when needed. History
		 * entries are kept in order of increasing length.
		 */
		public int loadPath(List<String> path) {
			int result;
			// A null path means the last landing screen: position 0, or the cloud landing at 1.
			if (path == null) {
				result = (mPreScreens - 1);
			} else {
				int historyIndex;
				// Any entry whose segments from index 1 differ from the path's is cut off together
				// with every deeper entry; the base at index 0 is not compared.
				for (historyIndex = 0; historyIndex < mPathsHistory.size(); historyIndex++) {
					for (int pathStringIndex = 1; pathStringIndex < path.size()
							&& pathStringIndex < mPathsHistory
									.get(historyIndex).size(); pathStringIndex++) {
						if (!path.get(pathStringIndex).equals(
								mPathsHistory.get(historyIndex).get(
										pathStringIndex))) {
							// After the cut the list is shorter, so the outer loop ends without
							// visiting removed entries.
							removeUnvalidPathHistory(historyIndex);
							break;
						}
					}
				}

				// Worked case: history [[b],[b,x]] and path [b,y] first become [[b]], then [b,y]
				// is appended and position mPreScreens + 1 is returned.
				int newPathSize = path.size();
				// A path longer than the deepest entry is appended, and only its new page is
				// rebuilt.
				if (mPathsHistory.size() == 0
						|| (mPathsHistory.size() > 0 && mPathsHistory
								.get(mPathsHistory.size() - 1).size() < newPathSize)) {
					mPathsHistory.add(path);
					mFragmentRefreshPathIndex = mPathsHistory.size() - 1;
				} else {
					// Otherwise it goes in after the last shorter entry, and pages from that spot
					// on are rebuilt.
					for (historyIndex = mPathsHistory.size() - 1; historyIndex >= 0; historyIndex--) {
						int pathSize = mPathsHistory.get(historyIndex).size();
						if (pathSize < newPathSize) {
							mPathsHistory.add(historyIndex + 1, path);
							mFragmentRefreshPathIndex = historyIndex;
							break;
						} else if (pathSize == newPathSize) {
							// A kept entry of equal length matches the path in every compared
							// segment, so its page is returned with no notify.
							return mPreScreens + historyIndex;
						} 
					}
				}
				notifyDataSetChanged();
				// indexOf compares lists by content, so the appended or inserted path is found by
				// value.
				result = mPathsHistory.indexOf(path) + mPreScreens;
			}
			return result;
		}

		/**
		 * Clears all folder pages, leaving only the landing screens.
		 */
		public void clearAllPaths() {
			removeUnvalidPathHistory(0);
			notifyDataSetChanged();
		}

		/**
		 * A landing position gives a negative index, whose exception is caught and turned into
		 * null.
		 */
		public List<String> getPath(int pos) {
			List<String> list = null;
			try {
				list = mPathsHistory.get(pos - mPreScreens);
			} catch (Exception e) {
			}
			return list;
		}

		/**
		 * Removes the entry equal to newPath in every segment, base included, and all deeper
		 * entries; with no match the history stays the same.
		 */
		private void removePathHistoryUntil(List<String> newPath) {
			for (int i = 0; i < mPathsHistory.size(); i++) {
				List<String> paths = mPathsHistory.get(i);
				if (paths.size() == newPath.size()) {
					boolean found = true;
					for (int j = 0; j < newPath.size(); j++) {
						if (!paths.get(j).equals(newPath.get(j))) {
							found = false;
							break;
						}
					}
					if (found) {
						removeUnvalidPathHistory(i);
						return;
					}
				}
			}
		}

		/**
		 * Removes every entry at index mark or above, so 0 clears all. The refresh index is then
		 * clamped to the last entry, or to 0 when empty.
		 */
		private void removeUnvalidPathHistory(int mark) {
			int count = 0;
			Iterator<List<String>> it = mPathsHistory.iterator();
			while (it.hasNext()) {
				it.next();
				if (count >= mark)
					it.remove();
				count++;
			}
			if (mFragmentRefreshPathIndex > mPathsHistory.size() - 1) {
				mFragmentRefreshPathIndex = mPathsHistory.size() - 1;
			}
			if (mFragmentRefreshPathIndex < 0) {
				mFragmentRefreshPathIndex = 0;
			}
		}
	}

	/**
	 * Lets fragments start the same confirmation as the action bar delete.
	 */
	@Override
	public void deleteFiles(ParkingContainer files) {
		launchDeleteDialog(files);
	}

	@Override
	public void renameFile(FileItem file) {
		launchRenameDialog(file);
	}

	/**
	 * Null both when no fragment is alive there and when the page is a landing screen and the cast
	 * fails.
	 */
	private FileManagerFragment getFileManagerFragment(int fragmentIndex) {
		FileManagerFragment fragment = null;
		try {
			fragment = (FileManagerFragment) mViewPagerAdapter
					.getFragment(fragmentIndex);
		} catch (ClassCastException e) {
		}
		return fragment;
	}

	/**
	 * Used to drop search or selection views on pages the user is leaving.
	 */
	private void restoreViewOfFileManagerPage(int fragmentIndex) {
		FileManagerFragment fragment = getFileManagerFragment(fragmentIndex);
		if (fragment != null)
			fragment.restoreView();
	}

	/**
	 * Visits every pager position, but only live folder pages reload.
	 */
	private void refreshAllFragments() {
		for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
			FileManagerFragment fragment = getFileManagerFragment(i);
			if (fragment != null)
				fragment.refresh();
		}
	}

	/**
	 * While selecting, gives a new container with the chosen files; otherwise gives the clipboard
	 * itself, so changes to the result change the clipboard.
	 */
	private ParkingContainer getCurrentStagedFiles() {
		ParkingContainer files = new ParkingContainer();
		if (mStateUi == ActionBarState.SelectionState) {
			mCurrentFileUi.addSelectedItemsToParking(files);
		} else {
			files = mParkedItems;
		}
		return files;
	}

	/**
	 * Position 1 under Favorites is the favorites list built in getItem.
	 */
	private boolean isFavoriteMainPage() {
		return mCurrentBrowsingDevice == BrowsingDevice.Favorites
				&& mCurrentPos == 1;
	}
	
	/**
	 * True on the home landing page.
	 */
	private boolean isLandingMainPage() {
		return mViewPager.getCurrentItem() == 0;
	}
	
	/**
	 * True only when the cloud landing page is on screen.
	 */
	private boolean isLandingCloudPage() {
		return mViewPager.getCurrentItem() == 1&&mPreScreens==2;
	}

	/**
	 * Creates a folder named in the dialog inside the current page's folder.
	 */
	private void launchAddFolderDialog() {
		if (mCurrentFileUi!=null) {
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.dialog_add_folder)
					.customView(R.layout.dialog_addfolder, false)
					.positiveText(R.string.dialog_ok)
					.negativeText(R.string.dialog_cancel)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							String currentDir = mCurrentFileUi.getPathString();
							EditText input = (EditText) dialog.getCustomView()
									.findViewById(R.id.dialog_edit_text);
							String newName = input.getText().toString();
							mCurrentFileUi.getFileManager().addFolder(currentDir,
									newName);
							// error() is read as soon as addFolder returns, with no polling,
							// unlike the other operations.
							if (mCurrentFileUi.getFileManager().error()) {
								Toast.makeText(MainActivity.this,
										getText(R.string.error_add_folder),
										Toast.LENGTH_SHORT).show();
							}
							mCurrentFileUi.refresh();

						}

						@Override
						public void onNegative(MaterialDialog dialog) {
						}
					}).show();
		}
	}

	/**
	 * Asks to delete files from the current page's backend. Files held in the cache get a
	 * three-way choice; the favorites list reads as removal.
	 */
	private void launchDeleteDialog(ParkingContainer files) {
		if (mCurrentFileUi!=null) {
			if (files.size() == 0) {
				Toast.makeText(MainActivity.this,
						getText(R.string.no_files_selected), Toast.LENGTH_SHORT)
						.show();
			} else {
				String deleteText = "";
				String deleteTitle = "";
				// Stays true only if every file has a cache entry; a single file without one picks
				// the plain dialog.
				boolean allincache = true;
				for (FileItem f : files.getParkedItems()) {
					if (f.cache == null) {
						allincache = false;
					}
				}
				// The number of files to be deleted, which need not be the clipboard's.
				int count = files.getParkedItems().size();
				deleteText = String.format(
						getString(R.string.dialog_delete_text),
						String.valueOf(count));
				// The text and title are chosen in order, so the favorites wording overrides the
				// cache wording, which overrides the default.
				if (allincache) {
					deleteText = String.format(
							getString(R.string.dialog_delete_cache_text),
							String.valueOf(count));
				}
				if (isFavoriteMainPage()) {
					deleteText = getString(R.string.dialog_delete_favorite_text);
				}

				deleteTitle = getString(R.string.dialog_delete);
				if (allincache) {
					deleteTitle = getString(R.string.dialog_delete_cache);
				}
				if (isFavoriteMainPage()) {
					deleteTitle = getString(R.string.dialog_remove);
				}

				// Keeps its own reference to the files so each button acts on the set shown in the
				// dialog.
				class DialogDeleteCallback extends
						MaterialDialog.ButtonCallback {
					private ParkingContainer mFiles;

					DialogDeleteCallback(ParkingContainer files) {
						mFiles = files;
					}

					/**
					 * Starts the removal, then polls. Each deleted folder has its pages cut from
					 * the toolbar and the pager right away, before the removal finishes.
					 */
					@Override
					public void onPositive(MaterialDialog dialog) {
						mCurrentFileUi.getFileManager().removeFiles(
								mFiles.getParkedItems());
						mCurrentOperation = Operation.deleteFiles;
						CheckToWaitForOperation(getString(R.string.action_delete));
						for (FileItem deletedFile : mFiles.getParkedItems()) {
							if (deletedFile.fileType == FileItem.FileType.FolderType) {
								List<String> deletePath = FileItem
										.convertPathFromStringToList(
												deletedFile.getPathAndName(),
												deletedFile.fm.getBasePath());
								mLowerToolBarFragment
										.removeFromPathUntil(deletePath);
								mViewPagerAdapter
										.removePathHistoryUntil(deletePath);
								mViewPagerAdapter.notifyDataSetChanged();
								// Read again because the notify above can rebuild the fragment on
								// the current page.
								mCurrentFileUi = getFileManagerFragment(mViewPager.getCurrentItem());
							}
						}
					}

					/**
					 * Negative drops the files from the cache only; Cancel is neutral so it
					 * triggers neither path.
					 */
					@Override
					public void onNegative(MaterialDialog dialog) {
						mCurrentFileUi.getFileManager().removeFilesFromCache(
								mFiles.getParkedItems());
						mCurrentOperation = Operation.deleteFiles;
						CheckToWaitForOperation(getString(R.string.action_delete));
					}
				}

				// Positive deletes from device and cloud, and negative deletes from the device
				// cache only.
				if (allincache) {
					new MaterialDialog.Builder(this)
							.title(deleteTitle)
							.content(deleteText)
							.positiveText(R.string.dialog_delete_cache_device_cloud)
							.negativeText(R.string.dialog_delete_cache_device)
							.neutralText(R.string.dialog_cancel)
							.callback(new DialogDeleteCallback(files)).show();
				} else {
					// Cancel is the neutral button here, since the callback's negative one removes
					// the files from the cache.
					new MaterialDialog.Builder(this)
							.title(deleteTitle)
							.content(deleteText)
							.positiveText(R.string.dialog_ok)
							.neutralText(R.string.dialog_cancel)
							.callback(new DialogDeleteCallback(files)).show();
				}
			}
		}
	}

	/**
	 * Renames one file; the field is filled with the name minus its extension and is fully
	 * selected on focus.
	 */
	private void launchRenameDialog(FileItem file) {
		if (mCurrentFileUi!=null) {
			class DialogRenameCallback extends MaterialDialog.ButtonCallback {
				private FileItem mFile;

				DialogRenameCallback(FileItem file) {
					mFile = file;
				}

				/**
				 * For files only, the old extension is appended when the new name has none or one
				 * longer than 6 characters: report on doc.pdf gives report.pdf, report.txt stays
				 * as typed, and a.longextension gives a.longextension.pdf.
				 */
				private String addExtentionIfNeeded(FileItem f, String newName) {
					String newExt = FileItem.getExtensionFromFile(newName);
					if (f.fileType != FileItem.FileType.FolderType
							&& (newExt.equals("") || newExt.length() > 6)) {
						newName = newName + "." + f.extension;
					}
					return newName;
				}

				@Override
				public void onPositive(MaterialDialog dialog) {
					EditText t = (EditText) dialog.getCustomView().findViewById(
							R.id.dialog_edit_text);
					String newName = t.getText().toString();
					newName = addExtentionIfNeeded(mFile, newName);
					mCurrentFileUi.getFileManager().renameFile(mFile, newName);
					mCurrentOperation = Operation.renameFiles;
					CheckToWaitForOperation(getString(R.string.action_rename));
				}
			}

			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.dialog_rename)
					.customView(R.layout.dialog_rename, false)
					.positiveText(R.string.dialog_ok)
					.negativeText(R.string.dialog_cancel)
					.callback(new DialogRenameCallback(file)).build();
			TextView text = (TextView) dialog.getCustomView().findViewById(
					R.id.dialog_edit_text);
			text.setText(file.getFileNameWithoutExtension());
			text.setSelectAllOnFocus(true);
			dialog.show();
		}
	}

	/**
	 * Sends the staged files to other apps: a selection is fetched at once, while clipboard files
	 * need a confirmation first.
	 */
	private void launchShareDialog() {
		if (mCurrentFileUi!=null) {
			if (getCurrentStagedFiles().getParkedItems().size() == 0) {
				Toast.makeText(MainActivity.this,
						getText(R.string.no_files_selected), Toast.LENGTH_SHORT)
						.show();
			} else if (mStateUi == ActionBarState.SelectionState) {
				// The manager fills mRetreivedFiles, and handleFinishShare builds the intent from
				// it once polling sees the manager idle.
				mCurrentFileUi.getFileManager().getFiles(
						getCurrentStagedFiles().getParkedItems(),
						mRetreivedFiles);
				// Shared once the files are retrieved, which can take a while.
				mCurrentOperation = Operation.shareFiles;
				CheckToWaitForOperation(getString(R.string.action_share));
			} else {
				new MaterialDialog.Builder(this)
						.title(R.string.dialog_share)
						.content(
								getText(R.string.dialog_share)
										+ " "
										+ String.valueOf(getCurrentStagedFiles()
												.size()) + " " + getText(R.string.dialog_share_text2))
						.positiveText(R.string.dialog_ok)
						.negativeText(R.string.dialog_cancel)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								mCurrentFileUi
										.getFileManager()
										.getFiles(
												getCurrentStagedFiles().getParkedItems(),
												mRetreivedFiles);
								mCurrentOperation = Operation.shareFiles;
								CheckToWaitForOperation(getString(R.string.action_share));
							}
						}).show();
			}
		}
	}

	/**
	 * Zips the staged files into the current page's folder; only the clipboard case shows announce
	 * text.
	 */
	private void launchZipDialog() {
		if (mCurrentFileUi!=null) {
			if (getCurrentStagedFiles().getParkedItems().size() == 0) {
				Toast.makeText(MainActivity.this,
						getText(R.string.no_files_selected), Toast.LENGTH_SHORT)
						.show();
			} else {
				String zipAnnounceText;
				if (mStateUi == ActionBarState.SelectionState) {
					zipAnnounceText = "";
				} else
					zipAnnounceText = (String) getText(R.string.dialog_zip_text2);
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.dialog_zip)
						.customView(R.layout.dialog_zip, false)
						.positiveText(R.string.dialog_ok)
						.negativeText(R.string.dialog_cancel)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								EditText t = (EditText) dialog.getCustomView()
										.findViewById(R.id.dialog_zip_edit_text);
								String newName = t.getText().toString();
								// .zip is appended unless the name already ends in zip in any
								// case: photos gives photos.zip, and A.ZIP stays.
								if (!FileItem.getExtensionFromFile(newName)
										.toLowerCase().equals("zip"))
									newName = newName + ".zip";
								mCurrentFileUi.getFileManager().zipFiles(
										getCurrentStagedFiles().getParkedItems(),
										mCurrentFileUi.getPathString(), newName);
								mCurrentOperation = Operation.zipFiles;
								CheckToWaitForOperation(getString(R.string.action_zip));
							}

							@Override
							public void onNegative(MaterialDialog dialog) {
							}
						}).build();
				TextView text = (TextView) dialog.getCustomView().findViewById(
						R.id.dialog_zip_text);
				text.setText(zipAnnounceText);
				dialog.show();
			}
		}
	}

	/**
	 * Move is positive, copy negative and cancel neutral; both take the clipboard's files into the
	 * current page's folder.
	 */
	private void launchCopyMoveDialog() {
		if (mCurrentFileUi!=null) {
			new MaterialDialog.Builder(this)
					.title(R.string.dialog_copymove)
					.content(
							String.format(
									getString(R.string.dialog_copymove_text),
									String.valueOf(getCurrentStagedFiles().size())))
					.positiveText(R.string.dialog_copymove_move)
					.neutralText(R.string.dialog_cancel)
					.negativeText(R.string.dialog_copymove_copy)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							String moveDir = mCurrentFileUi.getPathString();
							mCurrentFileUi.getFileManager().moveFiles(
									mParkedItems.getParkedItems(), moveDir);
							mCurrentOperation = Operation.moveFiles;
							CheckToWaitForOperation(getString(R.string.action_move));
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							String copyDir = mCurrentFileUi.getPathString();
							mCurrentFileUi.getFileManager().copyFiles(
									mParkedItems.getParkedItems(), copyDir);
							mCurrentOperation = Operation.copyFiles;
							CheckToWaitForOperation(getString(R.string.action_copy));
						}
					}).show();
		}
	}

	/**
	 * Adds the staged files to favorites; clipboard files need a confirmation, while a selection
	 * is added at once.
	 */
	public void launchAddToFavoritesDialog() {
		if (mCurrentFileUi!=null) {
			if (getCurrentStagedFiles().getParkedItems().size() == 0) {
				Toast.makeText(MainActivity.this,
						getText(R.string.no_files_selected), Toast.LENGTH_SHORT)
						.show();
			} else if (mStateUi != ActionBarState.SelectionState) {
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.landing_favorites)
						.content(getText(R.string.dialog_add_to_favorites))
						.positiveText(R.string.dialog_ok)
						.negativeText(R.string.dialog_cancel)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								addSelectedToFavorites();
								handleFinishAddFavorites();
							}

							@Override
							public void onNegative(MaterialDialog dialog) {
							}
						}).build();
				dialog.show();
			} else {
				addSelectedToFavorites();
				handleFinishAddFavorites();
			}
		}
	}

	/**
	 * Retry asks the shared wrapper to log in again, only when a file page is current.
	 */
	private void launchNoInternetDialog() {
		new MaterialDialog.Builder(this)
				.title(R.string.dialog_no_internet_title)
				.content(getText(R.string.dialog_no_internet_text))
				.positiveText(R.string.dialog_no_internet_retry)
				.negativeText(R.string.dialog_cancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						if (mCurrentFileUi!=null) {
							mFileManager.login();
						}
					}
				}).show();
	}

	/**
	 * The files are passed to the favorites backend, not to the current page's manager.
	 */
	private void addSelectedToFavorites() {
		((FileManagerFavorites) mFileManagerFavorites)
				.addToFavorites(getCurrentStagedFiles().getParkedItems());
	}

	private enum Operation {
		addFolder, renameFiles, deleteFiles, copyFiles, moveFiles, shareFiles, zipFiles, unzipFile, nothingToDo
	}

	/**
	 * Tells handleFinishOperation which result handler to run once the manager is idle.
	 */
	private Operation mCurrentOperation = Operation.nothingToDo;
	/**
	 * The poll step: each run calls CheckToWaitForOperation again until the manager is idle.
	 */
	private Runnable mRunnable = new Runnable() {
		// Later polls pass "-", but launchInProgressDialog keeps the first action text because the
		// dialog already exists then.
		private String message = "-";
		
		@Override
		public void run() {
			CheckToWaitForOperation(message);
		}
	};

	/**
	 * Poll loop on the UI thread. While the manager is busy it reposts itself after 150 ms and
	 * updates the dialog. Once the manager is idle it runs the finish handler and closes the
	 * dialog.
	 */
	public void CheckToWaitForOperation(String action) {
		if (mCurrentFileUi.getFileManager().isDoingStuff()) {
			// Scheduled before the dialog is built, so a cancel from the dialog can still remove
			// this pending run.
			mHandler.postDelayed(mRunnable, 150);		
			launchInProgressDialog(action);
			updateProgressDialog();
		} else {
			handleFinishOperation();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	/**
	 * Builds and shows the dialog only if none exists, so repeated polls reuse one dialog.
	 */
	private void launchInProgressDialog(String action) {
		if (mProgressDialog == null) {
			mProgressDialog = new MaterialDialog.Builder(this)
					.title(R.string.dialog_progress_wait)
					.customView(R.layout.dialog_download_progress, false)
					.negativeText(R.string.dialog_cancel)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onNegative(MaterialDialog dialog) {
							// Clears every pending post on mHandler, the poll among them, so the
							// loop stops and no finish handler runs.
							mHandler.removeCallbacksAndMessages(null);	
							mFileManagerDropbox.stopOperation();
							mFileManagerLocalDocumentEngine2.stopOperation();
							mFileManagerLocal.stopOperation();
							mFileManager.stopOperation();
							mProgressDialog = null;
							mCurrentOperation = Operation.nothingToDo;
						}
					}).build();
			mProgressDialog.show();
			// Only the Cancel button can close the dialog.
			mProgressDialog.setCanceledOnTouchOutside(false);
			TextView download = (TextView) mProgressDialog.getCustomView()
					.findViewById(R.id.dialog_download_text);
			mProgressAction = action;
			download.setText(action);
			ProgressBar progress = (ProgressBar) mProgressDialog
					.getCustomView().findViewById(
							R.id.dialog_download_progress);
			progress.setMax(100);
			TextView speed = (TextView) mProgressDialog.getCustomView()
					.findViewById(R.id.dialog_download_speed);
			speed.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates bar, count, time and file name on each poll; nothing changes until filesTotal is
	 * non-zero, which also avoids dividing by zero.
	 */
	private void updateProgressDialog() {
		WorkProgress workProgress = mCurrentFileUi.getFileManager()
				.getWorkProgress();
		if (workProgress.filesTotal != 0) {
			ProgressBar progress = (ProgressBar) mProgressDialog
					.getCustomView().findViewById(
							R.id.dialog_download_progress);
			TextView remaining = (TextView) mProgressDialog.getCustomView()
					.findViewById(R.id.dialog_download_remaining);
			// Whole files give the base percent, and the current file adds its share: 4 files with
			// 1 done and the current at 50 give 25 + 12 = 37.
			int progressFiles = workProgress.filesProgressed * 100
					/ workProgress.filesTotal;
			int progressCurrentFile = (int) (100.0 / workProgress.filesTotal * workProgress.currentFileProgress / 100.0);
			progress.setProgress(progressFiles + progressCurrentFile);
			remaining.setText(String.valueOf(workProgress.filesProgressed) + "/"
					+ String.valueOf(workProgress.filesTotal) + ": "
					+ calculateRemainingTime(workProgress));
			TextView download = (TextView) mProgressDialog.getCustomView()
					.findViewById(R.id.dialog_download_text);
			download.setText(mProgressAction + " : "
					+ workProgress.fileInProgress);
			// Current-file progress is raised by the increment each poll and stops advancing at 90
			// or more, so the bar keeps moving when no finer progress is reported.
			if (workProgress.currentFileProgress < 90) {
				workProgress.currentFileProgress += workProgress.currentFileIncrement;
			}
		}
	}

	/**
	 * Estimates the time left and formats it as minutes and seconds.
	 */
	private String calculateRemainingTime(WorkProgress w) {
		int secondsRemaining = 0;
		int minutesRemaining = 0;
		// Before any file finishes, only the current file counts: progress 40 with increment 2
		// gives 60 / 2 / 10 = 3 seconds.
		if (w.filesProgressed == 0) {
			secondsRemaining = (int) ((100.0 - w.currentFileProgress)
					/ w.currentFileIncrement / 10.0);
		} else {
			// Then the average is taken over finished files: 6000 ms for 2 files is 3000 ms each,
			// and 3 files left add 9 seconds before the current file's share.
			int averageTimePerFile = (int) (w.lastFinishedTimeMillis - w.startTimeMillis)
					/ w.filesProgressed;
			secondsRemaining = (w.filesTotal - w.filesProgressed)
					* averageTimePerFile / 1000;
			secondsRemaining += (int) ((100.0 - w.currentFileProgress)
					/ w.currentFileIncrement / 10.0);
		}
		// Minutes are split out only above 60, so 61 reads 1 min : 1 s while 60 reads 0 min : 60
		// s.
		if (secondsRemaining > 60) {
			minutesRemaining = secondsRemaining / 60;
			secondsRemaining = secondsRemaining % 60;
		}
		return String.format("%d min : %d s", minutesRemaining,
				secondsRemaining);
	}

	/**
	 * Filled by getFiles for sharing; a Vector, whose methods are synchronized.
	 */
	private List<FileItem> mRetreivedFiles = new Vector<FileItem>();

	private void handleFinishOperation() {
		// If the manager is still busy, nothing happens and the operation stays pending.
		if (mCurrentFileUi.getFileManager().isDoingStuff()) {
		} else {
			// A stopped operation skips its result handler, but the operation and the stop are
			// always reset once the manager is idle.
			if (!mStoppedOperation) {
				switch (mCurrentOperation) {
				case renameFiles:
					handleFinishRename();
					break;
				case deleteFiles:
					handleFinishDelete();
					break;
				case copyFiles:
					handleFinishCopy();
					break;
				case moveFiles:
					handleFinishMove();
					break;
				case shareFiles:
					handleFinishShare();
					break;
				case zipFiles:
					handleFinishZip();
					break;
				case unzipFile:
					handleFinishUnzip();
					break;
				default:
					break;
				}
			}

			// Reset even after a stop, so back stops treating an operation as running.
			mCurrentOperation = Operation.nothingToDo;
			mStoppedOperation = false;
		}
	}

	/**
	 * Reopens the action mode in ActionState whenever the clipboard holds items; used after
	 * overlays close, after a selection mode ends, and when a folder page is shown.
	 */
	private void checkToStartEditMode() {
		if (mParkedItems.containsItems()) {
			startActionMode();
			setMode(ActionBarState.ActionState);
		}
	}

	/**
	 * On success the selection ends and the page reloads; on error the selection stays for another
	 * try.
	 */
	private void handleFinishRename() {
		if (mCurrentFileUi.getFileManager().error()) {
			Toast.makeText(MainActivity.this,
					getText(R.string.error_rename_file), Toast.LENGTH_SHORT)
					.show();
		} else {
			stopSelectionMode();
			mCurrentFileUi.refresh();
		}
	}

	/**
	 * The selection ends and the page reloads even after an error.
	 */
	private void handleFinishDelete() {
		if (mCurrentFileUi.getFileManager().error()) {
			Toast.makeText(MainActivity.this,
					getText(R.string.error_remove_file), Toast.LENGTH_SHORT)
					.show();
		}
		stopSelectionMode();
		mCurrentFileUi.refresh();
	}

	/**
	 * Only a successful copy empties the clipboard; the page reloads either way.
	 */
	private void handleFinishCopy() {
		if (mCurrentFileUi.getFileManager().error()) {
			Toast.makeText(MainActivity.this,
					getText(R.string.error_copy_file), Toast.LENGTH_SHORT)
					.show();
		} else {
			mParkedItems.clearParkedItems();
			stopActionMode();
		}
		mCurrentFileUi.refresh();
	}

	/**
	 * Every live folder page reloads, since moved files can leave folders shown on other pages.
	 */
	private void handleFinishMove() {
		if (mCurrentFileUi.getFileManager().error()) {
			Toast.makeText(MainActivity.this,
					getText(R.string.error_move_file), Toast.LENGTH_SHORT)
					.show();
		} else {
			mParkedItems.clearParkedItems();
			stopActionMode();
		}
		refreshAllFragments();
	}

	/**
	 * Shares the fetched files as file URIs: one file goes with ACTION_SEND and a single stream,
	 * and any other count goes with ACTION_SEND_MULTIPLE and a list.
	 */
	private void handleFinishShare() {
		if (mCurrentFileUi.getFileManager().error()) {
			Toast.makeText(MainActivity.this,
					getText(R.string.error_share_file), Toast.LENGTH_SHORT)
					.show();
		} else {
			ArrayList<Uri> files = new ArrayList<Uri>();
			for (FileItem file : mRetreivedFiles) {
				Uri uri = Uri.fromFile(file.getFileDescriptor());
				files.add(uri);
			}

			Intent shareIntent = new Intent();
			if (files.size() == 1) {
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));
			} else {
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						files);
			}
			// One file goes with its own type; several, or one of an unknown type, with any.
			String type = files.size() == 1 ? FileItem.getAndroidMimeType(mRetreivedFiles.get(0).fileName) : null;
			shareIntent.setType(type != null ? type : "*/*");
			// Lets the receiving app read the URIs passed in the intent.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent,
					getText(R.string.dialog_share_dialog)));

			// After handing off, the clipboard is emptied and the action mode ends.
			mParkedItems.clearParkedItems();
			stopActionMode();
		}
	}

	private void handleFinishZip() {
		if (mCurrentFileUi.getFileManager().error()) {
			Toast.makeText(MainActivity.this, getText(R.string.error_zip_file),
					Toast.LENGTH_SHORT).show();
		} else {
			mParkedItems.clearParkedItems();
			stopActionMode();
			mCurrentFileUi.refresh();
		}
	}

	/**
	 * The unzip error toast also shows the manager's own error text.
	 */
	private void handleFinishUnzip() {
		if (mCurrentFileUi.getFileManager().error()) {
			Toast.makeText(MainActivity.this,
					getText(R.string.error_zip_file)
							+ mCurrentFileUi.getFileManager().getError(),
					Toast.LENGTH_SHORT).show();
		} else {
			mParkedItems.clearParkedItems();
			stopActionMode();
			mCurrentFileUi.refresh();
		}
	}

	/**
	 * Clears the clipboard even on the path without a confirmation. When browsing favorites, the
	 * list at position 1 reloads to show the new entries.
	 */
	private void handleFinishAddFavorites() {
		mParkedItems.clearParkedItems();
		stopActionMode();
		if (mCurrentBrowsingDevice == BrowsingDevice.Favorites) {
			FileManagerFragment favoritePage = getFileManagerFragment(1);
			if (favoritePage != null)
				favoritePage.refresh();
		}
	}

	/**
	 * Starts unzipping on the current page's manager, then polls like the other operations.
	 */
	@Override
	public void unzipFile(FileItem file) {
		mCurrentFileUi.getFileManager().unzipFile(file);
		mCurrentOperation = Operation.unzipFile;
		CheckToWaitForOperation(getString(R.string.action_unzip));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Back is handled in priority order: an open overlay, then Settings, then a running operation,
	 * then selection, then search, and last the pager, where page 0 exits.
	 */
	@Override
	public void onBackPressed() {
		if (mParkingActive || mDeviceStatsActive) {
			if (mDeviceStatsActive) {
				mStats.stopCollecting();
			}
			// Pops the clipboard or stats overlay and resets title and color, then reopens the
			// clipboard mode if items are parked.
			getSupportFragmentManager().popBackStack();
			getSupportActionBar().setTitle("");
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(
							R.color.smart_task_turquois)));
			checkToStartEditMode();
			mParkingActive = false;
			mDeviceStatsActive = false;
		} else {
			if (mCurrentFragment == FragmentID.SettingsID) {
				// The base class pops the Settings entry off the back stack, and the previous
				// fragment's layout is then restored.
				super.onBackPressed();
				mCurrentFragment = mPreviousFragment;
				setLayoutForFragment(mCurrentFragment, true);
			} else if (mCurrentOperation != Operation.nothingToDo) {
				// The operation is only asked to stop: polling goes on until the manager is idle,
				// and this flag then skips the result handler.
				mStoppedOperation = true;
				mCurrentFileUi.getFileManager().stopOperation();
				mFileManagerDropbox.stopOperation();
				mFileManagerLocal.stopOperation();
			} else if (mStateUi == ActionBarState.SelectionState) {
				stopSelectionMode();
			} else if (mCurrentFileUi != null && mCurrentFileUi.isInSearchMode()) {
				mCurrentFileUi.restoreView();
			} else {
				int currentItem = mViewPager.getCurrentItem();
				// Back walks one page toward the landing page, and at page 0 it leaves.
				if (currentItem == 0) {
					super.onBackPressed();
				} else {
					mViewPager.setCurrentItem(currentItem - 1);
				}
			}
		}
	}

	/**
	 * The drawer toggle sees the item first. Home goes to the landing page unless an overlay or
	 * Settings is up, where it acts as back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			// handled by the drawer toggle
		} else if (id == R.id.action_settings) {
			// nothing to do
		} else if (id == android.R.id.home) {
			if (!mParkingActive
					&& !mDeviceStatsActive
					&& mCurrentFragment != ActivityServiceLauncher.FragmentID.SettingsID) {
				mViewPager.setCurrentItem(0);
				setLayoutForFragment(ActivityServiceLauncher.FragmentID.LandingPageID, true);
			} else {
				onBackPressed();
			}
		} else {
			if (id == R.id.action_add_folder) {
				launchAddFolderDialog();
			} else if (id == R.id.action_refresh) {
				mCurrentFileUi.refresh();
			} else if (id == R.id.action_sort) {
				mCurrentFileUi.launchSortDialog();
			}
			// For these items the base class is consulted too, and its answer becomes the return
			// value.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Each call first resets the bar color, title and drawer indicator, then applies the given
	 * fragment's layout; changeBrowsingdevice decides whether the lower toolbar's device changes
	 * too.
	 */
	private void setLayoutForFragment(FragmentID fragmentID,
			Boolean changeBrowsingdevice) {
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.smart_task_turquois)));
		mLowerToolBarFragment.setPresScreens(mPreScreens);
		getSupportActionBar().setTitle("");
		if (mDrawerToggle!=null) {
			mDrawerToggle.setDrawerIndicatorEnabled(true);	
		}		
		switch (fragmentID) {
		case LandingPageID: {
			getSupportActionBar().setTitle(R.string.app_name);			
			if (changeBrowsingdevice)
				mLowerToolBarFragment.setBrowsingDevice(BrowsingDevice.LandingPage);
		}
			break;
		case LandingPageCloudID: {
			getSupportActionBar().setTitle(R.string.app_name);			
			if (changeBrowsingdevice)
				mLowerToolBarFragment.setBrowsingDevice(BrowsingDevice.Cloud);
		}
			break;
		case FileManagerID: {			
			// Showing a folder page reopens the clipboard mode if items are parked.
			checkToStartEditMode();
			if (changeBrowsingdevice)
				mLowerToolBarFragment.setBrowsingDevice(mCurrentBrowsingDevice);
			// Shows the deepest history entry's path, or null when the history is empty.
			mLowerToolBarFragment.setCurrentPath(mViewPagerAdapter.getPath(mViewPagerAdapter.getCount()-1), -1);
		}
			break;
		case ParkingID: {			
			// ParkingState is set before stopActionMode, so the destroy callback reached through
			// finish sees it and keeps the clipboard; stopActionMode then leaves the state at
			// NormalState.
			mStateUi = ActionBarState.ParkingState;
			getSupportActionBar().setTitle(getText(R.string.clipboard_content));
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(
							R.color.smart_task_turquois_darker)));
			stopActionMode();
			if (changeBrowsingdevice)
				mLowerToolBarFragment.setBrowsingDevice(mCurrentBrowsingDevice);
			mParkingActive = true;
		}
			break;
		case DeviceStatsID: {			
			if (changeBrowsingdevice)
				mLowerToolBarFragment.setBrowsingDevice(BrowsingDevice.LandingPage);
			mDeviceStatsActive = true;
		}
			break;
		case SettingsID: {			
			getSupportActionBar().setTitle(getString(R.string.settings));
			// Settings hides the drawer indicator, so home shows the arrow and acts as back.
			if (mDrawerToggle!=null) {
				mDrawerToggle.setDrawerIndicatorEnabled(false);	
			}
		}
			break;
		default:
			// nothing to change
			break;
		}
	}

	/**
	 * Shows drawer shortcuts as icon-and-label rows built from list_item_main_drawer.
	 */
	public class DrawerAdapter extends ArrayAdapter<DrawerContainer> {
		public DrawerAdapter(Context context, List<DrawerContainer> shortcuts) {
			super(context, 0, shortcuts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			DrawerContainer shortcut = getItem(position);
			ViewHolder viewHolder;
			// New rows get a holder in their tag; recycled rows reuse it and skip the view
			// lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_main_drawer, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.drawer_item_name);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.drawer_item_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.name.setText(shortcut.name);
			viewHolder.icon.setImageResource(shortcut.iconResourceId);

			return convertView;
		}

		private class ViewHolder {
			private TextView name;
			private ImageView icon;
		}

	}

	 /* The click listener for ListView in the navigation drawer */
	 private class DrawerItemClickListener implements ListView.OnItemClickListener {
		 /**
		  * A shortcut switches to internal storage, which clears the pager history, then loads the
		  * folder as a path relative to the storage root with the shortcut's backend, and closes
		  * the drawer.
		  */
		 @Override
		 public void onItemClick(AdapterView parent, View view, int position, long id) {
			 setBrowsingDevice(BrowsingDevice.Internal_sd_card);
			 
			 loadPath(-1, FileItem.convertPathFromStringToList(
					mDrawerShortcuts.get(position).path,
							getDevicePath(BrowsingDevice.Internal_sd_card)),
					mDrawerShortcuts.get(position).fm);
			 mDrawerLayout.closeDrawer(mDrawerPane);
		 }
	 }
}
