/*
 * Checks that the record store keeps unlock flags and state bytes. One test reads them back
 * through a second MahjongCanvas on the running MIDlet, the other through fresh RmsStore objects
 * on their own store names.
 */
package mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RmsStoreTest {

	@BeforeClass
	public static void startStopped() {
		Emulator.start();
		Emulator.stopLoop();
	}

	@Test
	public void unlockFlagsSurviveARestartAndDecideRegionsAndGallery() {
		assertEquals(1, new RmsStore("cwamj").readFlag(1));
		Emulator.canvas.selectedIndex = 2;
		Emulator.canvas.unlockSelected();

		// A new canvas reads the flags again: after index 2 is unlocked, region 2 stays closed
		// while region 3 and gallery entry 2 open.
		MahjongCanvas restarted = new MahjongCanvas(CwaMjMidlet.Midlet);
		MahjongCanvas.state = 7;
		MahjongCanvas.cursor = 2;
		restarted.keyPressed(-6);
		assertEquals(7, MahjongCanvas.state);
		MahjongCanvas.cursor = 3;
		restarted.keyPressed(-6);
		assertEquals(6, MahjongCanvas.state);
		assertEquals(3, restarted.selectedIndex);
		MahjongCanvas.state = 14;
		MahjongCanvas.cursor = 2;
		restarted.keyPressed(-6);
		assertEquals(15, MahjongCanvas.state);
	}

	@Test
	public void eachWriteLandsOnItsOwnRecordAndIsReadBackByANewStore() {
		RmsStore store = new RmsStore("rules");
		byte[] state = new byte[6];
		store.loadState(false, state);
		assertEquals(0, store.readFlag(1));
		store.writeFlag(2, true);
		assertEquals(0, store.readFlag(1));
		// Flag 2 shows up as byte 0 of readState, not as readFlag(1).
		assertEquals(1, store.readState()[0]);
		store.writeFlag(1, true);
		assertEquals(1, store.readFlag(1));
		store.writeRecord(new byte[] {0, 1, 0, 1, 0, 1}, 2);

		new RmsStore("rules").loadState(false, state);
		assertArrayEquals(new byte[] {0, 1, 0, 1, 0, 1}, state);
		assertEquals(1, new RmsStore("rules").readFlag(1));
	}

	@Test
	public void missingRecordsReadAsZero() {
		assertEquals(0, new RmsStore("rules").readFlag(3));
		// A store that was never written reads as six zero bytes.
		assertArrayEquals(new byte[6], new RmsStore("empty").readState());
	}
}
