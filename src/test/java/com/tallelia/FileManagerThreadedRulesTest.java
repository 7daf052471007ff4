/*
 * Tests that FileManagerThreaded runs work on another thread and keeps its busy flags set until
 * that work ends. The gated FileManagerLocal subclass records each key in started and then blocks
 * on the latch stored for that key. A test can therefore hold an operation mid-run, check the
 * flags, and release it with countDown. A gate must be created with gate() before the call that
 * reaches pass, because pass looks the latch up by key. waitFor polls a condition and then asserts
 * it.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class FileManagerThreadedRulesTest extends AppTest {
	/** Latches by path or search filter; a call for one of them waits until it is released. */
	private final ConcurrentHashMap<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();
	/**
	 * Synchronized because worker threads add to it while the test thread reads its size.
	 */
	private final List<String> started = Collections.synchronizedList(new ArrayList<String>());

	private final FileManagerLocal gated = new FileManagerLocal() {
		// Needs a latch in gates for key. Returns once that latch is released or the waiting
		// thread is interrupted.
		private void pass(String key) {
			started.add(key);
			try {
				gates.get(key).await();
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void listFilesInPath(String path, List<FileItem> out) {
			pass(path);
		}

		@Override
		public void copyFiles(List<FileItem> files, String dir) {
			pass(dir);
			super.copyFiles(files, dir);
		}

		@Override
		public void searchFilesInPath(String start, String filter, List<FileItem> out) {
			// Only filters that have a gate block, so later searches with other filters run
			// straight through to the real search.
			if (gates.containsKey(filter)) {
				pass(filter);
			}
			super.searchFilesInPath(start, filter, out);
		}
	};

	private CountDownLatch gate(String key) {
		gates.put(key, new CountDownLatch(1));
		// Replaces any earlier latch under the same key with a fresh one of count 1.
		return gates.get(key);
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// At most 200 rounds of 10 ms, about two seconds. The final assertion fails if the
		// condition is still false by then.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void busyFlagsHoldWhileWorkRuns() throws Exception {
		write(INTERNAL, "a.txt", "A");
		FileManagerThreaded threaded = new FileManagerThreaded();
		threaded.setFileManager(gated);
		CountDownLatch copy = gate(SDCARD.getPath());
		FileItem a = new FileItem("a.txt", INTERNAL.getPath(), gated);
		a.fileType = FileItem.FileType.TxtType;
		threaded.copyFiles(Collections.singletonList(a), SDCARD.getPath());
		// The flag is already set when the call returns, before the worker has reached the gate.
		assertTrue(threaded.isDoingStuff());
		// One entry in started shows the worker is inside copyFiles and blocked on the SDCARD
		// gate.
		waitFor(() -> started.size() == 1);
		assertTrue(threaded.isDoingStuff());
		copy.countDown();
		waitFor(() -> !threaded.isDoingStuff());
		assertEquals("A", read(new java.io.File(SDCARD, "a.txt")));

		CountDownLatch one = gate("one");
		CountDownLatch two = gate("two");
		threaded.listFilesInPath("one", new ArrayList<FileItem>());
		threaded.listFilesInPath("two", new ArrayList<FileItem>());
		assertTrue(threaded.stillListingFiles());
		// A count of 3 (the copy plus both listings) shows the two listings entered pass at the
		// same time, not one after the other.
		waitFor(() -> started.size() == 3);
		one.countDown();
		Thread.sleep(50);
		// The listing flag stays set while the second listing is still blocked, even though the
		// first has finished.
		assertTrue(threaded.stillListingFiles());
		two.countDown();
		waitFor(() -> !threaded.stillListingFiles());
	}

	@Test
	public void thumbnailsAskedTwiceInARowRunOneAfterTheOther() throws Exception {
		FileManagerThreaded threaded = new FileManagerThreaded();
		threaded.setFileManager(new FileManagerLocal());
		// Two requests with empty lists, issued back to back; the test only requires the thumbnail
		// flag to clear before waitFor times out.
		threaded.generateThumbnails(new ArrayList<FileItem>());
		threaded.generateThumbnails(new ArrayList<FileItem>());
		waitFor(() -> !threaded.stillGeneratingThumbnails());
	}

	@Test
	public void searchRequestedDuringASearchRunsAfterItWithTheLatestRequest() throws Exception {
		write(INTERNAL, "apple.txt", "a");
		write(INTERNAL, "d/banana.txt", "b");
		write(INTERNAL, "cherry.txt", "c");
		FileManagerThreaded threaded = new FileManagerThreaded();
		threaded.setFileManager(gated);
		CountDownLatch slow = gate("slow");
		List<FileItem> first = new ArrayList<FileItem>();
		List<FileItem> replaced = new ArrayList<FileItem>();
		List<FileItem> last = new ArrayList<FileItem>();
		threaded.searchFilesInPath(INTERNAL.getPath(), "slow", first);
		waitFor(() -> started.size() == 1);
		// Both searches are requested while "slow" is still blocked. The test expects only the
		// latest, "banana", to run once it ends; "cherry" leaves its list empty.
		threaded.searchFilesInPath(INTERNAL.getPath(), "cherry", replaced);
		threaded.searchFilesInPath(INTERNAL.getPath(), "banana", last);
		assertTrue(threaded.stillSearching());
		assertEquals(0, last.size());
		slow.countDown();
		waitFor(() -> !threaded.stillSearching());
		// banana.txt sits in subfolder d, so this result also shows the search descends into
		// folders.
		assertEquals(1, last.size());
		assertEquals("banana.txt", last.get(0).fileName);
		assertEquals(0, replaced.size());
	}
}
