/*
 * Plays each puzzle type in the level list, indexes 0 to 12, through Host taps and drags in level
 * units, checking a move the rules refuse (a vibration, a locked cell, a tap during an animation)
 * and then the win. Helpers read state back from the level's sprite cache: sprites() filters it by
 * class, and balls(), nineColours(), taken() and rings() turn sprite positions into compact
 * layouts. The nine-squares and marble tests work out their moves by searching from the state they
 * read, not from a fixed sequence.
 */
package com.obnevo.worldpuzzlefull.levels;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnevo.worldpuzzlefull.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Each puzzle type played to a win by touches, with a move its rules refuse. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LevelsTest {
	private final Host host = new Host();

	@After
	public void end() {
		host.game.pause().stop().destroy();
	}

	/**
	 * Keeps the cache's order; null entries drop out because isInstance is false for null.
	 */
	private static <T extends Sprite> List<T> sprites(Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Sprite s : Host.level().mSpriteCache)
			if (type.isInstance(s))
				list.add(type.cast(s));
		return list;
	}

	/**
	 * Down and up with no idle between, so a second quickTap arrives while the first tap's
	 * animation still runs.
	 */
	private void quickTap(float levelX, float levelY) {
		host.touch(ACTION_DOWN, host.screenX(levelX), host.screenY(levelY));
		host.touch(ACTION_UP, host.screenX(levelX), host.screenY(levelY));
	}

	@Test
	public void lightsOffWinsAndIgnoresATapWhileTheLightsChange() {
		host.open(0);
		// The centre tap solves the lights; the corner tap, sent before any time passes, must be
		// ignored or the lights would not all end at 0.
		quickTap(1.5f, 1.5f);
		quickTap(0.5f, 0.5f);
		host.idle(1500);
		for (SwitchOffLevel.LightSprite light : sprites(SwitchOffLevel.LightSprite.class))
			assertEquals(0, light.color);
		assertTrue(host.won());
	}

	/** Cells each tap of the nine squares changes: an edge middle its line, others their cross. */
	private static final int[][] NINE_CHANGES = { { 0, 1, 3 }, { 0, 1, 2 }, { 1, 2, 5 }, { 0, 3, 6 }, { 1, 3, 4, 5, 7 },
			{ 2, 5, 8 }, { 3, 6, 7 }, { 6, 7, 8 }, { 5, 7, 8 } };

	/**
	 * Indexed by row * 3 + col, so row 1, column 2 is entry 5.
	 */
	private static int[] nineColours() {
		int[] colours = new int[9];
		for (NineSquareLevel.NineSprite s : sprites(NineSquareLevel.NineSprite.class))
			colours[s.row * 3 + s.col] = s.color;
		return colours;
	}

	@Test
	public void nineSquaresWinFromTheirMixAndIgnoreATapWhileFading() {
		host.open(2);
		int[] start = nineColours();
		// ltap idles only 450 ms, so the corner tap lands during the centre's fade and is ignored:
		// only cells 1, 3, 4, 5 and 7 went up by one, mod 3.
		host.ltap(1.5f, 1.5f);
		host.ltap(0.5f, 0.5f);
		host.idle(700);
		int[] colours = nineColours();
		for (int c = 0; c < 9; c++)
			assertEquals((start[c] + (c % 2 == 1 || c == 4 ? 1 : 0)) % 3, colours[c]);

		int[] taps = new int[9];
		// Tries all 3^9 = 19683 tap counts, reading m in base 3 with digit i as the taps on square
		// i; each tap adds 1 to its cells, and the first counts that leave every colour a multiple
		// of 3 are kept. For m = 5 the digits are 2, 1, 0..., so square 0 twice and square 1 once.
		for (int m = 0; m < 19683; m++) {
			int[] sum = colours.clone();
			for (int i = 0, t = m; i < 9; i++, t /= 3) {
				taps[i] = t % 3;
				for (int c : NINE_CHANGES[i])
					sum[c] += taps[i];
			}
			boolean solved = true;
			for (int c : sum)
				solved &= c % 3 == 0;
			if (solved)
				break;
		}
		for (int i = 0; i < 9; i++)
			for (int t = 0; t < taps[i]; t++) {
				// Square i sits at column i % 3, row i / 3; 700 ms after each tap lets its fade
				// end before the next.
				host.ltap(i % 3 + 0.5f, i / 3 + 0.5f);
				host.idle(700);
			}
		host.idle(1500);
		assertTrue(host.won());
	}

	@Test
	public void nineSquaresFromTheLargeTextureShowOneSetOfCells() {
		host.open(0);
		// Level 2 loads over level 0, and its high-res sources and a 2048-wide data texture are
		// set before the idle, so the large-texture path must still yield nine cells.
		Host.level().mParent.loadLevel(2);
		NineSquareLevel level = (NineSquareLevel) Host.level();
		for (int i = 0; i < 3; i++)
			level.mHighResSources[i] = level.getSpriteByName("bg" + (i + 1));
		level.mDataTexture.mWidth = 2048;
		host.idle(100);
		assertEquals(9, sprites(NineSquareLevel.NineSprite.class).size());
	}

	/**
	 * Lists the x of every peg from 0 to 4 in order, e.g. "124" for pegs at 1, 2 and 4.
	 */
	private static String balls() {
		StringBuilder s = new StringBuilder();
		for (int x = 0; x < 5; x++)
			for (Sprite ball : sprites(ChinaCheckersPuzzle.BallSprite.class))
				if (Math.round(ball.x) == x)
					s.append(x);
		return s.toString();
	}

	@Test
	public void pegJumpRefusesABlockedJumpLaughsAtADeadEndUndoesAndWins() {
		host.open(3);
		assertEquals("124", balls());
		// Peg 4 cannot jump to 2: 3 is empty and 2 is taken, so there is a 200 ms vibration and no
		// change.
		host.ldrag(4.5f, 0.5f, 2.5f, 0.5f);
		assertEquals(200, host.lastVibration());
		assertEquals("124", balls());

		// 2 over 1 to 0 leaves pegs at 0 and 4, a dead end: the laugh plays and within 3 s the
		// start layout returns.
		host.ldrag(2.5f, 0.5f, 0.5f, 0.5f);
		host.idle(600);
		assertEquals("04", balls());
		assertTrue(host.played("evilaff"));
		host.idle(3000);
		assertEquals("124", balls());

		host.ldrag(1.5f, 0.5f, 3.5f, 0.5f);
		host.idle(600);
		assertEquals("34", balls());
		// BACK undoes the last jump.
		host.key("BACK");
		assertEquals("124", balls());

		host.ldrag(1.5f, 0.5f, 3.5f, 0.5f);
		host.idle(600);
		// 1 over 2 to 3, then 4 over 3 to 2, leaves a single peg at 2, which wins with the ouch
		// sound.
		host.ldrag(4.5f, 0.5f, 2.5f, 0.5f);
		host.idle(1600);
		assertEquals("2", balls());
		assertTrue(host.played("ouch"));
		assertTrue(host.won());
	}

	@Test
	public void battleshipsDigitCluesRefuseAShipOnAClueAndWin() {
		host.open(4);
		Sprite ship = sprites(BattleshipPuzzle.BattleshipSprite.class).get(0);
		// Dropping the ship on the clue cell (1, 2) is refused with a 200 ms vibration, and it
		// stays at (5, 1).
		host.ldrag(5.5f, 1.5f, 1.5f, 2.5f);
		assertEquals(200, host.lastVibration());
		assertEquals(5, ship.x, 0.01);
		assertEquals(1, ship.y, 0.01);
		host.ldrag(5.5f, 1.5f, 1.5f, 1.5f);
		host.idle(1100);
		assertTrue(host.won());
	}

	@Test
	public void battleshipsFirstSeenNeedEveryCluesShip() {
		host.open(5);
		// Two ships placed do not win; moving the second one to (3, 2) does.
		host.ldrag(6.5f, 1.5f, 1.5f, 0.5f);
		host.ldrag(5.5f, 3.5f, 0.5f, 3.5f);
		host.idle(1100);
		assertFalse(host.won());
		host.ldrag(0.5f, 3.5f, 3.5f, 2.5f);
		host.idle(1100);
		assertTrue(host.won());
	}

	@Test
	public void battleshipsRowAndColumnCountsWinWithAShipTurnedOnTheGrid() {
		host.open(6);
		Sprite ship = sprites(BattleshipPuzzle.BattleshipSprite.class).get(0);
		// A tap on a ship turns it, so h 3 shows it now spans three cells; the layout reached
		// after the drag wins only once the ship is turned again on the grid.
		host.ltap(6.5f, 1.5f);
		assertEquals(3, ship.h, 0.01);
		host.ltap(5.5f, 1.5f);
		host.ldrag(5.5f, 1.5f, 0.5f, 0.5f);
		host.idle(1100);
		assertFalse(host.won());
		host.ltap(0.5f, 0.5f);
		host.idle(1100);
		assertEquals(3, ship.h, 0.01);
		assertTrue(host.won());
	}

	@Test
	public void diceSudokuRefusesATapOffTheDiceAndWinsWhenRowsAndColumnsHoldOneToSix() {
		host.open(7);
		// (7, 3) lies off the dice; the refusal is a 100 ms vibration.
		host.ltap(7.5f, 3.5f);
		assertEquals(100, host.lastVibration());
		for (int i = 0; i < 7; i++) {
			assertFalse(host.won());
			// won() must stay false before each of the seven diagonal taps; 3.2 s after the last
			// the puzzle is won.
			host.ltap(i + 0.5f, i + 0.5f);
		}
		host.idle(3200);
		assertTrue(host.won());
	}

	/**
	 * Picker dice are those with solve 99; null means no picker is open.
	 */
	private static DiceSudokuPuzzle.DiceSprite picker(int number) {
		for (DiceSudokuPuzzle.DiceSprite d : sprites(DiceSudokuPuzzle.DiceSprite.class))
			if (d.solve == 99 && d.number == number)
				return d;
		return null;
	}

	/** Opens the number picker on a cell and picks the number. */
	private void pick(float x, float y, int number) {
		host.ltap(x, y);
		DiceSudokuPuzzle.DiceSprite picked = picker(number);
		// Taps 0.75 units right of and below the die's corner, inside the die.
		host.ltap(picked.x + 0.75f, picked.y + 0.75f);
	}

	@Test
	public void sudokuLocksGivenCellsOffersTheStoreAndWinsThroughThePicker() {
		host.open(8);
		// (1, 0) holds a given number: a 100 ms vibration and no picker.
		host.ltap(1.5f, 0.5f);
		assertEquals(100, host.lastVibration());
		assertEquals(null, picker(1));

		// A tap left of the grid asks Android for a market link, which Host records in asked since
		// no activity of the app handles it.
		host.ltap(-2f, 5f);
		assertEquals("market://details?id=com.obnevo.sudoku", host.asked.getDataString());

		pick(0.5f, 0.5f, 2);
		// 2 at (0, 0) repeats a 2 of the first row, so there is no win; changing it to 1 wins.
		pick(4.8f, 4.8f, 9);
		host.idle(3200);
		assertFalse("a 2 twice in the first row", host.won());
		pick(0.5f, 0.5f, 1);
		host.idle(3200);
		assertTrue(host.won());
	}

	/**
	 * The six dice's frames by cell, row * 3 + column, on a board 3 wide and 2 high.
	 */
	private static int[] taken() {
		int[] frames = new int[6];
		for (DiceSudokuPuzzle.DiceSprite d : sprites(DiceSudokuPuzzle.DiceSprite.class))
			frames[(int) d.y * 3 + (int) d.x] = d.frame;
		return frames;
	}

	@Test
	public void diceTrackRefusesAnOutOfOrderDieUndoesAStepAndWins() {
		host.open(9);
		// (1, 0) first is out of order: 100 ms vibration. Taking (0, 0) then (1, 0) and pressing
		// BACK undoes the second, so only cell 0 shows frame 1.
		host.ltap(1.5f, 0.5f);
		assertEquals(100, host.lastVibration());
		host.ltap(0.5f, 0.5f);
		host.ltap(1.5f, 0.5f);
		host.key("BACK");
		assertEquals("[1, 0, 0, 0, 0, 0]", java.util.Arrays.toString(taken()));
		// The rest of the track, one tap per die, then 3.2 s for the win.
		float[][] track = { { 1.5f, 0.5f }, { 2.5f, 0.5f }, { 2.5f, 1.5f }, { 1.5f, 1.5f }, { 0.5f, 1.5f } };
		for (float[] step : track)
			host.ltap(step[0], step[1]);
		host.idle(3200);
		assertTrue(host.won());
	}

	@Test
	public void packingRefusesAnOverlapTurnsByATapAndWinsWhenTheBoardIsFull() {
		host.open(10);
		// The first piece fills the top left; the second, turned 3 wide by a tap, overlaps it when
		// dropped at (0, 0) and goes back to x 5 at scale 0.5, while dropped one row lower it
		// fills the board.
		host.ldrag(5.2f, 0.2f, 0.2f, 0.2f);
		host.ltap(5.2f, 2.2f);
		Sprite second = sprites(PackPuzzle.PackSprite.class).get(1);
		assertEquals(3, second.w, 0.01);
		host.ldrag(5.2f, 2.2f, 0.2f, 0.2f);
		assertEquals(5, second.x, 0.01);
		assertEquals(0.5f, second.scale, 0.01);
		host.ldrag(5.2f, 2.2f, 0.2f, 1.2f);
		host.idle(1100);
		assertTrue(host.won());
	}

	private static int coins() {
		return sprites(CoinsNimGame.CoinSprite.class).size();
	}

	@Test
	public void coinsRefuseASecondRowAndThePlayerTakingTheLastCoinWins() {
		host.open(11);
		// After a coin of the bottom row is taken, a quick tap in the next row is refused, leaving
		// that coin's g at 0; (7.5, 5) ends the turn.
		host.ltap(2.5f, 4.5f);
		quickTap(2.5f, 3.5f);
		assertEquals(0, sprites(CoinsNimGame.CoinSprite.class).get(1).g, 0.01);
		host.ltap(3.5f, 4.5f);
		host.ltap(7.5f, 5f);
		host.idle(1200);
		assertEquals(1, coins());
		host.ltap(2.5f, 3.5f);
		host.ltap(7.5f, 5f);
		host.idle(1100);
		assertTrue(host.won());
	}

	@Test
	public void coinsComputerPlaysNimTakesTheLastCoinLaughsAndResets() {
		host.open(11);
		host.ltap(2.5f, 4.5f);
		host.ltap(7.5f, 5f);
		host.idle(1200);
		// from rows of 1, 1, 1 the computer empties the first row, leaving a nim-sum of 0
		assertEquals(2, coins());
		// The computer's reply leaves two coins, the first of them below y 2.5.
		assertTrue(sprites(CoinsNimGame.CoinSprite.class).get(0).y > 2.5f);
		// The player takes one of the two, the computer takes the last and laughs, and 2 s later
		// all four coins are back with no win.
		host.ltap(2.5f, 3.5f);
		host.ltap(7.5f, 5f);
		host.idle(1200);
		assertTrue(host.played("evilaff"));
		host.idle(2000);
		assertEquals(4, coins());
		assertFalse(host.won());
	}

	/** The balls' colours by ring and slot, read from where the balls are. */
	private static int[][] rings() {
		// Ring 0 is centred at (347, 293), ring 1 at (667, 293), radius 226; a ball within 8 of a
		// circle goes to slot round((360 + offset - angle) / 18) mod 20, with atan2(dx, dy)
		// measuring from straight down. A ball at angle 116 on ring 0 gives 360 / 18 = 20, slot 0.
		int[][] rings = new int[2][20];
		for (MarbleBalls.BallSprite ball : sprites(MarbleBalls.BallSprite.class))
			for (int ring = 0; ring < 2; ring++) {
				double dx = ball.x + ball.w / 2 - (ring == 0 ? 347 : 667), dy = ball.y + ball.h / 2 - 293;
				if (Math.abs(Math.hypot(dx, dy) - 226) < 8) {
					double angle = Math.toDegrees(Math.atan2(dx, dy));
					rings[ring][(int) (Math.round((360 + (ring == 0 ? 116 : 297) - angle) / 18) % 20 + 20) % 20] = ball.color;
				}
			}
		return rings;
	}

	/**
	 * Moves ring's ball at x to x + slots mod 20, then copies the two shared places into the other
	 * ring: slot 4 of one ring is slot 19 of the other.
	 */
	private static int[][] turn(int[][] rings, int ring, int slots) {
		int[][] r = { rings[0].clone(), rings[1].clone() };
		for (int x = 0; x < 20; x++)
			r[ring][(x + slots) % 20] = rings[ring][x];
		if (ring == 1) {
			r[0][4] = r[1][19];
			r[0][19] = r[1][4];
		} else {
			r[1][4] = r[0][19];
			r[1][19] = r[0][4];
		}
		return r;
	}

	private static int inFirstRing(int[][] rings) {
		int n = 0;
		for (int colour : rings[0])
			n += colour == 2 ? 1 : 0;
		return n;
	}

	private static int taps(int slots) {
		// Taps for a turn going the short way: 3 slots or 17 slots both take 3 taps.
		return Math.min(slots, 20 - slots);
	}

	/** The cheapest turns of the first ring, then the second, (twice at most) that bring colour 2 into it. */
	private static int[] nextTurns(int[][] rings) {
		// Tries every turn a of ring 0 with b of ring 1, then, while nothing has been found yet, a
		// further pair c, d; keeps the fewest taps that raise the count of colour 2 in ring 0, or
		// null if none.
		int have = inFirstRing(rings), best = Integer.MAX_VALUE;
		int[] turns = null;
		for (int a = 0; a < 20; a++)
			for (int b = 1; b < 20; b++) {
				int[][] two = turn(turn(rings, 0, a), 1, b);
				if (inFirstRing(two) > have && taps(a) + taps(b) < best) {
					best = taps(a) + taps(b);
					turns = new int[] { a, b };
				}
				for (int c = 1; c < 20 && turns == null; c++)
					for (int d = 1; d < 20; d++)
						if (inFirstRing(turn(turn(two, 0, c), 1, d)) > have && taps(a) + taps(b) + taps(c) + taps(d) < best) {
							best = taps(a) + taps(b) + taps(c) + taps(d);
							turns = new int[] { a, b, c, d };
						}
			}
		return turns;
	}

	private void turnRing(int ring, int slots) {
		// Each tap turns one slot: up to 10 slots tap above the centre at y 250, more tap below at
		// y 340, so 17 slots is 3 taps at y 340.
		for (int i = 0; i < taps(slots); i++)
			host.ltap(ring == 0 ? 347 : 667, slots <= 10 ? 250 : 340);
	}

	@Test
	public void marbleRingsRefuseATapWhileTurningAndWinWhenSorted() {
		host.open(12);
		MarbleBalls.BallSprite ball = sprites(MarbleBalls.BallSprite.class).get(0);
		host.touch(ACTION_DOWN, host.screenX(ball.x + ball.w / 2), host.screenY(ball.y + ball.h / 2));
		host.idle(100);
		host.touch(ACTION_MOVE, host.screenX(ball.x + ball.w / 2 + 5), host.screenY(ball.y + ball.h / 2));
		assertTrue("a drag is drawn as it goes", Host.level().hasDraw());
		host.touch(ACTION_UP, host.screenX(ball.x + ball.w / 2 + 5), host.screenY(ball.y + ball.h / 2));
		host.ltap(507, 40);
		host.idle(500);
		int[][] before = rings();
		// The second tap, 100 ms after the first, lands while the ring still turns and is ignored,
		// so the rings show one slot of turn.
		quickTap(347, 250);
		host.idle(100);
		quickTap(347, 250);
		host.idle(500);
		int[][] rings = rings();
		assertEquals(java.util.Arrays.deepToString(turn(before, 0, 1)), java.util.Arrays.deepToString(rings));

		// Brings colour 2 into ring 0 with the cheapest turns until 19 of its 20 slots hold it,
		// then turns ring 0 until its slot 19, shared with ring 1, holds colour 3.
		while (inFirstRing(rings) < 19) {
			int[] turns = nextTurns(rings);
			for (int i = 0; i < turns.length; i++)
				turnRing(i % 2, turns[i]);
			rings = rings();
		}
		for (int a = 0; a < 20; a++)
			if (turn(rings, 0, a)[0][19] == 3) {
				turnRing(0, a);
				break;
			}
		host.idle(1100);
		assertTrue(host.won());
	}
}
