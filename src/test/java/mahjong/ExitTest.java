/*
 * Checks that the right soft key (-7) on the title makes MicroEmulator leave CwaMjMidlet and
 * return to its launcher.
 */
package mahjong;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void rightSoftKeyOnTheTitleDestroysTheMidlet() {
		Emulator.start();
		assertSame(CwaMjMidlet.Midlet, MIDletBridge.getCurrentMIDlet());
		Emulator.keys(-7);
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
		assertNotSame(CwaMjMidlet.Midlet, MIDletBridge.getCurrentMIDlet());
	}
}
