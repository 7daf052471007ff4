/*
 * Checks that favorites are saved in the TalleLiaFavorites preferences as a count plus indexed
 * entries, and that a fresh FileManagerFavorites reads them back unchanged. reloaded() renders
 * each item as path, type, manager name and relative path, with the internal storage root shown as
 * ~.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.MimeTypeMap;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManagerFavoritesRulesTest extends AppTest {
	private String reloaded() {
		FileManagerFavorites favorites = new FileManagerFavorites();
		favorites.setParentActivity(activity);
		List<FileItem> items = new ArrayList<FileItem>();
		favorites.listFilesInPath("/", items);
		StringBuilder text = new StringBuilder();
		for (FileItem f : items) {
			text.append(f.getPathAndName().replace(INTERNAL.getPath(), "~")).append(' ').append(f.fileType).append(' ')
					.append(activity.getNameSpecificFileManager(f.fm)).append(" '").append(f.relativePath).append("'; ");
		}
		return text.toString();
	}

	@Test
	public void favoritesAreSavedAndReloadedAndRemovedOneByOne() throws Exception {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		write(INTERNAL, "sub/b.pdf", "b");
		write(INTERNAL, "sub/docs/d.txt", "d");
		start();
		FileManager local = activity.getSpecificFileManager("filemanagerLocal");
		List<FileItem> listed = new ArrayList<FileItem>();
		local.listFilesInPath(new File(INTERNAL, "sub").getPath(), listed);
		// A Dropbox item joins the local listing, so one save holds items from two managers.
		FileItem cloud = new FileItem("c.txt", "/", activity.getSpecificFileManager("filemanagerDropbox"));
		cloud.fileType = FileItem.FileType.TxtType;
		listed.add(cloud);

		FileManagerFavorites favorites = new FileManagerFavorites();
		favorites.setParentActivity(activity);
		favorites.addToFavorites(listed);
		SharedPreferences saved = activity.getSharedPreferences("TalleLiaFavorites", 0);
		assertEquals(3, saved.getInt("favorites_count", 0));
		// Entries keep the listing's order, folders first, so index 0 is the docs folder.
		assertEquals(INTERNAL.getPath() + "/sub/docs", saved.getString("favorites_path_0", ""));
		// Local items keep their relative path under the storage root, /sub, while the Dropbox
		// item's is empty.
		String all = "~/sub/docs FolderType filemanagerLocal '/sub'; ~/sub/b.pdf PdfType filemanagerLocal '/sub'; "
				+ "/c.txt TxtType filemanagerDropbox ''; ";
		assertEquals(all, reloaded());

		List<FileItem> current = new ArrayList<FileItem>();
		favorites.listFilesInPath("/", current);
		// Removing the middle entry lowers the count to 2 and leaves the other two entries in
		// their order.
		favorites.removeFiles(Arrays.asList(current.get(1)));
		assertEquals(2, saved.getInt("favorites_count", 0));
		assertEquals(all.replace("~/sub/b.pdf PdfType filemanagerLocal '/sub'; ", ""), reloaded());
	}

	@Test
	public void aPictureWhoseManagerIsGoneStillLoads() throws Exception {
		start();
		// The entry is written by hand with no manager stored; it still loads as a picture, with a
		// null manager and an empty relative path.
		activity.getSharedPreferences("TalleLiaFavorites", 0).edit().putInt("favorites_count", 1)
				.putString("favorites_path_0", "/sd/p.jpg").putString("favorites_type_0", "TYPE_PICTURE").commit();
		assertEquals("/sd/p.jpg PictureType null ''; ", reloaded());
	}
}
