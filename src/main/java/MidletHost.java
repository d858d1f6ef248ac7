import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It switches between the menu screen and the game screen, which is
 * made when the game is first shown.
 */
public class MidletHost extends MIDlet {

	public static MidletHost app;
	public Gui _Gui;
	public BubbleGameCanvas _GameScreen;
	private Image offscreenBuffer;
	private boolean gameShown;

	public MidletHost() {
		app = this;
		_Gui = new Gui();
	}

	protected void startApp() {
		// The first start shows the main menu. After pauseApp the screen that was left returns.
		if (_Gui.currentTitle == null) {
			MenuScreens.showMainMenu();
		}
		if (gameShown) {
			ActivateGameScreen();
		} else {
			ActivateGui();
		}
	}

	protected void pauseApp() {
		gameShown = _GameScreen != null
				&& Display.getDisplay(this).getCurrent() == _GameScreen;
		if (_GameScreen != null) {
			_GameScreen.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (_GameScreen != null) {
			_GameScreen.pause();
		}
	}

	public void ActivateGui() {
		if (_GameScreen != null) {
			_GameScreen.pause();
		}
		Display.getDisplay(this).setCurrent(_Gui);
	}

	public void ActivateGameScreen() {
		if (_GameScreen == null) {
			_GameScreen = new BubbleGameCanvas();
		}
		_GameScreen.resume();
	}

	public void CloseApplication() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * The game screen draws into this one image. It is made anew only when the size changes.
	 */
	public Image GetOffscreenBuffer(int w, int h) {
		if (offscreenBuffer == null || offscreenBuffer.getWidth() != w
				|| offscreenBuffer.getHeight() != h) {
			offscreenBuffer = Image.createImage(w, h);
		}
		return offscreenBuffer;
	}
}
