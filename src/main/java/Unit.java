/*
 * Keeps per-tier pools of units, lays a wave of them out on a 12-column grid of slots, and moves
 * each unit through its states: 0 while standing and claimable by a Tower, 1 once charged and
 * sinking, and 2 when retired. spawnWave fills activeUnits from Config.spawnTable. updateMoving
 * runs the charge check through isCharged, drops stale tower claims, and sinks moving units until
 * they retire. When the last pending unit finishes with lives left, finishTurn resets the towers
 * and the ship and starts a scene switch. That switch calls back onSelect, which relaunches the
 * ship and finally adds the round score.
 */
import java.util.Stack;
import java.util.Vector;

public class Unit extends GameObject implements SelectionListener {
	/**
	 * Points per tier, scaled by difficulty in totalScore. For example, tier 1 at difficulty 1
	 * gives 750 × 1.5 = 1125.
	 */
	static final int scoreByTier[] = { 1000, 750, 500, 250, 250, 250, 250, 250, 0 };
	int state;
	int tier;
	/**
	 * Grid index set by spawnWave, or -1 while pooled.
	 */
	int slot;
	static Unit activeUnits[];
	Tower tower;
	/**
	 * One stack of idle units per tier. loadModels puts five units on each.
	 */
	private static final Stack pool[] = { new Stack(), new Stack(), new Stack(), new Stack(), new Stack(), new Stack() };
	/**
	 * Holds 144 slot nodes, 12 per row, placed by loadModels.
	 */
	private static SceneNode paths[];
	/**
	 * Lists the units in state 1 that updateMoving sinks each frame.
	 */
	private static final Vector movingUnits = new Vector();
	private SceneNode node;
	SceneNode buildingBody;
	static SceneNode boardNode;
	private int idleTicks;
	private int baseZ;
	/**
	 * Starts at 327 in startMoving and grows by a tenth each frame.
	 */
	private int sinkSpeed;
	private static final Vector3D tempPos = new Vector3D();
	/**
	 * Height of the body's top, clamped at 0 by syncPosition and lowered by applyDamage.
	 */
	int hp;
	int posX;
	int posY;
	int posZ;
	private static final Vector3D scratchA = new Vector3D();
	private static final Vector3D scratchB = new Vector3D();
	private static final Vector3D scratchC = new Vector3D();

	static void clearActive() {
		boardNode.setEnabled(false);
		// Every active unit is recycled, including those already in state 2.
		if (activeUnits != null) {
			for (int i = 0; i < activeUnits.length; i++)
				activeUnits[i].recycle();
			activeUnits = null;
		}
	}

	static int totalScore() {
		// Counts only units still standing in state 0. activeUnits must be set, since a null array
		// is not checked here.
		int k = 0;
		for (int i = 0; i < activeUnits.length; i++)
			if (activeUnits[i].state == 0)
				k += Progress.scaleScore(scoreByTier[activeUnits[i].tier]);
		return k;
	}

	static void loadModels() {
		paths = new SceneNode[144];
		SceneNode pathNode = GameObject.loadNode(409057085);
		pathNode.reset();
		pathNode = pathNode.getChild(0);
		paths[0] = pathNode;
		// slots form a grid of 12 columns
		for (int i = 1; i < paths.length; i++) {
			SceneNode copy = pathNode.duplicate();
			Vector3D offset = copy.getOffset();
			// Slot i sits at column i % 12 and row i / 12. Slot 13, for example, is column 1, row
			// 1, offset -3.7404 in x and +3.798 in y from slot 0, in 16.16 units.
			float column = i % 12;
			offset.xCoord -= (3.7404F * column * 65536F);
			float row = i / 12;
			offset.yCoord += (row * 3.798F * 65536F);
			copy.copyPosition(offset);
			paths[i] = copy;
		}
		SceneNode unitRoot = GameObject.loadNode(518251451);
		// Child j of unitRoot supplies tier j. One model plus four duplicates make five units per
		// tier.
		for (int j = 0; j < unitRoot.getChildCount(); j++) {
			SceneNode tierNode = unitRoot.getChild(j);
			tierNode.reset();
			SceneNode model = tierNode.getChild(0);
			pool[j].push(new Unit(model, j));
			for (int k = 1; k < 5; k++)
				pool[j].push(new Unit(model.duplicate(), j));

		}

		boardNode = GameObject.loadNode(259905667);
		boardNode.setEnabled(false);
	}

	private void returnToPool() {
		// Retires the unit: state 2, board and body hidden. The unit is not pushed back onto pool;
		// recycle does that when clearActive runs.
		movingUnits.removeElement(this);
		state = 2;
		boardNode.setEnabled(false);
		buildingBody.setEnabled(false);
	}

	static void retireArrived() {
		// Retires every unit still sinking at once, without waiting for its sink to finish.
		for (int i = 0; i < activeUnits.length; i++)
			if (activeUnits[i].state == 1)
				activeUnits[i].returnToPool();

	}

	boolean claimBy(Tower claimant) {
		// Only one tower can hold a unit, and only while the unit is in state 0. updateMoving
		// clears the claim once that tower disengages.
		if (state == 0 && tower == null) {
			tower = claimant;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This puts the body back at baseZ, undoing any sinking from applyDamage.
	 */
	void recycle() {
		// Resets the unit to state 0, restores its body height and slot, and pushes it onto its
		// tier's pool.
		state = 0;
		movingUnits.removeElement(this);
		buildingBody.setPosition(0, 0, baseZ);
		tower = null;
		slot = -1;
		hideBody();
		buildingBody.setEnabled(true);
		node.setEnabled(false);
		super.bodyNode = buildingBody;
		super.progress = 0;
		pool[tier].push(this);
	}

	private Unit(SceneNode model, int tierIndex) {
		node = model;
		super.rootNode = model;
		buildingBody = super.bodyNode = node.getChild(0);
		// The unit is stored as user data on the body's first child, so code holding that node can
		// reach the unit.
		buildingBody.getChild(0).setUserData(this);
		state = 0;
		tier = tierIndex;
		super.triggerAt = 300;
		super.crashDamage = 10;
		node.setEnabled(false);
		hideBody();
		buildingBody.setEnabled(true);
		super.type = 1;
		// Records the body's starting height so that recycle can undo the sinking.
		baseZ = buildingBody.zCoord;
	}

	public void addTicks(int amount, int hitType) {
		// Hits count toward charge only while the unit is standing in state 0.
		if (state == 0)
			super.addTicks(amount, hitType);
	}

	/**
	 * Returns the shared tempPos, so the next call or startMoving overwrites the result.
	 * Tower.updateState also changes its zCoord.
	 */
	public Vector3D drawPosition() {
		tempPos.xCoord = posX;
		tempPos.yCoord = posY;
		tempPos.zCoord = posZ;
		return tempPos;
	}

	private void syncPosition() {
		Vector3D point = super.bodyNode.findTopVertex();
		point.zCoord += super.bodyNode.zCoord;
		super.bodyNode.getParent().toSpace(point, 4);
		// The top vertex is taken into the parent's space. A negative height becomes 0, so -5
		// gives hp 0.
		hp = point.zCoord <= 0 ? 0 : point.zCoord;
		point = tempPos.setComponents(0, 0, 0);
		// The node's origin, converted by toSpace, is cached as the position used by drawPosition
		// and startMoving.
		node.toSpace(point, 4);
		posX = tempPos.xCoord;
		posY = tempPos.yCoord;
		posZ = tempPos.zCoord;
	}

	private boolean applyDamage(int amount) {
		// Returns true once hp reaches 0. For example, hp 1000 with amount 327 leaves 673 and
		// returns false.
		super.bodyNode.translate(0, 0, -amount);
		posY -= amount;
		if ((hp -= amount) <= 0) {
			hp = 0;
			return true;
		} else {
			return false;
		}
	}

	private void hideBody() {        
		// A unit in state 3 keeps its body visible, while every other state hides it.
		if (state != 3)
			buildingBody.setEnabled(false);
	}

	public void finishTurn() {
		// Each call lowers pendingUnits, which spawnWave set to the wave size. Only the call that
		// brings it to 0, and only with lives left, ends the round. The scene switch calls back
		// onSelect with event 12.
		if (--Progress.pendingUnits == 0 && Progress.lives != 0) {
			Tower.resetAll();
			App.gameScreen.ship.resetState();
			GameEngine.events.paused = true;
			SceneSwitcher.emitIfPriority((int) System.currentTimeMillis(), 220, super.bodyNode, scratchA.setComponents(196608, 196608, hp + 196608),
					super.bodyNode, scratchB.setComponents(0, 0, hp), 0, 0, 19660, 655, 5000, this, 12);
		}
		// startMoving takes the unit out of state 0, so isCharged calls this at most once for each
		// spawn of the unit.
		if (state == 0) {
			tower = null;
			startMoving();
		}
	}

	private void startMoving() {
		// The board goes under the unit, and a sprite and an object are acquired at its ground
		// position before the unit joins movingUnits in state 1.
		boardNode.setPosition(posX, posY, -16384);
		boardNode.setEnabled(true);
		tempPos.xCoord = posX;
		tempPos.yCoord = posY;
		tempPos.zCoord = 0;
		SpritePool.acquire(tempPos);
		ObjectPool.acquire(tempPos);
		sinkSpeed = 327;
		movingUnits.addElement(this);
		state = 1;
		idleTicks = 0;
	}

	static void spawnWave(int stage, int waveIndex) {
		// The previous wave is recycled first, so its units are back in the pools before this wave
		// draws from them.
		clearActive();
		Stack stack = new Stack();
		int[] wave = Config.spawnTable[stage][waveIndex];
		for (int idx = 0; idx < wave.length; idx++) {
			// table values count tiers down from 6
			int stackIdx = 6 - wave[idx];
			// Values outside 1-6, or a tier whose pool is empty, leave that slot unfilled. Value 6
			// takes from pool 0, while values 0 and 7 are skipped.
			if (stackIdx < 0 || stackIdx >= pool.length) {
				continue;
			}
			if (pool[stackIdx].isEmpty()) {
				continue;
			}
			Unit unit = (Unit) pool[stackIdx].pop();
			// The table position is also the grid slot, so a wave row can have at most 144
			// entries.
			unit.node.copyPosition(paths[idx]);
			unit.node.setOrientationFrom(paths[idx]);
			unit.syncPosition();
			unit.node.setEnabled(true);
			unit.state = 0;
			unit.slot = idx;
			stack.push(unit);
		}
		stack.trimToSize();
		int k = stack.size();
		activeUnits = new Unit[k];
		for (int index = 0; index < k; index++)
			activeUnits[index] = (Unit) stack.elementAt(index);

		stack = null;
		// Every unit placed here must finish before finishTurn can end the round.
		Progress.pendingUnits = activeUnits.length;
	}

	/**
	 * centre is the centre slot and radius the radius, checked on raw slot numbers, so near an edge
	 * the range continues into the next row. For centre=13 and radius=1 it covers slots 0-2, 12-14
	 * and 24-26.
	 */
	static void markInRange(int centre, int radius) {
		for (int k = 0; k < activeUnits.length; k++)
			if (activeUnits[k].state == 0) {
				int unitSlot = activeUnits[k].slot;
				int row = -radius;
				while (row <= radius) {
					if (unitSlot >= centre + row * 12 - radius && unitSlot <= centre + row * 12 + radius) {
						// A progress of 10000 is far above triggerAt 300, so every marked unit
						// finishes on the next isCharged.
						activeUnits[k].progress = 10000;
						break;
					}
					row++;
				}
			}

	}

	static void markAllTargets(int i) {
		for (int j = 0; j < activeUnits.length; j++)
			if (activeUnits[j].state == 0)
				activeUnits[j].progress = 10000;
	}

	public static void updateMoving() {
		for (int i = 0; i < activeUnits.length; i++) {
			Unit unit;
			if ((unit = activeUnits[i]).state != 3) {
				// Called for its side effect: a charged standing unit runs finishTurn here.
				unit.isCharged();
				// The claim is dropped once its tower disengages, so another tower can claim the
				// unit.
				if (unit.tower != null && !unit.tower.engaged)
					unit.tower = null;
			}
		}

		if (!movingUnits.isEmpty())
			// Walked from the end, so a mover that leaves the list skips none that follow it.
			for (int j = movingUnits.size() - 1; j >= 0; j--) {
				Unit mover = (Unit) movingUnits.elementAt(j);
				// Sinking speeds up by a tenth each frame with integer division: 327, 359, 394 and
				// so on.
				mover.sinkSpeed += mover.sinkSpeed / 10;
				if (mover.applyDamage(mover.sinkSpeed))
					mover.idleTicks = 400;
				if (++mover.idleTicks >= 300)
					mover.returnToPool();
			}

	}

	public boolean isCharged() {
		// Returns true for every standing unit, charged or not, and false otherwise. The charge
		// test only decides whether finishTurn runs.
		if (state != 0)
			return false;
		if (super.progress >= super.triggerAt)
			finishTurn();
		return true;
	}

	public void onSelect(int event) {
		// Event 12 comes from finishTurn's scene switch. It relaunches the ship from launchPoint,
		// shows the messages, pauses the ship, and starts a second switch that answers with event
		// 24.
		if (event == 12) {
			PlayerShip.launchPoint.toSpace(scratchC.setComponents(0, 0, 0), 4);
			App.gameScreen.ship.launch(scratchC, 3932, 13107);
			App.gameScreen.addMessage(StringTable.strings[0]);
			App.gameScreen.addMessage(StringTable.strings[1]);
			App.gameScreen.addMessage(new StringBuffer().append(StringTable.strings[2]).append(" ").append(PlayerShip.callSign).toString());
			App.gameScreen.ship.paused = true;
			PlayerShip.inMenu = true;
			Vector3D pos = App.gameScreen.ship.getPosition();
			// The second switch is aimed half a unit off in x and y and one unit above the ship,
			// in 16.16.
			pos.xCoord += 32768;
			pos.yCoord += 32768;
			pos.zCoord += 65536;
			SceneSwitcher.emitIfPriority((int) System.currentTimeMillis(), 220, pos, 10000, this, 24);
		} else if (event == 24 && Progress.pendingUnits <= 0 && Progress.lives != 0) {
			Progress.roundScore = PlayerShip.spiderBonus;
			Progress.totalScore += Progress.roundScore;
			MenuLabels.cityLostText = new StringBuffer().append(MenuLabels.levelNames[Progress.level]).append(StringTable.strings[3]).append(Progress.totalScore).toString();
			MenuScreen.showDialog(207);
		}
	}
}
