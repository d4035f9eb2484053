/*
 * Hosts the game's canvas. It records the screen size, creates the GameEngine and restores saved
 * state, then initialize loads languages, images, screens and the three softkey commands. Painting
 * and key events go to whichever GameScreen is held in scene, with raw key codes first turned into
 * game actions. switchScene, the command handler and the start, back and pause paths swap that
 * scene, add or remove commands, and save state through the engine.
 */
package unnamed;

import com.sonyericsson.app.game.blackdeal.BlackDealMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements CommandListener {

	private GameEngine controller;

	public GameScreen scene;

	private BlackDealMidlet midlet;

	private OptionsForm helpForm;

	private MenuScreen mainMenu;

	private OptionMenu optionsScreen;

	private Command primaryCommand;
	private Command exitCommand;
	private Command actionCommand;

	public Display display;

	private boolean firstRun;

	public BlackjackScreen hud;

	public MainCanvas(BlackDealMidlet midlet, Display display) {
		this.midlet = midlet;
		// Screen size is stored before the engine or any screen is built; GameScene copies
		// screenWidth into its static button positions when that class loads.
		GameData.screenWidth = getWidth();
		GameData.screenHeight = getHeight();
		controller = new GameEngine(this);
		this.display = display;
		controller.loadState();
	}

	public final void initialize() {
		try {
			GameData.loadLanguages();
			GameData.ensureRecordStore("blackdeal.dat");
			ImageAssets.loadTableImages();
			mainMenu = new MenuScreen(this);
			firstRun = mainMenu.loadOptions();
			mainMenu.setContinueShown(controller.savedGame);
			GameData.loadStrings();
			// Labels come from the strings just loaded.
			primaryCommand = new Command(GameData.lines[25], Command.BACK, 1);
			exitCommand = new Command(GameData.lines[26], Command.EXIT, 1);
			actionCommand = new Command(GameData.lines[36], Command.OK, 0);

			// The loadOptions result decides whether the exit command or the back command is
			// offered beside the action command.
			if (!firstRun) {
				addCommand(actionCommand);
				addCommand(primaryCommand);
			} else {
				addCommand(actionCommand);
				addCommand(exitCommand);
			}

			helpForm = new OptionsForm(this);
			optionsScreen = new OptionMenu(this);
			scene = mainMenu;
			setCommandListener(this);
			hud = new BlackjackScreen(this);
			hud.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the strings and recreates the back command so its label follows the current string
	 * table; the exit command is dropped and not re-added.
	 */
	public final void refreshCommands() {
		removeCommand(exitCommand);

		if (primaryCommand != null) {
			removeCommand(primaryCommand);
		}

		GameData.loadStrings();
		primaryCommand = new Command(GameData.lines[25], Command.BACK, 1);
		addCommand(primaryCommand);
	}

	public final void paint(Graphics graphics) {
		if (scene != null) {
			scene.paint(graphics);
		}
	}

	public final void keyPressed(int keyCode) {
		// Scenes receive game actions such as FIRE (8), not raw key codes.
		int gameKey = getGameAction(keyCode);
		scene.handleKey(gameKey);
	}

	public final void keyReleased(int keyCode) {
		int gameKey = getGameAction(keyCode);
		scene.keyReleased(gameKey);
	}

	public final void show(Displayable screen) {
		display.setCurrent(screen);
	}

	/**
	 * Id 0 returns to the menu, 1 shows the hud with both commands removed, and 2 shows the help
	 * form without changing scene.
	 */
	public final void switchScene(int sceneId) {
		switch (sceneId) {
		case 0:
			addCommand(actionCommand);
			scene = mainMenu;
			break;

		case 1:
			setPrimaryCommand(false);
			setActionCommand(false);
			scene = hud;
			hud.advance();
			break;

		case 2:
			helpForm.show();
			break;
		}

		repaint();
	}

	public final void startGame() {
		setPrimaryCommand(true);
		controller.saveState(false);
		mainMenu.setContinueShown(false);
		hud.insertScore(controller.getMoney());
		switchScene(1);
	}

	public final void backToMenu() {
		mainMenu.setContinueShown(true);
		controller.saveState(true);
		switchScene(0);
		setPrimaryCommand(true);
	}

	/**
	 * Game state is saved only while a game or value picker is current; options and hud data are
	 * saved every time.
	 */
	public final void pauseGame() {
		if (scene instanceof GameScene || scene instanceof ValuePicker) {
			controller.saveState(true);
		}

		MenuScreen.saveOptions();
		hud.save();
	}

	public final void exitApp() {
		try {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	/**
	 * The back command leaves a value picker for the options screen, runs the menu's back handling
	 * (exiting when update returns false), or leaves the hud. The action command acts as a FIRE
	 * press on the current scene.
	 */
	public final void commandAction(Command action, Displayable screen) {
		if (action == primaryCommand) {
			if (scene instanceof ValuePicker) {
				setPrimaryCommand(false);
				scene = optionsScreen;
				repaint();
				return;
			}

			if (scene == mainMenu) {
				if (!mainMenu.update()) {
					exitApp();
				}
				return;
			}

			if (scene == hud) {
				switchScene(0);
				return;
			}
		} else {
			if (action == exitCommand) {
				exitApp();
				return;
			}

			if (action == actionCommand) {
				scene.handleKey(Canvas.FIRE);
			}
		}
	}

	public final void resetGame(boolean sound) {
		mainMenu.setContinueShown(false);
		GameData.startMusic();
		ImageAssets.loadCardSheet();
		controller.start(sound);
	}

	public final void setPrimaryCommand(boolean add) {
		if (add) {
			addCommand(primaryCommand);
		} else {
			removeCommand(primaryCommand);
		}
	}

	public final void setActionCommand(boolean show) {
		if (show) {
			addCommand(actionCommand);
		} else {
			removeCommand(actionCommand);
		}
	}

	/**
	 * Animation runs only while the canvas is visible and a game scene is current.
	 */
	public final void showNotify() {
		if (scene instanceof GameScene) {
			controller.resumeAnimation();
		}
	}

	public final void hideNotify() {
		if (scene instanceof GameScene) {
			controller.pauseAnimation();
		}
	}

	/**
	 * Called from destroyApp after pauseGame has saved state.
	 */
	public final void releaseResources() {
		mainMenu = null;
		helpForm = null;
		primaryCommand = null;
		optionsScreen = null;
		controller.release();
	}
}
