/*
 * Orders file items with folders ahead of files and, within each group, a larger lastModified
 * first.
 */
package com.tallelia;

import com.tallelia.FileItem.FileType;

import java.util.Comparator;

public class FileItemModifiedComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem o1, FileItem o2) {
        int sortCount = 0;
        if (o1.fileType == FileType.FolderType) {
            // The ±100 folder weight outweighs the ±1 time step, so folder against file is decided
            // by type alone; for two folders the weights cancel and the time decides.
            sortCount -= 100;
        }

        if (o2.fileType == FileType.FolderType) {
            sortCount += 100;
        }

        if (o1.lastModified > o2.lastModified) {
            sortCount -= 1;
        } else if (o1.lastModified < o2.lastModified) {
            sortCount += 1;
        }

        return sortCount;
    }
}
