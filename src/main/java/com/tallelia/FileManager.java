/*
 * Contract that each storage backend implements, covering browsing, copying, moving, removing,
 * caching, thumbnails, search, zipping and login. Most operations return void, so results come
 * back through the List arguments they fill or through polling methods such as stillListingFiles,
 * stillSearching, stillGeneratingThumbnails and isDoingStuff, along with getWorkProgress and
 * getDownloadProgress. Failures are reported as a flag paired with a message: error with getError,
 * and loginError with getLoginError. DeviceStatsFragment polls isDoingStuff and calls
 * stopOperation, and FileItem.removeFile delegates to removeFile.
 */
package com.tallelia;

import android.graphics.Bitmap;
import android.support.v7.app.ActionBarActivity;

import java.util.List;

public interface FileManager {
	public abstract FileItem getFile(FileItem file, List<FileItem> listViewFileItems);
	public abstract void getFiles(List<FileItem> selectionListCp, List<FileItem> listViewFileItems);
	public abstract void zipFiles(List<FileItem> listViewFileItems, String destFolder, String zipName);
	public abstract void listFilesInPath(String basePath, List<FileItem> listViewFileItems);
	public abstract boolean testReadPath(String path);
	public abstract void writeFile(FileItem file, byte[] buffer);
	public abstract void setBasePath(String path);
	public abstract String getBasePath();
	public abstract FileItem downloadFileToCache(FileItem file, List<FileItem> sourcePaths, boolean temporary);
	public abstract void copyFiles(List<FileItem> sourcePaths, String destPath);
	public abstract String getError();
	public abstract boolean error();
	/**
	 * Paired with isDoingStuff, this lets a caller cancel work and then wait until the backend
	 * reports idle.
	 */
	public abstract void stopOperation();
	public abstract void removeFiles(List<FileItem> sourcePaths);
	public abstract Bitmap readThumbnail(FileItem file);
	public abstract void moveFiles(List<FileItem> sourcePaths, String destPath);
	public abstract FileItem getCacheFile(FileItem file, String suffix);
	public abstract void generateThumbnails(List<FileItem> listViewFileItems);
	public abstract void generateThumbnail(FileItem file);
	public abstract boolean stillGeneratingThumbnails();
	public abstract WorkProgress getWorkProgress();
	public abstract void unzipFile(FileItem file);
	public abstract int getFileManagerIcon();
	public abstract void removeFile(FileItem file);
	public abstract DownloadProgress getDownloadProgress();
	public abstract boolean stillListingFiles();
	public abstract void searchFilesInPath(String startPath, String searchFilter, List<FileItem> searchResults);
	public abstract boolean stillSearching();
	public abstract void stopSearch();
	public abstract void removeFileFromCache(FileItem cache);
	public abstract int getFileManagerThumbnailIcon();
	public abstract boolean isDoingStuff();
	public abstract void clearCache();
	public abstract void addFolder(String basePath, String name);
	public abstract void renameFile(FileItem fileItem, String newName);
	public abstract String getFileManagerName();
	public abstract boolean isLogedIn();
	public abstract void login();
	public abstract void finishLogin();
	public abstract void logout();
	public abstract void clearLoginInformation();
	public abstract String getLoginError();
	public abstract void removeFilesFromCache(List<FileItem> paths);
	public abstract boolean loginError();
	public abstract void checkFilesAreInCache(List<FileItem> cacheItems);
	/**
	 * useThreaded and isRemoteSource let callers tell backends apart, while getFileManagerIcon,
	 * getFileManagerThumbnailIcon and getFileManagerName serve display.
	 */
	public abstract boolean useThreaded();
	public abstract boolean isRemoteSource();
	public abstract void askUserPermission();
	public abstract boolean needUserPermissionRequest();
	public abstract void setParentActivity(ActionBarActivity activity);
}
