/*
 * Pins FileItem's path splitting and joining, its constructors, relative paths, extensions, types
 * and icons with plain input and output pairs. The type test first registers MIME mappings with
 * the MimeTypeMap shadow, because the expected types for mapped extensions depend on them.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import com.tallelia.FileItem.FileType;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class FileItemRulesTest extends AppTest {
	@Test
	public void splitsAndJoinsPaths() {
		// Splitting keeps the root whole as the first element and drops the empty segments that
		// doubled or trailing slashes leave.
		assertEquals(Arrays.asList("/sdcard", "docs", "a"), FileItem.convertPathFromStringToList("/sdcard/docs/a", "/sdcard"));
		assertEquals(Arrays.asList("/sdcard", "a"), FileItem.convertPathFromStringToList("/sdcard//a/", "/sdcard"));
		assertEquals(Arrays.asList("/sdcard"), FileItem.convertPathFromStringToList("/sdcard", "/sdcard"));
		// The root is matched as a plain string prefix, so /sd splits /sdcard into /sd and card.
		assertEquals(Arrays.asList("/sd", "card"), FileItem.convertPathFromStringToList("/sdcard", "/sd"));
		// A path outside the root splits at every slash, with the leading empty part dropped,
		// giving x and y.
		assertEquals(Arrays.asList("x", "y"), FileItem.convertPathFromStringToList("/x/y", "/sdcard"));
		// The root / stays the first element, and joining turns the list back into /a/b without a
		// doubled slash.
		assertEquals(Arrays.asList("/", "a", "b"), FileItem.convertPathFromStringToList("/a/b", "/"));
		assertEquals("/a/b", FileItem.convertPathToString(Arrays.asList("/", "a", "b")));
		assertEquals("/sdcard/docs", FileItem.convertPathToString(Arrays.asList("/sdcard", "docs")));
		// Joining an empty list gives an empty string.
		assertEquals("", FileItem.convertPathToString(Arrays.<String>asList()));

		assertEquals("/a", new FileItem("a", "/", null).getPathAndName());
		assertEquals("/sdcard/a", new FileItem("a", "/sdcard", null).getPathAndName());
		FileItem fromFile = new FileItem(new File("/sdcard/a.TXT"), null);
		// The File constructor keeps a trailing slash on the path and lower-cases the extension,
		// while the string constructor splits at the last slash without keeping it.
		assertEquals("/sdcard/|a.TXT|txt", fromFile.path + "|" + fromFile.fileName + "|" + fromFile.extension);
		FileItem fromString = new FileItem("/sdcard/a.txt");
		assertEquals("/sdcard|a.txt", fromString.path + "|" + fromString.fileName);
		// A file directly under / gets an empty path from the string constructor.
		assertEquals("", new FileItem("/a.txt").path);

		FileItem rel = new FileItem("n", "/sdcard/docs", null);
		rel.setTheRelativePath("/sdcard");
		// relativePath is the path with the given root cut off: /sdcard/docs less /sdcard gives
		// /docs.
		assertEquals("/docs", rel.relativePath);
		rel.setTheRelativePath("/sdcard/docs/deeper");
		rel.setTheRelativePath(null);
		// A root longer than the path and a null root both leave the earlier relative path
		// unchanged.
		assertEquals("/docs", rel.relativePath);
	}

	@Test
	public void extensionsAndNamesWithoutThem() {
		// Only the part after the last dot counts, lower-cased; a name that is only a leading dot
		// part, or has no dot, gives an empty extension.
		assertEquals("gz", FileItem.getExtensionFromFile("a.tar.gz"));
		assertEquals("jpg", FileItem.getExtensionFromFile("A.JPG"));
		assertEquals("", FileItem.getExtensionFromFile(".nomedia"));
		assertEquals("", FileItem.getExtensionFromFile("README"));
		assertEquals("a.tar", new FileItem("a.tar.gz", "/", null).getFileNameWithoutExtension());
		assertEquals("README", new FileItem("README", "/", null).getFileNameWithoutExtension());
		FileItem folder = new FileItem("my.dir", "/", null);
		// Folders keep their whole name, dots included.
		folder.fileType = FileType.FolderType;
		assertEquals("my.dir", folder.getFileNameWithoutExtension());
	}

	@Test
	public void typesFromMimeTypesAndNames() {
		String[][] map = {{"pdf", "application/pdf"}, {"zip", "application/zip"}, {"epub", "application/epub+zip"},
				{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
				{"xls", "application/vnd.ms-excel"}, {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
				{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
				{"mp3", "audio/mpeg"}, {"mp4", "video/mp4"}, {"txt", "text/plain"}, {"jpg", "image/jpeg"},
				{"html", "text/html"}};
		for (String[] m : map) {
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(m[0], m[1]);
		}
		String[] names = {"a.pdf", "A.PDF", "a.zip", "a.epub", "a.docx", "a.xls", "a.ods", "a.pptx", "a.mp3", "a.mp4",
				"a.txt", "a.jpg", "a.html", "a.mobi", "x.epub.bak", "a.unknownext", "noext"};
		// Case is ignored, so A.PDF is a PDF; mobi and the trailing .bak after epub both still
		// count as e-books though neither is mapped, while html falls back to the plain file type.
		FileType[] types = {FileType.PdfType, FileType.PdfType, FileType.ZipType, FileType.EbookType, FileType.DocumentType,
				FileType.ExcelType, FileType.ExcelType, FileType.PowerpointType, FileType.MusicType, FileType.MovieType,
				FileType.TxtType, FileType.PictureType, FileType.FileType, FileType.EbookType, FileType.EbookType,
				FileType.FileType, FileType.FileType};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], types[i], FileItem.getMimeType(names[i]));
		}
	}

	@Test
	public void iconsPerTypeWithThumbnailVariants() {
		// A null type falls back to the plain file icon even with the thumbnail flag set.
		assertEquals(R.drawable.ic_card_file, FileItem.getResourceIdFromFileType(null, true));
		assertEquals(R.drawable.ic_card_file, FileItem.getResourceIdFromFileType(FileType.FileType, false));
		// Movies and pictures have separate thumbnail icons chosen by the flag; the loop checks
		// the other listed types with the flag on.
		assertEquals(R.drawable.ic_card_thumbnail_movie, FileItem.getResourceIdFromFileType(FileType.MovieType, true));
		assertEquals(R.drawable.ic_card_movie, FileItem.getResourceIdFromFileType(FileType.MovieType, false));
		assertEquals(R.drawable.ic_card_thumbnail_picture, FileItem.getResourceIdFromFileType(FileType.PictureType, true));
		assertEquals(R.drawable.ic_card_picture, FileItem.getResourceIdFromFileType(FileType.PictureType, false));
		FileType[] types = {FileType.FolderType, FileType.PdfType, FileType.DocumentType, FileType.PowerpointType,
				FileType.ExcelType, FileType.EbookType, FileType.ZipType, FileType.MusicType, FileType.TxtType};
		// Document, PowerPoint and Excel map to document1, document3 and document2, in that order.
		int[] icons = {R.drawable.ic_card_folder, R.drawable.ic_card_pdf, R.drawable.ic_card_document1,
				R.drawable.ic_card_document3, R.drawable.ic_card_document2, R.drawable.ic_card_ebook, R.drawable.ic_card_zip,
				R.drawable.ic_card_music, R.drawable.ic_card_txt};
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i].name(), icons[i], FileItem.getResourceIdFromFileType(types[i], true));
		}
	}
}
