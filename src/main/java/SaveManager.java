/*
 * Persists game progress in record 1 of the "save" record store through a single static
 * StageState. initialize creates a fresh state and tries to read the save into it. saveProgress
 * copies Progress fields into that state and writes it, and loadProgress reads it back and copies
 * it into Progress. hasProgress and describe read the same state, which starts null, so initialize
 * or a save must run before them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveManager {
	private static StageState state;

	static String describe() {
		return state.toString();
	}

	public static boolean hasProgress() {
		return state.stage >= 0;
	}

	static void initialize() {
		state = new StageState();
		readSave();
	}

	private static boolean readSave() {
		try {
			// The store is opened without creating it, so a missing store throws
			// RecordStoreException and the method reports false.
			RecordStore store = RecordStore.openRecordStore("save", false);
			try {
				byte record[] = store.getRecord(1);
				// A null record is sent down the same failure path as a store error.
				if (record == null)
					throw new RecordStoreException();
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream dataStream = new DataInputStream(byteStream);
				try {
					state.read(dataStream);
				} finally {
					dataStream.close();
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean writeSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			try {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				try {
					state.write(dataStream);
				} finally {
					dataStream.close();
				}
				byte data[] = byteStream.toByteArray();
				// The first write adds the record, which is id 1 in a new store. Later writes
				// overwrite record 1, which is the only record readSave reads.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * With replayLevel set, the previous level is stored with the current score, so a load
	 * replays this level; for example, level 3 saves stage 2. Otherwise levelScore is stored as -1.
	 */
	public static boolean saveProgress(boolean replayLevel) {
		// saveProgress may run before initialize, so the state is created when it is first needed.
		if (state == null)
			state = new StageState();
		state.stage = Progress.level;
		if (replayLevel) {
			state.stage--;
			state.levelScore = Progress.score;
		} else {
			state.levelScore = -1;
		}
		state.difficulty = Progress.difficulty;
		state.lives = Progress.lives;
		state.score = Progress.totalScore;
		return writeSave();
	}

	public static boolean loadProgress() {
		if (readSave()) {
			// A stored stage below zero counts as no progress. For example, saving with
			// replayLevel at level 0 stores stage -1.
			if (state.stage < 0)
				return false;
			Progress.level = state.stage;
			Progress.score = state.levelScore;
			Progress.difficulty = state.difficulty;
			Progress.lives = state.lives;
			Progress.totalScore = state.score;
			return true;
		} else {
			// After a failed read, the state is replaced so that a partly filled state does not
			// carry into hasProgress or later saves.
			state = new StageState();
			return false;
		}
	}
}
