package com.tallelia;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class FileManagerFragment extends Fragment {

    // Private types.
    private enum FileManagerUiState {
        NormalUi,
        SelectionUi,
        SearchUi
    }

    private ProgressBar mProgressBar;
    private FileManager mFileManager;
    private Menu mMenu;
    private TextView mErrorBox;
    private SearchView mSearchView;
    private FileManagerCommon.Sort mCurrentSortType = FileManagerCommon.Sort.ByName;
    private ActivityServiceLauncher mParentActivity;

    // Store the directory listing here.
    private List<FileItem> mDirContent = new ArrayList<>();
    /**
     * The file manager writes listing results into this list while the UI reads it. It is never
     * bound to the adapter directly. Each poll copies it into mDirContent, so the grid only
     * changes when the adapter is notified.
     */
    private List<FileItem> mDirContentTemp = Collections.synchronizedList(new ArrayList<FileItem>());
    private List<FileItem> mDirContentOld = new ArrayList<>();

    private List<FileItem> mSearchContent = new ArrayList<>();
    /**
     * The file manager fills this list with search results. Each poll copies it into
     * mSearchContent, the same way the listing is copied into mDirContent.
     */
    private List<FileItem> mSearchContentTemp = Collections.synchronizedList(new ArrayList<FileItem>());

    /**
     * This is passed to the file manager, which fills it with the opened or downloaded file. Code
     * here only ever reads element 0. An empty list after the manager stops being busy means
     * opening failed.
     */
    private List<FileItem> mOpenedFile = new Vector<FileItem>();
    /**
     * This is the list the adapter shows. It points at either mDirContent or mSearchContent, and
     * is reassigned rather than copied when switching between listing and search.
     */
    private List<FileItem> mListedFiles = mDirContent;
    private RecyclerView mRecyclerView;

    // State.
    private boolean mListingFiles = false;
    /**
     * Every polling runnable in this class is posted here, so they all run one after another on
     * the looper of the thread that created the fragment.
     */
    private Handler mHandler = new Handler();
    private String mCurrentPathString;
    private List<String> mCurrentPath;
    private String mSearchString;
    private FileItem mChoosenFile;
    private boolean mSimplifiedMenu;
    private MaterialDialog mDownloadProgressDialog;
    private String mDownloadProgressDialogText;
    /**
     * Starting at 0 means the first progress tick shows speed and remaining time immediately,
     * since elapsedRealtime is already past 0 + 1500.
     */
    private long mLastMeasuredTime = 0;
    private FileManagerUiState mState =  FileManagerUiState.NormalUi;
    /**
     * This is the index into mDirContentTemp from which checkThumbnails looks for new thumbnails.
     * Items before it are not notified again.
     */
    private int mlastUpdatedThumbnail = 0;

    /**
     * Create a new fragment and load its path.
     * @param fileManager The file manager to use.
     * @param path The path to load.
     * @return A new fragment showing the files.
     */
    static public FileManagerFragment newInstance(FileManager fileManager, List<String> path) {
        FileManagerFragment f = new FileManagerFragment();
        // setPath starts listing and polling right away, before any view exists. That is why
        // mProgressBar and mRecyclerView are null-checked everywhere.
        f.setFileManager(fileManager);
        f.setPath(path);
        return f;
    }

    /**
     * Setup the fragment on creation.
     * @param savedInstanceState The Bundle containing the activity's previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes. Its lists, file manager and state
        // stay as they are, and only the views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Create the view hierarchy.
     * @param inflater The inflater to use.
     * @param parent The parent view to insert this view to.
     * @param savedInstanceState The Bundle containing the activity's previously saved state.
     * @return The created view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filemanager, parent, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.landing_recyclerView);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(new RecyclerAdapter());
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mErrorBox = (TextView) v.findViewById(R.id.errorBox);

        if (mFileManager != null) {
            if (mFileManager.loginError()) {
                mErrorBox.setVisibility(View.VISIBLE);
                mErrorBox.setText(mFileManager.getLoginError());
            }
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        mMenu = menu;
        // Existing items are removed before inflating, so recreating the menu does not add the
        // file manager actions twice.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_filemanager, menu);
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        mSearchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because every text change has already
                // started a search.
                mSearchView.clearFocus();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                search(query);
                return true;
            }
        });

        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white));
        ImageView icon = (ImageView) mSearchView.findViewById(R.id.search_mag_icon);
        icon.setImageResource(R.drawable.ic_tb_search2);

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search view puts the directory listing back before
                        // stopping the search and restoring the full menu.
                        loadAndShowFileContent();
                        mFileManager.stopSearch();
                        setSimplifiedActionMenu(false);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding the search view counts as search mode even before any text is
                        // typed. The edit actions are hidden while it is open.
                        mState = FileManagerUiState.SearchUi;
                        setSimplifiedActionMenu(true);
                        return true;
                    }
                });

        // The simplified or full state is reapplied because the menu is rebuilt from XML with
        // every action visible.
        setSimplifiedActionMenu(mSimplifiedMenu);
    }

    public void setSimplifiedActionMenu(boolean simplified){
        mSimplifiedMenu = simplified;
        boolean visible = !mSimplifiedMenu;

        if (mMenu != null){
            MenuItem item = mMenu.findItem(R.id.action_add_folder);
            if (item != null)
                item.setVisible(visible);

            item = mMenu.findItem(R.id.action_refresh);
            if (item != null)
                item.setVisible(visible);

            item = mMenu.findItem(R.id.action_sort);
            if (item != null)
                item.setVisible(visible);
        }
    }

    /**
     * Connect to the parent activity when attached.
     * @param activity The parent activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActivityServiceLauncher, or this cast throws
        // ClassCastException.
        mParentActivity = (ActivityServiceLauncher) activity;
    }

    /**
     * Item is visible, but not active anymore.
     */
    public void onPause() {
        super.onPause();
    }

    /**
     * Item is no longer visible, stop refreshing the displayed content.
     */
    public void onStop() {
        super.onStop();
        // Only the listing poll is removed. Download, open-file, refresh and thumbnail polls keep
        // running.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Set the file manager to use.
     *
     * @param fileManager Filemanager to use.
     */
    public void setFileManager(FileManager fileManager) {
        mFileManager = fileManager;
    }

    /**
     * Get the file manager we are using.
     *
     * @return The file manager we are using.
     */
    public FileManager getFileManager() {
        return mFileManager;
    }

    /**
     * Set the path that we want to display.
     * @param newPath The new path that we want to display.
     */
    public void setPath(List<String> newPath) {

        // List existing files.
        mDirContentOld.clear();
        // The previous listing is kept so that thumbnails can be carried over by file name once
        // the new listing finishes. See mergeFileThumbnails.
        mDirContentOld.addAll(mDirContent);

        mCurrentPath = newPath;
        mCurrentPathString = FileItem.convertPathToString(newPath);

        // Start listing files.
        loadContentFromFileManager();

        // Start the timer showing the files.
        showContentOfFileManager();
    }

    /**
     * Return the current path in list form.
     * @return The current path in list form.
     */
    public List<String> getPath() {
        return mCurrentPath;
    }

    /**
     * Return the current path in string form.
     * @return The current path in string form.
     */
    public String getPathString() {
        return mCurrentPathString;
    }

    /**
     * Refresh the displayed files.
     */
    public void refresh() {
        if (mFileManager != null) {
            if (!mFileManager.loginError()) {
                mErrorBox.setVisibility(View.GONE);
            }
        }

        // A refresh is not started while the file manager is busy. It is retried every 50 ms until
        // the manager is idle.
        if (mFileManager.isDoingStuff()){
            mHandler.postDelayed(mRunnableRefresh, 50);
            return;
        }

        setPath(getPath());
    }

    /**
     * Open a new directory in the parent activity.
     * @param path The path to open.
     * @param fileManager The new file manager to use for the path.
     */
    public void openNewPath(List<String> path, FileManager fileManager) {
        String pathString = FileItem.convertPathToString(path);
        if (fileManager != null) {
            // A new path is opened only if the target manager can read it. Otherwise nothing is
            // loaded, and any error is read from this fragment's own manager.
            if (fileManager.testReadPath(pathString)) {
                mParentActivity.loadPath(-1, path, fileManager);
                return;
            }
        }

        // Display an error if required.
        if (mFileManager.error()) {
            if (getActivity() != null)
                Toast.makeText(getActivity().getApplicationContext(), mFileManager.getError(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Add the given files to the parking area, notify the user if the file
     * was already in there.
     * @param parkingContainer Files to add.
     */
    public void addSelectedItemsToParking(ParkingContainer parkingContainer) {
        RecyclerAdapter adapter = (RecyclerAdapter) mRecyclerView.getAdapter();
        List<FileItem> selectedItems = adapter.getSelectedItems();
        // A false result means the selected files were already parked, and the user is told so.
        if (!parkingContainer.addParkedItems(selectedItems)) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    getString(R.string.files_allready_in_clipboard),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public int getSelectedCount(){
        return ((RecyclerAdapter) mRecyclerView.getAdapter()).getSelectedItemCount();
    }

    /**
     * Start listing the files of the current path, and notify the user of errors.
     */
    private void loadContentFromFileManager() {
        // Display status.
        mListedFiles = mDirContent;
        mFileManager.listFilesInPath(mCurrentPathString, mDirContentTemp);
        mListingFiles = true;

        // Display an error if required.
        if (mFileManager.error()) {
            if (getActivity() != null)
                Toast.makeText(getActivity().getApplicationContext(), mFileManager.getError(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show the content that the datamanager has downloaded up to now.
     */
    private void showContentOfFileManager() {

        // This becomes true only on the first poll after listing or sorting has finished.
        // Thumbnail work then runs once, not on every tick.
        boolean updateUi = false;

        // While listing or searching, this method reschedules itself every 100 ms and shows
        // whatever results have arrived so far.
        if (mFileManager.stillListingFiles() || mFileManager.stillSearching()) {
            // Schedule the next call
            mHandler.postDelayed(mRunnable, 100);

            // Show progress.
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);

        } else {
            // mListingFiles is cleared here, so the finish branch below runs a single time per
            // listing.
            if (mListingFiles) {
                mListingFiles = false;
                updateUi = true;
            }
            // Stop progress.
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
        }

        // Grab a copy of the contents of listed files.
        mDirContent.clear();
        // Both displayed lists are refreshed from their temp lists on every tick, whichever one
        // the adapter is currently showing.
        mDirContent.addAll(mDirContentTemp);

        mSearchContent.clear();
        mSearchContent.addAll(mSearchContentTemp);

        if (mRecyclerView != null) {
            // Set as new content
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        // If the listing has just finished.
        if (updateUi) {
            // Create thumbnails
            mFileManager.generateThumbnails(mDirContent);

            // Merge new and the old directory contents fileitems thumbnails, then check them
            mergeFileThumbnails();
            // Merging runs before checking, so thumbnails carried over from the old listing are
            // notified on this first pass.
            checkThumbnails();

            // Display an error if required.
            if (mFileManager.error() && getActivity() != null) {
                Toast.makeText(
                    getActivity().getApplicationContext(),
                        "E!: " + mFileManager.getError(),
                        Toast.LENGTH_SHORT
                ).show();
            }

            // This resets the cursor after the first pass, so the next scheduled check rescans the
            // whole list for thumbnails generated since.
            mlastUpdatedThumbnail = 0;
        }
    }

    /**
     * If a new bitmap for a thumbnail has been generated,
     * call this method to prompt the recyclerview to use it.
     */
    private void checkThumbnails() {
        // This reschedules itself every 200 ms for as long as thumbnails are being generated.
        if (mFileManager.stillGeneratingThumbnails()) {
            mHandler.postDelayed(mRunnableCheckThumbnails, 200);
        }

        // Put the new thumbnails into the grid view.
        if (mRecyclerView != null) {
            // Positions are taken from mDirContentTemp and notified on the adapter as the same
            // positions.
            for (int i = mlastUpdatedThumbnail; i < mDirContentTemp.size(); i++) {
                if (mDirContentTemp.get(i).thumbnailFile != null) {
                    mRecyclerView.getAdapter().notifyItemChanged(i);
                    // The cursor moves to one past the last item that has a thumbnail. For
                    // example, if items 0, 1 and 4 have thumbnails, the next pass starts at 5.
                    mlastUpdatedThumbnail = i + 1;
                }
            }
        }
    }

    /**
     * Merge new and th old directory contents fileitems thumbnails
     */
    private void mergeFileThumbnails() {
        // This compares every new item with every old item by file name. With 100 new and 100 old
        // items that is up to 10,000 comparisons, and the first matching name wins.
        final int currentSize = mDirContent.size();
        for (int i = 0; i < currentSize; i++){
            final int oldSize = mDirContentOld.size();
            for (int j = 0; j < oldSize; j++){
                if (mDirContent.get(i).fileName.equals(mDirContentOld.get(j).fileName))
                {
                    mDirContent.get(i).thumbnail = mDirContentOld.get(j).thumbnail;
                    mDirContent.get(i).thumbnailFile = mDirContentOld.get(j).thumbnailFile;
                    break;
                }
            }
        }

        // The old listing is cleared, so the merge applies only once per setPath.
        mDirContentOld.clear();
    }

    /**
     * Called when a file is to be opened.
     */
    private void openUpFile() {
        // The file is launched only after the file manager finishes fetching it. Until then this
        // polls every 50 ms with the progress bar visible.
        if (mFileManager.isDoingStuff()) {
            // Perform a timer and do it again later.
            mHandler.postDelayed(mRunnableOpenFile, 50);

            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);

            return;
        }

        // Close progress.
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);

        // An empty list once the manager is idle means the fetch produced no file, so an error
        // toast is shown instead.
        if (mOpenedFile.size() > 0)
            launchFile(mOpenedFile.get(0));
        else
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    getString(R.string.error_opening_file),
                    Toast.LENGTH_SHORT
            ).show();

    }

    /**
     * Update the download progress dialog, and open the file once the download is done.
     */
    private void checkDownloadProgress() {
        // This polls every 50 ms while the download runs. The progress bar moves on every tick.
        if (mFileManager.isDoingStuff()) {
            // Perform a timer and do it again later.
            mHandler.postDelayed(mRunnableDownloadProgress, 50);
            // Progress is read from the chosen item's own manager, while the busy flag is read
            // from this fragment's manager.
            DownloadProgress progress = mChoosenFile.fm.getDownloadProgress();

            if (mDownloadProgressDialog != null && progress != null) {
                ProgressBar progressBar = (ProgressBar) mDownloadProgressDialog.getCustomView().findViewById(R.id.dialog_download_progress);
                TextView remaining = (TextView) mDownloadProgressDialog.getCustomView().findViewById(R.id.dialog_download_remaining);
                // The percentage fits the bar because its maximum is set to 100 when the dialog is
                // built.
                progressBar.setProgress(progress.progressPercentage);

                // Update the speed and remaining time at most every 1.5 seconds.
                long measureTime = SystemClock.elapsedRealtime();
                // elapsedRealtime is monotonic, so changes to the wall clock cannot stall or speed
                // up this 1.5 s throttle.
                if (measureTime > (mLastMeasuredTime + 1500)){
                    TextView speed = (TextView) mDownloadProgressDialog.getCustomView().findViewById(R.id.dialog_download_speed);
                    speed.setText(progress.downloadSpeed);
                    remaining.setText(getString(R.string.dialog_download_remaining) + progress.remainingTime);
                    mLastMeasuredTime = measureTime;
                }
            }
            return;
        }

        // The reference is cleared after dismissing, so the next download creates a fresh dialog.
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
            mDownloadProgressDialog = null;
        }

        // Display an error if required.
        if (mFileManager.error()) {
            Toast.makeText(getActivity().getApplicationContext(), mFileManager.getError(), Toast.LENGTH_SHORT).show();
        }

        if (mOpenedFile.size() > 0) {
            // A kept copy is already attached to the listed item (its cache), so redrawing shows
            // its card as cached. A later click on it then skips the download prompt, since that
            // prompt is shown only when cache is null.
            if (mRecyclerView != null)
                mRecyclerView.getAdapter().notifyDataSetChanged();

            launchFile(mOpenedFile.get(0));
        }
    }

    /**
     * Restore the ui from a selection or a searching state.
     */
    public void restoreView(){
        // Leaving selection mode clears every selection. Leaving search mode empties the query,
        // collapses the search view and brings back the directory listing.
        if (mState == FileManagerUiState.SelectionUi)
            unselectAll();
        else if (mState == FileManagerUiState.SearchUi){
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
            // Collapsing also fires the collapse listener, which reloads the listing and stops the
            // search once more.
            mMenu.findItem(R.id.action_search).collapseActionView();

            loadAndShowFileContent();
            mFileManager.stopSearch();
        }

        mState =  FileManagerUiState.NormalUi;
    }

    /**
     * True if ui is in search mode.
     * @return True if ui is in search mode.
     */
    public boolean isInSearchMode(){
        return mState == FileManagerUiState.SearchUi;
    }

    /**
     * Select all listed items.
     */
    public void selectAll(){
        RecyclerAdapter adapter = (RecyclerAdapter) mRecyclerView.getAdapter();
        adapter.selectAll();
    }

    /**
     * Unselect listed items.
     */
    private void unselectAll(){
        RecyclerAdapter adapter = (RecyclerAdapter) mRecyclerView.getAdapter();
        adapter.clearSelections();
        mState = FileManagerUiState.NormalUi;
    }

    /**
     * Prompt the GUI to reload all the files.
     */
    private void loadAndShowFileContent(){
        mListedFiles = mDirContent;
        showContentOfFileManager();
        mState = FileManagerUiState.NormalUi;
    }

    /**
     * A new search query has been catched, let's store it locally and behave like
     * list files, but show the search results instead of the directory content.
     * @param searchString The searchstring to use.
     */
    private void search(String searchString){
        // An empty query still counts as search mode, but it starts no search and leaves the
        // current list on screen.
        mState = FileManagerUiState.SearchUi;
        mSearchString = searchString;

        if(!searchString.equals("")) {
            mSearchContent.clear();
            // Any running search is stopped before a new one starts, so results from an older
            // query are not mixed into this one.
            mFileManager.stopSearch();
            // The search always starts from the manager's base path, not from the directory
            // currently shown.
            mFileManager.searchFilesInPath(mFileManager.getBasePath(), mSearchString, mSearchContentTemp);
            mListedFiles = mSearchContent;
            showContentOfFileManager();
        }
    }

    /**
     * Launches a dialog when a file is not locally cached.
     */
    private void launchConfirmDownloadDialog(){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_download_and_keep)
                .content(getText(R.string.dialog_download) + " [" + mChoosenFile.fileName + "] [" + mChoosenFile.fileSize + "] " + getString(R.string.dialog_download_text))
                .positiveText(R.string.dialog_download_to_device)
                .negativeText(R.string.dialog_download_once_from_cloud)
                .neutralText(R.string.dialog_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog){
                        // Remote managers are logged in before downloading. Positive keeps the
                        // file on the device; negative passes true for a one-time download.
                        if (mChoosenFile.fm.isRemoteSource() && !mChoosenFile.fm.isLogedIn())
                            mChoosenFile.fm.login();
                        mFileManager.downloadFileToCache(mChoosenFile, mOpenedFile, false);
                        launchDownloadProgressDialog();
                        checkDownloadProgress();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog){
                        if (mChoosenFile.fm.isRemoteSource() && !mChoosenFile.fm.isLogedIn())
                            mChoosenFile.fm.login();
                        mFileManager.downloadFileToCache(mChoosenFile, mOpenedFile, true);
                        launchDownloadProgressDialog();
                        checkDownloadProgress();
                    }
                }).show();
    }

    /**
     * Create the download progress dialog, if not allready active.
     */
    private void launchDownloadProgressDialog(){
        // This text is rebuilt on every call, but it is only written into the dialog when a new
        // dialog is created.
        mDownloadProgressDialogText = getString(R.string.dialog_downloading) + " " + mChoosenFile.fileName + " [" + mChoosenFile.fileSize + "] " + getString(R.string.dialog_download_text) + ".";
        // At most one progress dialog exists. A second download while one is open reuses it.
        if (mDownloadProgressDialog == null) {
            mDownloadProgressDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.dialog_progress_wait)
                    .customView(R.layout.dialog_download_progress, false)
                    .negativeText(R.string.dialog_cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Cancelled, stop operation.
                            mHandler.removeCallbacksAndMessages(null);
                            // The null token removes every pending callback on mHandler, so
                            // listing, thumbnail and refresh polls stop as well as the download
                            // poll.
                            mFileManager.stopOperation();
                            // The reference is cleared so that the running poll, if it ran again,
                            // would not update a dismissed dialog.
                            mDownloadProgressDialog = null;
                        }
                    })
                    .build();

            mDownloadProgressDialog.show();

            // Make the dialog not cancelable by touching outside of it.
            mDownloadProgressDialog.setCanceledOnTouchOutside(false);
            // The custom view exists only after build, which is why these lookups come after show.
            TextView download = (TextView) mDownloadProgressDialog.getCustomView().findViewById(R.id.dialog_download_text);
            download.setText(mDownloadProgressDialogText);
            ProgressBar progressBar = (ProgressBar) mDownloadProgressDialog.getCustomView().findViewById(R.id.dialog_download_progress);
            progressBar.setMax(100);
        }
    }

    /**
     * Launch a sorting dialog and sort the files that way afterwards.
     */
    public void launchSortDialog(){
        final MaterialDialog sort = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_sort, false)
                .title(getString(R.string.dialog_sort_by))
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog){
                        mFileManager.downloadFileToCache(mChoosenFile, mOpenedFile, false);
                        launchDownloadProgressDialog();
                        checkDownloadProgress();
                    }
                }).build();

        sort.show();

        // Make action associated with clicking of radiobuttons
        List<Integer> radiobuttons = new ArrayList<>();
        radiobuttons.add(R.id.radio_sort_by_name);
        radiobuttons.add(R.id.radio_sort_by_size);
        radiobuttons.add(R.id.radio_sort_by_type);
        radiobuttons.add(R.id.radio_sort_by_last_modified);
        // Choosing a radio button applies that sort and closes the dialog at once, with no confirm
        // step.
        for (int butId : radiobuttons) {
            RadioButton but = (RadioButton) sort.getCustomView().findViewById(butId);
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Select the correct sorting and close dialog
                    onSortClicked(v);
                    sort.dismiss();
                }
            });
        }

        // Set the currently selected option
        for (int butId : radiobuttons){
            RadioButton but = (RadioButton) sort.getCustomView().findViewById(butId);
            // Exactly one button is checked: the one matching the current sort.
            but.setChecked(getSortButtonId(mCurrentSortType) == butId);
        }
    }

    /**
     * Returns the id of a radio button based on a sorting type.
     * @param sort The type of sorting to use.
     * @return The id of a radio button.
     */
    private int getSortButtonId(FileManagerCommon.Sort sort){
        // This is also the default, so any unmatched sort type maps to the name button.
        int ret = R.id.radio_sort_by_name;

        switch (sort){
            case ByName:
                ret = R.id.radio_sort_by_name;
                break;

            case BySize:
                ret = R.id.radio_sort_by_size;
                break;

            case ByType:
                ret = R.id.radio_sort_by_type;
                break;

            case ByLastModified:
                ret = R.id.radio_sort_by_last_modified;
                break;
        }

        return ret;
    }

    /**
     * Called when a sorting method is selected, start sorting the files.
     * @param view Clicked button.
     */
    private void onSortClicked(View view) {
        // An unknown button id keeps the previous sort type, and the list is still re-sorted with
        // it.
        switch (view.getId()) {
            case R.id.radio_sort_by_name:
                mCurrentSortType = FileManagerCommon.Sort.ByName;
                break;

            case R.id.radio_sort_by_size:
                mCurrentSortType = FileManagerCommon.Sort.BySize;
                break;

            case R.id.radio_sort_by_type:
                mCurrentSortType = FileManagerCommon.Sort.ByType;
                break;

            case R.id.radio_sort_by_last_modified:
                mCurrentSortType = FileManagerCommon.Sort.ByLastModified;
                break;

            default:
                break;
        }

        // Sort and return.
        FileManagerCommon.sortFiles(mDirContentTemp, mCurrentSortType);
        // The sort is presented as a finished listing, so the next show pass notifies the grid and
        // regenerates thumbnails for the new order.
        mListingFiles = true;
        showContentOfFileManager();
        return;
    }

    /**
     * Launches a file using the OS, if possible. Zip files are unzipped instead.
     * @param fileItem The file to launch.
     */
    private void launchFile(FileItem fileItem) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        mOpenedFile.get(0).getPathAndName();

        // With no known MIME type the intent carries only the URI, and the chooser offers whatever
        // apps match it.
        final String mime = FileItem.getAndroidMimeType(fileItem.fileName);

        if (mime == null)
            intent.setData(fileItem.uri);
        else {
            // Zip archives never reach the chooser; the activity unzips them instead.
            if ("application/zip".equals(mime)){
                mParentActivity.unzipFile(fileItem);
                return;
            }

            intent.setDataAndType(fileItem.uri, mime);
        }

        final Intent chooser = Intent.createChooser(intent, "Open file with:");

        // If no app can handle the intent, or starting it fails, the file is silently not opened.
        try {
            startActivity(chooser);
        } catch (Exception e){
            // Ignore failures to start the chooser.
        }
    }

    /**
     * This runnable function will be called when the file manager needs to display new data.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            showContentOfFileManager();
        }
    };

    /**
     * This runnable function will be called when a file needs to be opened.
     */
    private Runnable mRunnableOpenFile = new Runnable() {
        @Override
        public void run() {
            openUpFile();
        }
    };

    /**
     * This runnable function will be called during downloading of files.
     */
    private Runnable mRunnableDownloadProgress = new Runnable() {
        @Override
        public void run() {
            checkDownloadProgress();
        }
    };

    /**
     * This runnable function will be called to retry a refresh while the file manager is busy.
     */
    private Runnable mRunnableRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * This runnable function will be called to check the thumbnails.
     */
    private Runnable mRunnableCheckThumbnails = new Runnable() {
        @Override
        public void run() {
            checkThumbnails();
        }
    };

    /**
     * Store each ListedFile item in the RecyclerView using a viewholder.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIconDevice;
        private ImageView mIcon;
        private ImageView mIconSetting;
        private ImageView mIconCloud;
        private TextView mFileSize;
        private TextView mFileName;
        private ImageView mThumbnail;
        private LinearLayout mThumbnailOverly;
        private FileItem mFileItem;
        private View mItemView;
        private RelativeLayout mBackgroundLayout;
        private CardView mCardview;
        public int mPosition;

        /**
         * The settings icon's tag holds this holder, so click handlers can find the item it
         * belongs to.
         */
        public RecyclerViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mIcon = (ImageView) itemView.findViewById(R.id.file_icon);
            mIconSetting = (ImageView) itemView.findViewById(R.id.file_settings_icon);
            mIconSetting.setTag(this);
            mFileName = (TextView) itemView.findViewById(R.id.file_name);
            mFileSize = (TextView) itemView.findViewById(R.id.file_size);
            mIconDevice = (ImageView) itemView.findViewById(R.id.file_device_icon);
            mIconCloud = (ImageView) itemView.findViewById(R.id.file_cloud_icon);
            mThumbnail = (ImageView) itemView.findViewById(R.id.thumbnailViewer);
            mThumbnailOverly = (LinearLayout) itemView.findViewById(R.id.thumbnailOverlay);
            mBackgroundLayout = (RelativeLayout) itemView.findViewById(R.id.file_background);
            mCardview = (CardView) itemView.findViewById(R.id.card_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap only toggles selection. Opening folders and files
                    // happens only in normal mode.
                    if (mState != FileManagerUiState.SelectionUi) {
                        // Open over to another file manager.
                        if (mFileItem.fileType == FileItem.FileType.FolderType) {
                            // Make new path.
                            List<String> newPath = FileItem.convertPathFromStringToList(mFileItem.path, mFileManager.getBasePath());
                            // The child path is the item's parent path, relative to the base path,
                            // plus its own name. It is opened with the item's own manager, which
                            // can differ from this fragment's.
                            newPath.add(mFileItem.fileName);
                            openNewPath(newPath, mFileItem.fm);
                        } else {
                            // Start downloading file.
                            mOpenedFile.clear();
                            if (mFileItem.fm != null) {
                                // An uncached file from a remote manager goes through the download
                                // prompt. Local or already cached files are fetched directly and
                                // opened once the manager is idle. Items with no manager do
                                // nothing.
                                if (mFileItem.fm.isRemoteSource() && (mFileItem.cache == null)) {
                                    mChoosenFile = mFileItem;
                                    launchConfirmDownloadDialog();
                                } else {
                                    mFileItem.fm.getFile(mFileItem, mOpenedFile);
                                    openUpFile();
                                }
                            }
                        }
                    } else
                        ((RecyclerAdapter) mRecyclerView.getAdapter()).toggleSelection(mPosition);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press always enters selection mode and toggles the pressed item, even
                    // when selection mode is already active.
                    mState = FileManagerUiState.SelectionUi;
                    mParentActivity.setActionBarState(ActionBarState.SelectionState);
                    ((RecyclerAdapter) mRecyclerView.getAdapter()).toggleSelection(mPosition);
                    return true;
                }
            });

            mIconSetting.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(getActivity(), mIconSetting);
                    //inflating menu from xml resource
                    if (mFileManager.getFileManagerName().equals("filemanagerFavorites")) {
                        // The favorites manager gets its own popup menu. It is recognized only by
                        // this exact name string.
                        popup.getMenuInflater().inflate(R.menu.menu_popup_filemanager_favorite, popup.getMenu());

                    } else {
                        popup.getMenuInflater().inflate(R.menu.menu_popup_filemanager, popup.getMenu());
                    }

                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.popup_rename) {
                                mParentActivity.renameFile(mListedFiles.get(mPosition));

                            } else if (item.getItemId() == R.id.popup_delete) {
                                ParkingContainer p = new ParkingContainer();
                                p.addFile(mListedFiles.get(mPosition));
                                mParentActivity.deleteFiles(p);

                            } else if (item.getItemId() == R.id.popup_details) {
                                final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                        .title(R.string.dialog_details)
                                        .customView(R.layout.dialog_details, false)
                                        .positiveText(R.string.dialog_ok)
                                        .build();

                                TextView detailsnamestitle = (TextView) dialog.getCustomView().findViewById(R.id.detailsname_title);
                                detailsnamestitle.setText(getString(R.string.dialog_details_text1));
                                TextView detailname = (TextView) dialog.getCustomView().findViewById(R.id.details_name);
                                detailname.setText(mFileItem.fileName);

                                TextView detailstitle = (TextView) dialog.getCustomView().findViewById(R.id.details_title);
                                detailstitle.setText(getString(R.string.dialog_details) + ":");
                                TextView detailsize = (TextView) dialog.getCustomView().findViewById(R.id.details_size);
                                detailsize.setText(getString(R.string.dialog_details_text2) + " " + mFileItem.fileSize);
                                TextView detailmod = (TextView) dialog.getCustomView().findViewById(R.id.details_lastmodified);
                                // lastModified is read as milliseconds since the epoch and
                                // formatted in the device's default locale and time zone.
                                detailmod.setText(getString(R.string.dialog_details_text3) + " " +  new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(mFileItem.lastModified)));

                                // Folders have no size, so the size row is removed from the
                                // dialog.
                                if (mFileItem.fileType == FileItem.FileType.FolderType) {
                                    LinearLayout parent = (LinearLayout) dialog.getCustomView().findViewById(R.id.details_layout);
                                    parent.removeView(dialog.getCustomView().findViewById(R.id.details_size_layout));
                                }

                                dialog.show();

                            } else if (item.getItemId() == R.id.popup_unzip) {
                                mParentActivity.unzipFile(mFileItem);
                            }

                            return true;
                        }
                    });

                    //displaying the popup
                    popup.show();
                }
            });
        }

        /**
         * Called by the RecyclerView to display data at the specified position.
         * @param pos               Position.
         * @param fileItem      Data.
         * @param selected          Is the item selected.
         */
        public void bindFileItem(int pos, FileItem fileItem, boolean selected) {
            // The position is stored for the click handlers, which use it for selection and to
            // look items up in mListedFiles.
            mPosition = pos;
            mFileItem  = fileItem;
            mFileName.setText(fileItem.fileName);

            // By default set the default folder labels.
            if (fileItem.fileType == FileItem.FileType.FolderType) {
                // The second line shows "folder", or else the extension and size. A relative path,
                // when set, replaces either one.
                mFileSize.setText(getString(R.string.file_folder));
            }

            // Otherwise show the size text if it has size.
            else if (fileItem.fileSize != null)
                mFileSize.setText(fileItem.extension.toUpperCase() + "\n" + fileItem.fileSize);

            // Show the relative path when it is available.
            if (fileItem.relativePath != null)
                mFileSize.setText(fileItem.relativePath);

            // Set correct picture for items, default, doc or folder etc.
            mIcon.setImageResource(FileItem.getResourceIdFromFileType(fileItem.fileType, isThumbNail(fileItem)));

            // Set color if selected.
            mItemView.setActivated(selected);

            // Display cached-not cached icon (cloud icon)
            if (fileItem.fm != null) {
                // The cloud badge appears only on remote files, not folders. It has four variants:
                // cached or not, crossed with thumbnail or plain card.
                if (fileItem.fm.isRemoteSource() && (fileItem.fileType != FileItem.FileType.FolderType)) {
                    mIconCloud.setVisibility(View.VISIBLE);
                    if (fileItem.cache != null) {
                        if (isThumbNail(fileItem)) {
                            mIconCloud.setImageResource(R.drawable.ic_card_thumbnail_drive_intern);
                        } else {
                            mIconCloud.setImageResource(R.drawable.ic_card_drive_cl_intern);
                        }
                    } else {
                        if (isThumbNail(fileItem)) {
                            mIconCloud.setImageResource(R.drawable.ic_dropbox_card_thumbnail_cloud);
                        } else {
                            mIconCloud.setImageResource(R.drawable.ic_card_drive_cl_cloud);
                        }
                    }
                } else {
                    mIconCloud.setVisibility(View.GONE);
                }
            } else {
                mIconCloud.setVisibility(View.GONE);
            }

            setThumbnailGuiConfiguration(fileItem);
        }

        /**
         * Return true the given file can be displayed as a thumbnail.
         * @param fileItem File item to check.
         * @return True the given file can be displayed as a thumbnail.
         */
        private boolean isThumbNail(FileItem fileItem){
            return fileItem.thumbnailFile != null;
        }

        /**
         * Set the GUI for the given item's display configuration, as a thumbnail or as a regular item.
         * @param fileItem File item to verify.
         */
        private void setThumbnailGuiConfiguration(FileItem fileItem){
            // Thumbnail and plain cards change the same views in opposite ways, so a recycled
            // holder must have every one of them reset here.
            boolean isThumbnail = isThumbNail(fileItem);
            if (isThumbnail){
                // Configure grid to not look like a regular icon. Only the file name stays visible.
                if (fileItem.fm != null) {
                    mIconDevice.setImageResource(fileItem.fm.getFileManagerThumbnailIcon());
                }

                mThumbnail.setVisibility(View.VISIBLE);
                mThumbnailOverly.setVisibility(View.VISIBLE);
                mFileName.setTextColor(getResources().getColor(R.color.white));
                mFileSize.setVisibility(View.GONE);
                mFileSize.setTextColor(getResources().getColor(R.color.white));
                mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.md_transparent));
                // On API 19 and below the card's background and elevation are also cleared in
                // thumbnail mode.
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT) {
                    mCardview.setCardBackgroundColor(getResources().getColor(R.color.transparent));
                }
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT) {
                    mCardview.setCardElevation(0);
                }
                mIconSetting.setImageResource(R.drawable.ic_card_thumbnail_menu);

                // The image is loaded from the thumbnail file's descriptor.
                Glide.with(getActivity())
                        .load(fileItem.thumbnailFile.getFileDescriptor())
                        .into(mThumbnail);
            } else {
                // Use the defaut grid layout.
                if (fileItem.fm != null) {
                    mIconDevice.setImageResource(fileItem.fm.getFileManagerIcon());
                }

                mThumbnail.setVisibility(View.GONE);
                mThumbnailOverly.setVisibility(View.GONE);
                mFileName.setTextColor(getResources().getColor(R.color.black));
                mFileSize.setVisibility(View.VISIBLE);
                mFileSize.setTextColor(getResources().getColor(R.color.black));
                mBackgroundLayout.setBackground(getResources().getDrawable(R.drawable.statelist_list_item_filemanager_upper));
                mIconSetting.setImageResource(R.drawable.ic_card_menu);
            }
        }
    }

    /**
     * The adapter takes care of most of the View - ViewHolder interaction. This adapter is used for the Recycler Views.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        /**
         * Selection is keyed by list position, not by file. Re-sorting or replacing the list keeps
         * the same positions selected.
         */
        private SparseBooleanArray mSelectedItems;

        public RecyclerAdapter() {
            mSelectedItems = new SparseBooleanArray();
        }
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_filemanager,
                    viewGroup, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder viewholder, int pos) {
            // Positions beyond the current list are skipped, in case the list has shrunk before
            // the grid caught up.
            if (pos < mListedFiles.size()) {
                FileItem fileItem = mListedFiles.get(pos);
                viewholder.bindFileItem(pos, fileItem, mSelectedItems.get(pos));
            }
        }

        @Override
        public int getItemCount() {
            return mListedFiles.size();
        }


        /**
         * Deselecting deletes the key instead of storing false, so the array's size always equals
         * the number of selected items. The method returns the new state.
         */
        public boolean toggleSelection(int position) {
            if (mSelectedItems.get(position, false))
                mSelectedItems.delete(position);
            else
                mSelectedItems.put(position, true);

            this.notifyItemChanged(position);
            return mSelectedItems.get(position);
        }


        public void clearSelections() {
            mSelectedItems.clear();
            this.notifyDataSetChanged();
        }

        /**
         * This selects every position in whichever list is currently shown, directory or search
         * results.
         */
        public void selectAll() {
            for (int i = 0; i < mListedFiles.size(); i++)
                mSelectedItems.put(i, true);

            this.notifyDataSetChanged();
        }

        /**
         * This count is correct because only true entries are ever stored.
         */
        public int getSelectedItemCount() {
            return mSelectedItems.size();
        }

        public List<FileItem> getSelectedItems() {
            List<FileItem> fileItems = new ArrayList<>(mSelectedItems.size());
            // Keys come back in ascending order, so the selected files are returned in display
            // order.
            for (int i = 0; i < mSelectedItems.size(); i++)
                fileItems.add(mListedFiles.get(mSelectedItems.keyAt(i)));

            return fileItems;
        }
    }
}
