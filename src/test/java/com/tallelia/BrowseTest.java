/*
 * Checks local browsing: folders come before files, sorted without regard to case, and each back
 * press climbs one level until the start screen shows Favorites.
 */
package com.tallelia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class BrowseTest extends AppTest {
	@Test
	public void browsesFoldersFirstAndSteps() throws Exception {
		write(INTERNAL, "b.txt", "x");
		write(INTERNAL, "Zeta/inner.txt", "y");
		write(INTERNAL, "alpha/x", "");
		start();
		tap("Internal storage");
		List<String> texts = texts();
		assertTrue(texts.toString(), texts.indexOf("alpha") < texts.indexOf("Zeta") && texts.indexOf("Zeta") < texts.indexOf("b.txt"));
		// The one-byte b.txt shows its type in upper case over a size in megabytes rounded to
		// 0.00.
		assertTrue(texts.toString(), texts.contains("TXT\n0.00 MB"));
		tap("Zeta");
		assertTrue(texts().toString(), texts().contains("inner.txt"));
		back();
		assertTrue(texts().contains("b.txt"));
		back();
		assertTrue(texts().contains("Favorites"));
	}
}
