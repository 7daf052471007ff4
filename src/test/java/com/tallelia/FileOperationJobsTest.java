/*
 * Drives the app's UI through AppTest helpers on files written under INTERNAL, then checks both
 * the files on disk and the texts shown on screen. Each test starts the activity and opens
 * "Internal storage". It then selects items, runs an action-bar or popup command, and answers the
 * dialog that follows. Selection starts with a long press on the first name, and each further name
 * is tapped to join it. For slow operations, bigFolder makes the work take long enough that the
 * "Please wait" dialog appears, and progressShownAndClosed checks that it was dismissed
 * afterwards.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** File operations on internal storage: delete, clipboard, rename, details, zip, unzip, share, search. */
public class FileOperationJobsTest extends AppTest {

	/**
	 * Needs at least one name; the long press on the first one enters selection mode, and the taps
	 * add the others.
	 */
	private void select(String... names) {
		longPress(names[0]);
		for (int i = 1; i < names.length; i++) {
			tap(names[i]);
		}
	}

	/** A folder of 300 files, so that working on it outlasts the start of the progress dialog. */
	private static void bigFolder(String relative) throws Exception {
		// Files f0 to f299, each holding "x".
		for (int i = 0; i < 300; i++) {
			write(INTERNAL, relative + "/f" + i, "x");
		}
	}

	/** True if a dialog titled "Please wait" was shown and is closed again. */
	private boolean progressShownAndClosed() {
		// Checks the first shown dialog whose title matches, and reports it closed only if it no
		// longer shows. It returns false when no such dialog appeared.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (shadowOf((AlertDialog) d).getTitle().toString().equals(activity.getString(R.string.dialog_progress_wait))) {
				return !d.isShowing();
			}
		}
		return false;
	}

	@Test
	public void deletesSelectedFilesAndOneByPopup() throws Exception {
		bigFolder("a");
		write(INTERNAL, "b.txt", "b");
		write(INTERNAL, "c.txt", "c");
		write(INTERNAL, "d.txt", "d");
		start();
		tap("Internal storage");
		select("a", "b.txt");
		action(R.id.action_delete);
		// The count is of selected items: folder a and b.txt make 2, even though a holds 300
		// files.
		assertEquals("Delete 2 files?", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(progressShownAndClosed());
		assertFalse(new File(INTERNAL, "a").exists() || new File(INTERNAL, "b.txt").exists());
		assertFalse(texts().toString(), texts().contains("a") || texts().contains("b.txt"));
		popup("d.txt", R.id.popup_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("c.txt"), List.of(INTERNAL.list()));
		assertFalse(texts().toString(), texts().contains("d.txt"));
		// Cancel deletes nothing and keeps the selection
		longPress("c.txt");
		action(R.id.action_delete);
		AlertDialog confirm = dialog();
		// The cancel button is found by its label, so the test does not depend on whether it is
		// the negative or the neutral button.
		for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			if (confirm.getButton(which).getText().toString().equals("Cancel")) {
				confirm.getButton(which).performClick();
			}
		}
		idle();
		assertTrue(new File(INTERNAL, "c.txt").exists());
		// The delete action is still visible, so selection mode, and with it the selection,
		// survives the cancel.
		assertTrue(actionMenu().findItem(R.id.action_delete).isVisible());
	}

	@Test
	public void clipboardViewRemovesOneAndClears() throws Exception {
		write(INTERNAL, "a.txt", "a");
		write(INTERNAL, "b.txt", "b");
		start();
		tap("Internal storage");
		select("a.txt", "b.txt");
		action(R.id.action_park);
		assertEquals("2 files added to the clipboard", ShadowToast.getTextOfLatestToast());
		// The clipboard icon reflects the parked count: this variant for two items, the other for
		// one.
		assertEquals(R.drawable.ic_tb_clipboard_2, shadowOf(actionMenu().findItem(R.id.action_park).getIcon()).getCreatedFromResId());
		action(R.id.action_park);
		assertTrue(texts().toString(), texts().containsAll(List.of("a.txt\n0.00 MB", "b.txt\n0.00 MB")));
		((View) find(decor(), "b.txt\n0.00 MB").getParent()).findViewById(R.id.parking_close).performClick();
		idle();
		assertFalse(texts().contains("b.txt\n0.00 MB"));
		decor().findViewById(R.id.parking_ok).performClick();
		idle();
		assertEquals(R.drawable.ic_tb_clipboard_1, shadowOf(actionMenu().findItem(R.id.action_park).getIcon()).getCreatedFromResId());
		action(R.id.action_park);
		assertTrue(texts().contains("a.txt\n0.00 MB"));
		decor().findViewById(R.id.parking_clear).performClick();
		idle();
		assertFalse(texts().contains("a.txt\n0.00 MB"));
		// After the clipboard is cleared, parking one file shows the single-item icon again, so
		// the count restarts from empty.
		select("b.txt");
		action(R.id.action_park);
		assertEquals(R.drawable.ic_tb_clipboard_1, shadowOf(actionMenu().findItem(R.id.action_park).getIcon()).getCreatedFromResId());
	}

	@Test
	public void pasteCancelsMovesAndCopies() throws Exception {
		write(INTERNAL, "src/a.txt", "a");
		bigFolder("src/d");
		new File(INTERNAL, "dst").mkdirs();
		start();
		tap("Internal storage");
		tap("src");
		select("a.txt");
		action(R.id.action_park);
		back();
		tap("dst");
		action(R.id.action_paste);
		assertEquals("Move or copy 1 files from the clipboard into this folder?", shadowOf(dialog()).getMessage().toString());
		// The neutral button cancels the paste, leaving src with a.txt and d and dst empty. The
		// clipboard is kept, so the next paste can still offer it.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(2, new File(INTERNAL, "src").list().length);
		assertEquals(0, new File(INTERNAL, "dst").list().length);
		action(R.id.action_paste);
		// The positive button moves: a.txt leaves src and appears in dst.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("d"), List.of(new File(INTERNAL, "src").list()));
		assertEquals("a", read(new File(INTERNAL, "dst/a.txt")));
		assertTrue(texts().contains("a.txt"));
		back();
		tap("src");
		select("d");
		action(R.id.action_park);
		back();
		tap("dst");
		action(R.id.action_paste);
		// The negative button copies: the 300-file folder stays whole in src and appears whole in
		// dst, with the progress dialog shown and then closed.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(progressShownAndClosed());
		assertEquals(300, new File(INTERNAL, "src/d").list().length);
		assertEquals("x", read(new File(INTERNAL, "dst/d/f299")));
		assertEquals(300, new File(INTERNAL, "dst/d").list().length);
		assertTrue(texts().contains("d"));
		// a copy into the file's own folder leaves it whole
		select("a.txt");
		action(R.id.action_park);
		action(R.id.action_paste);
		press(AlertDialog.BUTTON_NEGATIVE);
		// Copying a.txt into the folder it already lives in keeps its content.
		assertEquals("a", read(new File(INTERNAL, "dst/a.txt")));
	}

	@Test
	public void renameKeepsTheExtension() throws Exception {
		write(INTERNAL, "a.txt", "a");
		start();
		tap("Internal storage");
		popup("a.txt", R.id.popup_rename);
		EditText edit = (EditText) dialog().findViewById(R.id.dialog_edit_text);
		// The rename field shows the name without its extension, and the new name "new" gets
		// ".txt" back.
		assertEquals("a", edit.getText().toString());
		edit.setText("new");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("a", read(new File(INTERNAL, "new.txt")));
		assertFalse(new File(INTERNAL, "a.txt").exists());
		assertTrue(texts().toString(), texts().contains("new.txt") && !texts().contains("a.txt"));
	}

	@Test
	public void detailsShowNameSizeAndDate() throws Exception {
		// 3 << 20 is 3145728 characters of "x", which the details dialog shows as "Size: 3.00 MB".
		File file = write(INTERNAL, "a.txt", "x".repeat(3 << 20));
		new File(INTERNAL, "dir").mkdirs();
		start();
		tap("Internal storage");
		popup("a.txt", R.id.popup_details);
		assertEquals("a.txt", ((TextView) dialog().findViewById(R.id.details_name)).getText().toString());
		assertEquals("Size: 3.00 MB", ((TextView) dialog().findViewById(R.id.details_size)).getText().toString());
		// The expected date uses the default locale and time zone, in the same pattern the dialog
		// uses.
		String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(file.lastModified()));
		assertEquals("Last modified: " + date, ((TextView) dialog().findViewById(R.id.details_lastmodified)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		popup("dir", R.id.popup_details);
		assertEquals("dir", ((TextView) dialog().findViewById(R.id.details_name)).getText().toString());
		// A folder's details have no size row at all.
		assertNull(dialog().findViewById(R.id.details_size_layout));
	}

	@Test
	public void zipsSelectedFiles() throws Exception {
		write(INTERNAL, "a.txt", "a");
		write(INTERNAL, "d/b.txt", "b");
		start();
		tap("Internal storage");
		select("d", "a.txt");
		action(R.id.action_zip);
		// The name is typed without an extension; the archive is created as pack.zip in the
		// current folder.
		edit(R.id.dialog_zip_edit_text, "pack");
		press(AlertDialog.BUTTON_POSITIVE);
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(INTERNAL, "pack.zip"))) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		entries.sort(null);
		// The folder's file is stored under its folder name as "d/b.txt"; the entries are sorted
		// first because their order is not asserted.
		assertEquals(List.of("a.txt", "d/b.txt"), entries);
		assertTrue(texts().toString(), texts().contains("pack.zip"));
	}

	@Test
	public void unzipsIntoSiblingFolder() throws Exception {
		File archive = new File(INTERNAL, "arch.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			out.putNextEntry(new ZipEntry("x.txt"));
			out.write("x".getBytes());
			out.putNextEntry(new ZipEntry("d/y.txt"));
			out.write("y".getBytes());
		}
		start();
		tap("Internal storage");
		popup("arch.zip", R.id.popup_unzip);
		// Unzipping from the popup fills a folder named after the archive, keeping subfolder d.
		assertEquals("x", read(new File(INTERNAL, "arch/x.txt")));
		assertEquals("y", read(new File(INTERNAL, "arch/d/y.txt")));
		assertTrue(texts().toString(), texts().contains("arch"));
	}

	@Test
	public void sharesSelectionAndClipboard() throws Exception {
		File a = write(INTERNAL, "a.txt", "a");
		File b = write(INTERNAL, "b.txt", "b");
		// Registered so that the single-file share below can resolve "text/plain" for a txt file.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		start();
		tap("Internal storage");
		select("a.txt", "b.txt");
		action(R.id.action_share);
		Intent send = chooser();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(List.of(Uri.fromFile(a), Uri.fromFile(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals("*/*", send.getType());
		select("b.txt");
		action(R.id.action_park);
		action(R.id.action_share);
		// With b.txt on the clipboard, share first opens a dialog and starts no chooser; the
		// positive answer then sends b.txt alone as ACTION_SEND with its own MIME type.
		assertNull(chooser());
		press(AlertDialog.BUTTON_POSITIVE);
		send = chooser();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(b), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("text/plain", send.getType());
	}

	@Test
	public void searchesFromBasePathAndRestores() throws Exception {
		write(INTERNAL, "Docs/Report.TXT", "");
		write(INTERNAL, "Docs/other.txt", "");
		write(INTERNAL, "notes/sub/report-old.txt", "");
		start();
		tap("Internal storage");
		tap("Docs");
		MenuItem search = ((Toolbar) activity.findViewById(R.id.smartfm_toolbar)).getMenu().findItem(R.id.action_search);
		// Round 0 leaves the search by collapsing the search view, and round 1 by pressing back;
		// both must restore the Docs listing.
		for (int round = 0; round < 2; round++) {
			menu(R.id.action_search);
			((SearchView) search.getActionView()).setQuery("REPORT", false);
			idle();
			List<String> texts = texts();
			// The query "REPORT" matches both report files regardless of case. The hit in
			// /notes/sub lies outside the open Docs folder, so the search starts above it. Each
			// hit is shown with its folder path.
			assertTrue(texts.toString(), texts.containsAll(List.of("Report.TXT", "/Docs", "report-old.txt", "/notes/sub")));
			assertFalse(texts.contains("other.txt"));
			if (round == 0) {
				search.collapseActionView();
				idle();
			} else {
				back();
			}
			assertTrue(texts().toString(), texts().containsAll(List.of("Report.TXT", "other.txt")));
			assertFalse(texts().contains("report-old.txt"));
		}
	}
}
