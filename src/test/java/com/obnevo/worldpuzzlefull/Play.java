package com.obnevo.worldpuzzlefull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: plays the commands of -Dplay="..." (split by ;) on the game and prints the screen at
 * each show and at the end. Commands: tap X Y, drag X1 Y1 X2 Y2 (screen pixels), ltap X Y,
 * ldrag X1 Y1 X2 Y2 (level units), key NAME, wait SECONDS, show, and on the settings screen
 * pref KEY, item N, button yes|no|ok.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Play {
	@Test
	public void play() {
		Host host = new Host();
		for (String command : System.getProperty("play", "").split(";")) {
			if (!command.isBlank())
				System.out.println("> " + command.trim());
			host.run(command);
			if (host.game.get().isFinishing())
				break;
		}
		System.out.print(host.screen());
	}
}
