/*
 * Orders file items with folders first, then by case-insensitive name, so apple precedes Banana.
 */
package com.tallelia;

import com.tallelia.FileItem.FileType;

import java.util.Comparator;

public class FileItemNameComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem o1, FileItem o2) {
        int sortCount = 0;

        if (o1.fileType == FileType.FolderType) {
            sortCount -= 100;
        }

        if (o2.fileType == FileType.FolderType) {
            sortCount += 100;
        }
        // The name decides only when both or neither item is a folder, because the weights then
        // cancel to 0.
        return sortCount != 0 ? sortCount : o1.fileName.toLowerCase().compareTo(o2.fileName.toLowerCase());
    }
}
