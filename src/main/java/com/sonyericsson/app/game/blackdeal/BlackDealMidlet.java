/*
 * Starts the game when the platform starts the application. It builds and shows the canvas, then
 * fills shared GameData and ServerRequest fields from application and system properties, using
 * fixed defaults when a property is missing. The paused flag makes later startApp calls return at
 * once, so resuming keeps the existing canvas. destroyApp saves through the canvas before
 * releasing its resources.
 */
package com.sonyericsson.app.game.blackdeal;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameData;
import unnamed.MainCanvas;
import unnamed.ServerRequest;

public class BlackDealMidlet extends MIDlet {

	private MainCanvas canvas;

	private boolean paused = false;

	public void startApp() {
		if (paused)
			return;

		canvas = new MainCanvas(this, Display.getDisplay(this));
		canvas.initialize();
		Display.getDisplay(this).setCurrent(canvas);

		GameData.setMidlet(this);

		String midletName = getAppProperty("MIDlet-1");
		if (midletName != null) {
			// Keeps only the first comma-separated field of the MIDlet-1 entry.
			midletName = GameData.split(midletName, ",")[0];
		}
		GameData.gameName = midletName != null ? midletName : "BlackDeal";

		String version = getAppProperty("MIDlet-Version");
		GameData.gameVersion = version != null ? version : "1.1";

		ServerRequest.userAgent = System.getProperty("microedition.platform");
		try {
			if (ServerRequest.userAgent != null) {
				GameData.phoneModel = GameData.split(ServerRequest.userAgent, "/")[0];
				// Drops the first 12 characters of the platform prefix. If the prefix is shorter,
				// substring throws and phoneModel keeps the untrimmed prefix.
				GameData.phoneModel = GameData.phoneModel.substring(12);
			}
		} catch (Exception e) {
		}

		// Also reached when the platform property is absent.
		if (GameData.phoneModel == null) {
			GameData.phoneModel = "Z1010";
		}

		ServerRequest.serverUrl = getAppProperty("UploadURL");
		if (ServerRequest.serverUrl == null) {
			ServerRequest.serverUrl = "http://wap.example/highscore/index.jsp";
		}
	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean arg0) throws MIDletStateChangeException {
		canvas.pauseGame();
		canvas.releaseResources();
	}

}
