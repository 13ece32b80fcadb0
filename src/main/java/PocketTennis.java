/*
 * MIDlet entry: the first startApp creates and initializes the canvas as "Tennis" and shows it,
 * later starts reshow and resume it, pauseApp pauses it and destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PocketTennis extends MIDlet {

	private String gameName = "Tennis";

	GameCanvas gameCanvas;

	public void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			gameCanvas.initialize(gameName, this);
			Display.getDisplay(this).setCurrent(gameCanvas);
		} else {
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.resume();
		}
	}

	public void pauseApp() {
		gameCanvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		gameCanvas.shutdown();
	}

}
