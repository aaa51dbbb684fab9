class Progress {
	
	static int level;
	static int score;
	static int lives;
	static int difficulty;
	static int roundScore;
	static int pendingUnits;
	static int kills;
	static int wave;
	static int totalScore;
	static int unitScore;
	
	private static final int[] scoreScales = new int[3];
	
	// 16.16 fixed-point multipliers: 1.0, 1.5 and 2.0
	static {
		scoreScales[0] = 65536;
		scoreScales[1] = 98304;
		scoreScales[2] = 131072;
	}
	
	/**
	 * difficulty must be 0, 1 or 2. At difficulty 1, 200 becomes 200 * 98304 in 16.16, which is
	 * 300.
	 */
	static final int scaleScore(int points) {
		return FixedMath.toInt(points * scoreScales[difficulty]);
	}

	static final void reset() {
		roundScore = score = level = wave = totalScore = kills = 0;
		lives = 4;
	}

	/**
	 * Unlike reset, this keeps totalScore and lives from one level to the next.
	 */
	static final void nextLevel() {
		score = roundScore = wave = kills = 0;
		level++;
	}
}
