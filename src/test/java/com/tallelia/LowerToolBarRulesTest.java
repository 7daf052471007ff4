/*
 * Tests how LowerToolBarFragment builds its breadcrumb from path segments and which launcher call
 * a tapped item sends. bar() renders the items as text: "#" for an item without text, and the
 * current item in brackets. tapItem clicks the button of one item. A dynamic proxy stands in for
 * ActivityServiceLauncher and records each call as its method name plus its arguments, so a tap's
 * effect can be compared as a string. Index -1 passes a folder path; a non-negative index selects
 * one of the screens placed before the path.
 */
package com.tallelia;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LowerToolBarRulesTest extends AppTest {
	private final List<String> calls = new ArrayList<String>();

	/** The breadcrumb items, "#" for an icon item without text and the current one in brackets. */
	static String bar(LowerToolBarFragment fragment) {
		AppHost.idle(300);
		RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.lowertoolbar_recyclerview);
		StringBuilder items = new StringBuilder();
		for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
			// Every position must have a laid-out view holder, or this lookup yields null.
			View item = list.findViewHolderForAdapterPosition(p).itemView;
			TextView text = (TextView) item.findViewById(R.id.lowertoolbar_item_text);
			String name = text.getText().length() == 0 ? "#" : text.getText().toString();
			// The current item is marked either by underlined text or by a visible underline under
			// the icon.
			boolean current = (text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0
					|| item.findViewById(R.id.lowertoolbar_item_icon_underline).getVisibility() == View.VISIBLE;
			items.append(current ? "[" + name + "]" : name).append(' ');
		}
		return items.toString().trim();
	}

	static void tapItem(LowerToolBarFragment fragment, int position) {
		RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.lowertoolbar_recyclerview);
		list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lowertoolbar_button).performClick();
	}

	private String tap(LowerToolBarFragment fragment, int position) {
		// Cleared first so that the string holds only the calls made by this one tap.
		calls.clear();
		tapItem(fragment, position);
		return calls.toString();
	}

	@Test
	public void pathIndexFollowsLongerShorterAndPreScreenPaths() {
		start();
		LowerToolBarFragment bar = new LowerToolBarFragment();
		bar.setActivityServiceLauncher((ActivityServiceLauncher) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ActivityServiceLauncher.class}, (proxy, method, args) -> {
					calls.add(method.getName() + Arrays.deepToString(args));
					return null;
				}));
		activity.getFragmentManager().beginTransaction().add(R.id.fragmentLowerToolBarContainer, bar).commitNow();

		bar.setCurrentPath(Arrays.asList("r", "a", "b", "c"), -1);
		// The leading "#" is the landing item. Tapping position 2, the "a" item, loads the path up
		// to it, [r, a], with index -1.
		assertEquals("# r a b [c]", bar(bar));
		assertEquals("[loadPath[-1, [r, a], null]]", tap(bar, 2));
		bar.setCurrentPath(Arrays.asList("r", "a"), -1);
		// A shorter path that is a prefix of the shown one keeps b and c after the current item,
		// so tapping position 4 loads the full path again.
		assertEquals("# r [a] b c", bar(bar));
		assertEquals("[loadPath[-1, [r, a, b, c], null]]", tap(bar, 4));
		bar.setCurrentPath(Arrays.asList("r", "z"), -1);
		// A path that branches off at z drops the old b and c.
		assertEquals("# r [z]", bar(bar));
		bar.setCurrentPath(null, 0);
		// With no path and index 0 the landing item becomes current while r and z stay shown, and
		// tapping it launches the landing page.
		assertEquals("[#] r z", bar(bar));
		assertEquals("[launchFragment[LandingPageID]]", tap(bar, 0));

		bar.setCurrentPath(Arrays.asList("r", "a", "b", "c"), -1);
		// [r, x] does not match the shown path, so nothing is removed. [r, a, b] matches, so the
		// items from b on are cut and a becomes current.
		bar.removeFromPathUntil(Arrays.asList("r", "x"));
		assertEquals("# r a b [c]", bar(bar));
		bar.removeFromPathUntil(Arrays.asList("r", "a", "b"));
		assertEquals("# r [a]", bar(bar));

		bar.setPresScreens(2);
		bar.setCurrentPath(null, 1);
		// Two screens now come before the path, so path items move one position right. Index 1
		// marks the second of them, and tapping it sends index 1 with no path.
		assertEquals("# [#] r a", bar(bar));
		assertEquals("[loadPath[1, null, null]]", tap(bar, 1));
		bar.setCurrentPath(null, 2);
		assertEquals("[#] # r a", bar(bar));
		bar.setCurrentPath(Arrays.asList("/", "d", "e"), -1);
		assertEquals("# # / d [e]", bar(bar));
		// With the extra screen item, position 3 is "d", so the tap loads [/, d].
		assertEquals("[loadPath[-1, [/, d], null]]", tap(bar, 3));
		bar.setCurrentPath(Arrays.asList("/", "d"), -1);
		assertEquals("# # / [d] e", bar(bar));
	}
}
