/*
 * Taps the main menu and the puzzle screen's controls at fixed pixel spots of the 800x480
 * landscape screen and checks what each opens or ends: About, the settings screen, the Catalog
 * with its solved counts, the corner buttons that hide, and the volume keys. Each test has a fresh
 * Host and Game, torn down after.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.obnevo.worldpuzzlefull.levels.Sprite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main menu, About, the Catalog and the keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MenuTest {
	private final Host host = new Host();

	@After
	public void end() {
		host.game.pause().stop().destroy();
	}

	@Test
	public void mainMenuShowsAboutOpensSettingsAndStartsTheGame() {
		// (400, 392) opens About as a child of the SplashScreen; a tap elsewhere closes it,
		// leaving the splash with four children.
		host.tap(400, 392);
		assertTrue(host.screen(), host.screen().contains("SplashScreen at (0, 0) size 0x0\n    About"));
		host.tap(100, 100);
		assertEquals(4, Game.mSplash.mChilds.length);

		// (75, 445) opens settings; BACK finishes them and Host clears other once Game is back.
		host.tap(75, 445);
		assertTrue(host.other.get() instanceof SettingsActivity);
		host.key("BACK");
		assertNull(host.other);

		// (400, 338) starts the game: a level loads and the splash is gone.
		host.tap(400, 338);
		host.idle(100);
		assertNotNull(Host.level());
		assertFalse(host.screen().contains("SplashScreen"));
	}

	@Test
	public void mainMenuExitEndsTheGame() {
		// (752, 445) is the menu's Exit entry.
		host.tap(752, 445);
		assertTrue(host.game.get().isFinishing());
	}

	@Test
	public void exitButtonShowsAboutWhoseButtonEndsTheGame() {
		host.open(0);
		// (40, 440) on a level shows About; BACK closes it, while its button at (400, 374)
		// finishes Game.
		host.tap(40, 440);
		assertTrue(host.screen(), host.screen().contains("About at (0, 0) size 800x480 \"Eight kinds of puzzle"));
		host.key("BACK");
		assertFalse(host.screen().contains("About"));
		host.tap(40, 440);
		host.tap(400, 374);
		assertTrue(host.game.get().isFinishing());
	}

	@Test
	public void catalogCountsSolvedLevelsAndLoadsATypesFirstUnsolvedLevel() {
		host.open(0);
		// Solving level 0 makes the Catalog count one of two Lights off levels; tapping that first
		// row at (400, 40) loads the type's first unsolved level, index 1.
		host.ltap(1.5f, 1.5f);
		host.idle(500);
		host.tap(760, 440);
		String screen = host.screen();
		assertTrue(screen, screen.contains("\"Lights off  solved 1 of 2\""));
		assertTrue(screen, screen.contains("\"Dice  solved 0 of 3\""));
		host.key("BACK");
		assertFalse(host.screen().contains("Catalog"));

		host.tap(760, 440);
		host.tap(400, 40);
		assertFalse(host.screen().contains("Catalog"));
		assertEquals(1, Game.mPuzzleUI.mField.mCurrentLevelId);
	}

	@Test
	public void cornerButtonsHideAfterHalfAMinuteAndComeBackOnATapOrTheBackKey() {
		host.open(3);
		// After 31 s without input the corner buttons have slid off to a negative x.
		host.idle(31000);
		assertTrue(Game.mPuzzleUI.btnReset.x < 0);
		host.ldrag(1.5f, 0.5f, 3.5f, 0.5f);
		host.idle(600);
		// While hidden, a tap at the reset corner only brings the buttons back: the peg jump made
		// just before must survive, leaving pegs at 3 and 4.
		host.tap(10, 10);
		host.idle(200);
		assertEquals(0, Game.mPuzzleUI.btnReset.x, 0.01);
		int balls = 0;
		for (Sprite s : Host.level().mSpriteCache)
			if (s != null && s.name.equals("gold"))
				balls += Math.round(s.x);
		assertEquals("the tap only brought the buttons back", 3 + 4, balls);

		host.idle(31000);
		assertTrue(Game.mPuzzleUI.btnReset.x < 0);
		// BACK also brings the hidden buttons back; 600 ms lets the slide finish.
		host.key("BACK");
		host.idle(600);
		assertEquals(0, Game.mPuzzleUI.btnReset.x, 0.01);
	}

	@Test
	public void volumeKeysTurnTheMusicUpAndDown() {
		host.open(0);
		AudioManager audio = (AudioManager) host.game.get().getSystemService(Context.AUDIO_SERVICE);
		// Music volume starts at 5 so both directions have room; each key press moves it by one
		// step.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = 5;
		host.key("VOLUME_DOWN");
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		host.key("VOLUME_UP");
		host.key("VOLUME_UP");
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
