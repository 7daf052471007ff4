package com.tallelia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts MainActivity under Robolectric on storage folders the build names (target/storage) and
 * drives it through its views, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File INTERNAL = new File(System.getenv("EXTERNAL_STORAGE"));
	static final File SDCARD = new File(System.getenv("SECONDARY_STORAGE"));
	static final File DROPBOX = new File(System.getenv("DROPBOX_ROOT"));

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void cleanStorage() {
		for (File root : new File[] {INTERNAL, SDCARD, DROPBOX}) {
			delete(root);
			root.mkdirs();
		}
		AppHost.prepare();
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static File write(File root, String relative, String content) throws Exception {
		File file = new File(root, relative);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	void idle() {
		AppHost.idle(1500);
	}

	View decor() {
		return activity.getWindow().getDecorView();
	}

	List<String> texts() {
		return AppHost.texts(decor());
	}

	/** The first shown view under root whose text is text, or null. */
	static TextView find(View root, String text) {
		if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The clickable row that holds the shown text. */
	View row(String text) {
		View view = find(decor(), text);
		assertNotNull("not on screen: " + text + " in " + texts(), view);
		while (!view.isClickable() && !view.isLongClickable()) {
			view = (View) view.getParent();
		}
		return view;
	}

	void tap(String text) {
		row(text).performClick();
		idle();
	}

	void longPress(String text) {
		row(text).performLongClick();
		idle();
	}

	/** Picks an item of the toolbar's options menu. */
	void menu(int id) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.smartfm_toolbar);
		toolbar.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** The menu of the running action mode. */
	android.view.Menu actionMenu() {
		ActionMenuView menuView = findActionMenu(decor());
		assertNotNull("no action mode", menuView);
		return menuView.getMenu();
	}

	private static ActionMenuView findActionMenu(View view) {
		if (view instanceof ActionMenuView && view.isShown()
				&& view.getParent().getClass().getSimpleName().equals("ActionBarContextView")) {
			return (ActionMenuView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = findActionMenu(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	void action(int id) {
		actionMenu().performIdentifierAction(id, 0);
		idle();
	}

	AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	void back() {
		activity.onBackPressed();
		idle();
	}

	/** The first view of the type under view, or null. */
	static <T> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Picks the item of a card's popup menu. */
	void popup(String card, int itemId) {
		row(card).findViewById(R.id.file_settings_icon).performClick();
		idle();
		ListView list = first(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
				list.performItemClick(null, i, 0);
			}
		}
		idle();
	}

	/** Types into a field of the latest dialog. */
	void edit(int field, String text) {
		((EditText) dialog().findViewById(field)).setText(text);
	}

	/** Presses a dialog button and runs only what is due on the main looper, so no poll runs. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, without running the main looper, until the running operation shows on disk. */
	static void waitForDisk(java.util.function.BooleanSupplier started) {
		long end = System.currentTimeMillis() + 10000;
		while (!started.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.onSpinWait();
		}
	}

	/** The intent in the next chooser the app started, or null. */
	Intent chooser() {
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && !Intent.ACTION_CHOOSER.equals(intent.getAction()));
		return intent == null ? null : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
