/*
 * Plays rounds through Emulator with the screen loop stopped, so a frame runs only when a test
 * calls keys or frames. newGame walks the title, menu, region and story screens into a deal with a
 * rigged Random, then overwrites the player's dealt hand. The tests read the static canvas and
 * game fields after each step. All tests share one MIDlet, game and record store, so unlocks and
 * money carry over between them.
 */
package mahjong;

import static mahjong.Emulator.frames;
import static mahjong.Emulator.game;
import static mahjong.Emulator.keys;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 to 11: a game played through the canvas' keys, frame by frame. */
public class GameTest {

	/**
	 * Negative codes are the arrow and soft keys the canvas handles; '4', '5' and '6' are sent as
	 * their char codes.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

	/** No two tiles of a suit within two ranks, so nothing can be claimed or won with them. */
	private static final int[] LONE = {0, 4, 8, 10, 14, 19, 22, 26, 27, 28, 29, 30, 31};

	@BeforeClass
	public static void startStopped() {
		Emulator.start();
		Emulator.stopLoop();
	}

	/** From the title through 开始, region 0 and its story into a deal, with the player's hand. */
	private static void newGame(int[] hand, int... draws) {
		MahjongCanvas.state = 1;
		keys(SELECT);
		// Rigged after the first SELECT but before the SELECTs that reach the deal, so the deal
		// takes the preset values.
		Emulator.rig(game, draws);
		keys(SELECT, SELECT, SELECT);
		System.arraycopy(hand, 0, game.human.tiles, 0, 13);
	}

	@Test
	public void newGameOpensOnlyUnlockedRegionsAndDealsWith500() {
		MahjongCanvas.state = 1;
		keys(SELECT, SELECT);
		assertEquals(7, MahjongCanvas.state);
		keys(LEFT, SELECT);
		assertEquals(3, MahjongCanvas.cursor);
		assertEquals(7, MahjongCanvas.state);
		keys(RIGHT, SELECT);
		assertEquals(2, MahjongCanvas.cursor);
		assertEquals(7, MahjongCanvas.state);
		keys(UP, UP, SELECT);
		assertEquals(6, MahjongCanvas.state);
		assertEquals(0, Emulator.canvas.selectedIndex);
		keys(SELECT);
		assertEquals(2, MahjongCanvas.state);
		assertEquals(1, game.state);
		assertEquals(500, game.opponent.money);
		assertEquals(13, game.human.tileCount);
		assertEquals(13, game.opponent.tileCount);
	}

	@Test
	public void roundOfDiscardsEndsInADrawAtThe61stThenDealsAgain() {
		// Every suit tile but 18, on which the opponent would win, three times over.
		int[] draws = new int[78];
		for (int i = 0; i < draws.length; i++) {
			int t = 1 + i % 26;
			// Maps t = 1..26 onto 1..17, 19..26 and 0: for example t = 18 gives 19, t = 25 gives
			// 26 and t = 26 gives 0.
			draws[i] = t < 18 ? t : t == 26 ? 0 : t + 1;
		}
		newGame(LONE, draws);
		frames(1);
		assertEquals(2, game.human.state);
		keys('6', '4', '6', '5');
		assertEquals(0, game.lastTile);
		assertEquals(1, game.placedCount);
		assertArrayEquals(new int[] {1, 4, 8, 10, 14, 19, 22, 26, 27, 28, 29, 30, 31}, game.human.tiles);
		frames(3);
		assertEquals(2, game.lastTile);
		assertEquals(2, game.placedCount);
		// Each pass adds the player's discard and the opponent's: 2 + 29 × 2 = 60.
		for (int i = 0; i < 29; i++) {
			frames(2);
			keys('5');
			frames(3);
		}
		assertEquals(60, game.placedCount);
		assertEquals(1, game.state);
		frames(2);
		// The round then ends drawn: state 3, then 5 after 40 frames, then a new deal in state 1.
		keys(UP);
		assertEquals(3, game.state);
		frames(40);
		assertEquals(5, game.state);
		frames(30);
		assertEquals(1, game.state);
		assertEquals(0, game.placedCount);
		assertEquals(13, game.human.tileCount);
	}

	@Test
	public void concealedKongDrawsAgainAndAChowTakesTheDiscard() {
		newGame(new int[] {5, 7, 12, 12, 12, 12, 19, 22, 26, 27, 28, 29, 30}, 0, 2, 6);
		frames(1);
		assertEquals(1, game.human.state);
		keys('5');
		assertEquals(10, game.human.tileCount);
		assertEquals(3, game.human.state);
		frames(1);
		assertEquals(2, game.human.state);
		keys('5');
		frames(4);
		assertEquals(6, game.lastTile);
		assertEquals(1, game.human.state);
		// The opponent's discard 6 fits between 5 and 7, so '5' takes the chow and leaves 8 tiles.
		keys('5');
		assertEquals(8, game.human.tileCount);
		assertEquals(2, game.human.state);
		assertArrayEquals(new int[] {0, 19, 22, 26, 27, 28, 29, 30}, java.util.Arrays.copyOf(game.human.tiles, 8));
	}

	@Test
	public void selfDrawnWinPaysItsPointsAndStageThreeUnlocksTheNextRegion() {
		newGame(new int[] {1, 2, 4, 5, 6, 10, 11, 12, 20, 20, 31, 31, 31}, 3);
		frames(1);
		keys('5');
		frames(1);
		assertEquals(2, game.state);
		ScoreInfo score = game.human.searchState;
		// Two fan score 200: self-drawn (pattern 7) and the triplet of 31 (pattern 8). The
		// opponent's money then goes from 500 to 700.
		assertEquals(2, score.fan);
		assertEquals(200, score.points);
		assertTrue(score.patterns[7] && score.patterns[8]);
		frames(20);
		assertEquals(4, game.state);
		frames(20);
		assertEquals(700, game.opponent.money);
		assertEquals(6, game.state);
		keys('5');
		assertEquals(2, Emulator.canvas.stage);
		assertEquals(5, game.state);

		game.state = 6;
		Emulator.canvas.stage = 3;
		// Clearing stage 3 returns to region select and resets money to 500. It also stores flag
		// 1, so region 1 then opens.
		keys('5');
		assertEquals(7, MahjongCanvas.state);
		assertEquals(500, game.opponent.money);
		assertEquals(1, new RmsStore("cwamj").readState()[0]);
		keys(DOWN, SELECT);
		assertEquals(6, MahjongCanvas.state);
		assertEquals(1, Emulator.canvas.selectedIndex);
	}

	@Test
	public void stageAdvancesOnlyAtThresholdTimesStage() {
		newGame(LONE);
		Emulator.canvas.selectedIndex = 1;
		Emulator.canvas.stage = 2;
		game.state = 6;
		// For region 1 at stage 2 the bound is 1500: 1499 keeps stage 2, while 1500 moves to stage
		// 3.
		game.opponent.money = 1499;
		keys('5');
		assertEquals(2, Emulator.canvas.stage);
		game.state = 6;
		game.opponent.money = 1500;
		keys('5');
		assertEquals(3, Emulator.canvas.stage);
	}

	@Test
	public void opponentsSelfDrawnWinEmptiesTheMoneyAndFailsToTheMainMenu() throws Exception {
		newGame(LONE, 7, 18);
		game.opponent.money = 100;
		frames(1);
		keys('5');
		frames(3);
		assertEquals(4, game.opponent.state);
		assertEquals(2, game.state);
		frames(40);
		// The opponent's win takes 200 from the 100 held, and money stops at 0, which leads to
		// state 12.
		assertEquals(0, game.opponent.money);
		assertEquals(12, MahjongCanvas.state);
		// Restarts the loop so that it carries state 12 on to the main menu by itself, then stops
		// it again for the later tests.
		Emulator.canvas.startThread();
		Emulator.waitFor(() -> MahjongCanvas.state == 4);
		Emulator.stopLoop();
		assertEquals(0, MahjongCanvas.cursor);
		assertEquals(4, MahjongCanvas.menuSize);
	}

	@Test
	public void inGameMenuReturnsOpensHelpAndLeavesForTheMainMenu() {
		newGame(LONE);
		// SELECT opens the in-game menu, and its third entry closes it again.
		keys(SELECT, DOWN, DOWN, SELECT);
		assertTrue(!game.menuOpen);
		keys(SELECT, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(3, MahjongCanvas.state);
		keys(BACK);
		assertEquals(2, MahjongCanvas.state);
		keys(UP, SELECT);
		assertEquals(4, MahjongCanvas.state);
		keys(DOWN, DOWN, DOWN, DOWN);
		assertEquals(0, MahjongCanvas.cursor);
	}
}
