/*
 * Scores concealed 14-tile hands with TileHand.evaluate, checking both the fan and exactly which
 * ScoreInfo pattern flags are set. Suits run 0–8, 9–17 and 18–26; 27–33 are the honours, and 31–33
 * form the dragon hands below.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileHandTest {

	private ScoreInfo info;

	/** Scores a concealed 14-tile hand, as PlayerController.canWin passes it. */
	private int fan(boolean selfDrawn, boolean afterKong, int... tiles) {
		info = new ScoreInfo();
		// Both arrays are clones, so evaluate may change them without touching the test's varargs.
		return TileHand.evaluate(tiles.clone(), tiles.clone(), 14, selfDrawn, afterKong, info);
	}

	private void assertYaku(int... indexes) {
		int set = 0;
		for (boolean b : info.patterns) {
			set += b ? 1 : 0;
		}
		for (int i : indexes) {
			assertTrue("yaku " + i, info.patterns[i]);
		}
		// Counts every set flag, so no pattern beyond the named ones may be on.
		assertEquals(indexes.length, set);
	}

	@Test
	public void handsWithoutYakuOrWithoutMeldsScoreNothing() {
		assertEquals(0, fan(false, false, 1, 1, 1, 2, 3, 4, 10, 11, 12, 19, 20, 21, 25, 25));
		// Fourteen tiles with no run, triplet or pair also score 0 and set no flag.
		assertEquals(0, fan(false, false, 0, 2, 4, 6, 9, 11, 13, 15, 18, 20, 22, 24, 27, 29));
		assertYaku();
	}

	@Test
	public void dragons() {
		// Triplets of all three dragons: 10 fan, with pattern 0 set.
		assertEquals(10, fan(false, false, 1, 2, 3, 14, 14, 31, 31, 31, 32, 32, 32, 33, 33, 33));
		assertTrue(info.patterns[0]);
		assertEquals(5, fan(false, false, 1, 2, 3, 10, 11, 12, 31, 31, 31, 32, 32, 32, 33, 33));
		assertYaku(1);
		assertEquals(1, fan(false, false, 2, 3, 4, 10, 11, 12, 19, 20, 21, 25, 25, 31, 31, 31));
		assertYaku(8);
		// The triplets of 32 and 33 set two patterns, 9 and 10, for 2 fan.
		assertEquals(2, fan(false, false, 2, 3, 4, 10, 11, 12, 25, 25, 32, 32, 32, 33, 33, 33));
		assertYaku(9, 10);
	}

	@Test
	public void winds() {
		assertEquals(16, fan(false, false, 27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30, 31, 31));
		assertTrue(info.patterns[2] && info.patterns[5]);
		assertEquals(13, fan(false, false, 1, 2, 3, 27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30));
		assertYaku(3, 12);
	}

	@Test
	public void pureAndMixedSuits() {
		assertEquals(7, fan(false, false, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 7, 7, 8, 8));
		assertYaku(4);
		assertEquals(3, fan(false, false, 1, 2, 3, 4, 5, 6, 7, 7, 7, 27, 27, 27, 28, 28));
		assertYaku(12);
	}

	@Test
	public void allTripletsAndAllRuns() {
		assertEquals(3, fan(false, false, 1, 1, 1, 5, 5, 5, 10, 10, 10, 20, 20, 20, 25, 25));
		assertYaku(5);
		assertEquals(1, fan(false, false, 1, 2, 3, 4, 5, 6, 10, 11, 12, 19, 20, 21, 25, 25));
		assertYaku(6);
	}

	@Test
	public void selfDrawnAndAfterAKong() {
		assertEquals(1, fan(true, false, 1, 1, 1, 2, 3, 4, 10, 11, 12, 19, 20, 21, 25, 25));
		assertYaku(7);
		// Adding afterKong replaces pattern 7 with 11 and scores 2.
		assertEquals(2, fan(true, true, 1, 1, 1, 2, 3, 4, 10, 11, 12, 19, 20, 21, 25, 25));
		assertYaku(11);
	}

	@Test
	public void thirteenOrphans() {
		assertEquals(13, fan(false, false, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 33));
		assertYaku(13);
		// Self-drawn adds pattern 7 and one fan to the 13.
		assertEquals(14, fan(true, false, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 33));
		assertYaku(7, 13);
		// A triplet of 32 with no 33 is not thirteen orphans, so it scores 0.
		assertEquals(0, fan(false, false, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 32, 32));
		assertFalse(info.patterns[13]);
	}
}
