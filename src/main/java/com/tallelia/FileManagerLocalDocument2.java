package com.tallelia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBarActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reads through java.io.File (listing, searching, zip sources), but creates, writes, renames and
 * deletes through the DocumentFile tree the user granted. The tree URI is kept in the PREFS_NAME
 * preferences under "uri".
 */
public class FileManagerLocalDocument2 implements FileManager {

    public static final String PREFS_NAME = "TalleLiaDocument";

    private ActionBarActivity mParentActivity;
    private ActivityServiceLauncher mServiceLauncher;

    private String mBasePath = "/";
    private boolean mReadHidden = false;

    private FileManager mLocalFileManager = new FileManagerLocal();

    private Uri mRootUri;
    private DocumentFile mRootFile;

    private boolean mError = false;
    private String mErrorString = " ";

    private boolean mKeepSearching = false;
    private volatile boolean mStopOperation = false;
    private boolean mDoingStuff = false;

    private WorkProgress mWorkProgress = new WorkProgress();

    FileManagerLocalDocument2() { }

    /**
     * Called at the start of every operation. It also clears a pending stop request, so
     * stopOperation only affects work already running. mErrorString is left as is, so getError can
     * return an old message while error() is false.
     */
    private void resetError() {
        mError = false;
        mStopOperation = false;
    }

    private void setWritePermissionError() {
        mError = true;
        mErrorString = "Could not write file or folder, permission denied";
    }

    private void setReadPermissionError() {
        mError = true;
        mErrorString = "Could not read file or folder, permission denied";
    }

    /**
     * Get manager name
     *
     * @return Manager name
     */
    @Override
    public String getFileManagerName() {
        return "filemanagerSDCard";
    }

    /**
     * Get manager icon
     *
     * @return Manager icon
     */
    @Override
    public int getFileManagerIcon() {
        return R.drawable.ic_card_drive_sd;
    }

    /**
     * Get item thumbnail icon
     *
     * @return Thumbnail icon
     */
    @Override
    public int getFileManagerThumbnailIcon() {
        return R.drawable.ic_card_thumbnail_drive_sd;
    }

    /**
     * Does this filemanager access remote files?
     *
     * @return true if remote filemanager
     */
    @Override
    public boolean isRemoteSource() {
        return false;
    }

    /**
     * Does this filemanager need to be put in a thread so user can stop it?
     *
     * @return true if needs threaded
     */
    @Override
    public boolean useThreaded() {
        return true;
    }

    @Override
    public String getLoginError() { return null; }

    @Override
    public boolean loginError() { return false; }

    @Override
    public boolean isLogedIn() { return false; }

    @Override public void login() { }
    @Override public void logout() { }
    @Override public void finishLogin() { }
    @Override public void clearCache() { }
    @Override public void clearLoginInformation() { }

    @Override
    public FileItem getCacheFile(FileItem file, String suffix) {
        return mLocalFileManager.getCacheFile(file, suffix);
    }

    @Override
    public void checkFilesAreInCache(List<FileItem> fileListing) { }

    /**
     * Set the activity that is calling us
     *
     * @param activity calling activity
     */
    @Override
    public void setParentActivity(ActionBarActivity activity) {
        this.mParentActivity = activity;
        // The parent activity must implement ActivityServiceLauncher, or this cast throws
        // ClassCastException.
        mServiceLauncher = (ActivityServiceLauncher)mParentActivity;
        SharedPreferences settings = mParentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // "nothing" means no tree has been chosen yet. mRootFile then stays null and write
        // operations show the permission dialog.
        String uriString = settings.getString("uri", "nothing");
        if (!uriString.equals("nothing")) {
            mRootUri = Uri.parse(uriString);
            mRootFile = DocumentFile.fromTreeUri(mParentActivity, mRootUri);
        }

        mLocalFileManager.setParentActivity(activity);
    }

    /**
     * Test if a path/folder is readable
     *
     * @param path Path to test
     * @return True if success
     */
    @Override
    public boolean testReadPath(String path) {
        File file =  new File(path);
        resetError();
        if(!file.exists() || !file.canRead()) {
            setReadPermissionError();
            mError = true;
            // Overrides the message set just above, so callers see "Permission denied".
            mErrorString = "Permission denied";
            return false;
        }
        return true;
    }

    /**
     * Saves the tree so setParentActivity can restore it on a later start; commit writes
     * synchronously. takePersistableUriPermission keeps the read and write grant across restarts,
     * so the saved URI stays usable.
     */
    public void setRootUri(Uri tree) {
        SharedPreferences settings = mParentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uri", tree.toString());
        editor.commit();
        mRootUri = tree;
        mRootFile = DocumentFile.fromTreeUri(mParentActivity, mRootUri);
        mParentActivity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Does this filemanger need user to give permission? (Android SDCARD Access)
     *
     * @return true if this filemanger needs user permission
     */
    @Override
    public boolean needUserPermissionRequest() {
        // Permission is needed only when secondary storage exists and no tree has been chosen.
        if(FileManagerUtils.isSecondaryStorageAvailable() && mRootFile == null)
            return true;
        return false;
    }

    /**
     * Sets the base path for this filemanger (this is rootfolder name for this filemanger)
     *
     * @param basePath The baset path
     */
    @Override
    public void setBasePath(String basePath) { this.mBasePath = basePath; }

    /**
     * Get this filemanger base path (this is rootfolder name for this filemanger)
     *
     * @return basePath The baset path
     */
    @Override
    public String getBasePath() { return mBasePath; }

    /**
     * List files in a given path
     *
     * @param path        To list files in
     * @param fileListing FileItem list construct
     */
    @Override
    public void listFilesInPath(String path, List<FileItem> fileListing) {
        String[] list;

        // The list is cleared first, so on a read error the caller gets an empty listing.
        fileListing.clear(); // Clear the list

        resetError();

        File file = new File(path);
        if(!file.exists() || !file.canRead()) {
            mError = true;
            mErrorString = "Permission denied";
            return;
        }

        list = file.list();

        if(list != null)
            for (String name : list) {
                // On stop, returns the names gathered so far, unsorted and without type, size or
                // uri filled in.
                if (mStopOperation) {
                    return;
                }
                // Names starting with "." count as hidden and are listed only when mReadHidden is
                // set.
                if (name.substring(0, 1).equals(".")) {
                    if (mReadHidden)
                        fileListing.add(new FileItem(name, path, this));
                } else
                    fileListing.add(new FileItem(name, path, this));
            }

        for(FileItem f:fileListing) {
            File itemFile = new File(path+"/"+f.fileName);
            if(itemFile.isDirectory()) {
                f.fileType = FileItem.FileType.FolderType;
                f.lastModified = itemFile.lastModified();
            }
            else {
                f.fileType = FileItem.getMimeType(f.fileName);
                // E.g. 5242880 bytes gives "5.00 MB" and a fileSizeKb of 5120.
                f.fileSize = String.format("%.2f MB", itemFile.length()/1048576.0);
                f.fileSizeKb = itemFile.length()/1024;
                f.lastModified = itemFile.lastModified();

                f.thumbnailFile = null;
                if(f.isTypeThatProducesThumbnails()) {
                    f.thumbnailFileTemplate = getCacheFile(f, "thumb");
                    f.thumbnailFileTemplate.fileType = FileItem.FileType.PictureType;
                }
            }
            f.uri = Uri.fromFile(itemFile);
        }

        // A stopped listing stays unsorted and keeps its error flag unchanged.
        if(!mStopOperation) {
            Collections.sort(fileListing, new FileItemNameComparator()); // Sort after name
            mError = false;
        }
    }

    /**
     * Problems with filemanger connection?
     *
     * @return true if error
     */
    @Override
    public boolean error() { return mError; }

    /**
     * Get error string of last error
     *
     * @return Error string of last error.
     */
    @Override
    public String getError() { return mErrorString; }

    /**
     * Ask the filemanager to abort what its doing
     */
    @Override
    public void stopOperation() {
        mStopOperation = true;
        mLocalFileManager.stopOperation();
    }

    /**
     * Get download progress
     *
     * @return progress for download operation, null if we dont support download progress
     */
    @Override
    public DownloadProgress getDownloadProgress() { return null; }

    /**
     * Move files to another directory
     *
     * @param files  List of files to move
     * @param moveDir The dir to move files to
     */
    @Override
    public void moveFiles(List<FileItem> files, String moveDir) {
        resetError();

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.filesTotal = files.size();
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        // The dialog does not block, so the loop starts at once. With no root, every target lookup
        // returns null, and each file copy ends in the write permission error.
        if(mRootFile == null)
            askUserPermission();

        for(FileItem i:files) {
            mWorkProgress.currentFileProgress = 0;
            // Per-file progress step, scaled by the file size in KB. For a file under 1 KB
            // fileSizeKb is 0; the double division then gives a non-finite value instead of
            // throwing.
            mWorkProgress.currentFileIncrement = FileItem.defaultProgressSpeed * 100 / (double)i.fileSizeKb;
            mWorkProgress.fileInProgress = i.fileName;

            if(mStopOperation) break;

            moveFile(i, moveDir);

            mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();

            mWorkProgress.filesProgressed++;
        }
    }

    /**
     * Copies first and only then removes the source, when the copy went through and was not
     * stopped. Removal goes through the source item's own manager, so it deletes from the storage
     * the file came from.
     */
    private void moveFile(FileItem fileItem, String moveDir) {
        copyFile(fileItem, moveDir);
        if (!mError && !mStopOperation)
            fileItem.fm.removeFile(fileItem);
    }

    /**
     * Copy files to another directory
     *
     * @param files   List of files to copy
     * @param copyDir The dir to copy files to
     */
    @Override
    public void copyFiles(List<FileItem> files, String copyDir) {
        resetError();

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.filesTotal = files.size();
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        if(mRootFile == null)
            askUserPermission();

        for(FileItem i:files) {
            mWorkProgress.currentFileProgress = 0;
            mWorkProgress.currentFileIncrement = FileItem.defaultProgressSpeed * 100 / (double) i.fileSizeKb;
            mWorkProgress.fileInProgress = i.fileName;

            if (mStopOperation) break;

            copyFile(i, copyDir);

            mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();

            mWorkProgress.filesProgressed++;
        }
    }

    /**
     * A folder is created in the target first. Its listing is then taken from the source manager
     * and copied entry by entry into copyDir/name. Any exception on a file, including a null
     * target folder, is reported as the write permission error.
     */
    private void copyFile(FileItem fileItem, String copyDir) {
        if(fileItem.fileType == FileItem.FileType.FolderType) {
            // addFolder resets the error and the stop flag, so both are carried over it.
            boolean error = mError, stop = mStopOperation;
            addFolder(copyDir, fileItem.fileName);
            mError |= error;
            mStopOperation |= stop;
            String subDir = copyDir + "/" + fileItem.fileName;
            List<FileItem> newDirList = new ArrayList<>();
            fileItem.fm.listFilesInPath(fileItem.getPathAndName(), newDirList);
            for(FileItem f : newDirList) {
                if(mStopOperation)
                    return;
                copyFile(f, subDir);
            }
        } else {
            try {
                InputStream inputStream = new FileInputStream(fileItem.fm.getFile(fileItem, null).getFileDescriptor());

                DocumentFile docDir = getPathDocument(copyDir);
                DocumentFile docfile = docDir.createFile(FileItem.getAndroidMimeType(fileItem.fileName),
                        fileItem.fileName);

                OutputStream outputStream = mParentActivity.getContentResolver()
                        .openOutputStream(docfile.getUri(), "w");

                copy(inputStream, outputStream);
                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
                setWritePermissionError();
            }
        }
    }

    /**
     * Resolves a path to a DocumentFile by walking down from the chosen tree root with findFile,
     * one name at a time. Null or "" gives the root itself. A leading element equal to mBasePath
     * is dropped, because the tree root stands for it. A name that is not found is skipped and the
     * walk stays where it is, so the result can be a parent of the requested folder. With no root
     * the result is null.
     */
    private DocumentFile getPathDocument(String path) {
        List<String> pathList;
        DocumentFile docDir;
        if(path == null || path.equals(""))
            docDir = mRootFile;
        else {
            pathList = FileItem.convertPathFromStringToList(path, mBasePath);
            if (pathList.size() > 0 && pathList.get(0).equals(mBasePath)) // Remove base path
                pathList.remove(0);
            docDir = mRootFile;
            for (String dir : pathList) {
                if (docDir == null)
                    continue;
                DocumentFile nextDir = docDir.findFile(dir);
                if (nextDir != null)
                    docDir = nextDir;
            }
        }
        return docDir;
    }

    @Override
    public void askUserPermission() {
        new MaterialDialog.Builder(mParentActivity)
                .title(R.string.dialog_sdcard_permission)
                .customView(R.layout.dialog_sdcard_info, false)
                .positiveText(R.string.dialog_ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        // The chosen tree comes back to the parent activity's result handler under
                        // request code 42.
                        mParentActivity.startActivityForResult(intent, 42);
                    }
                })
                .show();
    }

    /**
     * Add folder
     *
     * @param currentPath Path to add folder in
     * @param newFolder   Folder name to add
     */
    @Override
    public void addFolder(String currentPath, String newFolder) {
        resetError();

        if(mRootFile == null)
            askUserPermission();

        // Since getPathDocument can stop at a parent, the folder lands in the deepest existing
        // folder on the path. With no tree, nothing is created and no error is set.
        DocumentFile docDir = getPathDocument(currentPath);
        if(docDir != null)
            docDir.createDirectory(newFolder);
    }

    /**
     * Remove files
     *
     * @param files List of files to remove
     */
    @Override
    public void removeFiles(List<FileItem> files) {
        resetError();

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.filesTotal = files.size();
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        if(mRootFile == null)
            askUserPermission();

        for(FileItem i:files) {
            mWorkProgress.currentFileProgress = 0;
            mWorkProgress.currentFileIncrement = FileItem.defaultProgressSpeed * 100 / (double) i.fileSizeKb;
            mWorkProgress.fileInProgress = i.fileName;

            if (mStopOperation) break;

            removeFile(i);

            if(mError) break;

            mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();

            mWorkProgress.filesProgressed++;
        }
    }

    /**
     * Remove file
     *
     * @param file to remove
     */
    @Override
    public void removeFile(FileItem file) {
        resetError();

        if(mRootFile == null)
            askUserPermission();

        DocumentFile docDir = getPathDocument(file.path);
        if(docDir != null) {
            // The name is looked up in its parent folder; a name that is not found is ignored and
            // sets no error.
            DocumentFile docFile = docDir.findFile(file.fileName);
            if(docFile != null)
                docFile.delete();
        }
    }

    /**
     * Rename file
     *
     * @param file    File rename
     * @param newName The new name of the file
     */
    @Override
    public void renameFile(FileItem file, String newName) {
        resetError();

        if(mRootFile == null)
            askUserPermission();

        DocumentFile docDir = getPathDocument(file.path);
        if(docDir != null) {
            DocumentFile docFile = docDir.findFile(file.fileName);
            if(docFile != null)
                docFile.renameTo(newName);
        }
    }

    /**
     * Zip files
     *
     * @param files  List of files to zip
     * @param createDir The dir to place the new zip file
     * @param zipFileName The name of the zip file
     */
    @Override
    public void zipFiles(List<FileItem> files, String createDir, String zipFileName) {
        resetError();

        mWorkProgress.filesProgressed = 0;
        mWorkProgress.filesTotal = files.size();
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        try {
            DocumentFile docDir = getPathDocument(createDir);
            DocumentFile docfile = docDir.createFile(FileItem.getAndroidMimeType(zipFileName),
                    zipFileName);

            OutputStream outputStream = mParentActivity.getContentResolver()
                    .openOutputStream(docfile.getUri(), "w");

            ZipOutputStream zip_out = new ZipOutputStream(new BufferedOutputStream(outputStream));

            for (FileItem f : files) {
                mWorkProgress.currentFileProgress = 0;
                // Integer division: a 1200 KB file gives 2, and anything under 500 KB gives 0.
                mWorkProgress.currentFileIncrement = f.fileSizeKb / 500L;
                mWorkProgress.fileInProgress = f.fileName;

                // On stop, the partly written zip is closed and deleted, so no truncated archive
                // is left behind.
                if (mStopOperation) {
                    zip_out.close();
                    docfile.delete();
                    return;
                }

                String filePath = f.getPathAndName();

                File fileToCompress = new File(filePath);

                zipFile(fileToCompress, zip_out, "");

                mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();

                mWorkProgress.filesProgressed++;
            }

            zip_out.close();
        } catch (Exception e) {
            setWritePermissionError();
        }
    }

    /**
     * Unzip a zipfile
     *
     * @param file  Zipfile
     */
    @Override
    public void unzipFile(FileItem file) {
        resetError();

        mWorkProgress.filesTotal = 1;
        mWorkProgress.fileInProgress = file.fileName;
        mWorkProgress.filesProgressed = 0;
        mWorkProgress.startTimeMillis = System.currentTimeMillis();

        mWorkProgress.currentFileProgress = 0;
        mWorkProgress.currentFileIncrement = FileItem.defaultProgressSpeed * 100 / (double) file.fileSizeKb;

        String zippath;

        // The zip is extracted beside itself, into a folder named after it without its extension,
        // e.g. /x/photos.zip into /x/photos/.
        zippath = file.path + "/" + file.getFileNameWithoutExtension() + "/";

        File fdir = new File(zippath);
        if(!fdir.exists())
            addFolder(file.path, file.getFileNameWithoutExtension());

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file.getPathAndName())));
            String extractDirCanonical = fdir.getCanonicalPath();
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                File entryFile = new File(zippath, ze.getName());
                String entryCanonical = entryFile.getCanonicalPath();
                // Entries whose canonical path is neither the extraction folder nor inside it are
                // skipped, so a name such as "../x" cannot write outside it. Adding File.separator
                // to the prefix keeps a sibling folder like "photos2" from passing the test for
                // "photos".
                if (!entryCanonical.equals(extractDirCanonical)
                        && !entryCanonical.startsWith(extractDirCanonical + File.separator))
                    continue;
                // For a folder entry, the entry itself is the folder to ensure; for a file entry,
                // its parent is. Each folder on its path that java.io.File does not see yet is
                // created through the tree, top down.
                File entryDir = ze.isDirectory()?entryFile:entryFile.getParentFile();

                List<File> missing = new ArrayList<>();
                for (File d = entryDir; !d.isDirectory(); d = d.getParentFile())
                    missing.add(0, d);
                for (File d : missing)
                    addFolder(d.getParent(), d.getName());

                if(!ze.isDirectory()) {

                    DocumentFile docDir = getPathDocument(entryFile.getParent());
                    DocumentFile docfile = docDir.createFile(FileItem.getAndroidMimeType(ze.getName()),
                            entryFile.getName());

                    OutputStream fout = mParentActivity.getContentResolver()
                            .openOutputStream(docfile.getUri(), "w");

                    try {
                        while ((count = zis.read(buffer)) != -1)
                            fout.write(buffer, 0, count);
                    } finally {
                        fout.close();
                    }
                }
            }
        } catch (Exception e) {
            setWritePermissionError();
            // Replaces the generic write message with the exception's message.
            mErrorString = "Error unzipping zip. " + e.getMessage();
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (Exception e) {}
        }

        mWorkProgress.lastFinishedTimeMillis = System.currentTimeMillis();

        mWorkProgress.filesProgressed++;
    }

    @Override
    public void writeFile(FileItem newFile, byte[] data) {

    }

    /**
     * Search files in path
     *
     * @param startPath     To list files in
     * @param searchFilter  Filename to search for
     * @param searchResults FileItem list construct
     */
    @Override
    public void searchFilesInPath(String startPath, String searchFilter, List<FileItem> searchResults) {
        searchResults.clear(); // Clear the list
        resetError();
        mKeepSearching = true;

        try {
            File dir = new File(startPath);
            searchDir(dir, searchFilter.toLowerCase(), searchResults);
        }catch (Exception e) {
            setWritePermissionError();
        }
    }

    @Override
    public boolean stillListingFiles() {
        return false;
    }

    /**
     * Recurses into a subfolder before testing that folder's own name, so matches inside a folder
     * are added before the folder itself. Matching is a case-insensitive substring test; the
     * caller lowercases the filter once.
     */
    private void searchDir(File dir, String searchFilter, List<FileItem> results) {

        File[] files = dir.listFiles();
        // A path that is not a readable folder returns here without setting an error.
        if(files == null) return;

        if(!dir.canRead()) {
            setReadPermissionError();
            return;
        }

        for(File f:files) {
            // stopSearch or stopOperation ends the walk, and the results found so far are kept.
            if(!mKeepSearching || mStopOperation) return;

            if (f.isDirectory()) {
                searchDir(f, searchFilter, results);
            }

            String fileName = f.getName();
            if (fileName.toLowerCase().contains(searchFilter)) {
                FileItem item = new FileItem(fileName, dir.getAbsolutePath(), this);

                if (f.isDirectory())
                    item.fileType = FileItem.FileType.FolderType;
                else
                    item.fileType = FileItem.getMimeType(fileName);

                item.setTheRelativePath(getBasePath());
                results.add(item);
            }
        }
    }

    /**
     * Entry names are relative. A file passed at top level becomes its own name, and a file inside
     * a folder gets the folder chain, e.g. "docs/img/a.jpg". Folders get no entries of their own,
     * so empty folders do not appear in the archive.
     */
    private void zipFile(File file, ZipOutputStream zip_out, String dirPath) throws IOException {
        if(!file.isDirectory()) {
            String relativeFilePath;
            if(dirPath.equals(""))
                relativeFilePath = file.getName();
            else
                relativeFilePath = dirPath + "/" + file.getName();

            byte[] buffer = new byte[1024];

            FileInputStream fis = new FileInputStream(file.getAbsolutePath());

            zip_out.putNextEntry(new ZipEntry(relativeFilePath));

            int length;

            // A stop ends reading early. The entry is still closed and holds only the bytes
            // written so far.
            while((length = fis.read(buffer)) > 0 && !mStopOperation) {
                zip_out.write(buffer, 0, length);
            }

            zip_out.closeEntry();
            fis.close();
        } else {
            zipContent(file, zip_out, dirPath);
        }
    }

    private void zipContent(File dir, ZipOutputStream zip_out, String dirPath) throws IOException {
        File[]files=dir.listFiles();
        String relativePath;

        if(dirPath.equals(""))
            relativePath = dir.getName();
        else
            relativePath = dirPath + "/" + dir.getName();

        if(files != null)
            for(File file:files) {
                if(mStopOperation)
                    return;
                if(file.isDirectory())
                    zipContent(file, zip_out, relativePath);
                else
                    zipFile(file, zip_out, relativePath);
            }
    }

    /**
     * Is this filemanger still doing the "searchFilesInPath" operation
     *
     * @return true if still doing list operation
     */
    @Override
    public boolean stillSearching() {
        return false;
    }

    /**
     * Stop the "searchFilesInPath" operation
     */
    @Override
    public void stopSearch() {
        mKeepSearching = false;
    }

    /**
     * Generate thumbnails
     *
     * @param fileListing File list
     */
    @Override
    public void generateThumbnails(List<FileItem> fileListing) {
        resetError();
        mLocalFileManager.generateThumbnails(fileListing);
    }

    /**
     * Thumbnail generaton still running?
     *
     * @return true if still generating
     */
    @Override
    public boolean stillGeneratingThumbnails() {
        return false;
    }

    /**
     * Is this filemanger busy
     *
     * @return true if busy
     */
    @Override
    public boolean isDoingStuff() {
        return mDoingStuff;
    }

    /**
     * Get work progress
     *
     * @return progress for current work/copy/move
     */
    @Override
    public WorkProgress getWorkProgress() { return mWorkProgress; }

    /**
     * Copies through 10024-byte buffers and returns the number of bytes copied. Both streams are
     * closed in finally, on success or failure.
     */
    private static int copy(InputStream input, OutputStream output)
            throws Exception, IOException {
        byte[] buffer = new byte[10024];
        BufferedInputStream in = new BufferedInputStream(input, 10024);
        BufferedOutputStream out = new BufferedOutputStream(output, 10024);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, 10024)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        return count;
    }

    /**
     * Remove files (batch)  from cache
     *
     * @param files List of files to remove from chache
     */
    @Override
    public void removeFilesFromCache(List<FileItem> files) { }

    /**
     * Remove file from cache
     *
     * @param file to remove
     */
    @Override
    public void removeFileFromCache(FileItem file) { }

    @Override
    public FileItem downloadFileToCache(FileItem file, List<FileItem> output, boolean temperary) { return null; }

    @Override
    public void generateThumbnail(FileItem file) { mLocalFileManager.generateThumbnail(file); }

    @Override
    public Bitmap readThumbnail(FileItem file) { return mLocalFileManager.readThumbnail(file); }

    /**
     * Local files need no download, so the item itself is returned. When output is given, the item
     * becomes its only entry.
     */
    @Override
    public FileItem getFile(FileItem file, List<FileItem> output) {
        if(output != null) {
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
}
