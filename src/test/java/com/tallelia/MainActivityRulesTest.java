/*
 * Tests how the activity keeps its pager pages and breadcrumb in step, and how the progress dialog
 * reports remaining time. pages() reports "current page/page count" followed by the breadcrumb
 * text. The first test checks that going back keeps pages ahead of the current one, while opening
 * a different folder or deleting a folder cuts them. The second test gives the fragment's
 * FileManagerThreaded a manager whose copy blocks on a latch and whose progress object the test
 * fills in by hand. remaining() then refreshes the dialog and reads its text.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MainActivityRulesTest extends AppTest {
	private LowerToolBarFragment bar() {
		return (LowerToolBarFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentLowerToolBarContainer);
	}

	/** Current page / page count, then the breadcrumb. */
	private String pages() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		return pager.getCurrentItem() + "/" + pager.getAdapter().getCount() + " " + LowerToolBarRulesTest.bar(bar());
	}

	@Test
	public void pagerHistoryPrunesExtendsAndCutsAtDeletedFolders() throws Exception {
		write(INTERNAL, "a/b/f.txt", "f");
		write(INTERNAL, "x/g.txt", "g");
		start();
		tap("Internal storage");
		// Page 1 of 2: the landing page and the storage root, which shows as an icon item.
		assertEquals("1/2 # [#]", pages());
		tap("a");
		tap("b");
		assertEquals("3/4 # # a [b]", pages());
		assertTrue(texts().contains("f.txt"));
		back();
		back();
		// Two back presses return to the root page while the pages for a and b stay ahead of it.
		assertEquals("1/4 # [#] a b", pages());
		tap("a");
		// Opening a again reuses the pages already ahead, so b is still offered.
		assertEquals("2/4 # # [a] b", pages());
		LowerToolBarRulesTest.tapItem(bar(), 1);
		idle();
		assertEquals("1/4 # [#] a b", pages());
		tap("x");
		// Opening x instead drops the a and b pages: 3 pages, with x current.
		assertEquals("2/3 # # [x]", pages());
		assertTrue(texts().contains("g.txt"));
		back();
		longPress("x");
		action(R.id.action_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(INTERNAL, "x").exists());
		// Deleting x removes its page as well.
		assertEquals("1/2 # [#]", pages());
		// a search result opens a deeper folder; the breadcrumb then opens the one between
		menu(R.id.action_search);
		((SearchView) ((Toolbar) activity.findViewById(R.id.smartfm_toolbar)).getMenu().findItem(R.id.action_search)
				.getActionView()).setQuery("B", false);
		idle();
		tap("b");
		// The search result b opens directly as the page after the root, while the breadcrumb
		// still shows a between them.
		assertEquals("2/3 # # a [b]", pages());
		LowerToolBarRulesTest.tapItem(bar(), 2);
		idle();
		// Tapping the breadcrumb item for a inserts a page for it, giving 4 pages with b ahead.
		assertEquals("2/4 # # [a] b", pages());
		assertTrue(texts().contains("b"));
	}

	@Test
	public void progressDialogShowsRemainingTime() throws Exception {
		start();
		tap("Internal storage");
		final CountDownLatch release = new CountDownLatch(1);
		final WorkProgress work = new WorkProgress();
		FileManagerThreaded threaded = null;
		for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
			if (page instanceof FileManagerFragment) {
				// Takes the file manager of the listing page, which this test treats as
				// FileManagerThreaded.
				threaded = (FileManagerThreaded) ((FileManagerFragment) page).getFileManager();
			}
		}
		threaded.setFileManager(new FileManagerLocal() {
			@Override
			public void copyFiles(List<FileItem> files, String dir) {
				// Holds the copy on its worker until release is counted down, so the progress
				// dialog stays open.
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}

			@Override
			public WorkProgress getWorkProgress() {
				return work;
			}
		});
		// Starts the blocked copy; the empty file list is enough, because the replacement
		// copyFiles ignores it.
		threaded.copyFiles(new ArrayList<FileItem>(), INTERNAL.getPath());
		assertEquals("0/5: 0 min : 3 s", remaining(work, 0, 0, 40));
		assertEquals("2/5: 0 min : 12 s", remaining(work, 2, 6000, 40));
		// With 1 of 5 files done, 15000 ms elapsed gives 60 s and 22500 ms gives 1 min 30 s. Both
		// inputs grow by a factor of 1.5, and 90 s is shown as 1 min and 30 s.
		assertEquals("1/5: 0 min : 60 s", remaining(work, 1, 15000, 100));
		assertEquals("1/5: 1 min : 30 s", remaining(work, 1, 22500, 100));
		assertEquals(40, ((ProgressBar) dialog().findViewById(R.id.dialog_download_progress)).getProgress());
		release.countDown();
		// Releasing the copy lets the work finish, and the dialog closes.
		idle();
		assertFalse(dialog().isShowing());
	}

	/**
	 * Sets the counters of the shared progress object, then calls CheckToWaitForOperation so the
	 * dialog shows the new remaining time; the text begins with "done/total:".
	 */
	private String remaining(WorkProgress work, int done, long millis, double current) {
		work.filesTotal = 5;
		work.filesProgressed = done;
		work.startTimeMillis = 1000;
		work.lastFinishedTimeMillis = 1000 + millis;
		work.currentFileProgress = current;
		work.currentFileIncrement = 2;
		activity.CheckToWaitForOperation("Copy");
		return ((TextView) dialog().findViewById(R.id.dialog_download_remaining)).getText().toString();
	}
}
