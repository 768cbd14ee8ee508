/*
 * Opens the settings screen with the MENU key, clicks its preferences through Host.pref and
 * returns with BACK or through a choice that closes the screen, then checks Game's behaviour and
 * the progress kept in Game's private preferences. Helpers read those preferences, read the latest
 * dialog's message and solve level 0 with a centre tap. Saving and loading go through a file in
 * the external storage directory.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The settings screen, opened by the menu key, and what its choices do on return. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest {
	private final Host host = new Host();

	@After
	public void end() {
		host.game.pause().stop().destroy();
	}

	/**
	 * The store that holds the solved marks and current_level, the same one Host.won() reads.
	 */
	private SharedPreferences progress() {
		return host.game.get().getPreferences(Context.MODE_PRIVATE);
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * A centre tap solves level 0; 500 ms lets the win register.
	 */
	private void solveFirstLevel() {
		host.open(0);
		host.ltap(1.5f, 1.5f);
		host.idle(500);
	}

	@Test
	public void soundVibrationAndHidingSwitchedOffTakeEffectOnReturn() {
		host.open(3);
		assertTrue(FieldLayout.mMusic.isPlaying());
		host.key("MENU");
		assertTrue(host.other.get() instanceof SettingsActivity);
		// The three switches end up off, and their effect shows once Game resumes: the music
		// player is gone.
		host.pref("USE_SOUND");
		host.pref("USE_VIBRO");
		host.pref("HIDE_BUTTONS");
		host.key("BACK");
		assertNull(host.other);
		assertNull(FieldLayout.mMusic);

		// This refused peg jump vibrates 200 ms when vibration is on; here the vibrator stays at
		// 0.
		host.ldrag(4.5f, 0.5f, 2.5f, 0.5f);
		assertEquals(0, host.lastVibration());
		host.ldrag(1.5f, 0.5f, 3.5f, 0.5f);
		host.idle(600);
		host.ldrag(4.5f, 0.5f, 2.5f, 0.5f);
		host.idle(1600);
		assertTrue(host.won());
		assertFalse(host.played("ouch"));
		// With hiding off, 31 s without input leaves the reset button at x 0.
		host.idle(31000);
		assertEquals(0, Game.mPuzzleUI.btnReset.x, 0.01);
	}

	@Test
	public void levelListHoldsSolvedLevelsOnlyAndShowsTheChosenOne() {
		host.key("MENU");
		// The level list stays disabled until some level is solved.
		ListPreference list = (ListPreference) ((SettingsActivity) host.other.get()).findPreference("LEVEL");
		assertFalse(list.isEnabled());
		host.key("BACK");

		solveFirstLevel();
		// Next shows level 1, so choosing level 0 from the list visibly changes the index.
		host.tap(400, 20);
		host.key("MENU");
		list = (ListPreference) ((SettingsActivity) host.other.get()).findPreference("LEVEL");
		assertTrue(list.isEnabled());
		assertEquals(1, list.getEntries().length);
		// Only solved levels are listed, named by type and number.
		assertEquals("Lights off (1)", list.getEntries()[0]);
		host.pref("LEVEL");
		// Choosing an entry closes settings and loads that level.
		host.item(0);
		assertNull(host.other);
		assertEquals(0, Game.mPuzzleUI.mField.mCurrentLevelId);
	}

	@Test
	public void resetProgressAsksFirstAndYesClearsEverySolvedMarkAndShowsTheFirstLevel() {
		solveFirstLevel();
		host.tap(400, 20);
		host.key("MENU");
		// RESET asks first: "no" keeps the mark 0,19,0 and the shown index 1, while "yes" removes
		// every mark, closes settings and shows index 0.
		host.pref("RESET");
		assertEquals("All solved levels will be marked unsolved. Go on?", dialogMessage());
		host.button("no");
		host.key("BACK");
		assertEquals(1, progress().getInt("0,19,0", 0));
		assertEquals(1, Game.mPuzzleUI.mField.mCurrentLevelId);

		host.key("MENU");
		host.pref("RESET");
		host.button("yes");
		assertNull(host.other);
		assertFalse(progress().contains("0,19,0"));
		assertEquals(0, Game.mPuzzleUI.mField.mCurrentLevelId);
	}

	@Test
	public void progressIsSavedToAFileAndLoadedBackOnAFreshInstall() {
		solveFirstLevel();
		host.tap(400, 20);
		host.key("MENU");
		host.pref("SAVE");
		assertEquals("Progress saved.", dialogMessage());
		// The save file wpuzzle.sve is written to external storage and must not be empty.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "wpuzzle.sve").length() > 0);

		// Clearing the preferences acts as a fresh install; LOAD must bring back both the solved
		// mark and current_level 1.
		progress().edit().clear().commit();
		host.pref("LOAD");
		assertEquals("Progress loaded.", dialogMessage());
		assertEquals(1, progress().getInt("0,19,0", 0));
		assertEquals(1, progress().getInt("current_level", 0));
	}

	@Test
	public void loadingWithoutASavedFileSaysItFailed() {
		host.key("MENU");
		host.pref("LOAD");
		// With no saved file the message opens with the failure text and a cause in brackets, and
		// current_level is not written.
		assertTrue(dialogMessage(), dialogMessage().startsWith("Progress could not be loaded.  ("));
		assertFalse(progress().contains("current_level"));
	}
}
