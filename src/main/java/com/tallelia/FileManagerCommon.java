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
	 * Sorts the list in place. Collections.sort is stable, so items that compare as 0 keep their
	 * listing order. A null sortby throws on the switch.
	 */
	static void sortFiles(List<FileItem> myDataset, Sort sortby) {
		switch(sortby) {
		case ByName:
			Collections.sort(myDataset, new FileItemNameComparator());
			break;
		case BySize:
			Collections.sort(myDataset, new FileItemSizeComparator());
			break;
		case ByType:
			Collections.sort(myDataset, new FileItemTypeComparator());
			break;
		case ByLastModified:
			Collections.sort(myDataset, new FileItemModifiedComparator());
			break;
		default:
			break;
		}
	}
}
