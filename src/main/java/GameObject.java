/**
 * Base state for scene objects: a type code, charge progress measured against a trigger threshold,
 * the last hit type, and scene nodes. The static helpers fetch nodes, effects, tracks, appearances
 * and the player from App.gameScreen and its scene, so that screen and scene must exist before
 * they are called. addTicks raises progress and isCharged compares it with triggerAt. Tower and
 * Unit override addTicks to count hits only in certain states.
 */
public class GameObject {
	protected int type;
	protected int lastHitType;
	protected boolean engaged;
	protected SceneNode rootNode;
	protected SceneNode modelNode;
	protected SceneNode bodyNode;
	protected int triggerAt;
	protected int progress;
	protected int crashDamage;
	protected final Vector3D position = new Vector3D();

	static SceneNode loadNode(int id) {
		return SceneNode.findNode(App.gameScreen.scene, id);
	}

	static MeshNode loadEffect(int id) {
		return MeshNode.findNode(App.gameScreen.scene, id);
	}

	static AnimationTrack loadTrack(int trackId, SceneNode target) {
		return AnimationTrack.create(App.gameScreen.scene, trackId, target.node);
	}

	/**
	 * Unlike loadTrack, the target node is looked up by id in the scene group instead of being
	 * passed in.
	 */
	static AnimationTrack findTrack(int trackId, int targetId) {
		return AnimationTrack.create(App.gameScreen.scene, trackId, App.gameScreen.scene.group.find(targetId));
	}

	static AppearanceLookup loadAppearance(int id) {
		return AppearanceLookup.find(App.gameScreen.scene, id);
	}

	static Skeleton loadSkeleton(int id) {
		return Skeleton.attach(App.gameScreen.scene, id);
	}

	static PlayerShip getPlayer() {
		return App.gameScreen.ship;
	}

	static void showMessage(String s) {
		App.gameScreen.addMessage(s);
	}

	public boolean isCharged() {
		// Reaching the threshold exactly counts: with triggerAt 10, a progress of 10 is charged.
		return progress >= triggerAt;
	}

	/**
	 * hitType is kept in lastHitType, which Tower.destroy tests. Type 8 objects flush Events on every
	 * call.
	 */
	public void addTicks(int amount, int hitType) {
		progress += amount;
		lastHitType = hitType;
		if (type == 8)
			Events.flush();
	}
}
