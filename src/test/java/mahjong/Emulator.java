package mahjong;

import java.util.Random;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts CwaMjMidlet in MicroEmulator's headless launcher (memory record store, system class
 * loader), once per test JVM, and gives the tests its canvas and game.
 */
final class Emulator {

	static MahjongCanvas canvas;

	static MahjongGame game;

	private Emulator() {
	}

	/** Starts the MIDlet and waits for the title screen after the loading frames. */
	static MahjongCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] {"--appclassloader", "system", "mahjong.CwaMjMidlet"});
			waitFor("the MIDlet's canvas", () -> CwaMjMidlet.Midlet != null
					&& Display.getDisplay(CwaMjMidlet.Midlet).getCurrent() != null);
			canvas = (MahjongCanvas) Display.getDisplay(CwaMjMidlet.Midlet).getCurrent();
			game = canvas.game;
			waitFor("the title screen", () -> MahjongCanvas.state == 1);
		}
		return canvas;
	}

	/** Ends the canvas' screen loop, so that a test drives game.update itself. */
	static void stopLoop() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals(MahjongCanvas.class.getName()) && e.getMethodName().equals("run")) {
					t.interrupt();
					waitFor("the screen loop to end", () -> !t.isAlive());
				}
			}
		}
	}

	static void keys(int... codes) {
		for (int code : codes) {
			canvas.keyPressed(code);
		}
	}

	static void waitFor(String what, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
