/*
 * Boots the game in MicroEmulator's headless launcher once per test JVM, then lets tests drive it
 * by hand. start fills the static canvas, game and screen fields that every test class shares.
 * stopLoop ends the canvas' own loop, so that keys and frames run its update-then-paint step only
 * when a test asks. rig replaces the game's Random with one that replays fixed values, so deals
 * and draws are known in advance.
 */
package mahjong;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts CwaMjMidlet in MicroEmulator's headless launcher (memory record store, system class
 * loader), once per test JVM, and drives its canvas and game.
 */
final class Emulator {

	static MahjongCanvas canvas;

	static MahjongGame game;

	private static Image screen;

	private Emulator() {
	}

	/** Starts the MIDlet and waits for the title screen after the loading frames. */
	static MahjongCanvas start() {
		// The null check makes calls from later test classes reuse the MIDlet booted first instead
		// of launching another.
		if (canvas == null) {
			Headless.main(new String[] {"--appclassloader", "system", "mahjong.CwaMjMidlet"});
			waitFor(() -> CwaMjMidlet.Midlet != null && Display.getDisplay(CwaMjMidlet.Midlet).getCurrent() != null);
			canvas = (MahjongCanvas) Display.getDisplay(CwaMjMidlet.Midlet).getCurrent();
			game = canvas.game;
			screen = Image.createImage(MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
			waitFor(() -> MahjongCanvas.state == 1);
		}
		return canvas;
	}

	/** Ends the canvas' screen loop, so that the test runs the game's frames itself. */
	static void stopLoop() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals(MahjongCanvas.class.getName()) && e.getMethodName().equals("run")) {
					// Interrupted in its sleep, the loop ends; elsewhere the emulator may clear the flag.
					waitFor(() -> {
						t.interrupt();
						return !t.isAlive();
					});
				}
			}
		}
	}

	/** Presses each key, then runs one frame as the screen loop does: update in a game, paint. */
	static void keys(int... codes) {
		for (int code : codes) {
			canvas.keyPressed(code);
			if (MahjongCanvas.state == 2) {
				game.update();
			}
			canvas.paint(screen.getGraphics());
		}
	}

	/** Runs n frames of the game as the screen loop does in a round: update, then paint. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.update();
			canvas.paint(screen.getGraphics());
		}
	}

	static void waitFor(BooleanSupplier done) {
		// Polls every 10 ms for up to 30 s. A timeout or an interrupt becomes an AssertionError,
		// so JUnit reports it as a failure.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Makes every random choice of the game come from the given draws. Each deal first takes one
	 * value for the preset hand: the opponent gets preset 6 (1 2 3 3 4 5 12 13 14 18 23 24 25,
	 * waiting on 18 with 平胡), and the player's two deals in resetGame take only honours. Then
	 * the draws follow in turn.
	 */
	static void rig(MahjongGame g, int... draws) {
		int[] values = new int[30 + draws.length];
		for (int i = 0; i < 26; i++) {
			// Slots 2–14 get 27 27 27 27 28 28 28 28 29 29 29 29 30, and slots 17–29 carry on from
			// 30 up to 33 33 (27 + i/4 for i = 13..25); slots 1 and 16 stay 0 and the draws start
			// at slot 30.
			values[i < 13 ? 2 + i : 4 + i] = 27 + i / 4;
		}
		values[0] = 6;
		values[15] = 6;
		System.arraycopy(draws, 0, values, 30, draws.length);
		Random random = new Random() {
			private int next;

			@Override
			public int nextInt() {
				// Only the no-argument nextInt is replayed, and Random's other methods keep their
				// own generator. Past the table it returns the growing counter: 30 + draws.length,
				// then one more on each call.
				return next < values.length ? values[next++] : next++;
			}
		};
		g.random = random;
		// The opponent is rebuilt so that it also takes its values from the rigged Random.
		g.opponent = new PlayerController(g, 1, random);
	}
}
