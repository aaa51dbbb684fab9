import javax.microedition.m3g.Object3D;

public class GameObject {
	protected int type;
	protected int lastHitType;
	protected boolean engaged;
	protected SceneNode rootNode;
	protected SceneNode modelNode;
	protected SceneNode bodyNode;
	protected int triggerAt;
	protected int progress;
	protected int speed;
	protected final Vector3D position = new Vector3D();

	/**
	 * The loaders search App.gameScreen.scene, so they need it loaded.
	 */
	static SceneNode loadNode(int i) {
		return SceneNode.findNode(App.gameScreen.scene, i);
	}

	static MeshNode loadEffect(int i) {
		return MeshNode.findNode(App.gameScreen.scene, i);
	}

	static AnimationTrack loadBody(int i, SceneNode scenenode) {
		return AnimationTrack.create(App.gameScreen.scene, i, scenenode.node);
	}

	static AnimationTrack findBody(int i, int j) {
		return AnimationTrack.create(App.gameScreen.scene, i, ((Object3D) App.gameScreen.scene.group).find(j));
	}

	static AppearanceLookup loadAnim(int i) {
		return AppearanceLookup.find(App.gameScreen.scene, i);
	}

	static Skeleton loadSkeleton(int i) {
		return Skeleton.attach(App.gameScreen.scene, i);
	}

	static PlayerShip getPlayer() {
		return App.gameScreen.ship;
	}

	static void showMessage(String s) {
		App.gameScreen.addMessage(s);
	}

	public boolean isCharged() {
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
