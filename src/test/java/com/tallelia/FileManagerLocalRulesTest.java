/*
 * Tests FileManagerLocal directly against files written under INTERNAL: listing order and
 * attributes, copy, move, rename and delete, zip and unzip, and recursive search with size totals
 * per category. Each test writes its files first and then calls startLocal, which starts the
 * activity and takes the manager it registers under "filemanagerLocal". The shared list field is
 * the output of the listing and search calls. The error flag is checked after almost every call.
 * The @Before hook registers txt, jpg and pdf with Robolectric's MimeTypeMap shadow so that
 * extension lookups resolve for those three types.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import com.tallelia.FileItem.FileType;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileManagerLocalRulesTest extends AppTest {
	private FileManagerLocal local;
	/**
	 * Output list reused across calls. After the failing listing below it is expected to be empty,
	 * so listFilesInPath drops whatever an earlier call left in it.
	 */
	private final List<FileItem> list = new ArrayList<FileItem>();

	@Before
	public void types() {
		for (String[] m : new String[][] {{"txt", "text/plain"}, {"jpg", "image/jpeg"}, {"pdf", "application/pdf"}}) {
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(m[0], m[1]);
		}
	}

	/**
	 * Joins the file names with single spaces; trim removes the trailing space, and an empty list
	 * gives an empty string.
	 */
	private String names(List<FileItem> items) {
		StringBuilder names = new StringBuilder();
		for (FileItem f : items) {
			names.append(f.fileName).append(' ');
		}
		return names.toString().trim();
	}

	/**
	 * Builds an item from a path relative to INTERNAL, with the last segment as its name and the
	 * absolute parent folder as its path. The type is set by hand. It binds the item to local, so
	 * it is only useful after startLocal.
	 */
	private FileItem item(String relative, FileType type) {
		File file = new File(INTERNAL, relative);
		FileItem item = new FileItem(file.getName(), file.getParent(), local);
		item.fileType = type;
		return item;
	}

	private void startLocal() {
		start();
		// The cast expects the manager registered under this key to be a FileManagerLocal.
		local = (FileManagerLocal) activity.getSpecificFileManager("filemanagerLocal");
	}

	@Test
	public void listsFoldersFirstWithoutHiddenAndWithSizes() throws Exception {
		// 3 * 1024 * 1024 characters; the assertion below expects this to read as 3.00 MB and 3072
		// KB, that is 3145728 bytes divided once and twice by 1024.
		write(INTERNAL, "b.txt", new String(new char[3 * 1024 * 1024]));
		write(INTERNAL, "A.jpg", "jpg");
		write(INTERNAL, ".hidden", "h");
		write(INTERNAL, "Zeta/inner.txt", "i");
		new File(INTERNAL, "alpha").mkdir();
		startLocal();
		local.listFilesInPath(INTERNAL.getPath(), list);
		// Folders come before files, and ".hidden" is left out. Within each group the order
		// ignores case: "alpha" precedes "Zeta" even though 'Z' sorts before 'a' by character
		// code.
		assertEquals("alpha Zeta A.jpg b.txt", names(list));
		assertFalse(local.error());
		assertEquals(FileType.FolderType, list.get(0).fileType);
		FileItem txt = list.get(3);
		assertEquals(FileType.TxtType + " 3.00 MB 3072", txt.fileType + " " + txt.fileSize + " " + txt.fileSizeKb);
		FileItem jpg = list.get(2);
		assertEquals(FileType.PictureType, jpg.fileType);
		// The thumbnail path is built from the external cache dir, the manager key, the file's
		// full folder path and the name with "_thumb" appended.
		assertEquals(activity.getExternalCacheDir() + "/filemanagerLocal/" + INTERNAL.getPath() + "/A.jpg_thumb",
				jpg.thumbnailFileTemplate.getPathAndName());
		// A folder that does not exist ends with an empty list, the error flag set, and the
		// message "Permission denied".
		local.listFilesInPath(new File(INTERNAL, "missing").getPath(), list);
		assertEquals(0, list.size());
		assertEquals(true, local.error());
		assertEquals("Permission denied", local.getError());
	}

	@Test
	public void copiesMovesRenamesAndDeletesFilesAndFolders() throws Exception {
		write(INTERNAL, "src/a.txt", "A");
		write(INTERNAL, "src/dir/sub/s.txt", "S");
		write(INTERNAL, "dst/a.txt", "old");
		new File(INTERNAL, "moved").mkdir();
		startLocal();
		local.listFilesInPath(new File(INTERNAL, "src").getPath(), list);
		// Copying the listing of src (a.txt and folder dir) overwrites the existing dst/a.txt,
		// copies the nested folder tree, and leaves the source in place.
		local.copyFiles(list, new File(INTERNAL, "dst").getPath());
		assertFalse(local.error());
		assertEquals(2, local.getWorkProgress().filesProgressed);
		assertEquals("A", read(new File(INTERNAL, "dst/a.txt")));
		assertEquals("S", read(new File(INTERNAL, "dst/dir/sub/s.txt")));
		assertEquals("S", read(new File(INTERNAL, "src/dir/sub/s.txt")));

		local.moveFiles(Arrays.asList(item("src/a.txt", FileType.TxtType)), new File(INTERNAL, "moved").getPath());
		assertFalse(local.error());
		assertFalse(new File(INTERNAL, "src/a.txt").exists());
		assertEquals("A", read(new File(INTERNAL, "moved/a.txt")));
		// A move into a folder that does not exist fails and leaves the whole source tree where it
		// was.
		local.moveFiles(Arrays.asList(item("src/dir", FileType.FolderType)), new File(INTERNAL, "missing").getPath());
		assertTrue(local.error());
		assertTrue(new File(INTERNAL, "src/dir/sub/s.txt").exists());

		// A successful call after the failed move clears the error flag again, as the next
		// assertion shows.
		local.renameFile(item("src/dir", FileType.FolderType), "renamed");
		assertFalse(local.error());
		assertEquals("S", read(new File(INTERNAL, "src/renamed/sub/s.txt")));
		local.renameFile(item("src/none", FileType.FolderType), "other");
		assertTrue(local.error());

		// One call removes a non-empty folder tree and a single file, leaving both parent folders
		// empty.
		local.removeFiles(Arrays.asList(item("src/renamed", FileType.FolderType), item("moved/a.txt", FileType.TxtType)));
		assertFalse(local.error());
		assertEquals(0, new File(INTERNAL, "src").list().length);
		assertEquals(0, new File(INTERNAL, "moved").list().length);
		local.removeFile(item("src/none", FileType.TxtType));
		assertTrue(local.error());
	}

	@Test
	public void zipsAndUnzipsAndRefusesEntriesOutsideTheTarget() throws Exception {
		write(INTERNAL, "z/a.txt", "A");
		write(INTERNAL, "z/pics/x.jpg", "X");
		startLocal();
		local.listFilesInPath(new File(INTERNAL, "z").getPath(), list);
		// Entries are named relative to the zipped folder, so the file inside pics is stored as
		// "pics/x.jpg". The expected list holds no separate directory entry for pics.
		local.zipFiles(list, INTERNAL.getPath(), "out.zip");
		assertFalse(local.error());
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(INTERNAL, "out.zip"))) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				entries.add(e.getName());
			}
		}
		// Sorted because only the set of entry names is asserted, not their order in the archive.
		Collections.sort(entries);
		assertEquals("[a.txt, pics/x.jpg]", entries.toString());
		// The archive unzips into a sibling folder named after it without ".zip", so out.zip
		// becomes the folder out.
		local.unzipFile(item("out.zip", FileType.ZipType));
		assertFalse(local.error());
		assertEquals("A", read(new File(INTERNAL, "out/a.txt")));
		assertEquals("X", read(new File(INTERNAL, "out/pics/x.jpg")));

		// A hand-built archive with an explicit directory entry, a nested file that has no
		// directory entry of its own, and a last entry whose name climbs out of the target with
		// "..".
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(INTERNAL, "bad.zip")))) {
			zip.putNextEntry(new ZipEntry("dir/"));
			zip.putNextEntry(new ZipEntry("deep/f.txt"));
			zip.write("F".getBytes());
			zip.putNextEntry(new ZipEntry("../evil.txt"));
			zip.write("E".getBytes());
		}
		local.unzipFile(item("bad.zip", FileType.ZipType));
		// The climbing entry sets an error whose message starts with "Error unzipping zip." and
		// writes nothing outside the target. The entries before it are still extracted, including
		// the parent folder created for deep/f.txt.
		assertTrue(local.error());
		assertTrue(local.getError(), local.getError().startsWith("Error unzipping zip."));
		assertFalse(new File(INTERNAL, "evil.txt").exists());
		assertTrue(new File(INTERNAL, "bad/dir").isDirectory());
		assertEquals("F", read(new File(INTERNAL, "bad/deep/f.txt")));
	}

	@Test
	public void searchesRecursivelyAndSumsSizesByCategory() throws Exception {
		write(INTERNAL, "notes.txt", "n");
		write(INTERNAL, "docs/Note2.pdf", "pdf");
		write(INTERNAL, "docs/c.docx", "do");
		write(INTERNAL, "docs/other.txt", "o");
		write(INTERNAL, "notebook/x.mp3", "mp3");
		write(INTERNAL, "notebook/NOTE3.jpg", "jpg");
		write(INTERNAL, "pics/b.PNG", "pngpng");
		write(INTERNAL, "m.mp4", "mp4mp4");
		write(INTERNAL, "s.wav", "w");
		startLocal();
		// Matching is a case-insensitive substring test: "NoTe" finds notes.txt, Note2.pdf, folder
		// notebook and NOTE3.jpg, but not other.txt or c.docx. relativePath is empty at the start
		// folder, which gives "/notes.txt".
		local.searchFilesInPath(INTERNAL.getPath(), "NoTe", list);
		List<String> found = new ArrayList<String>();
		for (FileItem f : list) {
			found.add(f.relativePath + "/" + f.fileName + " " + f.fileType);
		}
		// Checked before sorting: a match found inside a folder is listed ahead of that folder's
		// own entry.
		assertTrue(found.toString(), found.indexOf("/notebook/NOTE3.jpg PictureType") < found.indexOf("/notebook FolderType"));
		Collections.sort(found);
		assertEquals("[/docs/Note2.pdf PdfType, /notebook FolderType, /notebook/NOTE3.jpg PictureType, /notes.txt TxtType]",
				found.toString());

		Map<String, Double> sizes = new HashMap<String, Double>();
		// The call is synchronous; the busy flag is already clear when it returns.
		local.collectFileSizes(INTERNAL.getPath(), sizes);
		assertFalse(local.isDoingStuff());
		// Pictures: NOTE3.jpg (3 bytes) and b.PNG (6 bytes) give 2 files and 9 bytes, so the
		// extension check ignores case. Documents: Note2.pdf and c.docx give 2 and 5, so the txt
		// files are not counted. Movies: m.mp4 gives 1 and 6. Music: x.mp3 and s.wav give 2 and 4.
		assertEquals("2 9 2 5 1 6 2 4", sizes.get("picCnt").intValue() + " " + sizes.get("picSize").intValue() + " "
				+ sizes.get("docCnt").intValue() + " " + sizes.get("docSize").intValue() + " "
				+ sizes.get("movCnt").intValue() + " " + sizes.get("movSize").intValue() + " "
				+ sizes.get("musCnt").intValue() + " " + sizes.get("musSize").intValue());
	}
}
