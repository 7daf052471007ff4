/*
 * Sorts a file list in place with the comparator for the chosen Sort; each of these comparators
 * keeps folders ahead of files.
 */
package com.tallelia;

import java.util.Collections;
import java.util.List;

public class FileManagerCommon {
	
	enum Sort {
		ByName,
		BySize,
		ByType,
		ByLastModified
	}
	
	/**
	 * Collections.sort is stable, so items that compare equal keep their current order.
	 */
	static void sortFiles(List<FileItem> files, Sort sortby) {
		switch(sortby) {
		case ByName:
			Collections.sort(files, new FileItemNameComparator());
			break;
		case BySize:
			Collections.sort(files, new FileItemSizeComparator());
			break;
		case ByType:
			Collections.sort(files, new FileItemTypeComparator());
			break;
		case ByLastModified:
			Collections.sort(files, new FileItemModifiedComparator());
			break;
		default:
			break;
		}
	}
}
