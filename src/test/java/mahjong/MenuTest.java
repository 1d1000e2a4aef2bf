/*
 * Checks the screens outside a round while the canvas' own loop keeps running. Before each test,
 * @Before opens the main menu from the title. Each key press then runs and paints one frame
 * through Emulator.keys.
 */
package mahjong;

import static mahjong.Emulator.keys;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 4, 5, 12 and 14: the screens around the game, with the screen loop running. */
public class MenuTest {

	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

	private MahjongCanvas canvas;

	/** Opens the main menu from the title. */
	@Before
	public void mainMenu() {
		canvas = Emulator.start();
		MahjongCanvas.state = 1;
		keys(SELECT);
		assertEquals(4, MahjongCanvas.state);
	}

	@Test
	public void mainMenuWrapsOverItsFourEntriesAndGoesBackToTheTitle() {
		// UP from entry 0 wraps to 3, and DOWN wraps back to 0.
		keys(UP);
		assertEquals(3, MahjongCanvas.cursor);
		keys(DOWN);
		assertEquals(0, MahjongCanvas.cursor);
		keys(DOWN, DOWN, DOWN, DOWN);
		assertEquals(0, MahjongCanvas.cursor);
		keys(BACK);
		assertEquals(1, MahjongCanvas.state);
	}

	@Test
	public void helpPagesStayWithinFourAndBackReturnsToTheMenu() {
		keys(DOWN, DOWN, SELECT);
		assertEquals(3, MahjongCanvas.state);
		// Help pages stop at 0 and 3 instead of wrapping.
		keys(DOWN, DOWN, DOWN, DOWN);
		assertEquals(3, canvas.helpPage);
		keys(UP);
		assertEquals(2, canvas.helpPage);
		keys(UP, UP, UP);
		assertEquals(0, canvas.helpPage);
		keys(BACK);
		assertEquals(4, MahjongCanvas.state);
	}

	@Test
	public void aboutGoesBackToTheMainMenu() {
		keys(UP, SELECT);
		assertEquals(8, MahjongCanvas.state);
		keys(BACK);
		assertEquals(4, MahjongCanvas.state);
		assertEquals(0, MahjongCanvas.cursor);
	}

	@Test
	public void galleryOpensUnlockedPortraitsTheirStagesAndPoem() {
		keys(DOWN, SELECT);
		assertEquals(14, MahjongCanvas.state);
		keys(DOWN, SELECT);
		assertEquals(14, MahjongCanvas.state);
		canvas.selectedIndex = 0;
		// Unlocking index 0 lets gallery entry 0 open with SELECT.
		canvas.unlockSelected();
		keys(UP, SELECT);
		assertEquals(15, MahjongCanvas.state);
		assertEquals(0, canvas.selectedIndex);
		// The stage stops at 3 going right and at 1 going left.
		keys(RIGHT, RIGHT, RIGHT);
		assertEquals(3, canvas.stage);
		keys(LEFT, LEFT, LEFT);
		assertEquals(1, canvas.stage);
		keys('5');
		assertEquals(16, MahjongCanvas.state);
		keys(BACK);
		assertEquals(14, MahjongCanvas.state);
		keys(SELECT, BACK);
		assertEquals(14, MahjongCanvas.state);
		keys(BACK);
		assertEquals(4, MahjongCanvas.state);
	}

	@Test
	public void hideNotifyPausesTheScreenAndShowNotifyRestoresIt() throws InterruptedException {
		keys(DOWN, DOWN, SELECT);
		canvas.hideNotify();
		assertEquals(300, MahjongCanvas.state);
		keys(BACK);
		// Gives the running loop time to act; the paused state 300 still holds and ignores BACK.
		Thread.sleep(300);
		assertEquals(300, MahjongCanvas.state);
		canvas.showNotify();
		assertEquals(3, MahjongCanvas.state);

		canvas.hideNotify();
		// If the state changes while the canvas is hidden, showNotify keeps the new state.
		MahjongCanvas.state = 1;
		canvas.showNotify();
		assertEquals(1, MahjongCanvas.state);
	}
}
