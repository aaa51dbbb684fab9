/**
 * Holds process-wide boolean switches as mutable static fields with no accessors. Every switch
 * starts true except debugMode, which starts false.
 */
class Flags
{
	static boolean debugMode = false;
	static boolean musicOn = true;
	static boolean soundOn = true;
	static boolean vibrateOn = true;
	static boolean tutorialOn = true;
	static boolean hintsOn = true;
	static boolean shadowsOn = true;
	static boolean picksEnabled = true;
	static boolean showFps = true;
	static boolean markersEnabled = true;
	static boolean hudEnabled = true;
	static boolean shipEnabled = true;
	static boolean worldEnabled = true;
	static boolean spidersEnabled = true;
	static boolean collisionsEnabled = true;
}
