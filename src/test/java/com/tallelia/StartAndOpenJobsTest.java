/*
 * Starts MainActivity and checks the landing page, the toolbars, the drawer, the first-start intro
 * and the analytics log. It then opens the drawer's shortcut folders and taps files: a text file
 * goes to a chooser, while a zip is unpacked in place. The landing fragment is also recreated
 * twice to check it does not pile up rows.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Start, drawer shortcuts and opening a file. */
public class StartAndOpenJobsTest extends AppTest {
	@Test
	public void startShowsLandingToolbarsDrawerIntroOnceAndAnalytics() throws Exception {
		start();
		assertEquals("TalleLia", ((Toolbar) activity.findViewById(R.id.smartfm_toolbar)).getTitle().toString());
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Internal storage", "External SD card", "Favorites", "Cloud")));
		ImageView dashboard = (ImageView) activity.findViewById(R.id.fragmentLowerToolBarContainer)
				.findViewById(R.id.lowertoolbar_item_iconSpecial);
		assertTrue(dashboard.isShown());
		assertEquals(R.drawable.ic_path_dashboard, shadowOf(dashboard.getDrawable()).getCreatedFromResId());
		openDrawer();
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Downloads", "Photos", "Pictures", "Movies", "Music", "Settings")));
		// The first line logged under the Analytics tag must name the Main screen.
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("screenName=Main"));

		// The first start launches IntroMain. A second activity, sharing the same preferences,
		// launches nothing, which shows that the first start was recorded.
		assertEquals(IntroMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertNull(shadowOf(second).getNextStartedActivity());
		IntroMain intro = Robolectric.buildActivity(IntroMain.class).setup().get();
		intro.findViewById(R.id.intro_done).performClick();
		assertTrue(intro.isFinishing());

		// the retained landing page keeps only the rows it shows
		controller.recreate();
		// Two recreations would leave 8 or 12 rows if each one added the four rows (Internal
		// storage, External SD card, Favorites, Cloud) again; 4 shows the list is rebuilt.
		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(texts().toString(), texts().contains("Cloud"));
		Object landing = null;
		for (android.support.v4.app.Fragment page : activity.getSupportFragmentManager().getFragments()) {
			// The last LandingFragment in the manager's list is the one kept.
			landing = page instanceof LandingFragment ? page : landing;
		}
		java.lang.reflect.Field rows = LandingFragment.class.getDeclaredField("mDeviceViews");
		rows.setAccessible(true);
		assertEquals(4, ((List<?>) rows.get(landing)).size());
	}

	@Test
	public void drawerShortcutsOpenTheirFolders() throws Exception {
		// These are folder names on disk, listed in drawer order; the drawer labels differ
		// (Downloads, Photos), which the texts checked above show.
		List<String> folders = Arrays.asList("Download", "DCIM", "Pictures", "Movies", "Music");
		for (String folder : folders) {
			write(INTERNAL, folder + "/in-" + folder + ".txt", "x");
		}
		start();
		for (int i = 0; i < folders.size(); i++) {
			openDrawer();
			ListView list = (ListView) activity.findViewById(R.id.left_drawer_list);
			// Item i of the drawer list is clicked with its view, position and id all set to i.
			list.performItemClick(list.getChildAt(i), i, i);
			idle();
			assertTrue(texts().toString(), texts().containsAll(Arrays.asList(folders.get(i), "in-" + folders.get(i) + ".txt")));
		}
	}

	@Test
	public void tapOpensChooserOrUnzips() throws Exception {
		write(INTERNAL, "note.txt", "hello");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(INTERNAL, "arch.zip")))) {
			zip.putNextEntry(new ZipEntry("in/a.txt"));
			zip.write("zipped".getBytes("UTF-8"));
		}
		// Clearing firstStart keeps IntroMain from starting, so the next started activity is the
		// chooser and not the intro.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
				.putBoolean("firstStart", false).commit();
		start();
		tap("Internal storage");
		tap("note.txt");
		// A text file is offered through a chooser that wraps an ACTION_VIEW intent of type
		// text/plain on the file's own path.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(new File(INTERNAL, "note.txt").getPath(), view.getData().getPath());

		tap("arch.zip");
		assertEquals("zipped", read(new File(INTERNAL, "arch/in/a.txt")));
		assertTrue(texts().toString(), texts().contains("arch"));
		// Unpacking a zip into arch/ beside it starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private void openDrawer() {
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		idle();
	}
}
