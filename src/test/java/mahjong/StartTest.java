/*
 * Checks that the first start() ends on the title, state 1, with a 176 × 220 canvas and its corner
 * images loaded.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadingFramesLeadToTheTitle() {
		MahjongCanvas canvas = Emulator.start();
		assertEquals(1, MahjongCanvas.state);
		assertEquals(176, MahjongCanvas.screenWidth);
		assertEquals(220, MahjongCanvas.screenHeight);
		assertNotNull(canvas.cornerImages);
	}
}
