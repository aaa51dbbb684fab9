import java.util.Stack;

/**
 * Pool of scene nodes with their animations, built from id pairs in Config.
 * Free entries are kept on a static stack for recycling.
 */
class ObjectPool implements Listener {
    private static final Stack freeEntries = new Stack();
    private static ObjectPool[] allEntries;
    private final SceneNode node;
    private final AnimationTrack track;
    private boolean active;

    /**
     * recycle pushes the entry onto the free stack and stops its animation at position 0.
     */
    private ObjectPool(int nodeId, int animId) {
        node = GameObject.loadNode(nodeId);
        track = GameObject.loadTrack(animId, node);
        track.setListener(this);
        recycle();
    }

    private final void recycle() {
        active = false;
        node.setEnabled(false);
        track.stop();
        track.setFixedPosition(0);
        freeEntries.push(this);
    }

    /** Build the object pool from the node and animation id pairs in Config. */
    static final void initPool() {
        // Ids come in node and animation pairs; an odd trailing id is ignored.
        int count = Config.poolIds.length / 2;
        allEntries = new ObjectPool[count];
        for (int i = 0; i < count; i++) {
            int idx = i * 2;
            allEntries[i] = new ObjectPool(Config.poolIds[idx], Config.poolIds[idx + 1]);
        }
        freeEntries.trimToSize();
    }

    static final void resetPool() {
        // Emptying the stack first means each recycle call pushes its entry once.
        freeEntries.removeAllElements();
        for (int i = 0; i < allEntries.length; i++) {
            allEntries[i].recycle();
        }
    }

    /** Take an object from the pool, position it at the given location and start its animation. */
    static final void acquire(Vector3D pos) {
        // When no entry is free the request is dropped.
        if (!freeEntries.isEmpty()) {
            ObjectPool obj = (ObjectPool) freeEntries.pop();
            obj.node.setEnabled(true);
            obj.node.copyPosition(pos);
            obj.track.start();
            App.gameScreen.shaking = true;
            obj.active = true;
        }
    }

    /** Callback when the animation completes, returns an active object to the pool. */
    public final void onEvent(AnimationTrack track) {
        App.gameScreen.shaking = false;
        // Only an active entry goes back to the free stack, so a completion for an inactive entry
        // does not push it again.
        if (active) {
            recycle();
        }
    }
}
