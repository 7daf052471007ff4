/*
 * Shows storage figures for one device path: total and free space, read once through StatFs, and
 * per-category file counts and sizes that fill in while a background thread gathers them.
 * newInstance sets the path. setLocalFileManager then starts a thread in which the local file
 * manager writes sizes into mSizesTemp, and mKeepGoing is cleared when that call returns.
 * onCreateView reads the totals and starts collectUsage. The Handler reposts collectUsage every
 * 250 ms while the thread or the manager is busy, and each pass copies the shared map into mSizes
 * and updates the labels. setLocalFileManager must run before the view is created, because
 * collectUsage dereferences the manager.
 */
package com.tallelia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStatsFragment extends Fragment {
    private ActivityServiceLauncher mParentActivity;
    private TextView                mTotalSpace;
    private TextView                mDocs;
    private TextView                mPics;
    private TextView                mMovies;
    private TextView                mMusic;
    private String                  mDevicePath;
    private FileManagerLocal        mLocalFileManager;
    /**
     * Both maps are concurrent because the collection thread writes mSizesTemp while the UI thread
     * copies it. mSizes holds the copy that the labels are formatted from.
     */
    Map<String, Double>             mSizes = new ConcurrentHashMap<String, Double>();
    Map<String, Double>             mSizesTemp = new ConcurrentHashMap<String, Double>();
    /**
     * True from startCollectionData until collectFileSizes returns; collectUsage reads it on the
     * UI thread to decide whether to poll again.
     */
    private boolean                 mKeepGoing = false;
    /**
     * Bound to the looper of the thread that constructs the fragment. collectUsage touches views,
     * so that has to be the UI thread.
     */
    private Handler                 mHandler = new Handler(); 
    private Runnable                mRunnable = new Runnable() 
    {
        public void run() {
        	collectUsage();
        }
    };
    
    public DeviceStatsFragment () {
      
    }
    
    public static DeviceStatsFragment newInstance(String path) {
        DeviceStatsFragment f = new DeviceStatsFragment(); 
        f.setPath(path);
        return f;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the maps, the manager and the running
        // collection survive a rotation; only the views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_devicestats, parent, false);
    	// The dismiss button pops this fragment through the host activity.
    	TextView dismiss = (TextView)v.findViewById(R.id.parking_ok);
    	dismiss.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v) {
    			mParentActivity.unLaunchLastFragment();
    		}
    	});
    	mTotalSpace = (TextView)v.findViewById(R.id.stats_total);
    	mDocs = (TextView)v.findViewById(R.id.stats_docs);
    	mMovies = (TextView)v.findViewById(R.id.stats_movies);
    	mMusic = (TextView)v.findViewById(R.id.stats_music);
    	mPics = (TextView)v.findViewById(R.id.stats_pics);
    	// Totals are read only once here; only the category figures are polled.
    	readTotalUsage();
    	collectUsage();
        return v;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so only
        // menu_parking shows.
        menu.clear();                
        super.onCreateOptionsMenu(menu, inflater); 
        inflater.inflate(R.menu.menu_parking, menu);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActivityServiceLauncher, or this cast throws
        // ClassCastException.
        mParentActivity = (ActivityServiceLauncher)activity;
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        // Drops any pending poll so the runnable stops firing after the fragment stops; the
        // background collection thread keeps running.
        mHandler.removeCallbacks(mRunnable);
    }
    
    public void setPath(String path) {
    	mDevicePath = path;
    }
    
    public void setLocalFileManager(FileManagerLocal fileManager) {
    	mLocalFileManager = fileManager; 
    	startCollectionData();
    }
    
    private void startCollectionData() {
        // Set before the thread starts, so the first poll already waits for its figures.
        mKeepGoing  = true;
        new Thread(new Runnable() {
            public void run() {
            	mLocalFileManager.collectFileSizes(mDevicePath, mSizesTemp);
            	mKeepGoing = false;
            }
        }).start();
    }
    
    private void readTotalUsage() {
        StatFs stat = new StatFs(mDevicePath);
        // The block count is cast to double before the multiply, so the int product cannot
        // overflow. For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 / 1,073,741,824
        // ≈ 3.81GB.
        double gigTotal = ((double)stat.getBlockCount()*stat.getBlockSize())/(double)(1024*1024*1024);
        double gigFree = ((double)stat.getAvailableBlocks()*stat.getBlockSize())/(double)(1024*1024*1024);
        // Total goes on the first line and free space on the second.
        mTotalSpace.setText(String.format("%.2fGB\n%.2fGB", gigTotal, gigFree));        
    }

    // Shows the sizes gathered so far and polls again while the collection is still running
    private void collectUsage() {
    	if (mKeepGoing || mLocalFileManager.isDoingStuff()) {
            // Reschedules itself while the collection runs. The pass that runs after it stops
            // shows the final values.
            mHandler.postDelayed(mRunnable, 250);     	
    	}
    	// Nothing to show until the collection has seeded its keys.
    	if (mSizesTemp.isEmpty())
    		return;
    	mSizes.clear();
    	mSizes.putAll(mSizesTemp);
    	// Each label reads one count key and one size key. For example, docSize 2147483648 divided
    	// by 1073741824 shows as 2.00GB, and counts print with no decimals.
    	mDocs.setText(String.format("%.0f %s\n%.2fGB", mSizes.get("docCnt"), getString(R.string.stats_files),mSizes.get("docSize")/(double)(1024*1024*1024))); 
    	mPics.setText(String.format("%.0f %s\n%.2fGB", mSizes.get("picCnt"), getString(R.string.stats_files),mSizes.get("picSize")/(double)(1024*1024*1024))); 
    	mMusic.setText(String.format("%.0f %s\n%.2fGB", mSizes.get("musCnt"), getString(R.string.stats_files),mSizes.get("musSize")/(double)(1024*1024*1024))); 
    	mMovies.setText(String.format("%.0f %s\n%.2fGB", mSizes.get("movCnt"), getString(R.string.stats_files),mSizes.get("movSize")/(double)(1024*1024*1024))); 
    }

	public void stopCollecting() {
		// Polling continues for as long as isDoingStuff still reports true after this call.
		mLocalFileManager.stopOperation();
	}
    
}
