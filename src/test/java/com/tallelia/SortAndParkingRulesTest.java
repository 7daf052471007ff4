/*
 * Checks the sort order of FileManagerCommon.sortFiles and the duplicate rules of ParkingContainer
 * on hand-built FileItems, without starting the activity. Each sort key keeps folders ahead of
 * files. The expected strings show how each key breaks ties.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;

import com.tallelia.FileItem.FileType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SortAndParkingRulesTest extends AppTest {
	/**
	 * Sets the public fields directly so that size, kind and date are exact; every item lies in
	 * /d.
	 */
	private static FileItem item(String name, FileType type, long kb, long modified) {
		FileItem item = new FileItem(name, "/d", null);
		item.fileType = type;
		item.fileSizeKb = kb;
		item.lastModified = modified;
		return item;
	}

	/**
	 * The input order is fixed, so ties can be read off the output. c.txt comes before a.txt here,
	 * and both have 10 KB and time 100.
	 */
	private static String sorted(FileManagerCommon.Sort by) {
		List<FileItem> list = new ArrayList<FileItem>();
		list.add(item("beta", FileType.FolderType, 0, 5));
		list.add(item("c.txt", FileType.TxtType, 10, 100));
		list.add(item("Alpha", FileType.FolderType, 0, 9));
		list.add(item("B.pdf", FileType.PdfType, 500, 300));
		list.add(item("a.jpg", FileType.PictureType, 500, 200));
		list.add(item("Über", FileType.FolderType, 0, 7));
		list.add(item("a.txt", FileType.TxtType, 10, 100));
		FileManagerCommon.sortFiles(list, by);
		StringBuilder names = new StringBuilder();
		for (FileItem f : list) {
			names.append(f.fileName).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void foldersFirstThenEachOrderWithStableTies() {
		// By name, case is ignored (Alpha before beta, a.txt before B.pdf), and Über sorts after
		// beta.
		assertEquals("Alpha beta Über a.jpg a.txt B.pdf c.txt", sorted(FileManagerCommon.Sort.ByName));
		// By size, larger files come first, and equal sizes keep their input order: beta Alpha
		// Über, then B.pdf a.jpg, then c.txt a.txt.
		assertEquals("beta Alpha Über B.pdf a.jpg c.txt a.txt", sorted(FileManagerCommon.Sort.BySize));
		// By kind, pdf comes before picture before text. The two text files come out a.txt c.txt,
		// against their input order, so ties go by name.
		assertEquals("Alpha beta Über B.pdf a.jpg a.txt c.txt", sorted(FileManagerCommon.Sort.ByType));
		// By date, the newest comes first, for folders too (9, 7, 5). The equal 100s keep their
		// input order.
		assertEquals("Alpha Über beta B.pdf a.jpg c.txt a.txt", sorted(FileManagerCommon.Sort.ByLastModified));
	}

	@Test
	public void parkingRefusesDuplicatesAlsoWithinOneCall() {
		ParkingContainer parking = new ParkingContainer();
		FileItem a = new FileItem("a", "/d", null);
		List<FileItem> first = new ArrayList<FileItem>();
		first.add(a);
		first.add(new FileItem("b", "/d", null));
		assertEquals(true, parking.addParkedItems(first));
		List<FileItem> second = new ArrayList<FileItem>();
		second.add(new FileItem("b", "/d", null));
		second.add(new FileItem("c", "/d", null));
		second.add(new FileItem("c", "/d", null));
		second.add(new FileItem("b", "/e", null));
		// Duplicates go by folder plus name. /d/b is already parked and the second c repeats the
		// first, so the call reports false. Yet /d/c and /e/b are still added, once each.
		assertEquals(false, parking.addParkedItems(second));
		StringBuilder paths = new StringBuilder();
		for (FileItem f : parking.getParkedItems()) {
			paths.append(f.getPathAndName()).append(' ');
		}
		assertEquals("/d/a /d/b /d/c /e/b", paths.toString().trim());
	}
}
