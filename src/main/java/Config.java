/**
 * The scene id tables: user IDs of the objects that the game looks up in /scene.m3g. The ids
 * name objects of the placeholder scene (src/main/resources/scene.m3g).
 */
class Config
{
	/**
	 * Seven ids per spider gun, as Tower's constructor takes them: main node, body node (its -Z
	 * is the move direction), model node, aim node (child of the body, +Y is the barrel), muzzle
	 * mesh, impact mesh, and the deploy AnimationController on the main node.
	 */
	static final int[] towerTable = {
		1200000011, 1200000012, 1200000013, 1200000014, 1200000015, 1200000016, 1200000017,
		1200000021, 1200000022, 1200000023, 1200000024, 1200000025, 1200000026, 1200000027,
		1200000031, 1200000032, 1200000033, 1200000034, 1200000035, 1200000036, 1200000037,
		1200000041, 1200000042, 1200000043, 1200000044, 1200000045, 1200000046, 1200000047
	};

	/**
	 * Buildings per stage and wave (each stage plays one wave), one value per slot of the 12 x 12
	 * city grid (slot = row * 12 + column; columns run toward -x, rows toward +y). Values 1 to 6
	 * pick a building kind: 6 is tier 0, the tallest, and 1 is tier 5; 0 leaves the slot empty. A
	 * wave uses each kind at most five times, and only slots within 23 units of the centre, inside
	 * the ship's flight area (radius 25). Stage 1 holds the intro's buildings: slot 26 under the
	 * first spider gun, and slot 51 as the ninth building, the one that falls.
	 */
	static final int[][][] spawnTable = {
		{ // stage 1
			{ // wave 1: 15 buildings
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 6, 0, 0, 3, 0, 0, 5, 0, 0, 0,
				0, 0, 2, 0, 0, 4, 0, 1, 0, 3, 0, 0,
				0, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 5, 0, 0, 0, 0, 1, 0, 0,
				0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 0, 0, 4, 0, 0
			}
		},
		{ // stage 2
			{ // wave 1: 14 buildings
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0,
				0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0,
				0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0,
				0, 6, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
				6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 4,
				0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 4, 0, 4, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0
			}
		},
		{ // stage 3
			{ // wave 1: 16 buildings
				0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 5, 0, 0, 0, 0, 0, 6, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 1, 1, 0, 0, 0, 0, 0, 6, 0, 4, 0,
				0, 5, 0, 0, 2, 0, 0, 4, 0, 0, 0, 0,
				1, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 3, 0,
				0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0
			}
		},
		{ // stage 4
			{ // wave 1: 18 buildings
				0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0,
				0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 4, 3, 0, 2, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0,
				0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 0,
				0, 0, 0, 3, 2, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 5, 4, 0, 0, 0, 0, 1, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 4, 6, 0, 0, 0, 0, 4, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0
			}
		},
		{ // stage 5
			{ // wave 1: 20 buildings
				0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 1, 0, 0, 0, 0, 0, 6, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 6, 1, 6, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 3, 0,
				0, 0, 0, 0, 0, 6, 1, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 3, 0,
				0, 0, 5, 2, 0, 0, 0, 0, 2, 0, 0, 0,
				0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0
			}
		},
		{ // stage 6
			{ // wave 1: 22 buildings
				0, 0, 0, 0, 0, 5, 1, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0,
				0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 2, 1,
				0, 0, 4, 2, 0, 6, 0, 0, 6, 5, 0, 0,
				1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0,
				0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0,
				0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0
			}
		},
		{ // stage 7
			{ // wave 1: 24 buildings
				0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 2, 0, 0, 1, 0, 0, 0, 0,
				0, 0, 3, 0, 0, 2, 0, 0, 6, 0, 0, 0,
				0, 1, 3, 0, 0, 0, 3, 4, 0, 0, 0, 0,
				6, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0,
				0, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 0,
				0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0,
				0, 4, 6, 0, 0, 0, 0, 6, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 5, 6, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0
			}
		}
	};

	/**
	 * Pickup markers: the even entries are the marker nodes; the odd ones, their meshes, are not
	 * read.
	 */
	static final int[] spawnIds = {
		1300000011, 1300000012,
		1300000021, 1300000022,
		1300000031, 1300000032,
		1300000041, 1300000042
	};

	/** Building explosions: pairs of node and the AnimationController that animates it. */
	static final int[] spriteIds = {
		1400000011, 1400000012,
		1400000021, 1400000022,
		1400000031, 1400000032
	};

	/** Smoke after an explosion: pairs of node and the AnimationController that animates it. */
	static final int[] poolIds = {
		1500000011, 1500000012,
		1500000021, 1500000022,
		1500000031, 1500000032
	};

	/** The player's ship: body node, model node, frame node and hull mesh. */
	static final int[] shipIds = { 1600000001, 1600000002, 1600000003, 1600000004 };

	/**
	 * The ship's ray probes: nodes whose translations are ray origins in the model's space (left
	 * wing tip, left, nose, right, right wing tip).
	 */
	static final int[] modelIds = { 1600000011, 1600000012, 1600000013, 1600000014, 1600000015 };

	/**
	 * The mothership: root group, spinning body group, beam node, entry AnimationController (on
	 * the root) and hull mesh.
	 */
	static final int[] mothershipIds = { 1700000001, 1700000002, 1700000003, 1700000004, 1700000005 };

	/** The group whose children are the small explosion effects. */
	static final int[] effectIds = { 1800000001 };
}
