/**
 * Builds the menus on the host GUI and routes selections. Each item is paired with a numeric code,
 * and dispatchMenuAction() maps that code to starting or resuming the game screen, opening another
 * menu, or closing the application. Each builder returns early when its title is already showing;
 * the pause menu still activates the GUI in that case.
 */
public final class MenuScreens {

	/**
	 * 999 and 503 show the main menu. 1 and 502 start a new game and show the game screen, and 501
	 * returns to it unchanged. 102, 103, 202 and 203 open help, info, tutorial and controls, and 9
	 * and 504 exit. Other codes do nothing.
	 */
	public static void dispatchMenuAction(int menuAction) {
		switch(menuAction){
		case 999: {
			showMainMenu();
		} break;
		case 1: {
			// The game screen may not exist yet on the first start, so startGame() is called only
			// when it does.
			if (MidletHost.app._GameScreen != null) {
				MidletHost.app._GameScreen.startGame();
			}
			MidletHost.app.ActivateGameScreen();
		} break;
		case 103: {
			showInfoMenu();
		} break;
		case 102: {
			showHelpMenu();
		} break;
		case 202: {
			showTutorialMenu();
		} break;
		case 203: {
			showControlsMenu();
		} break;
		case 501:{
			MidletHost.app.ActivateGameScreen();
		} break;	
		case 502: {
			MidletHost.app._GameScreen.startGame();
			MidletHost.app.ActivateGameScreen();
		} break;	
		case 503: {
			showMainMenu();
		} break;
		case 9:
		case 504:{
			MidletHost.app.CloseApplication(); 
		} break;
		}
	}
	
	public static void showMainMenu() {
		String mainTitle = "Bubbles";
		// The title is compared by reference. Identical string literals share one object, so
		// reopening the menu already shown does nothing.
		if(MidletHost.app._Gui.currentTitle == mainTitle) return;
		MidletHost.app._Gui.setTitle(mainTitle);
		MidletHost.app._Gui.setItemCount(5);
		MidletHost.app._Gui.addItem("Start Spiel", 1);
		MidletHost.app._Gui.addItem("Hilfe", 102);
		MidletHost.app._Gui.addItem("Info", 103);
		MidletHost.app._Gui.addItem("Beenden", 9);
	}
	
	private static void showHelpMenu() {
		String helpTitle = "Hilfe";
		if(MidletHost.app._Gui.currentTitle == helpTitle) return;
		MidletHost.app._Gui.setTitle(helpTitle);
		MidletHost.app._Gui.setItemCount(4);
		MidletHost.app._Gui.addItem("Tutorial", 202);
		MidletHost.app._Gui.addItem("Controls", 203);
		MidletHost.app._Gui.addItem("Zuruck", 999);
    }

	private static void showTutorialMenu() {
		String tutorialTitle = "Tutorial";
		if(MidletHost.app._Gui.currentTitle == tutorialTitle) return;
		MidletHost.app._Gui.setTitle(tutorialTitle);
		// Pairs the text with a single back entry that leads to code 102.
		MidletHost.app._Gui.addItem("Verknupfen Sie 3 oder mehrere Bubbles gleicher Farbe und vernichten Sie alle!\nSchone Bilder warten auf Sie.\n\nSchiessen Sie neue Bubbles aus der Kanone, die sich  auf dem Screen Boden befindet und verknupfen Sie eine Gruppe von 3 oder mehrere Bubbles gleicher Farbe. Bubbles, die mit der Spitze nicht verknupft sind, hinfallen.\n\nBenutzen Sie die Navigationstaste oder 4 und 6, so dass Sie neue Bubbles bewegen konnen. Benutzen Sie die Navigationstaste Zentrum oder 5 und schie\u00dfen neue Bubbles.\nDrucken Sie * oder # wahrend des Spiels und Sie haben Access im Menu.",
				"Zuruck", 102);
    }
	
	private static void showControlsMenu() {
		String controlsTitle = "Controls";
		if(MidletHost.app._Gui.currentTitle == controlsTitle) return;
		MidletHost.app._Gui.setTitle(controlsTitle);
		MidletHost.app._Gui.addItem("4, Navigationstaste links \u2013 bewegen Sie die Kanone nach links\n6, Navigationstaste rechts \u2013 bewegen Sie die Kanone nach rechts\n5, Navigationstaste im Zentrum - schiessen Sie neue Bubbles\n*, # - Access im Menu",
				"Zuruck", 102);
	}
	
	private static void showInfoMenu() {
		String infoTitle = "Info";
		if(MidletHost.app._Gui.currentTitle == infoTitle) return;
		MidletHost.app._Gui.setTitle(infoTitle);
		MidletHost.app._Gui.addItem("Info und Unterst\u00fctzung:\nwww.studio.example\nBubbles\n(c) 2007 Sample Studio\nVersion 1.0.0",
				"Zuruck", 999);
	} 

	public static void showPauseMenu() {
		String pauseTitle = "Spielmenu";
		if(MidletHost.app._Gui.currentTitle != pauseTitle) {
			MidletHost.app._Gui.setTitle(pauseTitle);
			MidletHost.app._Gui.setItemCount(4);
			MidletHost.app._Gui.addItem("Zuruck im Spiel", 501);
			MidletHost.app._Gui.addItem("Restart", 502);
			MidletHost.app._Gui.addItem("Hauptmenu", 503);
			MidletHost.app._Gui.addItem("Beenden", 504);
		}
		MidletHost.app.ActivateGui();
	}
}
