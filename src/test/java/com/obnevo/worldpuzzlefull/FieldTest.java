/*
 * Presses the puzzle screen's corner buttons by screen taps and checks what they change:
 * FieldLayout's level index, the Next button's slide, dialogs and the level object. Each test
 * opens a level through Host.open, acts, then idles long enough for animations before asserting.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.levels.BaseLevel;
import com.obnevo.worldpuzzlefull.levels.Sprite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the corner buttons do on a level: next, reset and help. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FieldTest {
	private final Host host = new Host();

	@After
	public void end() {
		host.game.pause().stop().destroy();
	}

	@Test
	public void nextLoadsTheFollowingLevelAndAfterTheLastSaysThereAreNoMore() {
		host.open(0);
		// One tap at the centre of level 0 solves it, and 1.5 s lets the win register and Next
		// slide in.
		host.ltap(1.5f, 1.5f);
		host.idle(1500);
		assertTrue(host.won());
		// (400, 20) is Next at the top centre; once level 1 loads, Next slides back above the
		// screen, so its y is negative.
		host.tap(400, 20);
		assertEquals(1, Game.mPuzzleUI.mField.mCurrentLevelId);
		assertEquals(19, Host.level().mType);
		assertTrue(Game.mPuzzleUI.btnNext.y < 0);

		host.open(12);
		// Next is tapped 1.1 s after loadNextLevel; from index 12 nothing loads, the index stays
		// 12 and an Info dialog fills the screen.
		Game.mPuzzleUI.mField.loadNextLevel();
		host.idle(1100);
		host.tap(400, 20);
		assertEquals(12, Game.mPuzzleUI.mField.mCurrentLevelId);
		assertTrue(host.screen(), host.screen().contains("Dialog at (0, 0) size 800x480 \"Info\" \"There are no more levels.\""));
		// (400, 375) is the dialog's button, which closes it.
		host.tap(400, 375);
		assertFalse(host.screen().contains("Dialog"));
	}

	@Test
	public void resetReturnsTheLevelToItsStartAndAHundredQuickResetsSkipIt() {
		host.open(3);
		// Jumping the peg at 1 over 2 to 3 leaves pegs at 3 and 4; the reset tap at (40, 40) must
		// bring back 1, 2 and 4, whose x add up to 7.
		host.ldrag(1.5f, 0.5f, 3.5f, 0.5f);
		host.idle(600);
		host.tap(40, 40);
		int balls = 0;
		for (Sprite s : Host.level().mSpriteCache)
			if (s != null && s.name.equals("gold"))
				balls += Math.round(s.x);
		assertEquals(1 + 2 + 4, balls);

		BaseLevel level = Host.level();
		// After the first reset, 99 more in quick succession keep index 3; the next tap, the 101st
		// in all, moves on to index 4 with a new level object.
		for (int i = 0; i < 99; i++)
			host.tap(40, 40);
		assertEquals(3, Game.mPuzzleUI.mField.mCurrentLevelId);
		host.tap(40, 40);
		assertEquals(4, Game.mPuzzleUI.mField.mCurrentLevelId);
		assertNotSame(level, Host.level());
	}

	@Test
	public void helpShowsTheLevelsRulesUntilItsButtonIsPressed() {
		host.open(9);
		// (760, 40) is the help corner; on level 9 it shows the dice rules.
		host.tap(760, 40);
		assertTrue(host.screen(), host.screen().contains("\"Dice\" \"Take the dice in the order 1, 2, 3, 1"));
		// While help shows, a tap on the first die leaves its frame at 0; after the dialog closes,
		// the same tap sets it to 1.
		host.ltap(0.5f, 0.5f);
		assertEquals(0, Host.level().mSpriteCache[1].frame);
		host.tap(400, 375);
		assertFalse(host.screen().contains("Dialog"));
		host.ltap(0.5f, 0.5f);
		assertEquals(1, Host.level().mSpriteCache[1].frame);
	}
}
