class Progress {
	
	static int frameCount;
	static int score;
	static int speedLevel;
	static int difficulty;
	static int comboCount;
	static int pendingUnits;
	static int kills;
	static int steps;
	static int coins;
	static int unitScore;
	
	private static final int[] speedScales = new int[3];
	
	// 16.16 fixed-point multipliers: 1.0, 1.5 and 2.0
	static {
		speedScales[0] = 65536;
		speedScales[1] = 98304;
		speedScales[2] = 131072;
	}
	
	/**
	 * difficulty must be 0, 1 or 2. At difficulty 1, 200 becomes 200 * 98304 in 16.16, which is
	 * 300.
	 */
	static final int scaleSpeed(int i) {
		return FixedMath.toInt(i * speedScales[difficulty]);
	}

	static final void reset() {
		comboCount = score = frameCount = steps = coins = kills = 0;
		speedLevel = 4;
	}

	/**
	 * Unlike reset, this keeps coins and speedLevel from one frame to the next.
	 */
	static final void advanceFrame() {
		score = comboCount = steps = kills = 0;
		frameCount++;
	}
}
