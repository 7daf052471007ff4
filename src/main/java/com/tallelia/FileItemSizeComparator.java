/*
 * Orders file items with folders first, then a larger fileSizeKb first.
 */
package com.tallelia;

import com.tallelia.FileItem.FileType;

import java.util.Comparator;

public class FileItemSizeComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem o1, FileItem o2) {
        int sortCount = 0;
        if (o1.fileType == FileType.FolderType) {
            sortCount -= 100;
        }

        if (o2.fileType == FileType.FolderType) {
            sortCount += 100;
        }
        // For example, two files of 900 and 20 KB give -1, putting the larger first; a folder
        // against a file stays near ±100.
        if (o1.fileSizeKb > o2.fileSizeKb) {
            sortCount -= 1;
        } else if (o1.fileSizeKb < o2.fileSizeKb) {
            sortCount += 1;
        }
        return sortCount;
    }
}
