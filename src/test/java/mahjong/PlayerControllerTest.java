/*
 * Drives one PlayerController without the canvas. deal builds a game on a rigged Random and
 * overwrites the player's hand, discard feeds it the opponent's tile, and keys presses a key and
 * then updates once. Tiles run 0–8, 9–17 and 18–26 in the suits, with honours at 27–33. In these
 * tests state 0 looks at a discard, 1 offers choices, 2 waits for a discard, 3 draws and 4 is a
 * win.
 */
package mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** What the player is offered after a discard or a draw, and what each choice does. */
public class PlayerControllerTest {

	private MahjongGame game;

	private PlayerController me;

	/** A dealt game whose player holds the hand, with the draws to come. */
	private void deal(int[] hand, int... draws) {
		// No canvas is passed, so only the game's own state is exercised.
		game = new MahjongGame(null);
		Emulator.rig(game, draws);
		game.resetGame();
		me = game.human;
		System.arraycopy(hand, 0, me.tiles, 0, 13);
	}

	/** The opponent discards the tile, and the player looks at it. */
	private void discard(int tile) {
		game.lastTile = tile;
		me.state = 0;
		me.update();
	}

	/** Presses the keys, each followed by one update of the player. */
	private void keys(int... codes) {
		for (int code : codes) {
			game.handleKey(code);
			me.update();
			// Clears the pressed flags so that each press counts for one update only.
			Arrays.fill(game.keyPressed, false);
		}
	}

	private int[] hand() {
		return Arrays.copyOf(me.tiles, me.tileCount);
	}

	@Test
	public void pongOrPassOnADiscardedPair() {
		int[] hand = {2, 2, 6, 10, 14, 19, 22, 26, 27, 28, 29, 30, 31};
		deal(hand);
		discard(2);
		assertEquals(1, me.state);
		keys('5');
		assertEquals(2, me.state);
		assertArrayEquals(new int[] {6, 10, 14, 19, 22, 26, 27, 28, 29, 30, 31}, hand());
		// The second '5' discards, and the last tile, 31, goes out.
		keys('5');
		assertEquals(10, me.tileCount);
		assertEquals(31, game.lastTile);

		deal(hand);
		discard(2);
		// '6' moves to pass, and passing goes on to draw (state 3) with the hand unchanged.
		keys('6', '5');
		assertEquals(3, me.state);
		assertArrayEquals(hand, hand());
	}

	@Test
	public void chowTakesEachShapeButNeverAcrossSuitsOrHonours() {
		int[] lone = {10, 14, 19, 22, 26, 27, 28, 29, 30, 31, 32};
		int[][] pairs = {{1, 2}, {3, 5}, {6, 7}};
		int[] discards = {0, 4, 8};
		for (int i = 0; i < 3; i++) {
			int[] hand = new int[13];
			System.arraycopy(pairs[i], 0, hand, 0, 2);
			System.arraycopy(lone, 0, hand, 2, 11);
			deal(hand);
			discard(discards[i]);
			keys('5');
			assertEquals(2, me.state);
			assertArrayEquals(lone, hand());
		}
		// 9 starts the second suit, so 8 with 9 and 10 makes no chow and nothing is offered.
		deal(new int[] {9, 10, 14, 19, 22, 26, 27, 28, 29, 30, 31, 32, 33});
		discard(8);
		assertEquals(3, me.state);
		deal(new int[] {0, 4, 14, 19, 22, 26, 27, 28, 30, 30, 32, 32, 33});
		// Honours never chow: 29 with 28 and 30 offers nothing.
		discard(29);
		assertEquals(3, me.state);
	}

	@Test
	public void kongFromADiscardDrawsAgainAndPongIsTheSecondChoice() {
		int[] hand = {5, 5, 5, 10, 14, 19, 22, 26, 27, 28, 29, 30, 31};
		deal(hand, 0);
		discard(5);
		keys('5');
		assertEquals(3, me.state);
		assertArrayEquals(new int[] {10, 14, 19, 22, 26, 27, 28, 29, 30, 31}, hand());
		// This update draws the replacement tile 0 and moves on to the discard.
		me.update();
		assertEquals(2, me.state);

		deal(hand);
		discard(5);
		keys('6', '5');
		assertEquals(2, me.state);
		assertEquals(11, me.tileCount);
		// Pong removes two 5s: 13 − 2 = 11 tiles, with the third 5 still first.
		assertEquals(5, me.tiles[0]);
	}

	@Test
	public void winOnADiscardIsOfferedBesideTheChows() {
		deal(new int[] {1, 2, 4, 5, 6, 10, 11, 12, 20, 20, 31, 31, 31});
		discard(3);
		keys('6', '5');
		assertEquals(4, me.state);
		assertEquals(1, me.searchState.fan);
		assertTrue(me.searchState.patterns[8]);
	}

	@Test
	public void concealedKongDrawsAgainAndItsWinCountsAsAfterAKong() {
		deal(new int[] {1, 2, 4, 5, 6, 12, 12, 12, 12, 20, 20, 22, 23}, 24, 3);
		me.state = 3;
		me.update();
		assertEquals(1, me.state);
		keys('5');
		assertEquals(3, me.state);
		// The drawn 24 joins the hand once the four 12s are gone; the next update draws 3, which
		// completes a win.
		assertArrayEquals(new int[] {1, 2, 4, 5, 6, 20, 20, 22, 23, 24}, hand());
		me.update();
		assertEquals(1, me.state);
		keys('5');
		assertEquals(4, me.state);
		assertEquals(2, me.searchState.fan);
		assertTrue(me.searchState.patterns[11]);
	}

	@Test
	public void drawnFourthCopyMakesAConcealedKong() {
		deal(new int[] {10, 12, 12, 12, 14, 19, 22, 26, 27, 28, 29, 30, 31}, 12, 0);
		me.state = 3;
		me.update();
		keys('5');
		assertEquals(3, me.state);
		assertArrayEquals(new int[] {10, 14, 19, 22, 26, 27, 28, 29, 30, 31}, hand());
	}

	@Test
	public void drawnTileAddedToAPongMakesAKong() {
		deal(new int[] {5, 5, 10, 14, 19, 22, 26, 27, 28, 29, 30, 31, 32}, 5, 0);
		discard(5);
		keys('5', '5');
		me.state = 3;
		me.update();
		assertEquals(1, me.state);
		keys('5');
		assertEquals(3, me.state);
		assertArrayEquals(new int[] {10, 14, 19, 22, 26, 27, 28, 29, 30, 31}, hand());
	}

	@Test
	public void passingASelfDrawnWinDiscardsTheDrawnTile() {
		deal(new int[] {1, 2, 4, 5, 6, 10, 11, 12, 20, 20, 31, 31, 31}, 3);
		me.state = 3;
		me.update();
		keys('6', '5');
		assertEquals(2, me.state);
		keys('5');
		assertEquals(3, game.lastTile);
		// The drawn 3 leaves again, so the hand is back to its 13 tiles.
		assertEquals(13, me.tileCount);
	}

	@Test
	public void opponentWinsOnADiscardOrADrawAndElseDiscardsWhatItDrew() {
		deal(new int[13], 7, 18);
		PlayerController opponent = game.opponent;
		int[] preset = opponent.tiles.clone();
		game.lastTile = 0;
		// Over these three updates it passes on 0, draws 7 and throws the 7 back, keeping its
		// preset hand.
		opponent.update();
		opponent.update();
		opponent.update();
		assertEquals(7, game.lastTile);
		assertEquals(0, opponent.state);
		assertArrayEquals(preset, opponent.tiles);
		opponent.update();
		opponent.update();
		assertEquals(4, opponent.state);
		// Drawing 18 wins self-drawn for 200 points, while the same 18 taken as a discard wins for
		// 100.
		assertEquals(200, opponent.searchState.points);

		game.lastTile = 18;
		opponent.state = 0;
		opponent.update();
		assertEquals(4, opponent.state);
		assertEquals(100, opponent.searchState.points);
	}
}
