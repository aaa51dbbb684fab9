/*
 * Manages a fixed set of towers built from Config.towerTable and lent out from a free stack.
 * assignTarget pops a free tower and engages it on an unclaimed Unit. While phase is 0, stepIfIdle
 * runs updateState, which moves the tower onto the unit, orients it and plays the deploy track.
 * The track's onEvent callback advances the step until phase 1. In phase 1, tick aims and fires at
 * the player on alternate ticks until the tower is charged or its unit leaves state 0. destroy
 * then grants a reward for hit type 3, and release returns the tower to the free stack.
 */
import java.util.Stack;

public class Tower extends Positioned implements Listener {
	/**
	 * Holds the towers not currently engaged. release pushes onto it and assignTarget pops from
	 * it.
	 */
	private static Stack freeTowers = new Stack();
	/**
	 * Holds every tower created, whether free or engaged, for resetting and ticking them all.
	 */
	static Tower towers[];
	AnimationTrack deployTrack;
	private SceneNode bodyFrame;
	Unit target;
	int fireStep;
	PlayerShip targetPlayer;
	/**
	 * Fire cooldown: fireAt shoots only at 0 and sets it to 1, and tick counts it back round to 0.
	 */
	int shots;
	/**
	 * 2 while free, 0 while deploying, 1 once deployed and shooting.
	 */
	int phase;
	MeshNode muzzleEffect;
	MeshNode impactEffect;
	private final AppearanceLookup muzzleAppearance = GameObject.loadAppearance(373826148);
	private final AppearanceLookup impactAppearance = GameObject.loadAppearance(1072528441);
	/**
	 * Counts findTarget calls made while no player is tracked. The distance check runs on every
	 * fourth call.
	 */
	int retryCount;
	private static final Vector3D tmpDir = new Vector3D();
	private static final Vector3D tmpAim = new Vector3D();
	private static final Vector3D tmpOffset = new Vector3D();

	{
		fireStep = 0;
	}

	/**
	 * The seven ids come from one row of Config.towerTable. Each tower starts disabled and free in
	 * phase 2, needs 10 ticks to charge, and registers itself as the deploy track's listener and
	 * the effects' user data.
	 */
	private Tower(int mainId, int bodyId, int modelId, int aimId, int muzzleId, int impactId, int deployId) {
		super.modelNode = GameObject.loadNode(modelId);
		super.rootNode = super.modelNode;
		super.mainNode = GameObject.loadNode(mainId);
		bodyFrame = GameObject.loadNode(bodyId);
		aimNode = GameObject.loadNode(aimId);
		deployTrack = GameObject.loadTrack(deployId, super.mainNode);
		deployTrack.rewindOnStop = false;
		muzzleEffect = GameObject.loadEffect(muzzleId);
		muzzleEffect.setUserData(this);
		impactEffect = GameObject.loadEffect(impactId);
		impactEffect.setUserData(this);
		deployTrack.setListener(this);
		bodyFrame.resetPosition();
		super.bodyNode = bodyFrame;
		shots = 0;
		super.crashDamage = 1000;
		super.triggerAt = 10;
		fireStep = 0;
		phase = 2;
		super.engaged = false;
		targetPlayer = null;
		super.type = 6;
		super.mainNode.setEnabled(false);
	}

	public static boolean hasFree() {
		return !freeTowers.isEmpty();
	}

	static void createAll() {
		// the table holds seven ids per tower
		for (int i = 0; i < Config.towerTable.length; i += 7)
			freeTowers.push(new Tower(Config.towerTable[i], Config.towerTable[i + 1], Config.towerTable[i + 2], Config.towerTable[i + 3],
					Config.towerTable[i + 4], Config.towerTable[i + 5], Config.towerTable[i + 6]));

		// Every constructed tower is now both on the free stack and in towers.
		freeTowers.trimToSize();
		int j = freeTowers.size();

		towers = new Tower[j];
		for (int k = 0; k < j; k++)
			towers[k] = (Tower) freeTowers.elementAt(k);

	}

	public void setPosition(Vector3D pos) {
		super.mainNode.copyPosition(pos);
	}

	/**
	 * Only the top free tower is tried. If engage refuses, release resets it and pushes it back
	 * onto the stack.
	 */
	public static boolean assignTarget(Vector3D pos, Unit unit) {
		if (!freeTowers.isEmpty()) {
			Tower tower = (Tower) freeTowers.pop();
			if (tower.engage(pos, unit))
				return true;
			tower.release();
		}
		return false;
	}

	static void resetAll() {
		// The stack is cleared first because release pushes every tower. Without this, towers that
		// were already free would be on the stack twice.
		freeTowers.removeAllElements();
		for (int i = 0; i < towers.length; i++)
			towers[i].release();

	}

	/**
	 * Restores the constructor's idle state and pushes the tower onto the free stack. It does not
	 * check whether the tower is already there, so callers release only towers they popped or
	 * first clear the stack.
	 */
	private void release() {
		super.lastHitType = 0;
		fireStep = 0;
		super.progress = 0;
		phase = 2;
		super.engaged = false;
		targetPlayer = null;
		super.mainNode.setEnabled(false);
		deployTrack.stop();
		deployTrack.setFixedPosition(0);
		target = null;
		bodyFrame.resetPosition();
		super.mainNode.setEnabled(false);
		freeTowers.push(this);
	}

	private boolean engage(Vector3D pos, Unit unit) {
		// Fails with no side effects when this tower is engaged or claimBy refuses, which happens
		// when the unit is not in state 0 or another tower already holds it.
		if (!super.engaged && unit.claimBy(this)) {
			super.mainNode.copyPosition(super.position.set(pos));
			super.stepBudget = 5242;
			bodyFrame.resetPosition();
			target = unit;
			phase = 0;
			super.engaged = true;
			fireStep = 0;
			super.mainNode.setEnabled(true);
			GameObject.showMessage(StringTable.strings[108]);
			return true;
		} else {
			return false;
		}
	}

	public Vector3D getPosition() {
		return super.mainNode.getOffset();
	}

	public void addTicks(int amount, int hitType) {
		// Hits count toward charge only while engaged.
		if (super.engaged)
			super.addTicks(amount, hitType);
	}

	public void tick(int time) {
		if (super.engaged)
			if (!isCharged() && target.state == 0) {
				// The assignment inside the condition toggles visible only in phase 1, and the
				// branch runs when visible becomes true, so targeting happens on every second
				// tick.
				if (phase == 1 && (super.visible = !super.visible)) {
					// After a shot, shots counts 2, 3 and 4, then 5 wraps to 0. Four targeting
					// ticks therefore pass before fireAt can shoot again.
					if (shots != 0 && ++shots > 4)
						shots = 0;
					findTarget();
				}
			} else {
				destroy();
			}
	}

	private boolean aimAt(Vector3D point) {
		// point is taken into bodyFrame's space and the aim node's Y axis into its own, then
		// rotateLimited turns aimNode by at most 3932. findTarget fires only when rotateLimited's
		// result is within that same 3932.
		bodyFrame.toSpace(tmpDir.set(point), 5);
		aimNode.toSpace(tmpAim.set(Vector3D.Y_AXIS), 0);
		tmpAim.subtract(aimNode);
		return aimNode.rotateLimited(tmpAim, tmpDir.normalize(), 3932) <= 3932;
	}

	void findTarget() {
		// A squared distance under 0x200000 picks up the player.
		if (targetPlayer == null && ++retryCount == 4) {
			retryCount = 0;
			PlayerShip player = GameObject.getPlayer();
			if (super.mainNode.distanceSquared(player.mainNode) < 0x200000)
				targetPlayer = player;
		}
		if (targetPlayer != null) {
			int distSq = super.mainNode.distanceSquared(targetPlayer.mainNode);
			// The player stays tracked up to a squared distance of 0x400000, twice the pickup
			// bound. Beyond that it is dropped and has to be picked up again.
			if (distSq <= 0x400000) {
				// The argument to thrustOffset is sqrt(distSq) divided by 19660 in FixedMath, so
				// it grows with distance.
				Vector3D lead = targetPlayer.thrustOffset(FixedMath.div(FixedMath.sqrt(distSq), 19660));
				if (aimAt(lead))
					fireAt(lead);
			} else {
				targetPlayer = null;
			}
		}
	}

	private void fireAt(Vector3D point) {
		if (shots == 0) {
			shots++;
			// The shot starts 3276 along aimNode's Y axis, converted out of aimNode's space by
			// toSpace.
			tmpOffset.setComponents(0, 3276, 0);
			aimNode.toSpace(tmpOffset, 4);
			ActorPool.spawn(tmpOffset, point, this);
		}
	}

	/**
	 * Deploy sequence, run on every tickAll while phase is 0. Step 0 moves the tower onto the
	 * unit, step 1 resets the body orientation, step 2 plays the deploy track until onEvent moves
	 * the step to 3, and step 3 switches to phase 1.
	 */
	void updateState() {
		if (phase != 0)
			return;
		// If the unit leaves state 0 during deployment, the track is rewound and the tower is
		// destroyed at once.
		if (target.state != 0) {        
			deployTrack.stop();
			deployTrack.setFixedPosition(0);
			destroy();
			return;
		}
		switch (fireStep) {
			default:
				break;

			case 0:
				Vector3D dest = target.drawPosition();
				// The destination height is the unit's hp, which is its top height as taken by
				// syncPosition.
				dest.zCoord = target.hp;
				if (moveTowards(dest))
					fireStep++;
				break;

			case 1:
				bodyFrame.setOrientationFrom(null);
				fireStep++;
				break;

			case 2:
				// The track is restarted on any tick it is not reported as playing, until onEvent
				// advances fireStep.
				if (deployTrack.isPlaying() != 1)
					deployTrack.start();
				break;

			case 3:
				fireStep = 0;
				phase = 1;
				break;
		}
	}

	boolean moveTowards(Vector3D dest) {
		// Within a squared distance of 419, the tower snaps onto dest and the step is done.
		// Otherwise it moves 5242 along bodyFrame's -Z and tries again on the next tick.
		if (super.mainNode.distanceSquared(dest) <= 419) {
			super.stepBudget = 0;
			super.mainNode.copyPosition(super.position.set(dest));
			return true;
		} else {
			super.stepBudget = 5242;
			bodyFrame.toSpace(super.position.setComponents(0, 0, -5242), 4);
			super.mainNode.copyPosition(super.position);
			return false;
		}
	}

	public static void tickAll() {
		for (int i = 0; i < towers.length; i++)
			towers[i].stepIfIdle();

	}

	public static void tickAllBy(int time) {
		for (int j = 0; j < towers.length; j++)
			towers[j].tick(time);

	}

	public void stepIfIdle() {
		if (phase == 0)
			updateState();
	}

	void destroy() {
		// lastHitType holds the last addTicks hit type. Only value 3 grants the reward: scaled 200,
		// which is 400 at difficulty 2.
		if (super.lastHitType == 3) {
			GameObject.showMessage(StringTable.strings[109]);
			Forces.spawn(super.mainNode, 65536);
			PlayerShip.spiderBonus += Progress.scaleScore(200);
		} else {
			GameObject.showMessage(StringTable.strings[110]);
		}
		// Both effects play and the kill is counted whether or not the reward was given.
		ParticleSystem.spawn(muzzleEffect, muzzleAppearance, 65536, 50, 3, true);
		ParticleSystem.spawn(impactEffect, impactAppearance, 65536, 50, 6, true);
		Progress.kills++;
		// release comes last, so the tower goes back on the free stack only after the effects have
		// used its nodes.
		release();
	}

	public void onEvent(AnimationTrack track) {
		// Any deploy-track event in phase 0 advances the step. In step 2 this is what leads to
		// step 3, and events in other phases are ignored.
		if (phase == 0)
			fireStep++;
	}
}
