/*
 * Exercises the Dropbox file manager directly, below the views: what a listing reports as cached
 * and when a downloaded copy counts as kept. A kept copy sits in the cache mirror of its server
 * path next to a .dropboxhash file holding the item's hash, and a listing attaches it only while
 * that hash still matches the server.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManagerDropboxRulesTest extends AppTest {
	private FileManager dropbox;

	private List<FileItem> listDocs() {
		List<FileItem> listing = new ArrayList<FileItem>();
		dropbox.listFilesInPath("/docs", listing);
		assertFalse(dropbox.error());
		// This also pins the order, so index 0 is a.txt and index 1 is b.txt.
		assertEquals("a.txt", listing.get(0).fileName);
		return listing;
	}

	@Test
	public void keepsCachedCopiesWithRevSidecarUntilTheServerFileChanges() throws Exception {
		write(DROPBOX, "docs/a.txt", "one");
		write(DROPBOX, "docs/b.txt", "two");
		start();
		dropbox = activity.getSpecificFileManager("filemanagerDropbox");
		File cache = new File(activity.getExternalCacheDir(), "dropboxcache/docs");
		List<FileItem> listing = listDocs();
		FileItem a = listing.get(0);
		assertNull(a.cache);
		List<FileItem> out = new ArrayList<FileItem>();
		FileItem kept = dropbox.downloadFileToCache(a, out, false);
		assertFalse(dropbox.error());
		assertEquals("one", read(new File(cache, "a.txt")));
		assertEquals(a.hash, read(new File(cache, "a.txt.dropboxhash")));
		assertSame(kept, a.cache);
		assertEquals(Arrays.asList(kept), out);

		// A temporary download neither sets cache nor writes into the mirror folder, and a copy
		// written there by hand without a hash file is not picked up later.
		FileItem temporary = dropbox.downloadFileToCache(listing.get(1), out, true);
		assertEquals("two", read(temporary.getFileDescriptor()));
		assertNull(listing.get(1).cache);
		assertFalse(new File(cache, "b.txt").exists());
		write(cache, "b.txt", "two");

		listing = listDocs();
		assertEquals(new File(cache, "a.txt"), listing.get(0).cache.getFileDescriptor());
		assertNull(listing.get(1).cache);
		// Listing again deletes the earlier temporary file.
		assertFalse(temporary.getFileDescriptor().exists());

		write(DROPBOX, "docs/a.txt", "changed");
		listing = listDocs();
		assertNull(listing.get(0).cache);
	}
}
