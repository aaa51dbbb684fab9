/*
 * One saved-game slot: stage, level score, score, lives and difficulty, stored as five ints in a
 * fixed order, plus a localized description. A stage of -1 marks the slot empty.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StageState {

	int previousIndex;
	
	int stage;
	
	int levelScore;

	int score;
	
	int lives;
	
	int difficulty;
	
	/**
	 * Filled from StringTable when the class first loads, so strings must already be loaded by
	 * then.
	 */
	static String[] labels;
	
	static {
		labels = new String[] { StringTable.strings[52], StringTable.strings[53], StringTable.strings[54] };
	}
	
	public StageState() {
		previousIndex = -1;
		stage = -1;
		levelScore = -1;
		score = 0;
		lives = 0;
		difficulty = 0;
	}
	
	/**
	 * read must use this same order; previousIndex is not stored.
	 */
	void write(DataOutputStream output) throws IOException {
		output.writeInt(stage);
		output.writeInt(levelScore);
		output.writeInt(score);
		output.writeInt(lives);
		output.writeInt(difficulty);
	}
	
	void read(DataInputStream input) throws IOException {
		stage = input.readInt();
		levelScore = input.readInt();
		score = input.readInt();
		lives = input.readInt();
		difficulty = input.readInt();
	}
	
	public String toString() {
		if (stage == -1) {
			return new String(StringTable.strings[182]);
		} else {
			// Shows stage + 2 as the number and levelNames[stage + 1] as the name, so stage 0
			// prints 2 with levelNames[1].
			return new String(StringTable.strings[103] + (stage + 2) + '\n' + MenuLabels.levelNames[stage + 1] + StringTable.strings[104] + MenuScreen.difficultyNames[difficulty] + StringTable.strings[105] + score + StringTable.strings[106] + lives);
		}
	}
	
}
