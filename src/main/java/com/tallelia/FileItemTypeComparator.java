/*
 * Orders file items with folders first, then by FileItem.getEnumPrioValue, and by case-insensitive
 * name within one type.
 */
package com.tallelia;

import com.tallelia.FileItem.FileType;

import java.util.Comparator;

public class FileItemTypeComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem o1, FileItem o2) {
        int sortCount = 0;

        if (o1.fileType == FileType.FolderType) {
            // The ±1000 weight exceeds any difference getEnumPrioValue can produce, so folders
            // stay first.
            sortCount -= 1000;
        }

        if (o2.fileType == FileType.FolderType) {
            sortCount += 1000;
        }

        if (o1.fileType != o2.fileType) {
            // For example, a document against a picture gives 1 - 7 = -6, so the document sorts
            // first.
            sortCount += FileItem.getEnumPrioValue(o1.fileType) - FileItem.getEnumPrioValue(o2.fileType);
        } else {
            sortCount += o1.fileName.toLowerCase().compareTo(o2.fileName.toLowerCase());
        }
        return sortCount;
    }
}
