package com.tallelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run, what Android gives the app and Robolectric lacks (StatFs figures for
 * the storage folders, the SD card's documents provider), and plain helpers to read the app's
 * views.
 */
public class AppHost {

	/**
	 * Registers the StatFs figures of each storage folder set in the environment and, with an SD
	 * card, its documents provider.
	 */
	public static void prepare() {
		for (String name : new String[] {"EXTERNAL_STORAGE", "SECONDARY_STORAGE"}) {
			String path = System.getenv(name);
			if (path != null && !path.isEmpty()) {
				File root = new File(path);
				root.mkdirs();
				ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / 4096),
						(int) (root.getFreeSpace() / 4096), (int) (root.getUsableSpace() / 4096));
			}
		}
		if (FileManagerUtils.isSecondaryStorageAvailable()) {
			Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
		}
	}

	/** Runs the main looper while the app's worker threads go on. */
	public static void idle(int millis) {
		for (int t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The texts of the shown TextViews under view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
