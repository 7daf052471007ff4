/*
 * Checks the Internal storage listing: the orders set through the sort dialog, refresh, the
 * add-folder dialog, and selection mode. shownFiles keeps only the texts that look like the three
 * test file names, so other labels on screen cannot upset the order assertions. sortBy opens the
 * sort dialog and clicks one radio button. addFolder types a name into the add-folder dialog and
 * presses the given button.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sort, refresh, add folder and selection. */
public class ListingJobsTest extends AppTest {
	@Test
	public void sortDialogReordersTheGrid() throws Exception {
		// Sizes are 3000, 6000 and 1 characters. The modification times are 100 seconds ago for
		// a.txt, 300 seconds ago for b.mp3 and now for c.pdf, so each sort gives a different
		// order.
		long now = System.currentTimeMillis();
		write(INTERNAL, "a.txt", new String(new char[3000])).setLastModified(now - 100000);
		write(INTERNAL, "b.mp3", new String(new char[6000])).setLastModified(now - 300000);
		write(INTERNAL, "c.pdf", "x").setLastModified(now);
		start();
		tap("Internal storage");
		assertEquals(Arrays.asList("a.txt", "b.mp3", "c.pdf"), shownFiles());
		sortBy(R.id.radio_sort_by_size);
		// Largest first: b.mp3 (6000), a.txt (3000), c.pdf (1).
		assertEquals(Arrays.asList("b.mp3", "a.txt", "c.pdf"), shownFiles());
		sortBy(R.id.radio_sort_by_type);
		assertEquals(Arrays.asList("b.mp3", "c.pdf", "a.txt"), shownFiles());
		sortBy(R.id.radio_sort_by_last_modified);
		// Newest first: c.pdf (now), a.txt (100 s ago), b.mp3 (300 s ago).
		assertEquals(Arrays.asList("c.pdf", "a.txt", "b.mp3"), shownFiles());
		sortBy(R.id.radio_sort_by_name);
		assertEquals(Arrays.asList("a.txt", "b.mp3", "c.pdf"), shownFiles());
	}

	@Test
	public void refreshShowsAFileMadeAfterTheListing() throws Exception {
		start();
		tap("Internal storage");
		write(INTERNAL, "late.txt", "x");
		// A file made after the listing stays hidden until the refresh menu item rebuilds the
		// list.
		assertFalse(texts().contains("late.txt"));
		menu(R.id.action_refresh);
		assertTrue(texts().toString(), texts().contains("late.txt"));
	}

	@Test
	public void addFolderCreatesCancelsAndReportsErrors() throws Exception {
		start();
		tap("Internal storage");
		addFolder("New", AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(INTERNAL, "New").isDirectory());
		assertTrue(texts().toString(), texts().contains("New"));
		addFolder("Other", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(INTERNAL, "Other").exists());
		assertFalse(texts().contains("Other"));
		// A second "New" cannot be created because the folder already exists, and the
		// R.string.error_add_folder toast is shown.
		addFolder("New", AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_add_folder)));
	}

	@Test
	public void longPressSelectsTapsToggleSelectAllAndBackEnds() throws Exception {
		write(INTERNAL, "a.txt", "x");
		write(INTERNAL, "b.txt", "x");
		write(INTERNAL, "c.txt", "x");
		start();
		tap("Internal storage");
		longPress("a.txt");
		actionMenu();
		assertTrue(row("a.txt").isActivated());
		tap("b.txt");
		assertTrue(row("b.txt").isActivated());
		tap("b.txt");
		assertFalse(row("b.txt").isActivated());
		action(R.id.action_select_all);
		for (String name : Arrays.asList("a.txt", "b.txt", "c.txt")) {
			assertTrue(name, row(name).isActivated());
		}
		// Back ends selection mode, clears every row's activation and keeps the listing itself.
		back();
		assertFalse(activity.findViewById(R.id.action_mode_bar).isShown());
		assertFalse(row("c.txt").isActivated());
		assertTrue(texts().contains("c.txt"));
	}

	private List<String> shownFiles() {
		List<String> names = new ArrayList<String>();
		for (String text : texts()) {
			// One of a, b or c, a dot, then an extension of word characters.
			if (text.matches("[abc]\\.\\w+")) {
				names.add(text);
			}
		}
		return names;
	}

	private void sortBy(int radioId) {
		menu(R.id.action_sort);
		dialog().findViewById(radioId).performClick();
		idle();
	}

	private void addFolder(String name, int button) {
		menu(R.id.action_add_folder);
		edit(R.id.dialog_edit_text, name);
		press(button);
	}
}
