/*
 * MIDlet entry point that holds global state other classes read through static fields: fonts, the
 * Display, the screens, and the running and paused flags. The first startApp loads settings and
 * strings and builds the GameEngine. It then blocks while a LoadingScreen runs on a second thread.
 * Pausing stops and frees music; resuming plays it again.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet {

	static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	static final Font commandFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	static final Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	static GameEngine gameScreen;
	
	public static MenuScreen menuScreen;
	
	static Display display;
	
	static boolean running;
	
	static boolean paused;
	
	static App instance;
	
	private static final String[] languageFiles = { "/lang/jp.lng", "/lang/en.lng", "/lang/fr.lng", "/lang/it.lng", "/lang/de.lng", "/lang/es.lng" };
	
	private static final String languageCodes[] = { "jp", "en", "fr", "it", "de", "es" };
	
	/**
	 * Set by startApp only when the Distributor application property equals one fixed value;
	 * otherwise stays false.
	 */
	static boolean isPartnerDistributor;
	
	final void clearRunning() {
		running = false;
	}
	
	public final void destroyApp(boolean unconditional) {
		MenuScreen.releaseMusic();
		notifyDestroyed();
	}
	
	/**
	 * Music is both stopped and released here, so startApp must play it again on resume. Menu 50
	 * is shown only while the game reports active play.
	 */
	public final void pauseApp() {
		paused = true;
		MenuScreen.stopMusic();
		MenuScreen.releaseMusic();
		if (gameScreen.isPlayingActive()) {
			MenuScreen.showMenu(50, false);
		}
	}
	
	/**
	 * The alert may stay up for 60 seconds, but the caller sleeps only 5 seconds before returning;
	 * an interrupt just ends the sleep early.
	 */
	static final void showError(String message) {
		Alert alert = new Alert("ID4 ERROR", message, null, AlertType.ERROR);
		alert.setTimeout(60000);
		display.setCurrent(alert);
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException ignore) {}
	}
	
	public final void startApp() {
		// Setup runs only on the first call; a resume after pause skips straight to clearing
		// paused and restarting music.
		if (instance == null) {
			instance = this;
			running = true;
			display = Display.getDisplay(instance);
			SettingsStore.loadOrDefault();
			loadLocale(this);
			String distributor = getAppProperty("Distributor");
			if ((distributor != null) && (distributor.equals("kongzhong"))) {
				isPartnerDistributor = true;
			}

			gameScreen = new GameEngine();
			display.setCurrent(gameScreen);
			LoadingScreen progressScreen = new LoadingScreen(display);
			progressScreen.show();
			
			Thread loadingThread = new Thread(progressScreen);
			loadingThread.start();
			
			try {
				// join keeps startApp from returning until the LoadingScreen's run has finished;
				// any exception from join is ignored.
				loadingThread.join();
			} catch (Exception ignore) {}

			progressScreen = null;
		}
		
		paused = false;
		MenuScreen.playMusic();	
	}
	
	/**
	 * Each file is tried only if the one before it threw: the Locale application property, then
	 * the platform locale, then its first two characters when longer than two, then English. For
	 * en-US this tries /lang/en-US.lng, then /lang/en.lng. If English also fails, nothing is
	 * reported.
	 */
	public static void loadLocale(MIDlet midlet) {
		try {
			String locale = midlet.getAppProperty("Locale");
			StringTable.loadStrings("/lang/" + locale + ".lng");
		} catch (Exception e) {
			String locale = System.getProperty("microedition.locale");
			try {
				StringTable.loadStrings("/lang/" + locale + ".lng");
			} catch (Exception e2) {
				if (locale != null && locale.length() > 2) {
					locale = locale.substring(0, 2);
					try {
						StringTable.loadStrings("/lang/" + locale + ".lng");
					} catch (Exception ignore) {
						try {
							StringTable.loadStrings("/lang/en.lng");
						} catch (Exception ignoreMore) {}
					}
				} else {
					try {
						StringTable.loadStrings("/lang/en.lng");
					} catch (Exception ignore) {}
				}
			}
		}
	}
}
