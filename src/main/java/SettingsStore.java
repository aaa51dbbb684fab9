/*
 * Holds control and option settings in static fields and persists them to the "set" record store.
 * loadOrDefault reads the stored settings or falls back to the default key map. bindKeys then
 * reads the device key codes for the canvas game actions and pushes the mode settings into
 * PlayerShip. save pulls the modes back from PlayerShip, deletes the store, and writes a new store
 * holding one record. readState and writeState share one field order: stabilize, lock and thrust
 * modes, briefing, music, then the eight key codes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class SettingsStore {
	private static RecordStore store;
	private static String storeName = "set";
	public static int keyLeft;
	public static int keyRight;
	public static int keyUp;
	public static int keyDown;
	public static int keyAction;
	public static int keyMap[];
	public static int defaultKeyMap[];
	static int lockMode;
	static int thrustMode;
	static int stabilizeMode;
	static int musicOn;
	static int briefingOn;

	static {
		// Both maps hold eight entries, and readState and writeState loop over keyMap.length, so
		// the record layout depends on this size.
		keyMap = new int[8];
		defaultKeyMap = new int[8];
		lockMode = 1;
		thrustMode = 1;
		stabilizeMode = 0;
		musicOn = 1;
		briefingOn = 1;
		defaultKeyMap[0] = 50;
		defaultKeyMap[1] = 56;
		defaultKeyMap[2] = 54;
		defaultKeyMap[3] = 52;
		defaultKeyMap[4] = 49;
		defaultKeyMap[5] = 53;
		defaultKeyMap[6] = 51;
		defaultKeyMap[7] = 48;
	}

	static void loadOrDefault() {
		// Only keyMap is reset on failure. The mode and option fields keep any values readState
		// set before it failed, or their static initial values.
		if (!load())
			System.arraycopy(defaultKeyMap, 0, keyMap, 0, defaultKeyMap.length);
	}

	static void bindKeys(Canvas canvas) {
		// The arguments are the Canvas game-action constants LEFT, RIGHT, UP, DOWN and FIRE,
		// turned into this device's key codes.
		keyLeft = canvas.getKeyCode(2);
		keyRight = canvas.getKeyCode(5);
		keyUp = canvas.getKeyCode(1);
		keyDown = canvas.getKeyCode(6);
		keyAction = canvas.getKeyCode(8);
		// The stored fields go to the ship modes. save() reads them back with the same pairing,
		// so both places must change together.
		PlayerShip.thrustMode = thrustMode;
		PlayerShip.lockMode = lockMode;
		PlayerShip.stabilizeMode = stabilizeMode;
		// With briefingOn at 1, gameStarted stays false. Any other value sets it true.
		GameEngine.gameStarted = briefingOn != 1;
	}

	private static void readState(DataInputStream in) throws IOException {
		stabilizeMode = in.readInt();
		lockMode = in.readInt();
		thrustMode = in.readInt();
		briefingOn = in.readInt();
		musicOn = in.readInt();
		// Thirteen ints in all, 52 bytes: five settings followed by eight key codes.
		for (int i = 0; i < keyMap.length; i++)
			keyMap[i] = in.readInt();

	}

	static boolean load() {
		try {
			store = RecordStore.openRecordStore(storeName, false);
		} catch (Exception e) {
			return false;
		}
		if (store == null)
			return false;
		try {
			// An empty store counts as no settings, and the store is closed before returning.
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}
			// the most recently added record holds the settings
			int recordId = store.getNextRecordID();
			// getNextRecordID is one past the last id handed out. Because save recreates the store
			// with one record, it returns 2 and record 1 is read.
			if (recordId > 0)
				recordId--;
			byte record[] = store.getRecord(recordId);
			if (record == null)
				return false;
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(byteStream);
			// A record shorter than 52 bytes throws an IOException here, which the outer catch
			// turns into a failed load.
			readState(dataStream);
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void writeState(DataOutputStream out) throws IOException {
		out.writeInt(stabilizeMode);
		out.writeInt(lockMode);
		out.writeInt(thrustMode);
		out.writeInt(briefingOn);
		out.writeInt(musicOn);
		for (int i = 0; i < keyMap.length; i++) {
			out.writeInt(keyMap[i]);
		}

	}

	static boolean save() {
		// The ship modes are copied back first, so the record keeps any changes made during play.
		thrustMode = PlayerShip.thrustMode;
		lockMode = PlayerShip.lockMode;
		stabilizeMode = PlayerShip.stabilizeMode;
		try {
			// Deleting first makes every save leave exactly one record. A missing store on the
			// first save is ignored.
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			writeState(dataStream);
			byte data[] = byteStream.toByteArray();
			store.addRecord(data, 0, data.length);
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			return true;
		} catch (Exception e) {
			// On any failure while opening or writing, the method closes the store if it can and
			// returns false.
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		return false;
	}
}
