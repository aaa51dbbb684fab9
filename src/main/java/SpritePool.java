/*
 * Fixed pool of animated effects, one per model id and animation id pair in Config.spriteIds, with
 * idle instances on a static stack. acquire takes one, places it, starts its track and turns on
 * screen shaking; the track's end event gives it back.
 */
import java.util.Stack;

class SpritePool implements Listener {

	private final SceneNode node;
	
	private final AnimationTrack track;
	
	private boolean inUse;
	
	/**
	 * reset pushes onto this stack, so creating an instance or resetting it makes it free.
	 */
	private static final Stack freeList = new Stack();
	
	private static SpritePool[] allObjects;
	
	private SpritePool(int modelId, int animationId) {
		node = GameObject.loadNode(modelId);
		track = GameObject.loadTrack(animationId, node);
		track.setListener(this);
		reset();
	}
	
	private final void reset() {
		inUse = false;
		node.setEnabled(false);
		track.stop();
		track.setFixedPosition(0);
		freeList.push(this);
	}
	
	static final void initPool() {
		// An odd trailing id in spriteIds is dropped by the integer division.
		int count = Config.spriteIds.length / 2;
		allObjects = new SpritePool[count];
		
		for (int i = 0; i < count; i++) {
			int index = i << 1;
			allObjects[i] = new SpritePool(Config.spriteIds[index], Config.spriteIds[(index + 1)]);
		}
		freeList.trimToSize();
	}
	
	/**
	 * The stack is emptied first because every reset pushes; otherwise instances that were already
	 * free would be pushed twice.
	 */
	static final void releaseAll() {
		freeList.removeAllElements();
		for (int i = 0; i < allObjects.length; i++) {
			allObjects[i].reset();
		}
	}
	
	static final void acquire(Vector3D position) {
		// With no free instance, the request does nothing.
		if (!freeList.isEmpty()) {
			SpritePool effect = (SpritePool) freeList.pop();
			effect.node.setEnabled(true);
			effect.node.copyPosition(position);
			effect.track.start();
			App.gameScreen.shaking = true;
			effect.inUse = true;
		}
	}
	
	/**
	 * Runs when the animation ends. It clears shaking, passes the node to ObjectPool, and
	 * returns the effect to the free list only if it was in use.
	 */
	public final void onEvent(AnimationTrack track) {
		App.gameScreen.shaking = false;
		ObjectPool.acquire(node);
		if (inUse) {
			reset();
		}
	}
}
