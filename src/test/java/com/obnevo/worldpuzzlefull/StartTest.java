/*
 * Checks the first screen after launch and the first Start. Game opens with the splash menu, four
 * corner buttons with ids below 5 among the puzzle screen's children, and the start prompt holding
 * a Start game button, with no level loaded yet. Tapping Start at (400, 225) loads a 3-wide
 * SwitchOffLevel, hides both splash and prompt, and stores current_level 0.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.angle.AngleObject;
import com.obnevo.worldpuzzlefull.levels.SwitchOffLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {
	private final Host host = new Host();

	@After
	public void end() {
		host.game.pause().stop().destroy();
	}

	@Test
	public void startShowsMenuAndPromptThenStartLoadsFirstLevel() {
		String screen = host.screen();
		assertTrue(screen, screen.contains("SplashScreen"));
		// Only the puzzle screen's direct children are counted, so the Start button inside the
		// prompt, though its id is 0, is not among the four.
		int corner = 0;
		for (AngleObject o : Game.mPuzzleUI.mChilds)
			if (o instanceof SButton && ((SButton) o).id < 5)
				corner++;
		assertEquals(4, corner);
		assertTrue(screen, screen.contains("ToolWait at (0, 0) size 0x0\n    SButton at (331, 211) size 138x29 id 0 \"Start game\""));
		assertNull(Game.mPuzzleUI.mField.mActualLevel);

		host.tap(400, 225);
		host.idle(500);
		assertTrue(Game.mPuzzleUI.mField.mActualLevel instanceof SwitchOffLevel);
		assertEquals(3, Game.mPuzzleUI.mField.mActualLevel.w);
		assertTrue(host.screen(), !host.screen().contains("SplashScreen") && !ToolWait.mInstance.isVisible());
		assertEquals(0, host.game.get().getPreferences(Context.MODE_PRIVATE).getInt("current_level", -1));
	}
}
