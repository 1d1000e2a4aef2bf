/*
 * Starts the game from the constructor: it builds the canvas, makes it the current display and
 * starts its thread, so startApp has nothing left to do. Pausing, destroying and exitGame all stop
 * the game through canvas.onStop.
 */
package mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CwaMjMidlet extends MIDlet {
	
	private MahjongCanvas canvas;
	/**
	 * Set in the constructor so that other code can reach the running instance without having it
	 * passed in.
	 */
	public static CwaMjMidlet Midlet;
	public CwaMjMidlet() {
		Midlet = this;
		canvas = new MahjongCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}
	
	@Override
	protected void startApp()  {
	}
	protected void pauseApp() {
		canvas.onStop();
	}
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas.onStop();
	}
	public void exitGame() {
		try
		{
			destroyApp(false);
		}catch(MIDletStateChangeException e)
		{
		}
        notifyDestroyed();
	}
}
