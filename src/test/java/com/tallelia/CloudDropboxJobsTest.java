/*
 * Drives the Dropbox screens end to end against the folder DROPBOX names: the Cloud landing and
 * sign-in, the no-internet retry, opening or keeping files on the device, deleting, creating and
 * renaming, moving and copying between local storage and Dropbox, zipping, searching and
 * thumbnails. Most tests begin with openDropbox, which plays the return from sign-in by pausing
 * and resuming the activity. Assertions read only the pager's current page through page(), because
 * the pager lays out neighbouring pages as well. Card and toolbar state are read through badge()
 * and toolbarItem(), which compare the resource ids the drawables were made from.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipFile;

/** The Cloud landing and Dropbox, served by the stand-in from DROPBOX (DROPBOX_ROOT). */
public class CloudDropboxJobsTest extends AppTest {

	@Test
	public void cloudLandingOpensDropboxSignsInAndStepsBack() throws Exception {
		write(DROPBOX, "b.txt", "hello");
		write(DROPBOX, "Docs/inner.txt", "y");
		start();
		tap("Cloud");
		// The landing lists the cloud services, and the lower toolbar gains a cloud path button.
		assertTrue(page().toString(), page().containsAll(List.of("Dropbox", "Google Drive")));
		assertNotNull(toolbarItem(R.drawable.ic_path_cloud));
		tap("Dropbox");
		List<String> root = page();
		// Folders come first here too, so Docs precedes b.txt, and the five-byte file reports its
		// size in bytes rather than megabytes.
		assertTrue(root.toString(), root.indexOf("Docs") >= 0 && root.indexOf("Docs") < root.indexOf("b.txt"));
		assertTrue(root.toString(), root.contains("TXT\n5 bytes"));
		controller.pause().resume(); // back from the sign-in
		// The activity must store a token in the Dropbox preferences once it resumes after
		// sign-in.
		assertNotNull(activity.getSharedPreferences(FileManagerDropbox.PREFS_NAME, 0).getString("token", null));
		back();
		assertTrue(page().toString(), page().contains("Google Drive"));
		tap("Dropbox");
		// The cloud path button leads back to the landing just as back does, and one more back
		// then reaches the start screen.
		toolbarItem(R.drawable.ic_path_cloud).performClick();
		idle();
		assertTrue(page().toString(), page().contains("Google Drive"));
		back();
		assertTrue(page().toString(), page().contains("Cloud"));
	}

	@Test
	public void noInternetDialogRetries() throws Exception {
		write(DROPBOX, "b.txt", "hello");
		start();
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// With no active network, opening Dropbox shows the No internet dialog instead of a
		// listing.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap("Cloud");
		tap("Dropbox");
		assertEquals("No internet", shadowOf(dialog()).getTitle().toString());
		assertTrue(texts().toString(), texts().contains("No internet connection"));
		// The network returns before Retry is pressed, so the retry lists the folder and the
		// progress bar is hidden again.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("Retry", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(page().toString(), page().contains("b.txt"));
		assertFalse(activity.findViewById(R.id.progressBar).isShown());
	}

	@Test
	public void opensOnceOrKeepsOnDeviceAndRefetchesAChangedFile() throws Exception {
		write(DROPBOX, "b.txt", "hello");
		// kept is where a file kept on the device lands, under the external cache; that it does
		// not exist after an open-once shows this choice leaves nothing there.
		File kept = new File(openDropbox().getExternalCacheDir(), "dropboxcache/b.txt");
		tap("b.txt");
		assertEquals("Download file", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE); // open once
		// A Please wait dialog shows while the download runs; the chooser's intent then points at
		// a temporary copy holding the content.
		assertEquals("Please wait", shadowOf(dialog()).getTitle().toString());
		assertEquals("hello", read(new File(chooser().getData().getPath())));
		assertFalse(kept.exists());
		// The badge is ic_card_drive_cl_cloud while no kept copy exists and turns to
		// ic_card_drive_cl_intern once the file is kept.
		assertEquals(R.drawable.ic_card_drive_cl_cloud, badge("b.txt"));
		tap("b.txt");
		press(AlertDialog.BUTTON_POSITIVE); // keep on device
		assertEquals("hello", read(new File(chooser().getData().getPath())));
		assertEquals("hello", read(kept));
		// The .dropboxhash file beside the kept copy records which server version that copy came
		// from.
		assertTrue(new File(kept.getPath() + ".dropboxhash").exists());
		assertEquals(R.drawable.ic_card_drive_cl_intern, badge("b.txt"));
		// Changing the server file and refreshing makes the kept copy stale, so the badge falls
		// back to cloud and keeping it again writes the new content over the old copy.
		write(DROPBOX, "b.txt", "changed");
		menu(R.id.action_refresh);
		assertEquals(R.drawable.ic_card_drive_cl_cloud, badge("b.txt"));
		tap("b.txt");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("changed", read(kept));
		assertEquals(R.drawable.ic_card_drive_cl_intern, badge("b.txt"));
	}

	@Test
	public void deletesACachedFileFromTheDeviceOnlyOrBoth() throws Exception {
		File remote = write(DROPBOX, "b.txt", "hello");
		File kept = new File(openDropbox().getExternalCacheDir(), "dropboxcache/b.txt");
		tap("b.txt");
		press(AlertDialog.BUTTON_POSITIVE);
		// For a kept file the delete dialog offers Device and cloud as positive and Device only as
		// negative; neutral cancels and leaves both copies.
		popup("b.txt", R.id.popup_delete);
		assertEquals("Device and cloud", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Device only", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(kept.exists() && remote.exists());
		popup("b.txt", R.id.popup_delete);
		// Device only removes the kept copy and its hash file but not the server file, and the
		// card stays with the cloud badge.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(kept.exists() || new File(kept + ".dropboxhash").exists());
		assertTrue(remote.exists());
		assertEquals(R.drawable.ic_card_drive_cl_cloud, badge("b.txt"));
		// Keeping the file again and then choosing Device and cloud removes both copies and drops
		// the card from the page.
		tap("b.txt");
		press(AlertDialog.BUTTON_POSITIVE);
		popup("b.txt", R.id.popup_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(kept.exists() || remote.exists());
		assertFalse(page().contains("b.txt"));
	}

	@Test
	public void addsAFolderAndRenames() throws Exception {
		write(DROPBOX, "b.txt", "hello");
		openDropbox();
		// The new-folder dialog creates the folder on the server under the current path.
		menu(R.id.action_add_folder);
		edit(R.id.dialog_edit_text, "New");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(DROPBOX, "New").isDirectory());
		popup("b.txt", R.id.popup_rename);
		// Rename edits only the name before the extension, so typing c turns b.txt into c.txt.
		edit(R.id.dialog_edit_text, "c");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("hello", read(new File(DROPBOX, "c.txt")));
		assertFalse(new File(DROPBOX, "b.txt").exists());
		assertTrue(page().toString(), page().containsAll(List.of("New", "c.txt")));
	}

	@Test
	public void movesToDropboxAndCopiesBack() throws Exception {
		write(INTERNAL, "a.txt", "local");
		write(DROPBOX, "d.txt", "remote");
		start();
		tap("Internal storage");
		longPress("a.txt");
		// action_park holds the selected file for a later paste in another folder.
		action(R.id.action_park);
		back();
		tap("Cloud");
		tap("Dropbox");
		// Paste runs from the action mode, and its dialog chooses move as positive or copy as
		// negative.
		action(R.id.action_paste);
		press(AlertDialog.BUTTON_POSITIVE); // move
		assertEquals("local", read(new File(DROPBOX, "a.txt")));
		assertFalse(new File(INTERNAL, "a.txt").exists());
		assertTrue(page().toString(), page().contains("a.txt"));
		longPress("d.txt");
		action(R.id.action_park);
		back();
		back();
		tap("Internal storage");
		action(R.id.action_paste);
		press(AlertDialog.BUTTON_NEGATIVE); // copy
		// Copying out of Dropbox leaves the server file in place.
		assertEquals("remote", read(new File(INTERNAL, "d.txt")));
		assertTrue(new File(DROPBOX, "d.txt").exists());
		assertTrue(page().toString(), page().contains("d.txt"));
	}

	@Test
	public void failedMovesKeepTheirSourceAndASelectedFileIsSharedOnceFetched() throws Exception {
		write(INTERNAL, "b.txt", "local");
		// Each side holds a folder named like the file coming from the other side, so both moves
		// below are expected to fail.
		new File(INTERNAL, "e.txt").mkdirs();
		write(DROPBOX, "e.txt", "remote");
		new File(DROPBOX, "b.txt").mkdirs();
		String big = "x".repeat(32 << 20); // long enough to be still fetching when sharing starts
		write(DROPBOX, "big.txt", big);
		start();
		tap("Internal storage");
		longPress("b.txt");
		action(R.id.action_park);
		back();
		tap("Cloud");
		tap("Dropbox");
		action(R.id.action_paste);
		press(AlertDialog.BUTTON_POSITIVE); // move onto a Dropbox folder of that name
		// The failed move must leave the local source untouched.
		assertEquals("local", read(new File(INTERNAL, "b.txt")));
		longPress("big.txt");
		action(R.id.action_share);
		// The share chooser appears only once big.txt is fetched, so the loop idles up to 40 more
		// times waiting for it.
		Intent send = chooser();
		for (int i = 0; i < 40 && send == null; i++) {
			idle();
			send = chooser();
		}
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream must be the whole file, its length equal to the 32 MiB of ASCII
		// written, 33554432 bytes.
		assertEquals(big.length(), new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());
		longPress("e.txt");
		action(R.id.action_park);
		back();
		back();
		tap("Internal storage");
		action(R.id.action_paste);
		press(AlertDialog.BUTTON_POSITIVE); // move onto a local folder of that name
		// Moving onto a local folder of the same name fails as well, and the Dropbox original
		// survives.
		assertEquals("remote", read(new File(DROPBOX, "e.txt")));
	}

	@Test
	public void zipsOnDropbox() throws Exception {
		write(DROPBOX, "a.txt", "A");
		write(DROPBOX, "b.txt", "B");
		openDropbox();
		// The long press starts a selection and the tap adds b.txt to it, so both go into the
		// archive.
		longPress("a.txt");
		tap("b.txt");
		action(R.id.action_zip);
		// The typed name gets .zip appended, and the archive is written on the server with both
		// files as root entries.
		edit(R.id.dialog_zip_edit_text, "pack");
		press(AlertDialog.BUTTON_POSITIVE);
		try (ZipFile zip = new ZipFile(new File(DROPBOX, "pack.zip"))) {
			assertNotNull(zip.getEntry("a.txt"));
			assertNotNull(zip.getEntry("b.txt"));
		}
		assertTrue(page().toString(), page().contains("pack.zip"));
	}

	@Test
	public void searchesFromTheRoot() throws Exception {
		write(DROPBOX, "Docs/Inner.txt", "y");
		write(DROPBOX, "b.txt", "x");
		openDropbox();
		MenuItem search = ((Toolbar) activity.findViewById(R.id.smartfm_toolbar)).getMenu().findItem(R.id.action_search);
		// The query is set straight on the toolbar's search view; inn matches Inner.txt inside
		// Docs without regard to case, so the search reaches subfolders from the root.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("inn", false);
		idle();
		assertTrue(page().toString(), page().contains("Inner.txt") && !page().contains("b.txt"));
		// Back closes the search and brings the root listing back.
		back();
		assertTrue(page().toString(), page().contains("b.txt"));
	}

	@Test
	public void showsCachedThumbnailsOfPictures() throws Exception {
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(DROPBOX, "pic.jpg"))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Listing a picture writes a thumbnail named after it with _thumb.jpg into the Dropbox
		// cache and shows the thumbnail view on its card.
		File thumb = new File(openDropbox().getExternalCacheDir(), "dropboxcache/pic.jpg_thumb.jpg");
		assertTrue(thumb.length() > 0);
		assertEquals(View.VISIBLE, row("pic.jpg").findViewById(R.id.thumbnailViewer).getVisibility());
		// Dating the thumbnail to the epoch marks it; a date still at 0 after reopening shows the
		// cached thumbnail was reused rather than rewritten.
		thumb.setLastModified(0);
		back();
		tap("Dropbox");
		assertEquals(View.VISIBLE, row("pic.jpg").findViewById(R.id.thumbnailViewer).getVisibility());
		assertEquals(0, thumb.lastModified());
	}

	// ---- helpers

	/** Starts, opens Dropbox from the Cloud landing, and comes back from the sign-in. */
	private MainActivity openDropbox() {
		start();
		tap("Cloud");
		tap("Dropbox");
		controller.pause().resume();
		// The extra idle lets the listing begun on resume finish before callers read the page.
		idle();
		return activity;
	}

	/** The texts of the pager's current page. */
	private List<String> page() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// A child is the current page when its left edge sits at the current index times the
			// pager width, for example index 1 at 1080 in a pager 1080 wide.
			if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return AppHost.texts(child);
			}
		}
		throw new AssertionError("no current page");
	}

	/** The lower toolbar's button showing the icon. */
	private View toolbarItem(int icon) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.lowertoolbar_recyclerview);
		for (int i = 0; i < bar.getChildCount(); i++) {
			ImageView special = (ImageView) bar.getChildAt(i).findViewById(R.id.lowertoolbar_item_iconSpecial);
			// Only buttons whose special icon is shown are considered, matched on the resource id
			// the drawable was made from.
			if (special.isShown() && shadowOf(special.getDrawable()).getCreatedFromResId() == icon) {
				return bar.getChildAt(i).findViewById(R.id.lowertoolbar_button);
			}
		}
		return null;
	}

	/** The cloud badge of a card. */
	private int badge(String card) {
		ImageView icon = (ImageView) row(card).findViewById(R.id.file_cloud_icon);
		// The id is compared by callers against R.drawable values such as ic_card_drive_cl_cloud.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
