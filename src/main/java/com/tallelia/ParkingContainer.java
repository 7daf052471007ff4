package com.tallelia;

import java.util.ArrayList;
import java.util.List;

/**
 * ParkingContainer contains the parking items. Get this instance from the
 * UiController class.
 */
public class ParkingContainer {

	private List<FileItem> mParkedItems = new ArrayList<FileItem>();

	/**
	 * Adds new items to the ParkingContainer. Items that are already in the
	 * ParkingContainer won't be added. You can check if the list contains any
	 * duplications by the return value.
	 * 
	 * @param parkedItems
	 *            FileItems to park
	 * @return true if no duplications were found
	 */
	public boolean addParkedItems(List<FileItem> parkedItems) {
		// Duplicates are matched by getPathAndName, both against earlier parked items and against
		// items added earlier in this same call, since each one is stored at once.
		boolean noDuplicate = true;

		for (FileItem newItem : parkedItems) {
			String fullPath = newItem.getPathAndName();
			boolean equalFound = false;
			for (FileItem f : mParkedItems) {
				if (f.getPathAndName().equals(fullPath)) {
					equalFound = true;
					noDuplicate = false;
					break;
				}
			}
			if (equalFound == false)
				mParkedItems.add(newItem);
		}

		return noDuplicate;
	}

	/**
	 * No duplicate check, unlike addParkedItems.
	 */
	public void addFile(FileItem file) {
		mParkedItems.add(file);
	}

	/**
	 * 
	 * @return parked FileItems
	 */
	public List<FileItem> getParkedItems() {
		// Returns the live list, so changes by callers change the container.
		return mParkedItems;
	}

	/**
	 * Removes all stored FileItems from the ParkingContainer
	 */
	public void clearParkedItems() {
		mParkedItems.clear();
	}

	public int size() {
		return mParkedItems.size();
	}

	public boolean containsItems() {
		return size() > 0;
	}

}
