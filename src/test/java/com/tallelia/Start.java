package com.tallelia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: MainActivity as Android starts it, with Robolectric as the host. Prints the texts on
 * screen and writes target/screen.png. Run by `mvn test -Dstart` (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		AppHost.prepare();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle(2000);
		for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
			System.out.println(text);
		}
		AppHost.screenshot(activity, new File("target/screen.png"));
	}
}
