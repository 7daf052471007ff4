/*
 * Covers the SD card, written through a document tree that the app asks for once. The test answers
 * the picker with ExternalStorageProvider's tree URI, which AppHost.prepare registers when the SD
 * card folder is set. It then makes, renames, deletes, pastes, zips and unzips there and checks
 * the results in the real SDCARD folder. It also checks that a stopped move leaves its source
 * whole, and that the SD card stats count only files on the card.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.zip.ZipFile;

public class SdCardJobTest extends AppTest {

	@Test
	public void sdCardTreeIsAskedKeptAndWrittenThrough() throws Exception {
		write(SDCARD, "a.txt", "sd");
		write(INTERNAL, "dir/sub/x.txt", "deep");
		write(INTERNAL, "mv.txt", "moved");
		start();
		tap("External SD card");
		// The card's files are listed even before access is granted; the permission dialog comes
		// on top.
		assertTrue(texts().toString(), texts().contains("a.txt"));
		assertEquals(activity.getString(R.string.dialog_sdcard_permission), shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertEquals(42, picker.requestCode);
		// Returning the provider's tree URI as the picker's result is what grants the app write
		// access for the rest of the test.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri()));
		idle();

		// A second start keeps the chosen tree and does not ask again.
		ShadowAlertDialog.reset();
		// Without the reset the earlier permission dialog would still be the latest one, and the
		// null check could not show that no new dialog came.
		start();
		tap("External SD card");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		menu(R.id.action_add_folder);
		edit(R.id.dialog_edit_text, "made");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(SDCARD, "made").isDirectory());

		popup("a.txt", R.id.popup_rename);
		edit(R.id.dialog_edit_text, "b");
		press(AlertDialog.BUTTON_POSITIVE);
		// The typed name b keeps the old extension, so a.txt becomes b.txt with its content
		// unchanged.
		assertEquals("sd", read(new File(SDCARD, "b.txt")));
		assertFalse(new File(SDCARD, "a.txt").exists());

		longPress("b.txt");
		action(R.id.action_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(SDCARD, "b.txt").exists());
		assertFalse(texts().contains("b.txt"));

		// The negative button copies: dir stays on internal storage. The positive button moves:
		// mv.txt leaves it. The nested dir/sub must be created on the card.
		pasteFromInternal("dir");
		press(AlertDialog.BUTTON_NEGATIVE);
		pasteFromInternal("mv.txt");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("deep", read(new File(SDCARD, "dir/sub/x.txt")));
		assertEquals("moved", read(new File(SDCARD, "mv.txt")));
		assertFalse(new File(INTERNAL, "mv.txt").exists());
		assertTrue(new File(INTERNAL, "dir/sub/x.txt").exists());

		// The app's zip of a folder has no folder entries: unzip must make z/dir and z/dir/sub.
		longPress("dir");
		action(R.id.action_zip);
		edit(R.id.dialog_zip_edit_text, "z");
		press(AlertDialog.BUTTON_POSITIVE);
		// The zip named z is written as z.zip, and its entries keep their paths relative to the
		// zipped folder.
		try (ZipFile zip = new ZipFile(new File(SDCARD, "z.zip"))) {
			assertNotNull(zip.getEntry("dir/sub/x.txt"));
		}
		tap("z.zip");
		// Tapping a zip unpacks it into a folder named after it without .zip.
		assertEquals("deep", read(new File(SDCARD, "z/dir/sub/x.txt")));
		assertTrue(texts().toString(), texts().contains("z"));
	}

	@Test
	public void stoppedMoveKeepsItsSource() throws Exception {
		int n = 2000;
		for (int i = 0; i < n; i++) {
			write(INTERNAL, "big/f" + i, "x");
		}
		start();
		tap("External SD card");
		// Access is granted as in the first test, without checking the dialog's title again.
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(ExternalStorageProvider.treeUri()));
		idle();
		pasteFromInternal("big");
		// The positive button asks for a move. click keeps the progress dialog's polling from
		// running before the disk shows progress.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = dialog();
		// list() gives null until the folder exists, hence the null check before the length.
		waitForDisk(() -> new File(SDCARD, "big").list() != null && new File(SDCARD, "big").list().length > 0);
		progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(new File(SDCARD, "big").list().length < n);
		// All 2000 sources must remain after the stop, so a cut-short move must not delete any
		// source.
		assertEquals(n, new File(INTERNAL, "big").list().length);
	}

	@Test
	public void sdCardStatsShowItsFigures() throws Exception {
		// The card holds one pdf and one jpg. The two internal pdfs would make the docs count 3 if
		// they were wrongly included.
		write(SDCARD, "r.pdf", "pdf");
		write(SDCARD, "p/q.jpg", "jpg");
		write(INTERNAL, "s.pdf", "pdf");
		write(INTERNAL, "t.pdf", "pdf");
		start();
		menu(R.id.action_stats_sdcard);
		assertEquals("1 files\n0.00GB", text(R.id.stats_docs));
		assertEquals("1 files\n0.00GB", text(R.id.stats_pics));
		assertTrue(text(R.id.stats_total).startsWith(String.format("%.2fGB\n",
				SDCARD.getTotalSpace() / 4096 * 4096 / (double) (1024 * 1024 * 1024))));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Puts an internal storage file on the clipboard and asks to paste it on the SD card page. */
	private void pasteFromInternal(String name) {
		back();
		tap("Internal storage");
		longPress(name);
		action(R.id.action_park);
		back();
		tap("External SD card");
		action(R.id.action_paste);
	}
}
