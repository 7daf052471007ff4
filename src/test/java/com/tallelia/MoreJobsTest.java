/*
 * Builds files in the cleaned storage folders, starts MainActivity and drives it by tapping
 * visible texts, then checks both the screen and the disk. The checks cover thumbnails written to
 * the external cache, favorites that outlast a restart, the per-kind stats views, the settings
 * actions and stopping a long copy. Each step goes through AppTest helpers that idle the main
 * looper so the app's worker threads can finish. The exceptions are click and waitForDisk, which
 * leave the main looper alone on purpose.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Thumbnails, favorites, device stats, settings, stopping long operations. */
public class MoreJobsTest extends AppTest {
	@Test
	public void picturesGetCachedThumbnailsInTheirCards() throws Exception {
		// A real 400x300 PNG is written so the app has an image it can actually decode into a
		// thumbnail.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(INTERNAL, "pic.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A plain text file, which must get no thumbnail at all.
		write(INTERNAL, "notes.txt", "x");
		// the host's media retriever answers for the movie (Robolectric has no decoder)
		String movie = write(INTERNAL, "clip.mp4", "m").getPath();
		// The retriever's duration is in milliseconds and frame times are in microseconds, so the
		// frame at 500000 lies at 500 ms, the middle of the 1000 ms clip.
		ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "48");
		ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(movie, 500000, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
		start();
		tap("Internal storage");
		for (String name : new String[] {"pic.png", "clip.mp4"}) {
			// Thumbnails appear only after background work, so this polls until the card's image
			// is set rather than idling a fixed time.
			idleUntil(() -> ((ImageView) row(name).findViewById(R.id.thumbnailViewer)).getDrawable() != null);
			// The cache path repeats the file's absolute folder under filemanagerLocal and adds
			// _thumb to the name. For example, pic.png in /s/int ends up at
			// cache/filemanagerLocal/s/int/pic.png_thumb, because File folds the doubled slash.
			File thumb = new File(activity.getExternalCacheDir(), "filemanagerLocal/" + INTERNAL.getPath() + "/" + name + "_thumb");
			assertTrue(thumb.getPath(), thumb.length() > 0);
			ImageView view = (ImageView) row(name).findViewById(R.id.thumbnailViewer);
			assertEquals(View.VISIBLE, view.getVisibility());
			assertNotNull(view.getDrawable());
		}
		// A card whose file is not a picture or movie hides its thumbnail view.
		assertEquals(View.GONE, row("notes.txt").findViewById(R.id.thumbnailViewer).getVisibility());
	}

	@Test
	public void favoritesAreAddedListedOpenedRemovedAndKept() throws Exception {
		write(INTERNAL, "Docs/inner.txt", "x");
		write(INTERNAL, "b.txt", "y");
		start();
		tap("Internal storage");
		longPress("Docs");
		action(R.id.action_bookmark);
		longPress("b.txt");
		// b.txt is first put on the clipboard; the bookmark action on it then asks in a dialog,
		// which is accepted.
		action(R.id.action_park);
		action(R.id.action_bookmark);
		press(AlertDialog.BUTTON_POSITIVE);
		back();
		tap("Favorites");
		assertTrue(texts().toString(), texts().contains("Docs") && texts().contains("b.txt"));
		longPress("b.txt");
		action(R.id.action_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		// Removing a favorite only drops the entry; the file itself must stay on disk.
		assertFalse(texts().toString(), texts().contains("b.txt"));
		assertTrue(new File(INTERNAL, "b.txt").exists());
		tap("Docs");
		assertTrue(texts().toString(), texts().contains("inner.txt"));

		// The activity is torn down fully and a new one started, so the favorites list, including
		// b.txt's removal, must be read back from what outlasts the activity.
		controller.pause().stop().destroy();
		start();
		tap("Favorites");
		assertTrue(texts().toString(), texts().contains("Docs") && !texts().contains("b.txt"));
	}

	@Test
	public void deviceStatsShowSpaceAndFileKinds() throws Exception {
		write(INTERNAL, "a.pdf", "12345");
		write(INTERNAL, "x/p.jpg", "1");
		write(INTERNAL, "x/q.png", "1");
		write(INTERNAL, "m.mp4", "1");
		write(SDCARD, "s.mp3", "1");
		start();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.smartfm_toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.action_stats_sdcard).isVisible());
		menu(R.id.action_stats_internal);
		double gb = 1024.0 * 1024 * 1024;
		// AppHost registers the total in 4096-byte blocks, so the expected figure is rounded down
		// to whole blocks first. For example, 10000000000 bytes gives 2441406 blocks, which is
		// 9999998976 bytes, shown as 9.31GB.
		String total = String.format("%.2fGB\n", (INTERNAL.getTotalSpace() / 4096) * 4096 / gb);
		assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.startsWith(total)));
		// Files of a few bytes each round to 0.00GB. a.pdf and m.mp4 each give a kind with one
		// file, and the two pictures under x/ give one with two.
		assertTrue(texts().toString(), texts().contains("1 files\n0.00GB"));
		assertTrue(texts().toString(), texts().contains("2 files\n0.00GB"));
		back();
		assertFalse(texts().toString(), texts().contains("2 files\n0.00GB"));
		menu(R.id.action_stats_sdcard);
		assertTrue(texts().toString(), texts().contains("SD card stats"));
		// Only s.mp3 is on the SD card, so exactly one kind there shows one file; the internal
		// files must not be counted.
		assertTrue(texts().toString(), texts().stream().filter(t -> t.equals("1 files\n0.00GB")).count() == 1);
	}

	@Test
	public void settingsShowVersionClearDropboxLoginAndCache() throws Exception {
		start();
		// A stored token is planted so the Dropbox setting has something to clear.
		activity.getSharedPreferences("TalleLiaDropbox", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
		File cached = write(activity.getExternalCacheDir(), "filemanagerLocal/x_thumb", "x");
		activity.findViewById(R.id.drawer_settings).performClick();
		idle();
		assertTrue(texts().toString(), texts().contains("Version 1.0"));
		activity.findViewById(R.id.setting_dropbox).performClick();
		assertFalse(activity.getSharedPreferences("TalleLiaDropbox", Context.MODE_PRIVATE).contains("token"));
		assertEquals("Dropbox login cleared", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.setting_clear_cache).performClick();
		assertFalse(cached.exists());
		back();
		assertTrue(texts().toString(), texts().contains("Favorites"));
	}

	@Test
	public void cancelOrBackStopsALongCopy() throws Exception {
		// With 20000 files the copy lasts long enough to be stopped part way; copied < n below
		// proves it stopped.
		int n = 20000;
		for (int i = 0; i < n; i++) {
			write(INTERNAL, "big/f" + i, "x");
		}
		new File(INTERNAL, "dst").mkdirs();
		new File(INTERNAL, "dst2").mkdirs();
		start();
		tap("Internal storage");
		longPress("big");
		action(R.id.action_park);
		for (String target : new String[] {"dst", "dst2"}) {
			tap(target);
			action(R.id.action_paste);
			// The negative button copies rather than moves, as SdCardJobTest shows. click leaves
			// the progress dialog's polling unrun, so the copy has not yet been watched to its
			// end.
			click(dialog(), AlertDialog.BUTTON_NEGATIVE);
			AlertDialog progress = dialog();
			assertTrue(progress.isShowing());
			// Waiting for the first copied file makes sure the stop lands while the copy is under
			// way.
			waitForDisk(() -> new File(INTERNAL, target + "/big/f0").exists());
			if (target.equals("dst")) {
				progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				idle();
			} else {
				back();
			}
			assertFalse(progress.isShowing());
			int copied = new File(INTERNAL, target + "/big").list().length;
			assertTrue("copied " + copied, copied < n);
			// the finish handler did not run: the clipboard and its action mode stay
			assertTrue(actionMenu().findItem(R.id.action_paste).isVisible());
			// and Back steps back a page again
			back();
			assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
		}
		// after a stop, a rename from a card's popup still finishes and shows
		popup("dst", R.id.popup_rename);
		edit(R.id.dialog_edit_text, "renamed");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(texts().toString(), texts().contains("renamed"));
	}

	/** Runs the main looper until done holds, for work that takes long on a busy machine. */
	private void idleUntil(java.util.function.BooleanSupplier done) {
		// Makes at most 40 rounds of AppTest.idle, up to 60 s of looper time. If done never holds
		// it returns quietly, and the caller's asserts then fail.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			idle();
		}
	}
}
