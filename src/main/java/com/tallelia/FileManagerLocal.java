package com.tallelia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A {@link FileManager} implementation that deals with local (on-device)
 * files and folders.
 */
public class FileManagerLocal implements FileManager {

    private String mBasePath = "/";
    private boolean mReadHidden = false;

    private boolean mError = false;
    private String mErrorString = " ";

    private ActionBarActivity mParentActivity;
    private ActivityServiceLauncher mServiceLauncher;

    private boolean mKeepSearching = false;

    /**
     * Set when the user explicitly wants to stop the current operation
     * (move, copy, etc.)
     */
    private boolean mStopOperation = false;

    private boolean mDoingStuff = false;

    private WorkProgress mWorkProgress = new WorkProgress();

    private String mLocalCacheDir;

    /**
     * Clears error indicators, resets error info.
     * Called at the beginning of many functions.
     */
    private void resetError () {
        // Clearing the stop flag here means a stop request only affects the operation already
        // running. mErrorString keeps the last message.
        mError = false;
        mStopOperation = false;
    }

    /**
     * Notifies client of a write permission error.
     */
    private void setWritePermissionError() {
        mError = true;
        mErrorString = "Could not write file or folder, permission denied";
    }

    /**
     * Notifies client of a read permission error.
     */
    private void setReadPermissionError() {
        mError = true;
        mErrorString = "Could not read file or folder, permission denied";
    }

    /**
     * Notifies client of an error by setting error message and error flag.
     * @param error message
     */
    private void setError(String error) {
        mError = true;
        mErrorString = error;
    }

    /**
     * @return unique string identifying this instance of FileManagerLocal.
     */
    @Override
    public String getFileManagerName() {return "filemanagerLocal";}

    /**
     * @return the id of the drawable for the file manager icon.
     */
    @Override
    public int getFileManagerIcon() {return R.drawable.ic_card_drive_intern;}

    /**
     * @return the id of the drawable for the thumbnail icon.
     */
    @Override
    public int getFileManagerThumbnailIcon() {return R.drawable.ic_card_thumbnail_drive_intern;}

    /**
     * The FileManagerLocal API does not require asking users for
     * permission for it's operation. This is used for remote file
     * managers.
     * @return false
     */
    @Override
    public boolean needUserPermissionRequest() {
        return false;
    }

    /**
     * Does nothing, the {@link FileManagerLocal} API does not need to
     * ask the user for login permission since it operates locally.
     */
    @Override
    public void askUserPermission() {}

    /**
     * This returns immediately since a local file manager never needs to login.
     */
    @Override
    public void login() {}

    /**
     * This does nothing since a local file manager never needs to login.
     */
    @Override
    public void finishLogin() {}

    @Override
    public boolean loginError() { return false; }

    @Override
    public String getLoginError() {return null;}

    /**
     * This does nothing, a local file manger never needs to log out.
     */
    @Override
    public void logout() {}

    @Override
    public boolean isLogedIn() { return false; }

    @Override
    public void clearLoginInformation() {}

    @Override
    public void clearCache() {
        // Removes the whole external cache folder, including the folder itself; thumbnails are
        // rebuilt on demand.
        FileItem tempCache = new FileItem(new File(mLocalCacheDir), this);
        removeFile(tempCache);
    }

    @Override
    public FileItem getCacheFile(FileItem file, String suffix) {
        // Example: "a.jpg" in "/sdcard/DCIM" with suffix "thumb" becomes "a.jpg_thumb" in
        // "<cache>/filemanagerLocal//sdcard/DCIM". The manager name keeps equal paths from
        // different managers apart.
        return new FileItem(file.fileName + "_" + suffix,
                mLocalCacheDir + "/" +
                file.fm.getFileManagerName() +
                "/" + file.path, this);
    }

    @Override
    public void checkFilesAreInCache(List<FileItem> fileListing) {
        // no need for this...
    }

    @Override
    public void setParentActivity(ActionBarActivity activity) {
        mParentActivity = activity;
        // The activity must implement ActivityServiceLauncher, and this method must run before any
        // cache method, since it sets mLocalCacheDir. getExternalCacheDir returns null when
        // external storage is unavailable.
        mServiceLauncher = (ActivityServiceLauncher)mParentActivity;
        mLocalCacheDir = mParentActivity.getExternalCacheDir().getAbsolutePath();
    }

    /**
     * Tells whether listFilesInPath should be run asynchronously.
     * This is set to true for a {@link FileManagerLocal}.
     * @return true.
     */
    @Override
    public boolean useThreaded() {
        return true;
    }

    /**
     * Is this a remote or local file manager?
     * @return false - this is a local file manager.
     */
    @Override
    public boolean isRemoteSource() {
        return false;
    }

    /**
     * Tests if current path can be read
     * @param path to be tested
     * @return true if path can be read.
     */
    @Override
    public boolean testReadPath(String path) {
        resetError();
        boolean returnValue = true;

        File file = new File(path);

        // A missing path is reported the same way as an unreadable one, and the message is then
        // narrowed to "Permission denied".
        if(!file.exists() || !file.canRead()) {
            setReadPermissionError();
            mError = true;
            mErrorString = "Permission denied";
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Sets the base path of the filesystem - first directory that can
     * be shown in the GUI.
     * @param basePath to be set as the base directory of the file system.
     */
    @Override
    public void setBasePath(String basePath) {
        mBasePath = basePath;
    }

    @Override
    public String getBasePath() {return mBasePath;}

    /**
     * Lists files in specified path into ArrayList of FileItems
     *
     * @param path to list files from
     * @param fileListing to add the listing to
     */
    @Override
    public void listFilesInPath(String path, List<FileItem> fileListing) {
        fileListing.clear();
        resetError();
        File file = new File(path);

        if(!file.exists() || !file.canRead()) {
            mError = true;
            mErrorString = "Permission denied";
            return;
        }

        String[] filestring = file.list();

        if(filestring != null) {
            for (String aFilestring : filestring) {

                // On stop, the listing is returned partly filled and unsorted.
                if (mStopOperation) return;

                // Names starting with a dot count as hidden and are listed only when mReadHidden
                // is set.
                if (aFilestring.substring(0, 1).equals(".")) {
                    if (mReadHidden) {
                        fileListing.add(new FileItem(aFilestring,
                                path, this));
                    }
                } else {
                    fileListing.add(new FileItem(aFilestring,
                            path, this));
                }
            }
        }

        for (FileItem fi : fileListing) {
            File fi_file = new File(path + "/" + fi.fileName);

            if (fi_file.isDirectory()) {
                fi.fileType = FileItem.FileType.FolderType;
                fi.lastModified = fi_file.lastModified();
            } else {
                // file
                fi.fileType = FileItem.getMimeType(fi.fileName);
                // Example: 3,145,728 bytes gives "3.00 MB" and fileSizeKb 3072. The format uses
                // the default locale, so the decimal mark may be a comma.
                fi.fileSize = String.format("%.2f MB",
                        (double) fi_file.length() / (1024.0 * 1024.0));
                fi.fileSizeKb = fi_file.length() / 1024;
                fi.lastModified = fi_file.lastModified();

                fi.thumbnailFile = null;
                if (fi.isTypeThatProducesThumbnails()) {
                    fi.thumbnailFileTemplate = getCacheFile(fi, "thumb");
                    fi.thumbnailFileTemplate.fileType = FileItem.FileType.PictureType;
                }
            }

            fi.uri = Uri.fromFile(fi_file);
        }

        // sort the listing by name
        if (!mStopOperation) {
            Collections.sort(fileListing, new FileItemNameComparator());
            mError = false;
        }
    }

    @Override
    public boolean error() { return mError; }

    /**
     * @return error string with information about the last error
     * that occured.
     */
    @Override
    public String getError() { return mErrorString; }

    @Override
    public void stopOperation() {
        mStopOperation = true;
    }

    @Override
    public DownloadProgress getDownloadProgress() { return null; }

    /**
     * Moves all files in {@link java.util.List <FileItem>}
     * list to destination.
     *
     * @param files list of components to be moved.
     * @param moveDir destination directory of all components in list.
     */
    @Override
    public void moveFiles (List<FileItem> files, String moveDir) {
        resetError();

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.filesTotal = files.size();
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        for(FileItem i : files) {
            mWorkProgress.currentFileProgress = 0.0f;
            // Double division, so a size of 0 KB (folders, files under 1 KB) gives Infinity rather
            // than throwing.
            mWorkProgress.currentFileIncrement =
                    (double)FileItem.defaultProgressSpeed * 100.0 / (double)i.fileSizeKb;
            mWorkProgress.fileInProgress = i.fileName;

            // The stop check comes after the progress fields are set, so fileInProgress names the
            // item that was skipped.
            if (mStopOperation) break;
            moveFile(i, moveDir);
            mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();
            mWorkProgress.filesProgressed ++;
        }
    }

    /**
     * Moves a component to a designated directory.
     *
     * @param fileItem
     *        the {@link FileItem} which designates the component to be moved.
     * @param moveDir
     *        the destination directory, expressed as a {@link String} containing
     *        the path of the destination directory.
     */
    private void moveFile (FileItem fileItem, String moveDir) {
        // file not in this file manager
        if (fileItem.fm != this) {
            // Items owned by another manager are copied first, then removed through their own
            // manager once the copy went through and was not stopped.
            copyFile(fileItem, moveDir);
            if (!mError && !mStopOperation)
                fileItem.fm.removeFile(fileItem);
        } else {
            try {
                File f = new File(fileItem.path + "/" + fileItem.fileName);

                // File.renameTo can fail when source and target are on different filesystems; any
                // failure is reported as a write permission error.
                if (!f.renameTo(new File(moveDir + "/" + fileItem.fileName))) {
                    setWritePermissionError();
                }

            } catch (Exception e){
            }
        }
    }

    /**
     * Copies all files in {@link java.util.List<FileItem>}
     * list to destination.
     *
     * @param files list of components to be copied.
     * @param copyDir destination directory of all components in list.
     */
    @Override
    public void copyFiles (List<FileItem> files, String copyDir) {
        resetError();

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.filesTotal = files.size();
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        for(FileItem i : files) {
            mWorkProgress.currentFileProgress = 0.0f;
            mWorkProgress.currentFileIncrement =
                    (double)FileItem.defaultProgressSpeed * 100.0 / (double)i.fileSizeKb;
            mWorkProgress.fileInProgress = i.fileName;

            if (mStopOperation) break;
            copyFile(i, copyDir);
            mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();
            mWorkProgress.filesProgressed ++;
        }
    }

    /**
     * Copies a component to a designated directory. Used for
     * copying or moving files. Folders are copied recursively.
     *
     * @param fileItem The {@link FileItem} to be copied
     * @param copyDir destination directory of the component as a {@link String}
     */
    private void copyFile (FileItem fileItem, String copyDir) {
        if (fileItem.fileType == FileItem.FileType.FolderType) {
            // addFolder resets the error and the stop flag, so both are carried over it.
            boolean error = mError, stop = mStopOperation;
            addFolder(copyDir, fileItem.fileName);
            mError |= error;
            mStopOperation |= stop;
            String subDir = copyDir + "/" + fileItem.fileName;
            List<FileItem> newDirList = new ArrayList<>();
            // Children are listed through the owning manager, so its hidden-file setting decides
            // what gets copied.
            fileItem.fm.listFilesInPath(fileItem.getPathAndName(), newDirList);

            for (FileItem f : newDirList) {
                if (mStopOperation) return;
                copyFile(f, subDir);
            }
        } else {
            try {

                // The source is fetched through the owning manager's getFile; for this class that
                // returns the item unchanged, so the local file is read in place.
                File source = fileItem.fm.getFile(fileItem, null).getFileDescriptor();
                File target = new File(copyDir + "/" + fileItem.fileName);
                // A copy into the source's own folder would empty the source; it is already there.
                if (target.getCanonicalPath().equals(source.getCanonicalPath())) return;
                FileInputStream inputStream = new FileInputStream(source);
                // An existing file with the same name in copyDir is overwritten.
                FileOutputStream outputStream = new FileOutputStream (target);

                FileChannel inChannel = inputStream.getChannel();
                FileChannel outChannel = outputStream.getChannel();

                // transferTo may move fewer bytes than asked, so it runs until the whole file is done.
                long size = inChannel.size(), done = 0, moved;
                while (done < size && (moved = inChannel.transferTo(done, size - done, outChannel)) > 0)
                    done += moved;

                inChannel.close();
                outChannel.close();

                inputStream.close();
                outputStream.close();

            } catch (Exception e){
                setWritePermissionError();
            }
        }
    }

    /**
     * Adds a folder to current directory.
     *
     * @param currentPath Current directory path.
     * @param newFolder Name of new folder
     */
    @Override
    public void addFolder (String currentPath, String newFolder) {
        resetError();
        try {
            File file = new File(currentPath + "/" + newFolder);
            if (!file.mkdir()) {
                setWritePermissionError();
            }
        } catch (Exception e){
        }
    }

    /**
     * Remove all files and directories in list
     * from current directory.
     *
     * @param files list of components to be removed
     */
    @Override
    public void removeFiles(List<FileItem> files) {
        resetError();

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.filesTotal = files.size();
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        for(FileItem i : files) {
            mWorkProgress.currentFileProgress = 0.0f;
            mWorkProgress.currentFileIncrement =
                    (double)FileItem.defaultProgressSpeed * 100.0 / (double)i.fileSizeKb;
            mWorkProgress.fileInProgress = i.fileName;
            if (mStopOperation) break;
            removeDirectoryOrFile(i.getFileDescriptor());
            mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();
            mWorkProgress.filesProgressed ++;
        }
    }

    /**
     * Remove single file.
     * @param file to be removed. This may be a folder or a single file.
     */
    @Override
    public void removeFile(FileItem file) {
        resetError();
        removeDirectoryOrFile(file.getFileDescriptor());
    }

    /**
     * Renames file or folder given in file to newName
     * @param file to be renamed
     * @param newName of the file or folder
     */
    @Override
    public void renameFile(FileItem file, String newName) {
        resetError();
        try {
            File f = new File(file.path + "/" + file.fileName);

            if (!f.renameTo(new File(file.path + "/" + newName))) {
                setWritePermissionError();
            }

        } catch (Exception e){
        }
    }

    /**
     * Creates a zip file containing files in file listing.
     *
     * @param files to be zipped and added to zip file
     * @param createDir to place created zip file in.
     * @param zipFileName to be used for created zip file.
     */
    @Override
    public void zipFiles(List<FileItem> files, String createDir, String zipFileName) {
        resetError();

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.filesTotal = files.size();
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        try {
            ZipOutputStream zip_out = new ZipOutputStream(
                    new BufferedOutputStream(
                            new FileOutputStream(createDir + "/" + zipFileName)));

            for(FileItem f : files) {
                mWorkProgress.currentFileProgress = 0.0f;
                // Integer division, unlike the other operations: 1200 KB gives 2, and anything
                // under 500 KB gives 0.
                mWorkProgress.currentFileIncrement = f.fileSizeKb / 500;
                mWorkProgress.fileInProgress = f.fileName;

                // On stop, the partial archive is closed and deleted. removeFile also resets the
                // stop flag.
                if (mStopOperation) {
                    zip_out.close();
                    removeFile(new FileItem(createDir + "/" + zipFileName));
                    return;
                }

                String filePath = f.getPathAndName();
                File fileToCompress = new File(filePath);
                // Top-level items start with an empty prefix, so a file "a.txt" is stored as
                // "a.txt" and "x.jpg" inside folder "pics" as "pics/x.jpg".
                zipFile(fileToCompress, zip_out, "");
                mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();
                mWorkProgress.filesProgressed ++;
            }

            zip_out.close();
        } catch (Exception e) {
            setWritePermissionError();
        }
    }

    /**
     * Unzips content of zip file in file listing.
     *
     * @param file to unzip.
     */
    @Override
    public void unzipFile(FileItem file) {
        resetError();

        mWorkProgress.filesTotal = 1;
        mWorkProgress.fileInProgress = file.fileName;

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.startTimeMillis = System.currentTimeMillis();
        mWorkProgress.currentFileProgress = 0.0f;
        mWorkProgress.currentFileIncrement =
                (double)FileItem.defaultProgressSpeed * 100.0 / (double)file.fileSizeKb;

        // The zip gets a sibling folder named after it without the extension, for example
        // "/sdcard/a.zip" unpacks into "/sdcard/a/".
        String zippath = file.path + "/" + file.getFileNameWithoutExtension() + "/";
        File fdir = new File(zippath);
        // zip file gets it's own folder
        if (!fdir.exists()) {
            // The result is not checked here; if the folder cannot be made, the mkdirs check for
            // the first entry reports it.
            fdir.mkdir();
        }

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file.getPathAndName())));

            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                // Entry names come from the archive and may hold ".." parts, so each is resolved
                // against zippath and canonicalised before anything is written.
                File entryFile = new File(zippath, ze.getName());
                // refuse entries that would end up outside the target folder
                if (!entryFile.getCanonicalPath().startsWith(fdir.getCanonicalPath() + File.separator)) {
                    throw new FileNotFoundException("Entry outside target folder: " + ze.getName());
                }
                // Archives need not list a folder before the files in it, so file entries create
                // their parent folder here and directory entries create themselves.
                File dir = ze.isDirectory() ? entryFile : entryFile.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                }
                // write files
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(entryFile);
                try {
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry. An existing file with the same name is
                    // overwritten.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        }  catch(Exception fe) {
            setWritePermissionError();
            mErrorString = "Error unzipping zip. " + fe.getMessage();
        } finally {
            try {
                // If opening the archive failed, zis is still null; the exception this raises is
                // swallowed here, and the error set in the catch block above stands.
                zis.close();
            } catch (Exception ignored) {}
        }

        // The file is counted as progressed even when unzipping failed; check error() for the
        // outcome.
        mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();
        mWorkProgress.filesProgressed ++;
    }

    /**
     * Writes file to a backing store.
     *
     * @param newFile tells the file manager where the byte array
     *                given should be placed.
     * @param data byte array containing actual data written to {@link FileItem}
     */
    @Override
    public void writeFile(FileItem newFile, byte[] data) {
        resetError();
        try {
            // Creates the file or overwrites it entirely.
            BufferedOutputStream bos =
                    new BufferedOutputStream(
                            new FileOutputStream(
                                    newFile.getFileDescriptor()));
            bos.write(data);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            setWritePermissionError();
        }
    }

    /**
     * Recursively searches for files and folders whose names contain
     * the search filter, ignoring case.
     *
     * @param startPath to start search in.
     * @param searchFilter text the names are matched against.
     * @param searchResults to be filled with search results.
     */
    @Override
    public void searchFilesInPath(String startPath,
                                  String searchFilter, List<FileItem> searchResults) {
        searchResults.clear();
        resetError();

        mKeepSearching = true;
        try {
            File dir = new File(startPath);
            searchDir(dir, searchFilter.toLowerCase(), searchResults);
        } catch(Exception e) {
            setWritePermissionError();
        }
    }

    /**
     * @return false
     */
    @Override
    public boolean stillSearching() { return false; }

    @Override
    public void stopSearch() {
        mKeepSearching = false;
    }

    private void searchDir(File dir, String searchFilter, List<FileItem> results) {
        File [] files = dir.listFiles();
        // listFiles returns null for unreadable paths and non-folders, and these are skipped
        // without setting an error.
        if (files == null) return;
        if (dir.canRead()) {
            for (File f : files) {

                // mKeepSearching is set by searchFilesInPath and cleared by stopSearch; either
                // flag ends the walk with the results found so far.
                if (!mKeepSearching || mStopOperation) {
                    return;
                }

                // The recursion runs before the name check, so matches inside a folder are added
                // before the folder itself.
                if (f.isDirectory()) {
                    searchDir(f, searchFilter, results);
                }

                String fileName = f.getName();
                // The caller lowercases the filter once; an empty filter matches every entry,
                // since every string contains "".
                if (fileName.toLowerCase().contains(searchFilter)) {
                    FileItem item = new FileItem(fileName, dir.getAbsolutePath(), this);

                    if (f.isDirectory()) {
                        item.fileType = FileItem.FileType.FolderType;
                    } else {
                        item.fileType = FileItem.getMimeType(fileName);
                    }

                    item.setTheRelativePath(getBasePath());

                    results.add(item);
                }
            }
        } else {
            setReadPermissionError();
        }
    }

    private void zipFile (File file, ZipOutputStream zip_out, String dirPath) throws IOException {

        if (file.isDirectory()) {
            zipContent(file, zip_out, dirPath);
        } else {
            String relativeFilePath;
            if (dirPath.equals("")) {
                relativeFilePath = file.getName();
            } else {
                relativeFilePath = dirPath + "/" + file.getName();
            }

            byte[] buffer = new byte[1024];
            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
            zip_out.putNextEntry(new ZipEntry(relativeFilePath));
            int length;
            while((length = fis.read(buffer)) > 0) {
                // Stopping mid-file still closes the entry, leaving it holding only the bytes
                // written so far.
                if (mStopOperation) break;
                zip_out.write(buffer, 0, length);
            }
            zip_out.closeEntry();
            fis.close();
        }
    }

    private void zipContent(File dir, ZipOutputStream zip_out, String dirPath) throws IOException {
        File [] files = dir.listFiles();
        String relativePath;
        // Only files get entries, so an empty folder does not appear in the archive.
        if (dirPath.equals("")) {
            relativePath = dir.getName();
        } else {
            relativePath = dirPath + "/" + dir.getName();
        }
        if(files != null) {
            for (File file : files) {
                if (mStopOperation) return;
                if (file.isDirectory()) {
                    zipContent(file, zip_out, relativePath);
                } else {
                    zipFile(file, zip_out, relativePath);
                }
            }
        }
    }

    /**
     * Children are removed first because File.delete fails on a folder that still has entries.
     */
    private void removeDirectoryOrFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File f : children) {
                    // Stopping here leaves the folder partly emptied and not deleted.
                    if (mStopOperation) return;
                    removeDirectoryOrFile(f);
                }
            }
        }
        try {
            if (!file.delete()) {
                setWritePermissionError();
            }
        } catch (Exception e) {
            Log.w("removingFileException: ", e.getMessage());
        }
    }

    @Override
    public boolean stillListingFiles() { return false; }

    /**
     * Generates thumbnail for all file in fileListing using
     * function generateThumbnail.  Loading single
     * thumbnails is done by calling readThumbnail function.
     * Note that the thumbnail images and files retrieved
     * from a {@link FileManagerLocal} are placed in external
     * cache directory, retrieved from
     * {@link #setParentActivity parentActivity.getExternalCacheDir()}.
     *
     * @param fileListing containing files to have a thumbnail generated
     */
    @Override
    public void generateThumbnails(List<FileItem> fileListing) {
        resetError();
        if (fileListing.size() == 0) return;
        for (FileItem i : fileListing) {
            if (mStopOperation) return;
            generateThumbnail(i);
        }
    }

    @Override
    public boolean stillGeneratingThumbnails() {
        return false;
    }

    @Override
    public boolean isDoingStuff() { return mDoingStuff; }

    @Override
    public WorkProgress getWorkProgress() { return mWorkProgress; }

    @Override
    public void removeFilesFromCache(List<FileItem> Files) { }

    @Override
    public void removeFileFromCache(FileItem file) { }

    @Override
    public FileItem downloadFileToCache(FileItem file, List<FileItem> output, boolean temperary) { return null; }

    @Override
    public FileItem getFile(FileItem file, List<FileItem> output) {
        // The output list is replaced by this single item.
        if (output != null) {
            output.clear();
            output.add(file);
        }
        return file;
    }

    @Override
    public void getFiles(List<FileItem> files, List<FileItem> output) {
        output.clear();
        output.addAll(files);
    }

    /**
     * Collects information on the different types of files contained in
     * folder structure.
     *
     * @param path to search
     * @param sizes map to be filled with file info
     */
    public void collectFileSizes(String path, Map<String, Double> sizes) {
        resetError();

        // All keys are seeded with 0.0 first, so the get-and-add steps in collectFileSizesDir
        // never unbox a missing value.
        sizes.put("picCnt", 0.0);
        sizes.put("picSize", 0.0);
        sizes.put("docCnt", 0.0);
        sizes.put("docSize", 0.0);
        sizes.put("movCnt", 0.0);
        sizes.put("movSize", 0.0);
        sizes.put("musCnt", 0.0);
        sizes.put("musSize", 0.0);

        // Readable through isDoingStuff while the tree walk is running.
        mDoingStuff = true;

        File dir = new File(path);
        collectFileSizesDir(dir, sizes);

        sizes.put("picSize", sizes.get("picSize"));
        sizes.put("docSize", sizes.get("docSize"));
        sizes.put("movSize", sizes.get("movSize"));
        sizes.put("musSize", sizes.get("musSize"));

        mDoingStuff = false;
    }

    /**
     * Recursively collects file sizes in a folder branch, called in
     * collectFileSizes to do the job.
     *
     * @param dir current directory in folder tree
     * @param sizes map containing information on file types
     */
    public void collectFileSizesDir(File dir, Map<String, Double> sizes) {
        File [] files = dir.listFiles();

        if(files != null) {
            if (dir.canRead()) {
                for (File f : files) {

                    if (mStopOperation) return;

                    if (f.isDirectory()) {
                        collectFileSizesDir(f, sizes);
                    } else {
                        String extension = FileItem.getExtensionFromFile(f.getName());

                        if (extension.equals("jpg") || extension.equals("bmp") ||
                                extension.equals("png") || extension.equals("gif") ||
                                extension.equals("jpeg")) {
                            sizes.put("picCnt", sizes.get("picCnt") + 1);
                            // Sizes add up in bytes from File.length(); counts are stored as
                            // doubles too.
                            sizes.put("picSize", sizes.get("picSize") + f.length());
                        } else if (extension.equals("doc") || extension.equals("docx") ||
                                extension.equals("pdf") || extension.equals("xls") ||
                                extension.equals("xlsx")) {
                            sizes.put("docCnt", sizes.get("docCnt") + 1);
                            sizes.put("docSize", sizes.get("docSize") + f.length());
                        } else if (extension.equals("avi") || extension.equals("mp4") ||
                                extension.equals("mpg") || extension.equals("mpeg") ||
                                extension.equals("mkv")) {
                            sizes.put("movCnt", sizes.get("movCnt") + 1);
                            sizes.put("movSize", sizes.get("movSize") + f.length());
                        } else if (extension.equals("mp3") || extension.equals("mp2") ||
                                extension.equals("wav") || extension.equals("mpa")) {
                            sizes.put("musCnt", sizes.get("musCnt") + 1);
                            sizes.put("musSize", sizes.get("musSize") + f.length());
                        }
                    }
                }
            } else {
                setReadPermissionError();
            }
        }
    }

    /**
     * options must already hold outWidth and outHeight from a bounds-only decode. The result is a
     * power of two chosen so both decoded sides stay at least the requested size. Example:
     * 4000x3000 with 160x60 gives halves 2000x1500; the loop doubles to 16, where 2000/16 = 125 is
     * below 160, so it returns 16 and decodes to 250x187.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Generates thumbnail from {@link FileItem} source.
     * See usage in {@link #generateThumbnails}
     *
     * @param file a file to have a thumbnail generated.
     */
    @Override
    public void generateThumbnail(FileItem file) {
        if (!file.isTypeThatProducesThumbnails()) return;
        if (file.thumbnailFile != null) return;

        // thumbnailFileTemplate must be set; listFilesInPath sets it for every type that produces
        // thumbnails. An existing cache file is reused as is.
        File thumbFile = file.thumbnailFileTemplate.getFileDescriptor();
        if (thumbFile.exists()) {
            file.thumbnailFile = file.thumbnailFileTemplate;
        } else {
            // The inner catch only handles Exception, so an OutOfMemoryError from decoding or
            // scaling reaches this outer catch instead. Either way the item is left without a
            // thumbnail.
            try {
                Bitmap ThumbImage = null;
                try {
                    if (file.fileType == FileItem.FileType.PictureType) {
                        // Get the dimensions of the bitmap
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // A bounds-only decode returns no bitmap and allocates no pixels; it only
                        // fills outWidth and outHeight for calculateInSampleSize.
                        bmOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPathAndName(), bmOptions);

                        // Decode the image file into a downsampled Bitmap
                        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 160, 60);
                        // This must be switched back, or the second decode also returns no bitmap.
                        bmOptions.inJustDecodeBounds = false;

                        ThumbImage = BitmapFactory.decodeFile(file.getPathAndName(), bmOptions);
                        // A missing orientation tag reads as 0, which rotateBitmapExif passes
                        // through its default case unchanged.
                        int imageOrientation = new ExifInterface(file.getPathAndName()).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        if (ThumbImage != null) {
                            ThumbImage = rotateBitmapExif(ThumbImage, imageOrientation);
                        }
                    } else if (file.fileType == FileItem.FileType.MovieType) {
                        ThumbImage = ThumbnailUtils.createVideoThumbnail(file.getPathAndName(),
                                MediaStore.Images.Thumbnails.MICRO_KIND);
                    }
                    if (ThumbImage != null) {
                        // cache to disk...
                        File newDir = new File(file.thumbnailFileTemplate.path);
                        if (!newDir.exists() && !newDir.mkdirs()) {
                            setError("could not create folder in cache");
                        } else {
                            FileOutputStream fos = new FileOutputStream(file.thumbnailFileTemplate.getPathAndName());
                            ThumbImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                            fos.close();
                            file.thumbnailFile = file.thumbnailFileTemplate;
                        }
                    }
                } catch (Exception e) {
                    // no thumbnail for this one...
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Bitmap readThumbnail(FileItem file) {
        // Only valid after generateThumbnail has set thumbnailFile.
        file.thumbnail = BitmapFactory.decodeFile(file.thumbnailFile.getPathAndName());
        return file.thumbnail;
    }

    private Bitmap rotateBitmapExif(Bitmap image, int orientation) {
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180.0f);
                    break;
                // A 180 degree turn followed by a horizontal mirror amounts to a vertical flip.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180.0f);
                    matrix.postScale(-1, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90.0f);
                    matrix.postScale(-1, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90.0f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90.0f);
                    matrix.postScale(-1, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90.0f);
                    break;
                default:
                    // Any other value, including 0 for an undefined orientation, returns the image
                    // without building a bitmap.
                    return (image);
            }
            Bitmap oriented;
            try {
                oriented = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                // The source is recycled only once the rotated copy exists; on OutOfMemoryError
                // the unrotated source is returned instead.
                image.recycle();
            } catch (OutOfMemoryError e) {
                oriented = image;
                e.printStackTrace();
            }
            return oriented;
        } else {
            return (image);
        }
    }
}
