/*
 * Wraps another FileManager, given through setFileManager, and forwards each call to it, running
 * slow operations on new background threads so the caller returns at once. State flags and a
 * listing counter are raised before a thread starts and lowered when the wrapped call returns.
 * Callers poll isDoingStuff and the still* methods to learn when the output lists they passed have
 * been filled. For several operations the wrapped manager's useThreaded() decides between a
 * background thread and a direct call. Searches are serialized: a request that arrives while one
 * runs is stored and started when the running one ends.
 */
package com.tallelia;

import android.graphics.Bitmap;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileManagerThreaded implements FileManager {

    //-------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------
    private FileManager mFM;
    /**
     * Manager used by the running thumbnail thread, kept so later calls can stop it; null until
     * generateThumbnails first runs.
     */
    private FileManager mFMThumbnail;
    /**
     * Raised by each file operation before its work and lowered when the wrapped call returns;
     * isDoingStuff and stopOperation read it.
     */
    private boolean     mDoingSomething = false;
    /**
     * A counter rather than a flag, so overlapping listings stack: two calls give 2, one finishing
     * leaves 1, and stillListingFiles stays true until both have returned.
     */
    private final AtomicInteger mStillListing = new AtomicInteger();
    private boolean     mStillGeneratingThumbs = false;
    private boolean     mStillSearching = false;
    private boolean     mStopOperation;

    /**
     * Guards mNewSearchParams and mStillSearching between searchFilesInPath and the end of a
     * search thread.
     */
    private Lock mThreadLock = new ReentrantLock();

    //-------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------

    public FileManagerThreaded() {
        // Created up front so searchFilesInPath can store a pending request without a null check;
        // a null searchFilter means nothing is pending.
        mNewSearchParams = new SearchParams();
    }

    /**
     * Must be called before any method that dereferences mFM without a null check. Listing threads
     * capture the manager when they start, while the other threads read mFM only when they run.
     */
    public void setFileManager(FileManager fm) {
        mFM = fm;
    }

    //-------------------------------------------------------------------
    // FileManager methods
    //-------------------------------------------------------------------
    @Override
    public String getFileManagerName() {
        // The three getters return null or 0 when no manager is set yet, so they can be called
        // before setFileManager.
        return mFM == null? null : mFM.getFileManagerName();
    }

    @Override
    public int getFileManagerIcon() {
        return mFM == null? 0 : mFM.getFileManagerIcon();
    }

    @Override
    public int getFileManagerThumbnailIcon() {
        return mFM == null? 0 : mFM.getFileManagerThumbnailIcon();
    }

    @Override
    public boolean needUserPermissionRequest() {
        return mFM.needUserPermissionRequest();
    }

    @Override
    public void askUserPermission() {
        mFM.askUserPermission();
    }

    @Override
    public void login() {
        mFM.login();
    }

    @Override
    public void finishLogin() {
        mFM.finishLogin();
    }

    @Override
    public boolean loginError() {
        // Reports no login error when no manager is set.
        return mFM != null? mFM.loginError() : false;
    }

    @Override
    public String getLoginError() {
        return mFM.getLoginError();
    }

    @Override
    public void logout() {
        mFM.logout();
    }

    @Override
    public boolean isLogedIn() {
        return mFM.isLogedIn();
    }

    @Override
    public void clearLoginInformation() {
        mFM.clearLoginInformation();
    }

    @Override
    public void clearCache() {
        if (mFM != null) {
            mFM.clearCache();
        }
    }

    @Override
    public FileItem getCacheFile(FileItem file, String suffix) {
        // Not forwarded; always returns null.
        return null;
    }

    @Override
    public void checkFilesAreInCache(List<FileItem> fileListing) {
        mFM.checkFilesAreInCache(fileListing);
    }

    /**
     * Does nothing, so the wrapped manager is not given the activity through this wrapper.
     */
    @Override
    public void setParentActivity(ActionBarActivity activity) {
    }

    @Override
    public boolean useThreaded() {
        return mFM.useThreaded();
    }

    @Override
    public boolean isRemoteSource() {
        return mFM.isRemoteSource();
    }

    @Override
    public boolean testReadPath(String path) {
        return mFM.testReadPath(path);
    }

    @Override
    public void setBasePath(String basePath) {
        mFM.setBasePath(basePath);
    }

    @Override
    public String getBasePath() {
        // Returns "-" when no manager is set.
        return mFM == null? "-" : mFM.getBasePath();
    }

    @Override
    public void listFilesInPath(String path, final List<FileItem> fileListing) {
        // Incremented on the caller's thread before the thread starts, so a caller polling
        // stillListingFiles right after this returns already sees the listing in progress.
        mStillListing.incrementAndGet();
        // The wrapped manager fills fileListing on the background thread, so the caller should
        // read it only once stillListingFiles is false.
        new Thread(new RunTask3<FileManager, String, List<FileItem>>(mFM, path, fileListing) {
            @Override
            public void run() {
                mT1.listFilesInPath(mT2, mT3);
                mStillListing.decrementAndGet();
            }
        }).start();
    }

    @Override
    public boolean stillListingFiles() {
        return mStillListing.get() > 0;
    }

    /**
     * Carry call arguments into a Runnable as fields; as non-static inner classes, their anonymous
     * subclasses also reach the wrapper's fields such as mFM and the flags.
     */
    private abstract class RunTask1<T1> implements Runnable {
        protected T1 mT1;

        RunTask1(T1 t1) {
            mT1 = t1;
        }
    }

    private abstract class RunTask2<T1, T2> implements Runnable {
        protected T1 mT1;
        protected T2 mT2;

        RunTask2(T1 t1, T2 t2) {
            mT1 = t1;
            mT2 = t2;
        }
    }

    private abstract class RunTask3<T1, T2, T3> implements Runnable {
        protected T1 mT1;
        protected T2 mT2;
        protected T3 mT3;

        RunTask3(T1 t1, T2 t2, T3 t3) {
            mT1 = t1;
            mT2 = t2;
            mT3 = t3;
        }
    }

    @Override
    public void generateThumbnails(List<FileItem> fileListing) {
        // Generating thumbnails can take a very long time, so we need to do so
        // in a separate thread and pass a copy of the given list to avoid initializations issues.

        // Create new list copy
        final List<FileItem> filesListCopy = new ArrayList<FileItem>(fileListing);

        // A previous generation still running is stopped first. Its flag is then polled every 30
        // ms until its thread clears it; an exception from sleep ends the wait early.
        if (mStillGeneratingThumbs) {
            mFM.stopOperation();
            mFMThumbnail.stopOperation();
            try {
                while (mStillGeneratingThumbs) {
                    mFMThumbnail.stopOperation();
                    Thread.sleep(30);
                }
            } catch (Exception ex) {
            }
        }

        // Set before the thread starts, so a second call made before the thread runs still sees
        // generation in progress and has the manager to stop.
        mStillGeneratingThumbs = true;
        mFMThumbnail = mFM;
        // The thread works on the copy, so the caller can change its own list while thumbnails are
        // generated.
        new Thread(new RunTask1<List<FileItem>>(filesListCopy) {
            public void run() {
                mStillGeneratingThumbs = true;
                mFM.generateThumbnails(mT1);
                // Lowering the flag here is what releases the wait loop in a later
                // generateThumbnails call.
                mStillGeneratingThumbs = false;
            }
        }).start();
    }

    @Override
    public void generateThumbnail(FileItem file) {
    }

    @Override
    public Bitmap readThumbnail(FileItem file) {
        return null;
    }

    @Override
    public boolean stillGeneratingThumbnails() {
        return mStillGeneratingThumbs;
    }

    @Override
    public boolean isDoingStuff() {
        return mDoingSomething;
    }

    @Override
    public WorkProgress getWorkProgress() {
        return mFM.getWorkProgress();
    }

    @Override
    public void removeFilesFromCache(List<FileItem> files) {
        mFM.removeFilesFromCache(files);
    }

    @Override
    public void removeFileFromCache(FileItem file) {
        mFM.removeFileFromCache(file);
    }

    @Override
    public FileItem downloadFileToCache(FileItem file, List<FileItem> output, boolean temperary) {
        FileItem returnFile = null;
        mDoingSomething = true;
        // Threaded path: returns null at once and results reach output later. Direct path: clears
        // output and uses the wrapped getFile rather than downloadFileToCache, returning its file.
        if (mFM.useThreaded()) {
            new Thread(new RunTask3<FileItem, List<FileItem>, Boolean>(file, output, temperary) {
                public void run() {
                    mDoingSomething = true;
                    mFM.downloadFileToCache(mT1, mT2, mT3);
                    mDoingSomething = false;
                }
            }).start();
        } else {
            output.clear();
            returnFile = mFM.getFile(file, output);
            mDoingSomething = false;
        }

        return returnFile;
    }

    @Override
    public boolean error() {
        return mFM == null? false : mFM.error();
    }

    @Override
    public String getError() {
        return mFM.getError();
    }

    @Override
    public void stopOperation() {
        // Signals the wrapped and thumbnail managers, then blocks the caller in 30 ms steps until
        // the running file operation lowers mDoingSomething. It does not wait for listing,
        // thumbnails or searches, which keep their own flags.
        mStopOperation = true;
        mFM.stopOperation();
        // No thumbnail manager exists until thumbnails have been generated once
        if (mFMThumbnail != null) {
            mFMThumbnail.stopOperation();
        }
        try {
            while (isDoingStuff()) {
                Thread.sleep(30);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public DownloadProgress getDownloadProgress() {
        return mFM.getDownloadProgress();
    }

    @Override
    public FileItem getFile(FileItem file, List<FileItem> output) {
        // Returns null on both paths; the fetched file only reaches the caller through output.
        mDoingSomething = true;
        if (mFM.useThreaded()) {
            new Thread(new RunTask2<FileItem, List<FileItem>>(file, output) {
                public void run() {
                    mDoingSomething = true;
                    mFM.getFile(mT1, mT2);
                    mDoingSomething = false;
                }
            }).start();
        } else {
            mFM.getFile(file, output);
            mDoingSomething = false;
        }
        return null;
    }

    @Override
    public void getFiles(List<FileItem> files, List<FileItem> output) {
        // Only the direct path clears output first; the threaded path hands the list to the
        // wrapped manager as given.
        mDoingSomething = true;
        if (mFM.useThreaded()) {
            new Thread(new RunTask2<List<FileItem>, List<FileItem>>(files, output) {
                public void run() {
                    mDoingSomething = true;
                    mFM.getFiles(mT1, mT2);
                    mDoingSomething = false;
                }
            }).start();
        } else {
            output.clear();
            mFM.getFiles(files, output);
            mDoingSomething = false;
        }
    }

    @Override
    public void moveFiles(List<FileItem> files, final String moveDir) {
        // Always runs on a new thread, whatever useThreaded() reports; copyFiles, removeFiles,
        // zipFiles and unzipFile do the same.
        mDoingSomething = true;
        new Thread(new RunTask2<List<FileItem>, String>(files, moveDir) {
            public void run() {
                mDoingSomething = true;
                mFM.moveFiles(mT1, mT2);
                mDoingSomething = false;
            }
        }).start();
    }

    @Override
    public void copyFiles(List<FileItem> files, final String copyDir) {
        mDoingSomething = true;
        new Thread(new RunTask2<List<FileItem>, String>(files, copyDir) {
            public void run() {
                mDoingSomething = true;
                mFM.copyFiles(mT1, mT2);
                mDoingSomething = false;
            }
        }).start();
    }

    @Override
    public void addFolder(String currentPath, String newFolder) {
        mDoingSomething = true;
        if (mFM.useThreaded()) {
            Thread t = new Thread(new RunTask2<String, String>(currentPath, newFolder) {
                public void run() {
                    mDoingSomething = true;
                    mFM.addFolder(mT1, mT2);
                    mDoingSomething = false;
                }
            });
            // An interrupt ends the join early and returns before the folder exists.
            t.start();
            // Waited for, since the add folder dialog reads error() right after this call.
            try { t.join(); } catch (InterruptedException e) { }
        } else {
            mFM.addFolder(currentPath, newFolder);
            mDoingSomething = false;
        }
    }

    @Override
    public void removeFiles(List<FileItem> files) {
        mDoingSomething = true;

        // Same role as RunTask1, declared locally for this method.
        class RunTask implements Runnable {
            private List<FileItem> mFiles;

            RunTask(List<FileItem> files) {
                mFiles = files;
            }

            @Override
            public void run() {
                mDoingSomething = true;
                mFM.removeFiles(mFiles);
                mDoingSomething = false;
            }
        }

        Thread t = new Thread(new RunTask(files));
        t.start();
    }

    @Override
    public void removeFile(FileItem file) {
        // Forwarded on the caller's thread without raising mDoingSomething.
        mFM.removeFile(file);
    }

    @Override
    public void renameFile(FileItem file, String newName) {
        mDoingSomething = true;
        if (mFM.useThreaded()) {
            new Thread(new RunTask2<FileItem, String>(file, newName) {
                public void run() {
                    mDoingSomething = true;
                    mFM.renameFile(mT1, mT2);
                    mDoingSomething = false;
                }
            }).start();
        } else {
            mFM.renameFile(file, newName);
            mDoingSomething = false;
        }
    }

    @Override
    public void zipFiles(List<FileItem> files,
                         String createDir, String zipFileName) {
        mDoingSomething = true;
        new Thread(new RunTask3<List<FileItem>, String, String>(files, createDir, zipFileName) {
            public void run() {
                mDoingSomething = true;
                mFM.zipFiles(mT1, mT2, mT3);
                mDoingSomething = false;
            }
        }).start();
    }

    @Override
    public void unzipFile(final FileItem file) {
        mDoingSomething = true;
        new Thread(new RunTask1<FileItem>(file) {
            public void run() {
                mDoingSomething = true;
                mFM.unzipFile(mT1);
                mDoingSomething = false;
            }
        }).start();

    }

    @Override
    public void writeFile(FileItem newFile, byte[] data) {
        mDoingSomething = true;
        if (mFM.useThreaded()) {
            new Thread(new RunTask2<FileItem, byte[]>(newFile, data) {
                public void run() {
                    mDoingSomething = true;
                    mFM.writeFile(mT1, mT2);
                    mDoingSomething = false;
                }
            }).start();
        } else {
            mFM.writeFile(newFile, data);
            mDoingSomething = false;
        }
    }

    // Search for one filter at a time
    private class SearchParams {
        /**
         * Where the next search starts.
         */
        public String startPath;
        /**
         * Null or empty means no pending search.
         */
        public String searchFilter;
        /**
         * List the pending search will fill.
         */
        public List<FileItem> searchResults;
    }
    /**
     * Holds at most one pending request, and a newer one overwrites it. If "a", "ab" and "abc"
     * arrive during a running search, only "abc" runs next; the list given with "ab" is never
     * filled.
     */
    private SearchParams mNewSearchParams;

    @Override
    public void searchFilesInPath(String startPath, String searchFilter, List<FileItem> searchResults) {

        // While a search runs, the request is only stored. Its searchResults list is filled later,
        // by the search that starts once the stopped one returns. The lock is held over the check,
        // so a search that ends meanwhile cannot miss the stored request.
        mThreadLock.lock();
        if (mStillSearching) {
            // Save the new search filter and stop current search. When the search stops
            // the search thread starts a new search with the mNewSearchParams
            stopSearch();
            mNewSearchParams.startPath = startPath;
            mNewSearchParams.searchFilter = searchFilter;
            mNewSearchParams.searchResults = searchResults;
        } else {
            // Started under the lock, so mStillSearching is already true before another caller can
            // take the lock.
            startSearchInThread(startPath, searchFilter, searchResults);
        }
        mThreadLock.unlock();
    }

    private void startSearchInThread(final String startPath, final String searchFilter, final List<FileItem> searchResults) {

        // The find might take long so we need to do it in a separate thread.
        mStillSearching = true;
        // mStillSearching was raised on the caller's thread before this start, so stillSearching
        // is true as soon as searchFilesInPath returns, and the next request takes the queued
        // branch.
        new Thread(new RunTask3<String, String, List<FileItem>>(startPath, searchFilter, searchResults) {
            public void run() {
                mStillSearching = true;
                mFM.searchFilesInPath(mT1, mT2, mT3);

                // Checking the pending request and lowering the flag under the same lock leaves no
                // gap in which a new request could be stored but never run.
                mThreadLock.lock();
                // A pending request with an empty filter is not run, and the search state ends.
                if (mNewSearchParams.searchFilter != null && !mNewSearchParams.searchFilter.equals("")) {
                    // If we have a new filter then execute that search now!
                    startSearchInThread(mNewSearchParams.startPath,
                            mNewSearchParams.searchFilter, mNewSearchParams.searchResults);
                    // Cleared after the new thread has received the values as arguments; this
                    // marks the slot empty.
                    mNewSearchParams.searchFilter = null;
                } else {
                    // Lowered only when nothing is pending, so during a chained search
                    // stillSearching never reads false.
                    mStillSearching = false;
                }
                mThreadLock.unlock();
            }
        }).start();
    }

    @Override
    public boolean stillSearching() {
        return mStillSearching;
    }

    @Override
    public void stopSearch() {
        // Forwarded without waiting for the search thread to return.
        mFM.stopSearch();
    }
}
