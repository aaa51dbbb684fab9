/*
 * Runs a 3D mobile game canvas: a background thread runs a 100 ms loop that updates the current
 * game phase and then paints it, while key and soft-key events arrive on the UI thread. Two
 * integers choose what happens: the static mode picks splash, game, loading or menu drawing in
 * paint, and state picks the game phase (attract sequence, playing, score tally, bonus flight,
 * finale, tutorial). Each start method resets shared modules, sets the soft keys and state, primes
 * one frame with updateFrame and then switches to mode 1. Camera moves are requested from
 * SceneSwitcher with this object and an id, and onSelect dispatches those ids to move each
 * sequence on. The frame update, painting, key handlers and start methods all synchronize on this
 * instance.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/**
 * Serves as the loop thread's Runnable, receives animation track ends in onEvent and returned
 * camera ids in onSelect.
 */
public class GameEngine extends CommandCanvas implements Runnable, Listener, SelectionListener {

	/**
	 * Set by the constructor so that the static setMode can call showNotify and hideNotify on the
	 * canvas.
	 */
	static private GameEngine instance;

	/** Which screen paint() draws: 0 splash, 1 game, 2 loading, 3 menu. */
	private static int mode = -1;

	/**
	 * Tutorial page shown by drawFrame (0 to 2). advanceIntro increments it and leaves the
	 * tutorial on the call made while it is 2.
	 */
	private int introStep = 0;

	/** Tracks of the three intro groups hidden by hideSceneNodes(). */
	private AnimationTrack firstIntroTrack;
	private AnimationTrack secondIntroTrack;
	private AnimationTrack thirdIntroTrack;

	/** Timestamps from last two frames. */
	private int lastTickTime;
	/**
	 * Milliseconds between the last two clock reads in run(). Attract-sequence motion multiplies
	 * by it so that speeds follow real time rather than step count.
	 */
	private int elapsedTime;

	/**
	 * Game phase read by updateState, drawState, drawFrame and the key handlers: 0 first entry
	 * (turned into 1 on the first update), 1 attract sequence, 2 idle behind a dialog, 4 playing,
	 * 5 score tally, 6 bonus flight, 7 finale, 9 tutorial.
	 */
	private int state;

	/**
	 * Step of the attract sequence in state 1. Steps move on either by elapsed time in updateState
	 * or by onSelect ids 22 to 25, and drawFrame shows a full-screen text card for steps 0, 2, 4
	 * and 6.
	 */
	private int subState;

	/**
	 * lastTickTime at which the current subState began; elapsed times in state 1 are measured from
	 * it.
	 */
	private int stateStartTime;

	public static boolean gameStarted = false;
	/**
	 * Set by startTutorial. When true, finishing or skipping the tutorial returns to menu 51
	 * rather than starting a round.
	 */
	public static boolean isPaused = false;

	// Soft keys
	private static Command cmdOk = new Command(StringTable.strings[21], Command.OK, 1);
	private static Command cmdBack = new Command(StringTable.strings[22], Command.CANCEL, 1);
	private static Command cmdExit = new Command(StringTable.strings[23], Command.EXIT, 1);
	private static Command cmdMenu = new Command(StringTable.strings[24], Command.OK, 1);
	private static Command cmdSkip = new Command(StringTable.strings[155], Command.EXIT, 1);

	private final static Command cmdThink = new Command("Think!", Command.OK, 1);
	private final static Command cmdDumb = new Command("Dumb!", Command.OK, 1);
	private final static Command cmdThinkOn = new Command("F18 Think ON", Command.OK, 2);
	private final static Command cmdThinkOff = new Command("F18 Think OFF", Command.OK, 2);
	private final static Command cmdCollisionsOn = new Command("F18 Collisions ON", Command.OK, 3);
	private final static Command cmdCollisionsOff = new Command("F18 Collisions OFF", Command.OK, 3);
	private final static Command cmdHudOn = new Command("HUD ON", Command.OK, 4);
	private final static Command cmdHudOff = new Command("HUD OFF", Command.OK, 4);
	private final static Command cmdFpsOn = new Command("FPS Display ON", Command.OK, 5);
	private final static Command cmdFpsOff = new Command("FPS Display OFF", Command.OK, 5);
	private final static Command cmdUfosOn = new Command("UFOs ON", Command.OK, 6);
	private final static Command cmdUfosOff = new Command("UFOs OFF", Command.OK, 6);
	private final static Command cmdSpidersOn = new Command("Spiders ON", Command.OK, 7);
	private final static Command cmdSpidersOff = new Command("Spiders OFF", Command.OK, 7);
	private final static Command cmdPicksOn = new Command("Picks ON", Command.OK, 8);
	private final static Command cmdPicksOff = new Command("Picks OFF", Command.OK, 8);
	private final static Command cmdMarkersOn = new Command("Markers ON", Command.OK, 9);
	private final static Command cmdMarkersOff = new Command("Markers OFF", Command.OK, 9);

	/**
	 * Points for the unit currently shown on the score screen, already passed through
	 * Progress.scaleScore.
	 */
	private int scoreGain = 0;

	private int scoreGainY;

	/**
	 * Running sum of scoreGain during the score tally, reset in startScoreScreen. It is separate
	 * from Progress.totalScore.
	 */
	private int totalScore = 0;
	/**
	 * Index in Unit.activeUnits of the unit last tallied. startScoreScreen sets it to -1 so that
	 * the pre-increment in spawnNextTarget starts the scan at 0.
	 */
	private int nextIndex = 0;

	/**
	 * Loop steps since spawnNextTarget showed the current unit, counted by updateScoreScreen.
	 */
	private int targetSteps = 0;

	/**
	 * Figure shown on the finale screen. It starts at Progress.totalScore + 10000 and grows by
	 * 10000 each time the finale track repeats.
	 */
	private int bonusTarget = 0;

	/** Camera shake state. */
	boolean shaking = false;
	/**
	 * Steps of camera shake done so far; updatePlaying stops after five.
	 */
	int shakeCount = 0;

	public Renderer3D background;

	public AnimationHolder scene;

	/**
	 * Hidden while the finale plays and shown again when it ends. It is also the anchor for two of
	 * the attract-sequence camera moves.
	 */
	static SceneNode pickRoot;
	static SceneNode slotRoot;

	/**
	 * Mesh whose vertex color is set from tintColors for each level, and fixed colors in the
	 * attract sequence and tutorial.
	 */
	static MeshNode tintLayer;

	static String statusLine = "";

	Random random = new Random(406);

	/** Text drawn once at the top of the playing screen. */
	String bannerText = "";

	/** Real-time clock variables. */
	long last = 0;
	long currentTickTime = 0;
	long clockStart = 0;

	/** Logo shown at the end of the intro. */
	Image logoImage;

	/**
	 * initScene places all four indicator nodes at the same offset on y.
	 */
	SceneNode armedIndicator;
	SceneNode unarmedIndicator;
	SceneNode armedLockIndicator;
	SceneNode unarmedLockIndicator;
	PlayerShip ship;
	/**
	 * Its progress against triggerAt fills the upper energy bar. Each round start places it and
	 * sets its strength from the level.
	 */
	static Events events;
	GameObject ground;

	/** Off-screen message bar. */
	private Graphics messageGraphics;
	/**
	 * A 144 by 25 off-screen image. drawMessageBar blits it every frame, but updateMessages
	 * redraws its contents only when the shown text changes.
	 */
	private Image messageImage;

	/** Timestamp when message was last displayed. */
	private long lastMessageTime = 0;
	private boolean titlePending = true; // True if the level title has to be redrawn once the queue is empty
	Vector messages = new Vector(); // Message queue

	/**
	 * Enabled only by startFinalScreen; its track reports to onEvent.
	 */
	SceneNode finaleNode;
	AnimationTrack finaleTrack;

	/** Color of tint layer for each level */
	private final int[] tintColors = { 0xc7a269, 0x3462af, 0xa8620c, 0xff2a0c,
			0xfd2952, 0xb955ab, 0xab1805 };

	/** Utility string buffer, used for text fields. */
	static final StringBuffer textBuffer = new StringBuffer(32);

	/** Utility vectors for camera paths */
	private static final Vector3D cameraPos = new Vector3D();
	private static final Vector3D targetPos = new Vector3D();

	/**
	 * FPS sampling state: time of the last sample, frames counted since then, and the last
	 * computed rate.
	 */
	private int lastFpsTime;
	private int fpsFrameCount;
	private int fpsValue;

	/**
	 * Filled by splitLines, which writes one entry per line, so text passed to it may hold at most
	 * three newlines.
	 */
	private final static String[] lines = new String[4];

	/**
	 * Fall speed of the dropped unit in the attract sequence, per ms. It starts at 32 and grows
	 * each step.
	 */
	private static int fallSpeed;

	private final static Vector3D spareVector = new Vector3D();

	/**
	 * Whether the canvas is visible. run() advances the game only while it is true; otherwise it
	 * just repaints and sleeps 20 ms.
	 */
	private boolean shown;
	/**
	 * True only during setMode's own hideNotify call, so that leaving game mode hides the canvas
	 * without stopping music or saving settings.
	 */
	private static boolean suspendingNotify = false;

	/**
	 * Leaves Back as the only soft key; commandAction opens menu 50 on it.
	 */
	private final void setPlayCommands() {
		clearSoftKey(cmdOk);
		clearSoftKey(cmdBack);
		clearSoftKey(cmdSkip);
		clearSoftKey(cmdMenu);
		setSoftKey(cmdBack);
	}

	/**
	 * Clears Back, OK and Skip but not Menu. The callers add OK themselves where it is needed.
	 */
	final void setPauseCommands() {
		clearSoftKey(cmdBack);
		clearSoftKey(cmdOk);
		clearSoftKey(cmdSkip);
	}

	/**
	 * State 0 makes the first updateState call start the attract sequence.
	 */
	public GameEngine() {
		instance = this;

		state = 0;
		setCommandListener(this);
		setFullScreenMode(true);
	}

	/**
	 * Set all modules to initial state, suitable for starting new game.
	 */
	synchronized void startGame() {
		Forces.count = 0;

		gameStarted = true;
		hideSceneNodes();  // To hide main menu
		MenuScreen.prepareBriefing();
		setPlayCommands();

		state = 4;
		lastTickTime = (int) System.currentTimeMillis();

		// Runs before the tint and the briefing lines, because both index by the new
		// Progress.level.
		Progress.nextLevel();

		resetModules();
		MenuScreen.drawHud(messageGraphics, true);
		clearMessages();

		// tintColors has seven entries, so Progress.level must lie between 0 and 6 here.
		tintLayer.setVertexColor(tintColors[Progress.level]);

		Vector3D startPosition = new Vector3D();
		PlayerShip.launchPoint.toSpace(startPosition, 4);

		// Difficulty 0 or 1 launches with both flags set; startRound always passes true.
		boolean isRookie = Progress.difficulty < 2;
		ship.launchWithFlags(startPosition, 3932, 13107, isRookie, isRookie);

		PlayerShip.resetSpiderBonus();
		ship.setMissileCount(4);

		addMessage(PlayerShip.callSign + ",");
		addMessage(MenuLabels.levelNames[Progress.level] + StringTable.strings[25]);
		addMessage(StringTable.strings[26]);
		if ((random.nextInt() % 2) == 0) {
			addMessage(StringTable.strings[27]);
		} else {
			addMessage(StringTable.strings[28]);
		}
		addMessage(StringTable.strings[29]);
		addMessage(StringTable.strings[30]);

		events.setPosition(0, 0, 0xa0000);
		// Level 0 gives strength 6 and level 3 gives 12.
		events.setStrength(6 + Progress.level * 2);

		SceneSwitcher.selectScene(-1);
		SceneSwitcher.chaseScene.ship = ship;
		SceneSwitcher.activePriority = 0;
		PlayerShip.inMenu = false;
		Unit.spawnWave(Progress.level, Progress.wave);
		SceneSwitcher.update(lastTickTime, false);

		// The zero-time advance and updateFrame build one frame before setMode(1) shows the
		// canvas.
		scene.advance(0);

		updateFrame();

		// Comes after state is set to 4, so the showNotify triggered by a change of mode sees a
		// running game.
		setMode(1);
		MenuScreen.stopDialogScroll(0);
	}

	/**
	 * Goes back to game drawing without changing state.
	 */
	void restoreScreen() {
		setMode(1);
	}

	/**
	 * Start new round.
	 */
	synchronized void startRound() {
		Forces.count = 0;

		hideSceneNodes();
		MenuScreen.prepareBriefing();
		setPlayCommands();
		state = 4;
		lastTickTime = (int) System.currentTimeMillis();

		MenuScreen.drawHud(messageGraphics, true);
		clearMessages();
		// Runs before the tint lookup, which then uses the level left by the reset.
		Progress.reset();

		tintLayer.setVertexColor(tintColors[Progress.level]);

		resetModules();

		Vector3D startPosition = new Vector3D();
		PlayerShip.launchPoint.toSpace(startPosition, 4);
		ship.launchWithFlags(startPosition, 3932, 13107, true, true);
		PlayerShip.resetSpiderBonus();
		ship.setMissileCount(4);

		addMessage(PlayerShip.callSign + ",");
		addMessage(MenuLabels.levelNames[Progress.level] + StringTable.strings[25]);
		addMessage(StringTable.strings[26]);
		addMessage(StringTable.strings[(random.nextInt() & 1) == 0 ? 27 : 28]);
		addMessage(StringTable.strings[29]);
		addMessage(StringTable.strings[30]);
		addMessage(StringTable.strings[31]);

		events.setPosition(0, 0, 0xa0000);

		events.setStrength(6 + Progress.level * 2);
		SceneSwitcher.selectScene(-1);
		SceneSwitcher.chaseScene.ship = ship;
		PlayerShip.inMenu = false;
		Unit.spawnWave(Progress.level, Progress.wave);
		scene.advance(0);
		SceneSwitcher.update(lastTickTime, false);
		updateFrame();
		setMode(1);

		MenuScreen.stopDialogScroll(0);
	}

	/**
	 * Turns off rendering and picking for the three intro groups, which load pairs with the three
	 * intro tracks. A group the world lacks is skipped, and the cast to Group throws
	 * ClassCastException if an id names another kind of node.
	 */
	void hideSceneNodes() {
		Node node;
		node = (Group) WorldLoader.world.find(202959571);
		if (node != null) {
			node.setRenderingEnable(false);
			node.setPickingEnable(false);
			node = null;
		}

		node = (Group) WorldLoader.world.find(78374652);
		if (node != null) {
			node.setRenderingEnable(false);
			node.setPickingEnable(false);
			node = null;
		}

		node = (Group) WorldLoader.world.find(168364749);
		if (node != null) {
			node.setRenderingEnable(false);
			node.setPickingEnable(false);
			node = null;
		}
	}

	/**
	 * A tutorial opened from pause returns to menu 51; one opened otherwise leads straight into a
	 * new round.
	 */
	void resumeOrRestart() {
		if (isPaused) {
			MenuScreen.showMenu(51, true);
		} else {
			startRound();
		}
	}

	/**
	 * Each call first hides all intro groups. The first call (introStep 0) shows the second group,
	 * switches to its camera and plays its track from the start. The second call leaves all groups
	 * hidden. The third call (introStep 2) leaves the tutorial.
	 */
	void advanceIntro() {
		hideSceneNodes();
		// Advance actual tutorial frame
		if (introStep == 0) {
			Node node = (Group) WorldLoader.world.find(78374652);
			if (node != null) {
				node.setRenderingEnable(true);
				node.setPickingEnable(true);
			}

			Camera camera = (Camera) WorldLoader.world.find(461245817);
			if (camera != null) {
				WorldLoader.world.setActiveCamera(camera);
			}

			if (secondIntroTrack != null) {
				secondIntroTrack.setFixedPosition(0);
				secondIntroTrack.start();
			}
		}
		if (introStep >= 2) {
			resumeOrRestart();
		}
		introStep++;
	}

	/**
	 * With paused true there is no Skip key, and finishing returns to the pause menu. The method
	 * enables the first two towers, shows the first intro group through its own camera and plays
	 * its track from position 0.
	 */
	synchronized void startTutorial(boolean paused) {
		isPaused = paused;

		MenuScreen.stopDialogScroll(0);
		Tower.towers[0].mainNode.setEnabled(true);
		Tower.towers[1].mainNode.setEnabled(true);
		clearSoftKey(cmdOk);
		clearSoftKey(cmdBack);
		clearSoftKey(cmdSkip);
		clearSoftKey(cmdMenu);

		setSoftKey(cmdOk);
		// Skip is offered only when the tutorial does not return to a pause menu.
		if (!paused) {
			setSoftKey(cmdSkip);
		}

		tintLayer.setVertexColor(0xff2a0c);
		state = 9;
		lastTickTime = (int) System.currentTimeMillis();

		clearMessages();

		Progress.reset();

		resetModules();

		addMessage(StringTable.strings[186]);

		introStep = 0;

		hideSceneNodes();
		Node node = (Group) WorldLoader.world.find(202959571);
		if (node != null) {
			node.setRenderingEnable(true);
			node.setPickingEnable(true);
		}

		Camera camera = (Camera) WorldLoader.world.find(575064794);
		if (camera != null) {
			WorldLoader.world.setActiveCamera(camera);
		}
		firstIntroTrack.setFixedPosition(0);
		firstIntroTrack.start();

		scene.advance(0);

		updateFrame();

		setMode(1);
		MenuScreen.stopDialogScroll(0);
	}

	/**
	 * updateState does nothing in state 2, so the world stays frozen while dialog 200 is up.
	 */
	private void closeFinale() {
		state = 2;
		MenuScreen.showDialog(200);
	}

	/**
	 * Restarts the current round.
	 */
	synchronized void startLevelIntro() {
		// Unlike startRound, it keeps the level, score, units and towers. Only the ship and forces
		// are reset, and the ship is relaunched with four missiles.
		Forces.count = 0;

		setPlayCommands();
		state = 4;
		lastTickTime = (int) System.currentTimeMillis();
		clearMessages();

		ship.resetState();
		Forces.stopAll();
		Vector3D startPosition = new Vector3D();
		PlayerShip.launchPoint.toSpace(startPosition, 4);
		ship.launch(startPosition, 3932, 13107);
		ship.setMissileCount(4);

		SceneSwitcher.selectScene(-1);

		SceneSwitcher.chaseScene.ship = ship;
		if (Progress.difficulty < 2) {
			addMessage(PlayerShip.callSign + ",");
			addMessage(StringTable.strings[32]);
			addMessage(StringTable.strings[33]);
			addMessage(StringTable.strings[31]);
		} else {
			addMessage(PlayerShip.callSign + ",");
			addMessage(StringTable.strings[34]);
			addMessage(StringTable.strings[35]);
			addMessage(StringTable.strings[31]);
		}
		SceneSwitcher.update(lastTickTime, false);
		scene.advance(0);
		updateFrame();
		setMode(1);

		MenuScreen.stopDialogScroll(0);
	}

	/**
	 * Loads the logo and the 3D scene.
	 * 
	 * @return True on success, false if resources were not loaded successfully.
	 */
	public boolean load(LoadingScreen loadingScreen) {
		// The order matters. Key bindings and save data come first, then the world. messageImage
		// must exist before drawHud draws into it. Nodes and tracks are looked up in the loaded
		// world, and initScene builds the game objects last.
		Forces.count = 0;

		try {
			logoImage = Image.createImage("/logo_en.png");
		} catch (Exception ex) {
			try {
				logoImage = Image.createImage("/logo_en.png");
			} catch (Exception ex2) {
				Logger.log("Error: Cannon open en logo image file!");
				return false;
			}
		}
		SettingsStore.bindKeys(this);
		SaveManager.initialize();

		scene = AnimationHolder.create();
		background = Renderer3D.create();

		try {
			WorldLoader.loadWorld(scene, "/scene.m3g");
		} catch (Exception e) {
			return false;
		}

		Renderer3D.setWorld(scene);

		messageImage = Image.createImage(144, 25);
		messageGraphics = messageImage.getGraphics();
		MenuScreen.drawHud(messageGraphics, true);
		// Stays disabled until startFinalScreen. Its track reports to onEvent, which repeats or
		// closes the finale.
		finaleNode = GameObject.loadNode(383860471);
		finaleNode.setEnabled(false);
		finaleTrack = GameObject.loadTrack(930591867, finaleNode);
		finaleTrack.setListener(this);

		// Each intro track is paired with the group id that hideSceneNodes and advanceIntro
		// switch.
		firstIntroTrack = GameObject.findTrack(344860217, 202959571);
		secondIntroTrack = GameObject.findTrack(370106916, 78374652);
		thirdIntroTrack = GameObject.findTrack(11332225, 168364749);

		if (firstIntroTrack != null)
			firstIntroTrack.rewindOnStop = false;

		if (secondIntroTrack != null)
			secondIntroTrack.rewindOnStop = false;

		if (thirdIntroTrack != null)
			thirdIntroTrack.rewindOnStop = false;

		hideSceneNodes();

		initScene();

		MenuScreen.resetMenu();
		return true;
	}

	/**
	 * Draws the contents of textBuffer with TextRenderer and returns its result.
	 */
	static final int drawScore(Graphics g, int x, int y, int anchor, int style) {
		// Copies the text into TextRenderer's shared char buffer, which must therefore hold at
		// least textBuffer's length.
		int length = textBuffer.length();
		textBuffer.getChars(0, length, TextRenderer.charBuffer, 0);
		return TextRenderer.drawCharRun(g, length, x, y, anchor, style);
	}

	/**
	 * Same copy as drawScore, but draws with the platform Graphics.drawChars instead of
	 * TextRenderer.
	 */
	private static final void drawChars(Graphics g, int x, int y, int align) {
		int length = textBuffer.length();
		textBuffer.getChars(0, length, TextRenderer.charBuffer, 0);
		g.drawChars(TextRenderer.charBuffer, 0, length, x, y, align);
	}

	/**
	 * Overwrites textBuffer, so no caller may keep text in it across this call.
	 */
	static final int drawIntValue(int value, Graphics g, int x, int y, int anchor, int style) {
		textBuffer.setLength(0);
		textBuffer.append(value);
		return drawScore(g, x, y, anchor, style);
	}

	/**
	 * Shows the next queued message on the message bar, at most every two
	 * seconds; redraws the level title once the queue is empty.
	 */
	private void updateMessages() {
		// Example: three queued lines show at intervals of a little over 2 s, the first at once if
		// the bar has been quiet that long. Once the queue is empty, the title is drawn after
		// another 2 s and titlePending stops further redraws.
		long now = System.currentTimeMillis();
		if (messages.isEmpty()) {
			if (titlePending) {
				if (now - lastMessageTime < 2000) {
					return;
				}
				MenuScreen.drawHud(messageGraphics, true);
				messageGraphics.setFont(App.menuFont);
				messageGraphics.setColor(0xffffff);
				textBuffer.setLength(0);
				// Outside state 4 the buffer stays empty and only the blank bar is redrawn. For
				// level 0 the title reads "1. " followed by the first level name.
				if (state == 4) {
					textBuffer.append(Progress.level + 1).append(". ").append(
						MenuLabels.levelNames[Progress.level]
					);
				}
				// x 72 is the center of the 144-pixel image, and y 21 is the text's bottom edge
				// inside its 25-pixel height.
				drawChars(messageGraphics, 72, 21, Graphics.HCENTER | Graphics.BOTTOM);
				titlePending = false;
			}
		} else {
			if (now - lastMessageTime > 2000) {
				lastMessageTime = now;
				MenuScreen.drawHud(messageGraphics, true);
				messageGraphics.setColor(0xffff00);
				messageGraphics.setFont(App.menuFont);
				messageGraphics.drawString((String) messages.firstElement(), 72, 21, Graphics.HCENTER | Graphics.BOTTOM);
				messages.removeElementAt(0);
				titlePending = true;
			}
		}
	}

	/**
	 * Wraps the text to the message image's clip width and queues each piece on its own, so every
	 * piece gets its own 2 s slot in updateMessages.
	 */
	void addMessage(String message) {
		// Split long messages
		String[] parts = TextRenderer.wrapText(message, App.menuFont, messageGraphics.getClipWidth());
		for (int i = 0; i < parts.length; i++) {
			messages.addElement(parts[i]);
		}
	}

	private void drawMessageBar(Graphics g) {
		// x 88 centers the 144-pixel bar on the 176-pixel screen, and y 184 puts its 25 rows at
		// 184 to 208.
		TextRenderer.drawImage(g, messageImage, 88, 184, Graphics.HCENTER | Graphics.TOP);
		updateMessages();
	}

	private void drawEnergyBar(Graphics g, int y, int height, int capacity, int damage, int color) {
		g.setColor(color);
		TextRenderer.drawOutlineRect(g, 57, y, 61, height + 1);

		// Energy bar
		int remaining = capacity - damage;
		// When damage exceeds capacity, only the outline is drawn.
		if (remaining >= 0) {
			y++;
			// The result is used as a 16.16 fraction of capacity still remaining. At or above 0xaaaa (two
			// thirds) the given color is kept. From 0x5555 up to that it is yellow, and below a
			// third it is red.
			int eRatio = FixedMath.div(remaining, capacity);
			if (eRatio < 0xaaaa) {
				color = eRatio >= 0x5555 ? 0xffff00 : 0xff0000;
			}

			g.setColor(color);
			// Example: capacity 10 and damage 4 leave 6, so eRatio is about 0x9999, which is
			// yellow, and the width is 60 * 39321 >> 16 = 35 of the 60 fill pixels. Any nonzero
			// remainder shows at least 2 pixels.
			int eWidth = (60 * eRatio) >> 16;
			if (remaining > 0 && eWidth < 2)
				eWidth = 2;
			TextRenderer.fillRectangle(g, 58, y, eWidth, height);
		}
	}

	private void drawStats(Graphics g) {
		// Speed is scaled by 1260307 / 2^32 in long arithmetic, so speed 0x10000 shows 19.
		// Altitude is scaled by 3001 / 65536, also in long arithmetic, so 4587 shows 210.
		drawIntValue((int) (ship.stepBudget * 1260307L >> 32), g, 40, 91, 24, 1);
		drawIntValue((int) (ship.mainNode.zCoord * 3001L >> 16), g, 136, 91, 20, 1);
	}

	/**
	 * The speed and altitude numbers appear only while SceneSwitcher.state is 0. The lock box is
	 * drawn only when markers are enabled.
	 */
	private void drawPlaying(Graphics g) {
		if (SceneSwitcher.state == 0) {
			drawStats(g);
		}

		// Lower bar: the ship's progress against triggerAt. Thinner upper bar: the events object's
		// progress.
		drawEnergyBar(g, 169, 4, ship.triggerAt, ship.progress, 0x0000ff);
		drawEnergyBar(g, 5, 2, events.triggerAt, events.progress, 0x026784);

		ship.paintCrosshair(g);
		// Spider bonus at the top left; the score goes at the top right in drawState.
		drawIntValue(PlayerShip.spiderBonus, g, 4, 2, 20, 2);

		Forces.drawAll(g);

		drawMessageBar(g);

		if (Flags.markersEnabled) {
			ship.paintLockBox(g);
		}
	}

	private void drawLives(Graphics g) {
		// At zero lives the count is replaced by the game-over text from string 36.
		if (Progress.lives > 0) {
			drawIntValue(Progress.lives, g, 172, 22, 24, 0);
		} else {
			// Last ship - draw Game Over text
			g.setColor(0xff0000);
			g.setFont(App.titleFont);
			String s = StringTable.strings[36];
			TextRenderer.drawText(g, s, 172, 40, 24);
			App.titleFont.stringWidth(s);
		}
	}

	private void drawState(Graphics g) {
		// State 7 draws the finale texts. State 5 draws the tally on a black strip. State 6 draws
		// only the message bar. State 4 draws the full playing HUD. Other states draw no overlay.
		switch (state) {
		case 7:
			g.setFont(App.titleFont);
			g.setColor(0xffffff); // White
			String[] textLines = TextRenderer.wrapText(StringTable.strings[111], App.titleFont, g.getClipWidth());
			int y = 2;
			for (int i = 0; i < textLines.length; i++) {
				TextRenderer.drawText(g, textLines[i], 88, y, Graphics.TOP | Graphics.HCENTER);
				y += 18;
			}
			TextRenderer.drawText(g, StringTable.strings[112], 88, y, Graphics.TOP | Graphics.HCENTER);
			// Leaves a blank gap of 36 pixels before the label, the fixed 10,000 figure and
			// bonusTarget, which are placed 22 pixels apart.
			y += 36;

			g.setFont(App.titleFont);
			g.setColor(0xffff00);
			TextRenderer.drawText(g, MenuLabels.itemLabels[SceneSwitcher.frameIndex], 5, y, Graphics.TOP | Graphics.LEFT);
			TextRenderer.drawText(g, "10,000", 5, y + 22, Graphics.TOP | Graphics.LEFT);

			drawIntValue(bonusTarget, g, 5, y + 44, Graphics.TOP | Graphics.LEFT, 0);

			break;
		case 5:
			g.setFont(App.titleFont);
			g.setColor(0); // Black
			g.fillRect(0, 0, 176, 30);
			drawIntValue(totalScore, g, 88, 10, Graphics.HCENTER | Graphics.TOP, 0);
			// The gain appears only after four updateScoreScreen steps since spawnNextTarget reset
			// targetSteps, about 400 ms at 100 ms per step.
			if (targetSteps > 3) {
				drawIntValue(scoreGain, g, 88, scoreGainY, Graphics.HCENTER | Graphics.TOP, 0);
			}
			break;
		case 6:
			drawMessageBar(g);
			break;
		case 4:
			drawPlaying(g);

			g.setFont(App.titleFont);
			g.setColor(0xffff00);
			TextRenderer.drawText(g, bannerText, 88, 20, Graphics.HCENTER | Graphics.TOP);

			drawIntValue(Progress.score, g, 172, 2, 24, 0);

			drawLives(g);

			// Cleared after every paint, so text put in bannerText shows for a single frame unless
			// it is set again.
			bannerText = "";
			break;
		default:
			break;
		}
	}

	/**
	 * Each pass of the loop runs one update and a synchronous paint, then sleeps out the rest of
	 * 100 ms. frameTime and elapsedTime both run from the previous pass's clock read, which was
	 * taken before that pass's sleep. Example: reads at 1000 and then 1060 give a 40 ms sleep and
	 * an elapsedTime of 60; a gap of 130 ms only yields.
	 */
	public void run() {

		int now;
		int frameTime;

		setMode(1);

		lastTickTime = (int) System.currentTimeMillis();
		try {
			while (App.running) {
				if (!App.paused) {
					// While hidden, the game does not advance and lastTickTime stays put. A
					// pending menu reset opens dialog 212, and exceptions from serviceRepaints are
					// ignored here.
					if (!shown) {
						if (MenuScreen.dirty) {
							MenuScreen.dirty = false;
							MenuScreen.resetMenu();
							MenuScreen.showDialog(212);
						}

						repaint();

						try {
							serviceRepaints();
						} catch (RuntimeException re) {
						}

						// Save CPU cycles when not shown.
						try {
							Thread.sleep(20);
						} catch (InterruptedException ex) {
						}
					} else {
						updateFrame();
						AnimationTrack.updateAll();

						repaint();
						serviceRepaints();

						// Wait for the rest of the 100 ms step
						now = (int) System.currentTimeMillis();
						if ((frameTime = now - lastTickTime) < 100) {
							try {
								Thread.sleep(100 - frameTime);
							} catch (InterruptedException ex) {
							}
						} else {
							Thread.yield();
						}

						// Becomes the step length used by the attract-sequence motion in the next
						// updateState.
						elapsedTime = now - lastTickTime;
						lastTickTime = now;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			App.showError("GameEngine.run()" + e);
		}

		// Reached once App.running is false or after any Throwable; both end the application.
		App.instance.destroyApp(false);
	}

	/**
	 * Advances game logic one step, then sets the animation time from the wall clock. Being
	 * synchronized, a step never overlaps paint or key handling.
	 */
	private synchronized void updateFrame() {
		updateState();
		AnimationTrack.setTime((int) System.currentTimeMillis());
	}

	/**
	 * Looks for the next unit after nextIndex whose state is 0, adds its scaled tier score, and
	 * asks SceneSwitcher for a camera move at it with id 20. When that move returns, onSelect(20)
	 * calls this again for the following unit. Returns false when no unit is left, which ends the
	 * tally in advanceLevel.
	 */
	boolean spawnNextTarget() {

		SceneNode targetNode = null;
		Unit targetUnit = null;

		targetSteps = 0;
		scoreGainY = 104;

		// The pre-increment means the scan starts just past the last unit tallied, or at 0 after
		// startScoreScreen's -1.
		int i = ++nextIndex;
		for (; i < Unit.activeUnits.length; i++) {

			Unit unit = Unit.activeUnits[i];

			if (unit.state == 0) {

				targetUnit = unit;
				targetNode = unit.bodyNode;

				// The score is added as soon as the unit is found, before its camera move plays.
				scoreGain = Progress.scaleScore(Unit.scoreByTier[unit.tier]);
				totalScore += scoreGain;

				nextIndex = i;

				break;
			}
		}

		if (targetNode == null) {
			return false;
		}
		// The camera sits 3 units off the unit on every axis, and both points are raised on z by
		// the unit's hp field. The duration argument is 600.
		SceneSwitcher.emitIfPriority(lastTickTime, 100,
				targetNode, cameraPos.setComponents(3 * 0x10000, 3 * 0x10000, targetUnit.hp + 3 * 0x10000),
				targetNode, targetPos.setComponents(0, 0, targetUnit.hp),
				0, 0, -1, 0, 600,
				this, 20);
		return true;

	}

	/**
	 * Start scoring screen.
	 */
	synchronized void startScoreScreen() {
		setPauseCommands();
		setSoftKey(cmdOk);
		state = 5;
		lastTickTime = (int) System.currentTimeMillis();
		totalScore = 0;
		scoreGain = 0;
		// Makes the first spawnNextTarget call scan from index 0.
		nextIndex = -1;

		SceneSwitcher.shotScene.stop();
		SceneSwitcher.activePriority = 0;

		// Starts the tally chain at once; with no unit in state 0 it goes straight to
		// advanceLevel.
		onSelect(20);

		SceneSwitcher.update(lastTickTime, false);
	}

	synchronized void startBonusRound() {

		setPauseCommands();

		setSoftKey(cmdOk);
		state = 6;
		lastTickTime = (int) System.currentTimeMillis();

		// Uses the next level's color, so Progress.level must be at most 5 for the seven entries.
		tintLayer.setVertexColor(tintColors[Progress.level + 1]);

		clearMessages();

		SceneSwitcher.shotScene.stop();
		SceneSwitcher.activePriority = 0;

		Vector3D startPosition = new Vector3D();
		PlayerShip.launchPoint.toSpace(startPosition, 4);
		ship.launch(startPosition, 3932, 13107);

		Vector3D pos = ship.getPosition();
		pos.zCoord += 0x4000;
		pos.yCoord += 0x8000;
		pos.xCoord += 0x8000;

		addMessage(StringTable.strings[174]);

		// The camera request returns id 21, so onSelect(21) starts the next game when it finishes.
		// OK does the same at once.
		SceneSwitcher.emitIfPriority(lastTickTime, 20, pos, 8000, this, 21);

		SceneSwitcher.update(lastTickTime, false);

		scene.advance(0);
		updateFrame();
		setMode(1);

		MenuScreen.stopDialogScroll(0);
	}

	synchronized void startFinalScreen() {
		MenuScreen.resetMenu();
		setPauseCommands();

		clearSoftKey(cmdOk);
		clearSoftKey(cmdSkip);
		clearSoftKey(cmdMenu);
		resetModules();

		finaleNode.setPosition(0, 0, 0x80000);
		finaleNode.setEnabled(true);

		pickRoot.setEnabled(false);
		tintLayer.setEnabled(false);

		state = 7;
		clearMessages();
		SceneSwitcher.shotScene.stop();
		SceneSwitcher.activePriority = 0;
		SceneSwitcher.playFrame(0);

		finaleTrack.setFixedPosition(0);
		finaleTrack.start();

		// Example: a total of 5000 shows 15000, while 95000 is stored. Each repeat of the finale
		// track raises the shown figure by another 10000.
		bonusTarget = Progress.totalScore + 10000;
		Progress.totalScore = Progress.totalScore + 90000;

		updateFrame();
		setMode(1);
		MenuScreen.stopDialogScroll(0);
	}

	/**
	 * Adds the unit score and spider bonus to Progress.totalScore and builds the result text.
	 * After the last level name it shows dialog 211, otherwise dialog 204.
	 */
	public void advanceLevel() {
		SceneSwitcher.shotScene.resetAnimation();
		SceneSwitcher.shotScene.stop();

		state = 2;

		Progress.unitScore = Unit.totalScore();

		// The round score is the spider bonus plus the unit score; Progress.score appears in the
		// text but is not added here.
		Progress.roundScore = (PlayerShip.spiderBonus + Progress.unitScore);
		Progress.totalScore += Progress.roundScore;

		MenuLabels.resultText = StringTable.strings[37] + " " + Progress.score +
			StringTable.strings[38] + " " + Progress.unitScore +
			StringTable.strings[39] + " " + PlayerShip.spiderBonus +
			StringTable.strings[40] + " " + Progress.kills +
			StringTable.strings[41] + " " + Progress.totalScore;
		// With N level names, only level N - 1 or higher gets the final dialog 211.
		if (Progress.level >= MenuLabels.levelNames.length - 1) {
			MenuScreen.showDialog(211);
		} else {
			MenuScreen.showDialog(204);
		}
	}

	/**
	 * Example: "a\nb" gives lines[0] = "a" and lines[1] = "b" and returns 2. An empty string
	 * returns 1 with one empty line, and a trailing newline adds an empty last line.
	 */
	private int splitLines(String s) {
		int len = 0;
		int start = 0;
		int index;

		while ((index = s.indexOf('\n', start)) != -1) {
			lines[len++] = s.substring(start, index);
			start = index + 1;
		}
		lines[len++] = s.substring(start);

		return len;
	}

	private void drawCenteredText(Graphics g, String msg) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 209);
		g.setFont(App.titleFont);
		g.setColor(0xff2a0c);
		int count = splitLines(msg);
		int lineHeight = App.titleFont.getHeight();
		// Centers the block on y 104. Example: 3 lines of 20 pixels start at 104 - 30 = 74.
		int y = 104 - ((count * lineHeight) >> 1);
		for (int i = 0; i < count; i++) {
			TextRenderer.drawText(g, lines[i], 88, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight;
		}
	}

	private void drawTextAt(Graphics g, String msg, int y) {
		g.setFont(App.textFont);
		g.setColor(0xffffff);
		int count = splitLines(msg);
		int lineHeight = App.titleFont.getHeight();
		for (int i = 0; i < count; i++) {
			TextRenderer.drawText(g, lines[i], 88, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight;
		}
	}

	/**
	 * Mode -1, the value before the first setMode, and any other value draw nothing.
	 */
	public synchronized void paint(Graphics g) {

		switch (mode) {
		case 1:
			drawFrame(g);
			break;
		case 2:
			LoadingScreen.render(g);
			break;
		case 3:
			MenuScreen.paintCurrent(g);
			break;
		case 0:
			SplashCanvas.render(g);
		}
	}

	/**
	 * Handle reception of key event.
	 * 
	 * @param keyCode Keycode of pressed key
	 */
	protected synchronized void keyPressed(int keyCode) {
		// Every press sets musicAllowed; showNotify restores it after its own synthetic press.
		MenuScreen.musicAllowed = true;

		switch (mode) {
		case 1:
			switch (state) {
			case 1:
				onSelect(26);
				break;
			case 4:
				// While playing, the key goes to the command canvas first and reaches the ship
				// only if it was not handled there.
				if (!handleKeyEvent(keyCode, true)) {
					ship.onKeyPressed(keyCode, false);
				}
				break;
			case 9:
				handleKeyEvent(keyCode, false);
				break;
			// On the score and bonus screens any key acts as OK.
			case 5:
			case 6:
				commandAction(cmdOk, this);
				break;
			}

			break;
		case 3:
			MenuScreen.sendKey(keyCode);
			break;
		}
	}

	/**
	 * Only the ship in state 4 and the menu receive key releases.
	 */
	protected synchronized void keyReleased(int keyCode) {
		switch (mode) {
		case 1:
			switch (state) {
			case 4:
				ship.onKeyReleased(keyCode, false);
				break;
			}

			break;
		case 3:
			MenuScreen.sendKeyRelease(keyCode);
			break;
		}
	}

	/**
	 * Bonus-flight step: only the ship, the message queue and the camera advance, with no world or
	 * enemy updates.
	 */
	void updateHud() {
		ship.update();

		updateMessages();
		SceneSwitcher.update(lastTickTime, false);
	}

	/**
	 * Counts steps so that drawState shows the gain from the fourth step on.
	 */
	void updateScoreScreen() {
		targetSteps++;
		SceneSwitcher.update(lastTickTime, false);
	}

	/**
	 * Fills the shared cameraPos and targetPos as offsets from the given nodes, requests a camera
	 * move that returns eventId to onSelect, and updates SceneSwitcher at once with its flag set.
	 */
	private void spawnTrack(int eventId, int duration,
			int rotationStart, int rotationEnd,
			SceneNode cameraNode, int cameraX, int cameraY, int cameraZ,
			SceneNode targetNode, int targetX, int targetY, int targetZ) {
		SceneSwitcher.emitIfPriority(lastTickTime, 10, cameraNode, cameraPos
				.setComponents(cameraX, cameraY, cameraZ), targetNode, targetPos.setComponents(
				targetX, targetY, targetZ), -0x10000, 0,
				rotationStart, rotationEnd, duration, this, eventId);
		SceneSwitcher.update(lastTickTime, true);
	}

	/**
	 * Turns float offsets into 16.16 values by scaling by 65536 and truncating. For example, 7.12f
	 * becomes 466616.
	 */
	private void spawnTrackScaled(int eventId, int duration, int rotationStart, int rotationEnd,
			SceneNode cameraNode, float cameraX, float cameraY, float cameraZ, SceneNode targetNode, float targetX, float targetY, float targetZ) {
		spawnTrack(eventId, duration, rotationStart, rotationEnd,
				cameraNode, (int) (cameraX * 0x10000), (int) (cameraY * 0x10000), (int) (cameraZ * 0x10000),
				targetNode, (int) (targetX * 0x10000), (int) (targetY * 0x10000), (int) (targetZ * 0x10000));
	}

	/**
	 * Update current game state. Called once per game loop step.
	 */
	private void updateState() {
		// Attract sequence in state 1: card 0, tower drop with camera 23, card 2, card 4, beam and
		// falling unit with camera 25, card 6, then camera 22. onSelect(22) finally opens the main
		// menu. Steps 1 and 9 break out to the shared rotate and camera update at the end of the
		// case.
		switch (state) {
		case 0:
			state = 1;

			Unit.spawnWave(0, 0);
			events.reset();
			tintLayer.setVertexColor(0xff2a0c);
			subState = 0;
			stateStartTime = lastTickTime;
			break;
		case 1:
			MenuScreen.tick();

			int elapsed = lastTickTime - stateStartTime;

			switch (subState) {
			case 0:
				// After 1.2 s the events object and the first tower are placed, and camera move 23
				// begins. Its return via onSelect(23) moves on to step 2.
				if (elapsed >= 1200) {
					events.setPositionScaled(12.9f, -13.35f, 9.219999f);
					events.mainNode.setEnabled(true);
					events.setVisible(false);
					events.entryAnimation.start();
					Tower.towers[0].setPositionScaled(12.9f, -13.35f, 7.529814f);
					Tower.towers[0].mainNode.setEnabled(true);

					spawnTrackScaled(23, 4000, 31027, -6553, pickRoot, 7.12f, -19.5f, 10.219999f,
							Tower.towers[0].mainNode, 0.0f, 0.0f, 0.25f);

					subState = 1;
					stateStartTime = lastTickTime;
				}
				return;
			case 1:
				if (elapsed < 1500) {
					// Moves the tower down 52 units per ms, about 5200 per 100 ms step, for the
					// first 1.5 s.
					Tower.towers[0].nudge(0, 0, -52 * elapsedTime);
					break;
				}
				// Between 1.5 and 1.7 s nothing happens but the shared rotation; step 9 then waits
				// for camera move 23 to return.
				if (elapsed >= 1700) {
					Tower.towers[0].deployTrack.start();
					subState = 9;
					stateStartTime = lastTickTime;
				}
				break;
			case 2:
				// Steps 2 and 4 only hold their text cards for 2 s each.
				if (elapsed >= 2000) {
					subState = 4;
					stateStartTime = lastTickTime;
				}
				return;
			case 4:
				if (elapsed >= 2000) {
					events.setPositionScaled(9.2f, -5.8f, 8.219999f);

					spawnTrackScaled(25, 3500, 18432, 9175, events.mainNode, -5.0f,
							0.0f, -5.0f, events.mainNode, 0.0f, 2.0f, 0.0f);
					subState = 5;
					stateStartTime = lastTickTime;
				}
				return;
			case 5:
				// The beam shows for the first second of step 5. At 1.1 s the fall of step 10
				// begins, while camera move 25 carries on until onSelect(25).
				if (elapsed >= 0 && elapsed < 1000) {
					events.beam.setEnabled(true);
				} else {
					events.beam.setEnabled(false);
				}

				if (elapsed >= 1100) {
					subState = 10;
					stateStartTime = lastTickTime;
					fallSpeed = 32;
				}

				// 22 per ms, so 2200 per 100 ms step.
				events.body.rotate(22 * elapsedTime, Vector3D.Z_AXIS);

				SceneSwitcher.update(lastTickTime, true);
				return;
			case 6:
				if (elapsed >= 1200) {
					subState = 7;

					spawnTrack(22, 3000, 13107, 9830, pickRoot, 3 * 0x10000,
						10 * 0x10000, 10 * 0x10000, pickRoot, 0,
						0, 10 * 0x10000);
				}
				return;
			case 7:
				events.body.rotate(22 * elapsedTime, Vector3D.Z_AXIS);

				SceneSwitcher.update(lastTickTime, true);

				return;
			case 9:
				break;
			case 10:
				// Start destructing scene
				if (elapsed >= 0) {
					// Places a sprite and the board node at one fixed point before the unit begins
					// to fall.
					int x = 609157;
					int y = -394526;

					SpritePool.acquire(new Vector3D(x, y, 0));

					Unit.boardNode.setPosition(x, y, -0x4000);
					Unit.boardNode.setEnabled(true);
					subState = 11;
				}
				// fall through
			case 11:
				if (elapsed >= 0) {
					// Needs at least nine active units from wave 0. Example: a fall speed of 32
					// over a 100 ms step moves the unit down 3200.
					Unit.activeUnits[8].bodyNode.translate(0, 0, -fallSpeed * elapsedTime);
					// Grows by fallSpeed * elapsed / 1000 in integer division. Example: at 100 ms
					// steps, 32 becomes 35 and then 38.
					fallSpeed += (fallSpeed * elapsedTime) / 1000;
				}
				events.body.rotate(22 * elapsedTime, Vector3D.Z_AXIS);
				SceneSwitcher.update(lastTickTime, true);
				return;
			default:
				return;
			}

			// Shared ending for steps 1 and 9: spin the events body and update the camera.
			events.body.rotate(22 * elapsedTime, Vector3D.Z_AXIS);
			SceneSwitcher.update(lastTickTime, true);
			break;

		case 2:
			break;
		case 4:
			updatePlaying();
			break;
		case 5:
			updateScoreScreen();
			break;

		case 6:
			updateHud();
			break;

		case 9:
			showBanner();
			break;
		}
	}

	private void showBanner() {
		addMessage(StringTable.strings[186]);
	}

	/**
	 * Runs per step in this order: ship flight, world thinking, ship update, world motion and
	 * timers, collision scan and camera, then targeting, lights, units, particles and shake. The
	 * ship and world flags each switch their whole groups off independently.
	 */
	private void updatePlaying() {
		if (Flags.shipEnabled) {
			ship.updateFlight(lastTickTime);
		}

		if (Flags.worldEnabled) {
			Seeker.updateAll();
			events.think(lastTickTime);

			if (Flags.spidersEnabled) {
				Tower.tickAllBy(lastTickTime);
			}
		}

		if (Flags.shipEnabled) {
			ship.update();
		}

		if (Flags.worldEnabled) {

			events.move();
			if (Flags.spidersEnabled) {
				Tower.tickAll();
			}

			Forces.advanceTimers();
			Seeker.updateAllSeeking();
			TaskNode.tickAll();
			ActorPool.update();
		}

		if (Flags.shipEnabled) {
			if (Flags.collisionsEnabled) {
				ship.scanForTargets();
			}

			SceneSwitcher.update(lastTickTime, false);
		}

		if (Flags.worldEnabled) {

			ship.findTarget();
			ship.updateLights();

			Unit.updateMoving();

			ParticleSystem.update();
			NodeOps.update();

			// Camera shake for a few steps
			if (shaking && (shakeCount < 5)) {
				shakeCount = shakeCount + 1;

				Skeleton skeleton = Renderer3D.getCamera();
				// Flips camera y between 262 and -262 on each of up to five steps after shaking is
				// set. Example: from 0 it goes 262, -262, 262, -262, 262.
				skeleton.setPosition(skeleton.xCoord, skeleton.yCoord > 0 ? -262 : 262, skeleton.zCoord);
			} else {
				// Also runs on every step without shaking, so the camera is reset each step.
				shaking = false;
				Renderer3D.getCamera().reset();
				shakeCount = 0;
			}
		}

	}

	/**
	 * SceneSwitcher is initialized first and the module pools last. The events object must exist
	 * before the ship and towers are built, because later steps read them.
	 */
	private void initScene() {
		SceneSwitcher.init();

		// The ground mesh; a ray that hits it finds this object, of type 9, as its user data
		ground = new GameObject();
		ground.rootNode = GameObject.loadNode(801439591);
		ground.modelNode = GameObject.loadNode(82359228);
		ground.bodyNode = ground.rootNode;

		ground.type = 9;
		ground.engaged = true;
		ground.triggerAt = 10;

		ground.rootNode.setUserData(ground);
		ground.modelNode.node.setPickingEnable(true);

		GameObject.loadNode(956683740).reset();

		tintLayer = GameObject.loadEffect(486571394);

		pickRoot = GameObject.loadNode(522587883);
		pickRoot.reset();
		slotRoot = GameObject.loadNode(409057085);
		slotRoot.reset();

		events = new Events();

		ship = new PlayerShip(Config.shipIds[0], Config.shipIds[1], Config.shipIds[2], Config.shipIds[3]);
		ship.mainNode.zCoord = 4587;

		armedIndicator = GameObject.loadNode(830172572);
		armedLockIndicator = GameObject.loadNode(352300915);

		unarmedIndicator = GameObject.loadNode(1037406622);
		unarmedLockIndicator = GameObject.loadNode(467775603);

		armedIndicator.setPosition(0, 157286, 0);
		armedLockIndicator.setPosition(0, 157286, 0);

		unarmedIndicator.setPosition(0, 157286, 0);
		unarmedLockIndicator.setPosition(0, 157286, 0);

		Seeker.init();
		Unit.loadModels();
		PlayerShip.loadAssets();
		Forces.init();
		SpritePool.initPool();
		ObjectPool.initPool();
		ParticleSystem.init();
		NodeOps.init();
		TaskNode.loadAll();
		ActorPool.init();
		Tower.createAll();
	}

	/**
	 * Clears units, pools, particles, towers and seekers, and resets the ship and events. Callers
	 * then set the tint and relaunch the ship.
	 */
	private void resetModules() {
		Unit.clearActive();
		ship.resetState();

		SpritePool.releaseAll();
		ObjectPool.resetPool();
		ParticleSystem.clearAll();
		NodeOps.reset();
		TaskNode.releaseAll();
		ActorPool.clear();
		Forces.stopAll();
		Tower.resetAll();
		Seeker.releaseAll();
		events.reset();
	}

	/**
	 * Blanks the bar and empties the queue. titlePending is left as it is, so the title still
	 * waits for the 2 s rule.
	 */
	void clearMessages() {
		MenuScreen.drawHud(messageGraphics, true);
		messages.removeAllElements();
	}

	public synchronized void onEvent(AnimationTrack track) {
		// Only the finale track is handled. It replays while SceneSwitcher has another entry;
		// otherwise it shows the pick root and tint layer again and closes the finale.
		if (track == finaleTrack) {
			if (SceneSwitcher.nextFrame()) {
				track.setFixedPosition(0);
				track.start();
				// Each repeat also raises the shown finale figure by 10000.
				bonusTarget = bonusTarget + 10000;
			} else {
				track.stop();
				track.setFixedPosition(0);
				finaleNode.setEnabled(false);
				pickRoot.setEnabled(true);
				tintLayer.setEnabled(true);

				closeFinale();
			}
		}
	}

	/**
	 * Id 20 continues the score tally, 21 ends the bonus flight by starting the next game, 22 to
	 * 25 advance the attract sequence, and 26 opens main menu 50. All except a tally step that
	 * found a unit clear activePriority.
	 */
	public void onSelect(int commandId) {
		if (commandId == 20) {
			if (!spawnNextTarget()) {
				SceneSwitcher.shotScene.stop();
				SceneSwitcher.activePriority = 0;
				advanceLevel();
			}
		} else if (commandId == 21) {
			clearSoftKey(cmdOk);
			setSoftKey(cmdBack);
			SceneSwitcher.shotScene.stop();
			SceneSwitcher.activePriority = 0;
			startGame();
		} else if (commandId == 22) {
			// Step 8 has no text card, so drawFrame renders the 3D scene behind the opening menu.
			SceneSwitcher.activePriority = 0;
			subState = 8;
			onSelect(26);
		} else if (commandId == 23) {
			SceneSwitcher.activePriority = 0;
			subState = 2;
			stateStartTime = lastTickTime;
		} else if (commandId == 24) {
			SceneSwitcher.activePriority = 0;
			subState = 4;
			stateStartTime = lastTickTime;
		} else if (commandId == 25) {
			SceneSwitcher.activePriority = 0;
			subState = 6;
			stateStartTime = lastTickTime;
		} else if (commandId == 26) {
			SceneSwitcher.activePriority = 0;
			MenuScreen.showMenu(50, true);
		}
	}

	/**
	 * Menu works only during the attract sequence. Back opens menu 50 with false, while the
	 * attract path uses true. OK moves the tutorial on, skips the rest of the tally, or ends the
	 * bonus flight.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		if (c == cmdMenu) {
			if (state == 1) {
				clearSoftKey(cmdMenu);
				onSelect(26);
			}
		} else if (c == cmdBack) {
			MenuScreen.showMenu(50, false);
		} else if (c == cmdOk) {

			// If advanceIntro starts a round, state becomes 4 and the checks below do nothing.
			if (state == 9) {
				advanceIntro();
			}

			if (state == 5) {
				advanceLevel();
			} else if (state == 6) {
				onSelect(21);
			}
		} else if (c == cmdSkip) {
			if (state == 9) {
				resumeOrRestart();
			}
		}
	}

	/**
	 * Clearing shown stops game updates in run(). Music stops and settings are saved only when the
	 * hide does not come from setMode.
	 */
	public void hideNotify() {
		shown = false;
		if (!suspendingNotify) {
			MenuScreen.musicAllowed = false;
			MenuScreen.stopDialogScroll(0);
			MenuScreen.stopMusic();
			SettingsStore.save();
		}
	}

	/**
	 * Setting shown resumes game updates in run().
	 */
	public void showNotify() {
		shown = true;

		// Releases codes 2, 5, 1 and 6 so that a key held when the canvas was hidden does not stay
		// pressed for the ship.
		keyReleased(2);
		keyReleased(5);
		keyReleased(1);
		keyReleased(6);

		if ((mode == 1) && (state == 4)) {
			boolean musicAllowed = MenuScreen.musicAllowed;
			// While playing, this press runs the game's key handling again after the canvas
			// reappears. musicAllowed is saved and restored because keyPressed always sets it, and
			// this press does not come from the user.
			keyPressed(-6);
			MenuScreen.musicAllowed = musicAllowed;
		}
	}

	/**
	 * True only while the canvas is visible and a round is being played.
	 */
	boolean isPlayingActive() {
		return shown && (state == 4);
	}

	public void startLoop() {
		new Thread(this).start();
	}

	/**
	 * Draws nothing while the splash flag is set or in state 0. A Throwable during drawing shows
	 * an error and ends the application.
	 */
	public void drawFrame(Graphics g) {
		if (SplashCanvas.splashDrawn) {
			return;
		}

		try {
			switch (state) {
			case 0:
				return;
			case 1:
				// Steps 0, 2, 4 and 6 draw only text cards. Every branch of this switch returns,
				// so control never falls into case 9.
				switch (subState) {
					case 0:
						drawCenteredText(g, StringTable.strings[130]);
						return;
					case 2:
						drawCenteredText(g, StringTable.strings[131]);
						return;
					case 4:
						drawCenteredText(g, StringTable.strings[132]);
						return;
					case 6:
						drawCenteredText(g, StringTable.strings[133]);
						return;
					default:
						Renderer3D.render(g);
						// Step 7 draws the logo over the scene, with four credit lines one
						// title-font height apart above the screen bottom. Example: with a height
						// of 16 they start at y 137, 153, 169 and 185.
						if (subState == 7) {
							g.drawImage(logoImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);

							g.setFont(App.commandFont);
							g.setColor(0xffffff);
							TextRenderer.drawText(g, "Independence Day", 88, 209 - App.titleFont.getHeight() * 9 / 2, Graphics.HCENTER | Graphics.TOP);
							TextRenderer.drawText(g, "(TM) & \u00a9 2004 Northwind", 88, 209 - App.titleFont.getHeight() * 7 / 2, Graphics.HCENTER | Graphics.TOP);
							TextRenderer.drawText(g, "Studio Pictures Ltd.", 88, 209 - App.titleFont.getHeight() * 5 / 2, Graphics.HCENTER | Graphics.TOP);
							TextRenderer.drawText(g, "All rights reserved.", 88, 209 - App.titleFont.getHeight() * 3 / 2, Graphics.HCENTER | Graphics.TOP);
						}
						return;
				}
			// Tutorial: the scene, soft keys and HUD, plus the text for the current introStep
			// page.
			case 9:
				Renderer3D.render(g);
				paintSoftKeys(g);

				if (Flags.hudEnabled) {
					drawState(g);
				}
				if (introStep == 0)
					drawTextAt(g, "Destroy spider guns\nto collect extra missiles", 3);
				if (introStep == 1)
					drawTextAt(g, "Use multiple missile\natacks to destroy\nmothership", 90);
				if (introStep == 2)
					drawTextAt(g, "You ready to start\nrookie ?", 50);
				break;
			default:
				Renderer3D.render(g);

				if (Flags.hudEnabled) {
					drawState(g);
				}

				// Frame rate, measured over 10 frames
				if (Flags.showFps) {
					drawIntValue(fpsValue, g, 4, 16, 20, 1);
					// Samples every 10 frames, so the rate is 10 * 1000 divided by the ms taken.
					// Example: 10 frames in 500 ms shows 20.
					if (++fpsFrameCount == 10) {
						int now = (int) System.currentTimeMillis();
						fpsFrameCount = 0;
						fpsValue = 10000 / (now - lastFpsTime);
						lastFpsTime = now;
					}
				}
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			App.showError("GameEngine.paint()");
			App.instance.destroyApp(false);
		}
	}

	public static void setMode(int newMode) {
		suspendingNotify = false;

		if (newMode == 1) {
			if (instance != null && mode != 1) {
				instance.showNotify();
			}
		} else {
			if (instance != null) {
				suspendingNotify = true;
				instance.hideNotify();
				suspendingNotify = false;
			}
		}

		// mode is assigned only after the notify call, so showNotify still sees the previous mode.
		// A game screen that is already shown is not shown again: its synthetic key press would
		// open the pause menu over a round that has just started.
		mode = newMode;
	}
}
