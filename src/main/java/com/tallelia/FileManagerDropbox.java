/*
 * Connects the app's file browser to a Dropbox account and mirrors remote files into a local cache
 * on external storage. Login and finishLogin build the API session and keep the OAuth2 token in
 * shared preferences, and setParentActivity must run first because it supplies the activity, the
 * launcher and the cache folders. Listings come from Dropbox metadata and are matched against
 * cached copies by name and revision, which are stored in side files next to each cached copy.
 * Downloads, uploads, thumbnails and the zip workflow go through the injected local file manager
 * for disk work. Errors, the stop request and progress live in fields that a caller polls from
 * another thread.
 */
package com.tallelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerDropbox implements FileManager {
	final static public String PREFS_NAME = "TalleLiaDropbox";
	final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Suffix of the side file that stores a cached file's Dropbox revision, e.g. "a.txt" is paired
	 * with "a.txt.dropboxhash".
	 */
	final private static String HASH_FILE_EXTENSION = ".dropboxhash";

	/**
	 * True when no token was stored, so the interactive OAuth2 flow was started and finishLogin
	 * must save the new token.
	 */
	boolean mFullAuth = false;

	private ActivityServiceLauncher mServiceLauncher;
	private DropboxAPI<AndroidAuthSession> mDBApi;

	private String mBasePath;
	private String mLocalCacheDir;
	private String mLocalCacheTempDir;
	private FileManager mLocalFileManager;

	private boolean logedIn = false;
	private boolean mIternetConnectionAvailable = false;
	private String mLoginError;

	private WorkProgress mWorkProgress = new WorkProgress();
	private ActionBarActivity mParentActivity;

	private boolean mError = false;
	/**
	 * Set by stopOperation, and cleared by resetError and at the start of listFilesInPath; the
	 * loops check it between items or chunks.
	 */
	private boolean mStopOperation;
	private String mErrorString = " ";

	/**
	 * Called at the start of most operations, so the error and stop flags describe only the
	 * current operation.
	 */
	private void resetError() {
		mError = false;
		mStopOperation = false;
	}

	private void setError(String errorString) {
		mError = true;
		mErrorString = errorString;
	}

	private boolean mKeepSearching = false;

	private DownloadProgress mDownloadProgress = new DownloadProgress();
	/**
	 * Sliding window of recent speed samples in KB/s, capped at 15 entries and kept across
	 * downloads.
	 */
	private List<Integer> mDowmloadSpeeds = new ArrayList<Integer>();

	@Override
	public String getFileManagerName() {
		return "filemanagerDropbox";
	}

	@Override
	public int getFileManagerIcon() {
		return R.drawable.ic_card_drive_dropbox;
	}

	@Override
	public int getFileManagerThumbnailIcon() {
		return R.drawable.ic_card_thumbnail_drive_dropbox;
	}

	@Override
	public boolean needUserPermissionRequest() {
		return false;
	}

	@Override
	public void askUserPermission() {
	}

	@Override
	public void login() {
		// Only sets up the session; logedIn is set later by finishLogin after the user returns
		// from authentication.
		if (!logedIn) {
			mIternetConnectionAvailable = mServiceLauncher
					.isNetworkAvailable(true);
			if (!mIternetConnectionAvailable) {
				mLoginError = mParentActivity
						.getString(R.string.error_no_internet);
			} else {
				// We create a new AuthSession so that we can use the Dropbox
				// API.
				String token;
				SharedPreferences settings = mParentActivity
						.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// "-" marks that no token is stored, and that sends login through the full OAuth2
				// flow below.
				token = settings.getString("token", "-");
				AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
				AndroidAuthSession session;
				if (token.equals("-")) {
					mFullAuth = true;
					session = new AndroidAuthSession(appKeys);
				} else {
					mFullAuth = false;
					session = new AndroidAuthSession(appKeys, token);
				}
				mDBApi = new DropboxAPI<AndroidAuthSession>(session);

				if (mFullAuth) // Dont call this unless we are getting a new
								// token
					mDBApi.getSession().startOAuth2Authentication(
							mParentActivity);
				mIternetConnectionAvailable = true;
				mServiceLauncher.refreshFileFragment();
			}
		}

	}

	@Override
	public void finishLogin() {
		// Runs only when a session exists and Dropbox reports success, so calling it before login
		// or after a cancelled flow does nothing.
		if (!logedIn && mDBApi != null
				&& mDBApi.getSession().authenticationSuccessful()) {
			try {
				// Required to complete auth, sets the access token on the
				// session
				mDBApi.getSession().finishAuthentication();

				// A session built from a stored token already has that token saved, so only a new
				// one is written.
				if (mFullAuth) {
					String accessToken = mDBApi.getSession()
							.getOAuth2AccessToken();
					SharedPreferences settings = mParentActivity
							.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("token", accessToken);
					editor.commit();
				}

				logedIn = true;
				mIternetConnectionAvailable = true;
				mServiceLauncher.refreshFileFragment();
			} catch (IllegalStateException e) {
				Log.i("DbAuthLog", "Error authenticating", e);
			}
		}
	}

	@Override
	public boolean loginError() {
		// Reports the network state seen by the last login, not whether authentication itself
		// failed.
		return !mIternetConnectionAvailable;
	}

	@Override
	public String getLoginError() {
		return mLoginError;
	}

	@Override
	public void logout() {
		// Unlinking clears the session's credentials but leaves the stored token;
		// clearLoginInformation also removes that.
		if (logedIn) {
			// Remove credentials from the session
			mDBApi.getSession().unlink();
			logedIn = false;
		}
	}

	@Override
	public boolean isLogedIn() {
		return logedIn;
	}

	@Override
	public void clearLoginInformation() {
		logout();
		SharedPreferences settings = mParentActivity.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("token");
		editor.commit();
	}

	@Override
	public void clearCache() {
		FileItem cacheDir = new FileItem(new File(mLocalCacheDir),
				mLocalFileManager);
		// Removes the persistent cache first, then the temporary download folder, so both
		// downloaded copies and revision files are gone.
		mLocalFileManager.removeFile(cacheDir);
		cleanupTempCache();
	}

	@Override
	public FileItem getCacheFile(FileItem file, String suffix) {
		return null;
	}

	@Override
	public void checkFilesAreInCache(List<FileItem> listing) {
		if (listing.size() == 0)
			return;
		// Takes the folder from the first item, so every item in the listing is expected to share
		// that path.
		String basePath = listing.get(0).path;
		Map<String, FileItem> listedFilesInCache = listFilesInCache(basePath);
		Map<String, FileItem> thumbnailFiles = listThumbnails(basePath);

		List<String> listedFiles = new ArrayList<String>();
		for (FileItem remoteFile : listing) {
			if (mStopOperation)
				break;
			if (remoteFile.fileType != FileItem.FileType.FolderType) {
				remoteFile.fileType = FileItem.getMimeType(remoteFile.fileName);
			}
			// Only cached files that have a revision side file appear in this map, so a copy
			// without one is never attached.
			if (listedFilesInCache.containsKey(remoteFile.fileName)) { // Found
																		// local
																		// file
				FileItem localFile = listedFilesInCache
						.get(remoteFile.fileName);
				if (remoteFile.hash != null) {
					// The listed revision matches the revision stored when the copy was
					// downloaded, so the cached copy is still current.
					if (remoteFile.hash.equals(localFile.hash)) {
						remoteFile.cache = localFile; // SAME ! associate cache
														// to listing file
					} else {
						// A changed revision means the cached copy is stale, so it is not attached
						// and getFile will fetch the file again.
						removeFileFromCache(remoteFile);
					}
				} else {
					remoteFile.cache = localFile; // SAME ! associate cache to
													// listing file
				}
			}
			if (thumbnailFiles.containsKey(remoteFile.fileName)) { // Found thumbnail
																// file
																// already
																// exists
				remoteFile.thumbnailFile=thumbnailFiles.get(remoteFile.fileName);
			}
			listedFiles.add(remoteFile.fileName);
		}
		cleanupCache(listedFiles);
	}

	@Override
	public void setParentActivity(ActionBarActivity a) {
		mParentActivity = a;
		mServiceLauncher = (ActivityServiceLauncher) mParentActivity;
		// The cast requires the activity to implement ActivityServiceLauncher. Remote paths are
		// appended to these folders, so "/docs/a.txt" is cached under
		// ".../dropboxcache/docs/a.txt".
		mLocalCacheDir = mParentActivity.getExternalCacheDir()
				.getAbsolutePath()
				+ "/dropboxcache";
		mLocalCacheTempDir = mParentActivity.getExternalCacheDir()
				.getAbsolutePath()
				+ "/dropboxcachetemp";
	}

	@Override
	public boolean useThreaded() {
		return true;
	}

	public void setLocalFileManager(FileManager local) {
		mLocalFileManager = local;
	}

	@Override
	public boolean isRemoteSource() {
		return true;
	}

	@Override
	public boolean testReadPath(String path) {
		return true;
	}

	@Override
	public void setBasePath(String basePath) {
		mBasePath = basePath;
	}

	@Override
	public String getBasePath() {
		return mBasePath;
	}

	@Override
	public void listFilesInPath(String path, List<FileItem> fileListing) {
		// login only builds the session; if it has to start the interactive flow, the metadata
		// call below can fail and is reported through setError.
		if (mDBApi == null)
			login();

		fileListing.clear();
		mStopOperation = false;

		try {
			resetError();
			// Temporary downloads from getFile are discarded each time a folder is listed.
			cleanupTempCache();
			com.dropbox.client2.DropboxAPI.Entry dropboxEntries;
			// Asks for the folder's children with a limit of 25000 entries.
			dropboxEntries = mDBApi.metadata(path, 25000, null, true, null);

			for (com.dropbox.client2.DropboxAPI.Entry dropEntry : dropboxEntries.contents) {
				if (mStopOperation)
					break;
				FileItem i = new FileItem(dropEntry.fileName(), path, this);
				if (dropEntry.isDir)
					i.fileType = FileItem.FileType.FolderType;
				else {
					i.fileSize = dropEntry.size;
					// Integer division rounds down, e.g. 2560 bytes gives 2 KB, and anything under
					// 1024 bytes gives 0.
					i.fileSizeKb = dropEntry.bytes / 1024;
				}
				// The Dropbox revision acts as the version hash that checkFilesAreInCache compares
				// with the stored one.
				i.hash = dropEntry.rev;
				fileListing.add(i);
			}

			checkFilesAreInCache(fileListing);

			// Sorted after the cache check so the check sees the listing in server order, which it
			// does not depend on anyway.
			Collections.sort(fileListing, new FileItemNameComparator());
		} catch (Exception e) {
			setError("Error retreiving dropbox dir list " + e.getMessage());
		}
	}

	/**
	 * Builds a map from file name to cached item, with its revision filled in from the matching
	 * side file.
	 */
	private Map<String, FileItem> listFilesInCache(String path) {
		List<FileItem> localCached = new ArrayList<FileItem>();
		Map<String, FileItem> cachedFiles = new HashMap<String, FileItem>();
		mLocalFileManager.listFilesInPath(mLocalCacheDir + path, localCached);
		for (int i = 0; i < localCached.size(); i++) {
			FileItem f = localCached.get(i);
			FileItem hashFile = null;
			String hashFileName = f.fileName + HASH_FILE_EXTENSION;
			// The search starts at i, so a side file is found only when it is listed at or after
			// its data file; a side file itself looks for "x.dropboxhash.dropboxhash" and is
			// normally left out.
			for (int j = i; j < localCached.size(); j++) {
				if (localCached.get(j).fileName.equals(hashFileName)) {
					hashFile = localCached.get(j);
					break;
				}
			}
			if (hashFile != null) {// found file, now add the hash to it
				f.hash = readHashFile(hashFile);
				cachedFiles.put(f.fileName, f);
			}
		}
		return cachedFiles;
	}
	
	private Map<String, FileItem> listThumbnails(String path) {
		List<FileItem> localCached = new ArrayList<FileItem>();
		Map<String, FileItem> thumbFiles = new HashMap<String, FileItem>();
		mLocalFileManager.listFilesInPath(mLocalCacheDir + path, localCached);
		for (int i = 0; i < localCached.size(); i++) {
			FileItem f = localCached.get(i);
			// Keyed by the picture's name, as generateThumbnail saves "<name>_thumb.jpg".
			if(f.fileName.endsWith("_thumb.jpg")){
				// Removes the ten characters of "_thumb.jpg", e.g. "cat.png_thumb.jpg" becomes the
				// key "cat.png".
				thumbFiles.put(f.fileName.substring(0, f.fileName.length()-10), f);
			}
		}
		return thumbFiles;
	}


	/**
	 * Reads the whole side file as the revision text with the platform charset; on failure it
	 * flags an error and returns text built from an unfilled buffer.
	 */
	private String readHashFile(FileItem hashFile) {
		File theFile = hashFile.getFileDescriptor();
		int length = (int) theFile.length();
		byte[] bytes = new byte[length];
		try {
			FileInputStream in = new FileInputStream(theFile);
			try {
				in.read(bytes);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			setError("could not read hash from dropbox cache");
		}
		String contents = new String(bytes);
		return contents;
	}

	private void cleanupCache(List<String> listedFiles) {
	}

	@Override
	public boolean error() {
		return mError;
	}

	@Override
	public String getError() {
		// Reading the message clears the error flag, so a second call to error() returns false.
		mError = false;
		return mErrorString;
	}

	@Override
	public void stopOperation() {
		mStopOperation = true;

	}


	@Override
	public DownloadProgress getDownloadProgress() {
		return mDownloadProgress;
	}

	@Override
	public FileItem getFile(FileItem file, List<FileItem> otherInput) {
		if (mDBApi == null)
			login();

		FileItem f = null;
		try {

			// A cached copy attached by checkFilesAreInCache is returned without a network call.
			if (file.cache != null) {
				f = file.cache;
				if (otherInput != null) {
					otherInput.clear();
					otherInput.add(f);
				}

			} else {
				// Passing true sends the download to the temporary folder, so it is not attached
				// as a cache and is removed at the next listing.
				f = downloadFileToCache(file, otherInput, true);
			}

		} catch (Exception e) {
			setError("error getting dropbox file");
		}
		return f;
	}
	
	@Override
	public FileItem downloadFileToCache(FileItem file, List<FileItem> otherInput, boolean temperary) {
		if (mDBApi==null)
			login();
		
		resetError();
        FileItem f = null;
		File downloadFile=null;
		 // Progress fields are reset before any work so a polling UI does not show figures from
		 // the previous download.
		 mDownloadProgress.progressPercentage=0;
		 mDownloadProgress.downloadSpeed="";
		 mDownloadProgress.remainingTime="";
		try {
			 if(otherInput!=null)
		    	   otherInput.clear();
			 
			String dropboxPath = file.getPathAndName();
			
			if(file.cache==null){
				String cachedFilePath;
				// Persistent downloads go to the cache folder and get a revision side file;
				// temporary ones go to the temp folder and do not.
				if(!temperary)
					cachedFilePath=mLocalCacheDir+file.path;
				else
					cachedFilePath=mLocalCacheTempDir+file.path;
				File newDir=new File(cachedFilePath);;
				if (!newDir.exists()) {
			    	 if (!newDir.mkdirs()) {
			    		 setError("could not create folder in cache");
						return null;
			    	 }            	          
			     } 
				 downloadFile = new File(cachedFilePath,file.fileName);
				FileOutputStream fos = new FileOutputStream(downloadFile);
				DropboxAPI.DropboxInputStream fis = mDBApi.getFileStream(dropboxPath, null);
				DropboxAPI.DropboxFileInfo fileInfo = fis.getFileInfo();
				int length;
				
				double fileSize=fileInfo.getFileSize();
				double fileProgress=0;
				byte[] buffer = new byte[2048];
				long startTime=SystemClock.elapsedRealtime();
				int measureIndex=0;
				int measureDownloadSize=0;;
				// Reads in chunks of up to 2048 bytes until the stream ends or a stop is
				// requested.
				while ((length = fis.read(buffer)) > 0) {
					if(mStopOperation)
						break;
				    fos.write(buffer, 0, length);
				    
				    fileProgress=fileProgress+length;
				    // Percentage of bytes received, e.g. 524288 of 1048576 bytes gives 50.
				    mDownloadProgress.progressPercentage=(int) (100*fileProgress/fileSize);
					measureIndex++;
					measureDownloadSize=measureDownloadSize+length;
					// measure speed and remaining time every 21 chunks
					if(measureIndex>20){
						long measureTime=SystemClock.elapsedRealtime();
						long elapsedTime=measureTime-startTime;
						try{
							int downloadSpeed=calculateDownloadSpeed(elapsedTime, measureDownloadSize);
							mDowmloadSpeeds.add(downloadSpeed);
							if(mDowmloadSpeeds.size()>15)
								mDowmloadSpeeds.remove(0);
			    			// Failures while computing speed or remaining time are ignored so they
			    			// cannot stop the download.
			    			calculateRemainingDownloadTime(fileSize, fileProgress, mDowmloadSpeeds);
			    		}catch(Exception e){
			    			
			    		} 
						startTime=measureTime;
						measureIndex=measureDownloadSize=0;
					}
				}
				mDownloadProgress.progressPercentage=100;
				fis.close();
				
				fos.close();
				
				// A stopped download leaves a partial file, so it is deleted and null is returned.
				if(mStopOperation){
					downloadFile.delete();
					return f;
				}
				f = new FileItem(downloadFile, mLocalFileManager);
				
				f.fileType=file.fileType;//keep type from original
				f.uri = Uri.fromFile(downloadFile);
				// The revision from the download's own metadata is the one written to the side
				// file.
				f.hash = fileInfo.getMetadata().rev;
				
				if(!temperary){
					file.cache=f;
					writeHashOfFile(f);
				}
			}else{
				f=file.cache;
			}
			
			if(otherInput!=null)
				otherInput.add(f);
    	} catch (Exception e) {
    		setError("error downdloading dropbox file: " + e.getMessage());
    		// A failed download also deletes its partial file so it is not taken for a cached copy
    		// later.
    		if(downloadFile!=null){
    			try{
    				downloadFile.delete();
    			}catch(Exception delE){}
    		}
    	}
		return f;
	}

	/**
	 * Writes the revision next to the cached file through the local manager; a copy without a
	 * revision gets no side file and is later ignored by listFilesInCache.
	 */
	private void writeHashOfFile(FileItem cacheFile) {
		if(cacheFile.hash!=null){
			FileItem hashFile=new FileItem(cacheFile.fileName+HASH_FILE_EXTENSION, cacheFile.path, cacheFile.fm);
			hashFile.uri=Uri.parse(cacheFile.uri.toString()+HASH_FILE_EXTENSION);
			byte[] data=cacheFile.hash.getBytes();

			mLocalFileManager.writeFile(hashFile, data);
		}
	}

	
	private int calculateDownloadSpeed(
			long elapsedMillis,
			int downloadFragmentLength) {
		// A non-positive interval yields the -1 marker, which is added to the sample window like a
		// real value.
		if(elapsedMillis<=0)
			return -1;
		// Integer division runs before the conversion to double, e.g. 43008 bytes over 500 ms
		// gives 42 KB / 0.5 s = 84.00 KB/s.
		double sizeInKb=downloadFragmentLength/1024;
		double speed=(sizeInKb/(elapsedMillis/1000.0));
		if(Double.isInfinite(speed)) speed=-1;
		mDownloadProgress.downloadSpeed=String.format("%.2f KB/s", speed);
		return (int)speed;
	}

	private void calculateRemainingDownloadTime(double fileSize,
			double fileProgress, List<Integer> list) {
		int speedAverage=0;
		for(int speedValue:list){
			speedAverage=speedAverage+speedValue;
		}
		// Example: speeds summing to 250 over 5 samples give 250/5 = 50.
		speedAverage=speedAverage/list.size();
		if(speedAverage!=-1){
			// Remaining bytes are converted to KB, e.g. 512000 bytes left gives 500 KB, and at an
			// average of 50 KB/s that is 10 seconds, shown as "0m:10s".
			int sizeToDownload=(int)(fileSize-fileProgress)/1024;
			int seconds=sizeToDownload/speedAverage;
			int minutes=0;
			// Splits into minutes above 60 seconds, e.g. 140 seconds becomes "2m:20s".
			if(seconds>60){
				minutes=seconds/60;
				seconds=seconds%60;
			}
			
			mDownloadProgress.remainingTime=String.format("%dm:%ds", minutes, seconds);
			
		}
	}

	private void cleanupTempCache() {
		FileItem tempCache = new FileItem(new File(mLocalCacheTempDir),
				mLocalFileManager);
		mLocalFileManager.removeFile(tempCache);
	}

	@Override
	public void getFiles(List<FileItem> files, List<FileItem> output) {
		resetError();

		mWorkProgress.filesProgressed = 0;
		mWorkProgress.filesTotal = files.size();
		mWorkProgress.startTimeMillis = System.currentTimeMillis();

		for (FileItem f : files) {
			mWorkProgress.currentFileProgress = 0;
			// The per-file progress step scales with size, e.g. a 200 KB file gets a step of
			// defaultProgressSpeed times 0.5.
			mWorkProgress.currentFileIncrement = FileItem.defaultProgressSpeed * 100.0 / f.fileSizeKb;
			mWorkProgress.fileInProgress = f.fileName;

			if (mStopOperation)
				break;
			// Passing null means each file is fetched into the temporary folder unless a cached
			// copy is already attached; a failure adds null to the output.
			FileItem inFile = getFile(f, null);
			output.add(inFile);
			mWorkProgress.lastFinishedTimeMillis = System
					.currentTimeMillis();
			mWorkProgress.filesProgressed=mWorkProgress.filesProgressed+1;;
		}
	}

	@Override
	public void moveFiles(List<FileItem> files, String moveDir) {
		resetError();

		mWorkProgress.filesProgressed = 0;
		mWorkProgress.filesTotal = files.size();
		mWorkProgress.startTimeMillis = System.currentTimeMillis();

		for (FileItem i : files) {
			mWorkProgress.currentFileProgress = 0;
			mWorkProgress.currentFileIncrement =  FileItem.defaultProgressSpeed* 100.0 / i.fileSizeKb;
			mWorkProgress.fileInProgress = i.fileName;

			if (mStopOperation)
				break;

			moveFile(i, moveDir);
			mWorkProgress.lastFinishedTimeMillis = System
					.currentTimeMillis();
			mWorkProgress.filesProgressed=mWorkProgress.filesProgressed+1;;
		}
	}

	private void moveFile(FileItem fileItem, String moveDir) {
		// A source from another manager cannot be moved server-side. It is uploaded, then removed
		// through its own manager only when the upload went through and was not stopped.
		if (fileItem.fm != this) { // MOVING INTO DRIVE SO COPY
			copyFile(fileItem, moveDir);
			if (!mError && !mStopOperation)
				fileItem.fm.removeFile(fileItem);
		} else {
			try {
				// A file already in Dropbox is moved on the server without any download.
				mDBApi.move(fileItem.getPathAndName(), (moveDir + "/" + fileItem.fileName));
			} catch (Exception e) {
				setError("dropbox error");
			}
		}
	}

	@Override
	public void copyFiles(List<FileItem> files, String copyDir) {
		resetError();

		mWorkProgress.filesProgressed = 0;
		mWorkProgress.filesTotal = files.size();
		mWorkProgress.startTimeMillis = System.currentTimeMillis();

		for (FileItem i : files) {
			mWorkProgress.currentFileProgress = 0;
			mWorkProgress.currentFileIncrement = FileItem.defaultProgressSpeed * 100.0 / i.fileSizeKb;
			mWorkProgress.fileInProgress = i.fileName;

			if (mStopOperation)
				break;
			copyFile(i, copyDir);
			mWorkProgress.lastFinishedTimeMillis = System
					.currentTimeMillis();
			mWorkProgress.filesProgressed=mWorkProgress.filesProgressed+1;;
		}
	}

	private void copyFile(FileItem fileItem, String copyDir) {
		// Folders are copied by creating the target folder and then copying each child listed by
		// the source's own manager.
		if (fileItem.fileType == FileItem.FileType.FolderType) {
			// addFolder resets the error and the stop flag, so both are carried over it.
			boolean error = mError, stop = mStopOperation;
			addFolder(copyDir, fileItem.fileName);
			mError |= error;
			mStopOperation |= stop;
			String subDir = copyDir+"/"+fileItem.fileName;
			List<FileItem> newDirList = new ArrayList<FileItem>();
			fileItem.fm.listFilesInPath(fileItem.getPathAndName(), newDirList);
			for (FileItem f : newDirList) {
				copyFile(f, subDir);
			}
		} else {
			try {
				if (fileItem.fm == this) {
					// Dropbox-to-Dropbox copies run on the server.
					mDBApi.copy(fileItem.getPathAndName(), (copyDir + "/" + fileItem.fileName));
				} else {
					// A file from another manager is fetched through that manager and uploaded
					// with its size, so it works for any source that returns a local file.
					File source = fileItem.fm.getFile(fileItem,null).getFileDescriptor();
					FileInputStream inputStream = new FileInputStream(source);
					mDBApi.putFile(copyDir + "/" + fileItem.fileName, inputStream, source.length(), null, null);
					inputStream.close();
				}
			} catch (Exception e) {
				setError("dropbox error");
			}
		}
	}

	@Override
	public void addFolder(String currentPath, String newFolder) {
		resetError();
		try {
			mDBApi.createFolder(currentPath + "/" + newFolder);
		} catch (Exception e) {
			setError("error creating folder");
		}

	}

	@Override
	public void removeFiles(List<FileItem> files) {
		resetError();

		mWorkProgress.filesProgressed = 0;
		mWorkProgress.filesTotal = files.size();
		mWorkProgress.startTimeMillis = System.currentTimeMillis();

		for (FileItem i : files) {
			mWorkProgress.currentFileProgress = 0;
			mWorkProgress.currentFileIncrement =  FileItem.defaultProgressSpeed* 100.0 / i.fileSizeKb;
			mWorkProgress.fileInProgress = i.fileName;

			if (mStopOperation)
				break;
			// removeFile resets the error flag, so it is checked after each file and the loop
			// stops at the first failure.
			removeFile(i);
			if(mError)
				break;
			mWorkProgress.lastFinishedTimeMillis = System
					.currentTimeMillis();
			mWorkProgress.filesProgressed=mWorkProgress.filesProgressed+1;;
		}

	}

	@Override
	public void removeFile(FileItem file) {
		resetError();
		try {
			// Deletes on the server first; the local cached copy and its side file are removed
			// only when that succeeds.
			mDBApi.delete(file.path+"/"+file.fileName);
			removeFileFromCache(file);
		} catch (Exception e) {
			setError("dropbox error");
		}

	}

	@Override
	public void renameFile(FileItem file, String newName) {
		resetError();
		try {
			// A rename is a server-side move within the same folder.
			mDBApi.move(file.getPathAndName(), (file.path + "/" + newName));
		} catch (Exception e) {
			setError("error renaming file");
		}
	}

	@Override
	public void zipFiles(List<FileItem> files, String createDir, String zipFileName) {
		resetError();

		// zip in cache dir - dropbox has no zip file creator
		mWorkProgress.filesProgressed = 0;
		// Each file counts three times, once each for the copy, zip and upload phases, and each
		// phase adds files.size().
		mWorkProgress.filesTotal =  files.size() * 3; // Copy, Zip, Move
		mWorkProgress.startTimeMillis = System.currentTimeMillis();

		// local dir where files are copied before zipping
		FileItem tempZipDirItem = new FileItem("tempzip",mParentActivity.getExternalCacheDir().getAbsolutePath(),mLocalFileManager);
		File tempZipDir=tempZipDirItem.getFileDescriptor();
		// Any leftover temp folder is removed so mkdir starts from an empty folder.
		if(tempZipDir.exists())
			mLocalFileManager.removeFile(new FileItem(tempZipDir, mLocalFileManager));
		if(!tempZipDir.mkdir()){
			mError=true;
			mErrorString="could not create temp dir";
		}else{
			// copy files into temp zip dir
			String zipPath=tempZipDir.getAbsolutePath();
			// The local manager copies the sources into the temp folder, fetching remote ones
			// through their managers.
			mLocalFileManager.copyFiles(files, zipPath);
			 if(!mStopOperation){
				 mWorkProgress.filesProgressed = mWorkProgress.filesProgressed + files.size();
		         mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();

				// Zip into cache dir
				List<FileItem> tempZipFiles=new ArrayList<FileItem>();
    			for(FileItem fileItem:files){
    				// Points at the copies in the temp folder, keeping the original types so
    				// folders are zipped as folders.
    				FileItem source=new FileItem(fileItem.fileName,zipPath,mLocalFileManager);
    				source.fileType=fileItem.fileType;
    				tempZipFiles.add(source);
    			}
    			if(mError)
    				return;

                FileItem newZipFile = new FileItem(zipFileName,mParentActivity.getExternalCacheDir().getAbsolutePath(), mLocalFileManager);
                // The archive is built in the external cache root and later uploaded with copyFile
                // as a file from another manager.
                mLocalFileManager.zipFiles(tempZipFiles, newZipFile.path, newZipFile.fileName);
                if (!mLocalFileManager.error()) {
                	if (!mStopOperation) {
            				mWorkProgress.filesProgressed = mWorkProgress.filesProgressed + files.size();
            	            mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();

						// copy back onto drive folder
			                newZipFile.fileName = zipFileName;
			        		copyFile(newZipFile,createDir);
			        	
			        		mWorkProgress.filesProgressed = mWorkProgress.filesProgressed + files.size();
			        		mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();

			        		// and remove local copies and local zip file
			        		mLocalFileManager.removeFile(newZipFile);
			        		mLocalFileManager.removeFile(tempZipDirItem);

                	}

	            }
            }
          }
	}

	@Override
	public void unzipFile(FileItem file) {
		setError("Unzip not implemented!");
	}

	@Override
	public void writeFile(FileItem newFile, byte[] fileBytes) {
	

	}

	@Override
	public void searchFilesInPath(String startDir, String searchString,
			List<FileItem> results) {
		results.clear();
		resetError();
		mKeepSearching=true;
		try {
			// Server search for up to 25000 matches, leaving out deleted files.
			List<com.dropbox.client2.DropboxAPI.Entry> dropboxEntries = mDBApi.search(startDir, searchString,25000, false);
			for (DropboxAPI.Entry dropEntry : dropboxEntries) {
				// stopSearch clears mKeepSearching from another thread and ends the loop between
				// entries.
				if(!mKeepSearching||mStopOperation)
					break;
				FileItem i = new FileItem(dropEntry.fileName(),dropEntry.parentPath(), this);
				if (dropEntry.isDir)
					i.fileType = FileItem.FileType.FolderType;
				results.add(i);
			}

			for (FileItem fileItem : results) {
				if(!mKeepSearching||mStopOperation)
					break;
				// Folders keep their folder type; files get a mime type from their name and a path
				// relative to the base path.
				if (fileItem.fileType != FileItem.FileType.FolderType) {
					fileItem.fileType = FileItem.getMimeType(fileItem.fileName);
					fileItem.setTheRelativePath(this.getBasePath());
				}
			}
		} catch (Exception e) {
			setError("error searching");
		}

	}

	@Override
	public boolean stillSearching() {
		return false;
	}

	@Override
	public void stopSearch() {
		mKeepSearching=false;
		
	}

	@Override
	public boolean stillListingFiles() {
		return false;
	}

	@Override
	public void generateThumbnails(List<FileItem> listing) {
		resetError();
		for(FileItem i:listing){
			if(mStopOperation)
				break;
			generateThumbnail(i);
		}
	}
	
	@Override
	public boolean stillGeneratingThumbnails() {
		return false;
	}

	@Override
	public boolean isDoingStuff() {
		return false;
	}

	@Override
	public WorkProgress getWorkProgress() {
		return mWorkProgress;
	}

	@Override
	public void removeFilesFromCache(List<FileItem> files) {
		resetError();
		for(FileItem i:files){
			if(mStopOperation)
				break;
			removeFileFromCache(i);
			if(mError)
				break;
		}
	}

	@Override
	public void removeFileFromCache(FileItem file) {
		// Only an attached cached copy is removed, together with its side file, and the link is
		// cleared so getFile downloads again.
		if(file.cache!=null){
			mLocalFileManager.removeFile(file.cache);
			FileItem hashFile=new FileItem(file.cache.fileName+HASH_FILE_EXTENSION, file.cache.path, file.cache.fm);
			hashFile.uri=Uri.parse(file.cache.uri.toString()+HASH_FILE_EXTENSION);
			mLocalFileManager.removeFile(hashFile);
			file.cache=null;
		}
		
	}

	@Override
	public void generateThumbnail(FileItem file) {
		// Works only on types that produce thumbnails and only when no bitmap is loaded yet.
		if(file.isTypeThatProducesThumbnails()&&file.thumbnail==null){
			try {
		        // This name pattern is what listThumbnails strips to match a thumbnail back to its
		        // file.
		        String thumbName = file.fileName+"_thumb.jpg";
		        String cachedFilePath = mLocalCacheDir+file.path;
		        
		        // A thumbnail already found in the cache by checkFilesAreInCache is reused without
		        // a download.
		        if(file.thumbnailFile==null){
		        	File newDir=new File(cachedFilePath);;
					if (!newDir.exists()) {
				    	 if (!newDir.mkdirs()) {
				    		 setError("could not create folder in cache");
							return;
				    	 }            	          
				     } 
		        	File downloadFile = new File(cachedFilePath, thumbName);
					FileOutputStream fos = new FileOutputStream(downloadFile);
					// Dropbox renders the JPEG at best fit within 320x240 straight into the cache
					// file.
					mDBApi.getThumbnail(file.getPathAndName(), fos, DropboxAPI.ThumbSize.BESTFIT_320x240, DropboxAPI.ThumbFormat.JPEG, null);
					fos.close();
					FileItem f = new FileItem(thumbName, cachedFilePath, mLocalFileManager);
					f.fileType=file.fileType;
					file.thumbnailFile=f;
		        }
		        
		    	// The local manager decodes the cached JPEG, and its bitmap is copied onto the
		    	// remote item.
		    	mLocalFileManager.generateThumbnail(file.thumbnailFile);
		    	file.thumbnail=file.thumbnailFile.thumbnail;
				
			} catch (Exception e) {
				setError("error downdloading thumbnail: " + e.getMessage());
			}
		}
		
	}
	
	@Override
	public Bitmap readThumbnail(FileItem fileItem) {
		return null;
	}
}
