/*
 * Presents a saved list of favorite files, drawn from other file managers, as one flat listing
 * that is stored in Android SharedPreferences under indexed keys. setParentActivity must run
 * first: it keeps the activity, loads the stored favorites and asks each favorite's own manager to
 * check its cache. Per-file work such as downloading, getFile, thumbnails and cache lookups is
 * passed to the FileItem's own manager. The last manager used for a download backs error and
 * progress reporting. Adding or removing favorites rewrites the whole stored list, and most other
 * file operations do nothing.
 */
package com.tallelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.ActionBarActivity;

import com.tallelia.FileItem.FileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FileManagerFavorites implements FileManager {
	
	public static final String PREFS_NAME = "TalleLiaFavorites";
	/**
	 * Holds the number of stored favorites; each per-favorite key below is a prefix with the list
	 * index appended, so the first favorite's path is under "favorites_path_0".
	 */
	public static final String FAV_CNT = "favorites_count";
	public static final String FAV_PATH = "favorites_path_";
	public static final String FAV_FM = "favorites_filemanager_";
	public static final String FAV_FILE_TYPE = "favorites_type_";
	public static final String FAV_REL_PATH = "relative_path_";
	public static final String FAV_URI = "favorites_uri_";

	/**
	 * Kept sorted by file name after every load and add, so stored indices follow name order.
	 */
	private List<FileItem> mFavorites = new Vector<FileItem>();
	private ActivityServiceLauncher mActivity;
	private ActionBarActivity mParentActivity;
	private WorkProgress mWorkProgress = new WorkProgress();
	
	/**
	 * Set only by downloadFileToCache; until then error() gives false and getError and
	 * getDownloadProgress give null.
	 */
	private FileManager mLastUsedFm = null;
	
	private static final String mBasePath = "/";
	
	public FileManagerFavorites() {
	}

	@Override
	public String getFileManagerName() {
		return "filemanagerFavorites";
	}

	@Override
	public int getFileManagerIcon() {
		return 0;
	}

	@Override
	public int getFileManagerThumbnailIcon() {
		return 0;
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
	}

	@Override
	public void finishLogin() {
	}

	@Override
	public boolean loginError() {
		return false;
	}

	@Override
	public String getLoginError() {
		return null;
	}

	@Override
	public void logout() {
	}

	@Override
	public boolean isLogedIn() {
		return false;
	}

	@Override
	public void clearLoginInformation() {
	}

	@Override
	public void clearCache() {
	}

	@Override
	public FileItem getCacheFile(FileItem file, String suffix) {
		// Delegates to the item's own manager; callers in this class pass only items whose fm is
		// set.
		return file.fm.getCacheFile(file, suffix);
	}

	@Override
	public void checkFilesAreInCache(List<FileItem> fileListing) {
	}

	@Override
	public void setParentActivity(ActionBarActivity activity) {
		mParentActivity = activity;
		// The activity must also implement ActivityServiceLauncher, otherwise this cast throws
		// ClassCastException.
		mActivity = (ActivityServiceLauncher)activity;
		// Both fields must be set before loading, because loadFavorites reads preferences through
		// mParentActivity and resolves managers through mActivity; the cache check then runs over
		// the freshly loaded list.
		loadFavorites();
		checkCacheFavorites();
	}
	
	@Override
	public boolean useThreaded() {
		return true;
	}

	@Override
	public boolean isRemoteSource() {
		return true;
	}

	@Override
	public boolean testReadPath(String path) {
		return false;
	}

	@Override
	public void setBasePath(String basePath) {

	}
	
	@Override
	public String getBasePath() {
		return mBasePath;
	}

	@Override
	public boolean error() {
		return mLastUsedFm != null ? mLastUsedFm.error() : false;
	}
	
	@Override
	public String getError() {
		return mLastUsedFm != null ? mLastUsedFm.getError() : null;
	}

	@Override
	public void stopOperation() {
	}
	
	@Override
	public DownloadProgress getDownloadProgress() {
		return mLastUsedFm != null ? mLastUsedFm.getDownloadProgress() : null;
	}

	@Override
	public void listFilesInPath(String path, List<FileItem> fileListing) {
		// The path is ignored; the listing always holds every favorite and shares the same
		// FileItem objects as mFavorites.
		fileListing.clear();
		fileListing.addAll(mFavorites);
	}
	
	public void addToFavorites(List<FileItem> newFavorits) {
		for (FileItem i : newFavorits) {
			// Each favorite is a fresh copy, so later changes to the source item do not reach the
			// stored list; adding the same file twice stores it twice.
			FileItem newFavorite = new FileItem(i.fileName, i.path, i.fm);
			newFavorite.fileType = i.fileType;
			// The relative path is taken from the source manager's base path, which also shows
			// that each incoming item must carry a manager.
			newFavorite.setTheRelativePath(i.fm.getBasePath());
			newFavorite.uri = i.uri;
			newFavorite.thumbnailFile = null;
			// get thumbnail template (no need to get the real thumbnail right now)
			if (newFavorite.isTypeThatProducesThumbnails()) {
				newFavorite.thumbnailFileTemplate = this.getCacheFile(newFavorite, "thumb");
				newFavorite.thumbnailFileTemplate.fileType = FileType.PictureType;
			}
			mFavorites.add(newFavorite);
		}
		// Sorting before saving makes the stored indices match the order that loadFavorites
		// rebuilds.
		Collections.sort(mFavorites, new FileItemNameComparator());
		checkCacheFavorites();
		saveFavorites();
	}
	
	private void loadFavorites() {
		mFavorites.clear();
		SharedPreferences settings = mParentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int count = settings.getInt(FAV_CNT, 0);
		for (int i = 0; i < count; i++) {
			// Keys missing from the store read back as empty strings, so a favorite with no stored
			// type becomes a plain file and one with no stored uri keeps none.
			FileItem item = new FileItem(settings.getString(FAV_PATH+String.valueOf(i), ""));
			item.fm = mActivity.getSpecificFileManager(settings.getString(FAV_FM+String.valueOf(i), ""));
			item.fileType = convertStringToFileType(settings.getString(FAV_FILE_TYPE+String.valueOf(i), ""));
			item.relativePath = settings.getString(FAV_REL_PATH+String.valueOf(i), "");
			String uriString = settings.getString(FAV_URI+String.valueOf(i), "");
			if (uriString != "") {
				item.uri = Uri.parse(uriString);
			}
			// get thumbnail template (no need to get the real thumbnail right now); a favorite
			// whose manager could not be restored has no cache to point at
			if (item.fm != null && item.isTypeThatProducesThumbnails()) {
				item.thumbnailFileTemplate = this.getCacheFile(item, "thumb");
				item.thumbnailFileTemplate.fileType = FileType.PictureType;
			}
			mFavorites.add(item);
		}
		Collections.sort(mFavorites, new FileItemNameComparator());
	}
	
	/**
	 * Writes indices 0 to size-1 and then the count; keys at higher indices stay in the store but
	 * are never read. Example: with three favorites and one removed, indices 0 and 1 are
	 * rewritten, the count becomes 2, and index 2 is ignored on the next load.
	 */
	private void saveFavorites() {
		SharedPreferences settings = mParentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		for (int i = 0; i < mFavorites.size(); i++) {
		    editor.putString(FAV_PATH+String.valueOf(i), mFavorites.get(i).getPathAndName());
		    editor.putString(FAV_FM+String.valueOf(i), mActivity.getNameSpecificFileManager(mFavorites.get(i).fm));
		    editor.putString(FAV_FILE_TYPE+String.valueOf(i), convertFileTypeToString(mFavorites.get(i).fileType));
		    editor.putString(FAV_REL_PATH+String.valueOf(i), mFavorites.get(i).relativePath);
		    if (mFavorites.get(i).uri != null) {
		    	editor.putString(FAV_URI+String.valueOf(i), mFavorites.get(i).uri.toString());
		    } else {
		    	// drop a uri left over from a favorite that was stored at this index before
		    	editor.remove(FAV_URI+String.valueOf(i));
		    }
		}
		editor.putInt(FAV_CNT, mFavorites.size());
		// commit writes synchronously, so the stored list is complete when this method returns.
		editor.commit();
	}
	
	private String convertFileTypeToString(FileType type) {
	    // Any type without a case here is stored as "TYPE_FILE".
	    String retString = "TYPE_FILE";
	    switch (type) {
			case FileType: 				{ retString = "TYPE_FILE";			break; }
			case FolderType: 			{ retString = "TYPE_FOLDER";		break; }
			case MovieType:				{ retString = "TYPE_MOVIE";			break; }
			case MusicType:				{ retString = "TYPE_MUSIC";			break; }
			case DocumentType:			{ retString = "TYPE_DOCUMENT";		break; }
			case EbookType:				{ retString = "TYPE_EBOOK";			break; }
			case PdfType:				{ retString = "TYPE_PDF";			break; }
			case PictureType:			{ retString = "TYPE_PICTURE";		break; }
			case TxtType:				{ retString = "TYPE_TXT";			break; }
			case ZipType:				{ retString = "TYPE_ZIP";			break; }
	    }
	    return retString;
	}

	private FileType convertStringToFileType(String type) {
		// The inverse of convertFileTypeToString; "TYPE_FILE", an empty string or any unknown text
		// gives FileType.FileType, and the do/while(false) lets break skip the remaining tests
		// after the first match.
		FileType retType = FileType.FileType;
		do {
			if (type.equals("TYPE_FOLDER"))		{ retType = FileType.FolderType;			break; }
			if (type.equals("TYPE_MOVIE"))		{ retType = FileType.MovieType;				break; }
			if (type.equals("TYPE_MUSIC"))		{ retType = FileType.MusicType;				break; }
			if (type.equals("TYPE_DOCUMENT"))	{ retType = FileType.DocumentType;			break; }
			if (type.equals("TYPE_EBOOK"))		{ retType = FileType.EbookType;				break; }
			if (type.equals("TYPE_PDF"))		{ retType = FileType.PdfType;				break; }
			if (type.equals("TYPE_PICTURE"))	{ retType = FileType.PictureType;			break; }
			if (type.equals("TYPE_TXT"))		{ retType = FileType.TxtType;				break; }
			if (type.equals("TYPE_ZIP"))		{ retType = FileType.ZipType;				break; }
		} while (false);
		return retType;
	}

	private void checkCacheFavorites() {
		// Each favorite is sent alone to its own manager because one listing can mix several
		// managers; favorites without a manager are skipped, and the single list is reused between
		// calls.
		List<FileItem> fileListing = new ArrayList<FileItem>();
		for (int i = 0; i < mFavorites.size(); i++) {
			FileItem f = mFavorites.get(i);
			if (f.fm != null) {
				fileListing.clear();
				fileListing.add(f);
				f.fm.checkFilesAreInCache(fileListing);
			}
		}
	}
	
	@Override
	public boolean stillListingFiles() {
		return false;
	}

	@Override
	public void generateThumbnails(List<FileItem> fileListing) {
		// Same per-item grouping as checkCacheFavorites, so each manager only sees its own files.
		List<FileItem> fileList = new ArrayList<FileItem>();
		for (int i = 0; i < fileListing.size(); i++) {
			FileItem f = fileListing.get(i);
			if (f.fm != null) {
				fileList.clear();
				fileList.add(f);
				f.fm.generateThumbnails(fileList);
			}
		}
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
	}

	@Override
	public void removeFileFromCache(FileItem file) {
	}

	@Override
	public FileItem downloadFileToCache(FileItem file, List<FileItem> output, boolean temperary) {
		FileItem retFi;
		if (file.fm == null) {
			retFi = null;
		} else {
			// Recorded before delegating, so error(), getError() and getDownloadProgress() report
			// on this download while it runs.
			mLastUsedFm = file.fm;
			retFi = file.fm.downloadFileToCache(file, output, temperary);
		}
		return retFi;
	}

	@Override
	public FileItem getFile(FileItem file, List<FileItem> output) {
		// Like downloadFileToCache, a favorite whose manager could not be restored gives null.
		return file.fm == null ? null : file.fm.getFile(file, output);
	}

	@Override
	public void getFiles(List<FileItem> files, List<FileItem> output) {
	}

	@Override
	public void moveFiles(List<FileItem> files, String moveDir) {
	}

	@Override
	public void copyFiles(List<FileItem> files, String moveDir) {
	}

	@Override
	public void addFolder(String currentPath, String newFolder) {
	}

	@Override
	public void removeFiles(List<FileItem> files) {
		// removeFile does not persist on its own, so the list is saved once after the whole batch.
		for (FileItem f : files) { 
			removeFile(f);
		}
		saveFavorites();
	}
	
	@Override
	public void removeFile(FileItem file) {
		Iterator<FileItem> it = mFavorites.iterator();
		while (it.hasNext()) {
			FileItem f = it.next();
			// A favorite matches on full path plus the very same manager instance; only the first
			// match is removed, so a favorite stored twice needs two calls.
			if ((f.getPathAndName().equals(file.getPathAndName()) && (f.fm == file.fm))) {
				it.remove();
				break;
			}
		}
	}

	@Override
	public void renameFile(FileItem file, String newName) {
	}

	@Override
	public void zipFiles(List<FileItem> files, String createDir,
			String zipFileName) {
	}

	@Override
	public void unzipFile(FileItem file) {
	}

	@Override
	public void writeFile(FileItem newFile, byte[] data) {
	}
	
	@Override
	public void searchFilesInPath(String startPath, String searchFilter, List<FileItem> searchResults) {
		// startPath is ignored and only favorites are searched; the name is lowercased but the
		// filter is not, so an uppercase letter in the filter never matches.
		searchResults.clear();
		for (FileItem fileItem: mFavorites) {
			if (fileItem.fileName.toLowerCase().contains(searchFilter)) {
				searchResults.add(fileItem);
			}
		}
	}

	@Override
	public boolean stillSearching() {
		return false;
	}
	
	@Override
	public void stopSearch() {
	}
	
}
