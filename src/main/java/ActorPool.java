/**
 * Pool of projectiles. The inherited vector is each one's per-tick velocity. Free and active lists
 * are linked through nextFree and nextActive.
 */
class ActorPool extends Vector3D {
    private ActorPool nextFree;
    private SceneNode actor;
    private ActorPool nextActive;
    private static ActorPool freeHead;
    private static ActorPool activeHead;
    private SceneNode actorState;
    private int age;
    private int timer;
    private Positioned owner;
    private int target;

    /**
     * Disables the node and pushes it onto the free list. actorState is child 0 of the given node.
     */
    private ActorPool(SceneNode actor) {
        this.actor = actor;
        this.actor.setOrientationFrom((SceneNode) null);
        this.actorState = this.actor.getChild(0);
        this.actorState.reset();
        this.release();
    }

    private final void release() {
        this.actor.setEnabled(false);
        this.age = 0;
        this.nextFree = freeHead;
        freeHead = this;
    }

    static final void init() {
        SceneNode actor = GameObject.loadNode(115010167);
        actor.reset();
        SceneNode actorState = actor.getChild(0);
        new ActorPool(actorState);

        // One instance uses the loaded child itself and eight use duplicates, so at most nine are
        // active at once.
        for(int i = 0; i < 8; ++i) {
            new ActorPool(actorState.duplicate());
        }

    }

    /**
     * release only rewrites nextFree, so reading nextActive after it still walks the active list.
     */
    static final void clear() {
        for(ActorPool pool = activeHead; pool != null; pool = pool.nextActive) {
            pool.release();
        }

        activeHead = null;
    }

    private final void reset() {
        this.age = 0;
        this.timer = 10;
        this.actor.setEnabled(true);
        // Velocity points along actorState's Y axis with length target; the same value bounds the
        // ray test in update.
        this.actorState.toSpace(this.set(Vector3D.Y_AXIS), 0);
        this.scale(this.target = 19660 + this.owner.stepBudget);
    }

    /**
     * Does nothing when all nine are in use.
     */
    static final void spawn(Vector3D pos, Vector3D orbit, Positioned owner) {
        ActorPool pool = freeHead;
        if (pool != null) {
            freeHead = pool.nextFree;
            pool.nextActive = activeHead;
            activeHead = pool;
            pool.owner = owner;
            pool.actor.copyPosition(pos);
            pool.actor.toSpace(pool.set(orbit), 5);
            pool.actorState.lookAt(Vector3D.Y_AXIS, pool.normalize());
            pool.reset();
        }

    }

    static final void update() {
        ActorPool pool;
        if ((pool = activeHead) != null) {
            ActorPool prev = null;

            do {
                boolean cancel = false;
                // Expires on the 51st update.
                if (++pool.age > 50) {
                    cancel = true;
                } else if (((Positioned)GameObject.getPlayer()).mainNode.distanceSquared(pool.actor) < 21845) {
                    RayHit hit = RayHit.intersectRay(pool.actor, pool, pool.target);
                    if (hit != null) {
                        GameObject other = hit.getHitUserObject();
                        // The owner never hits itself. Types 8 and 2 get the effect but no ticks.
                        if (other != null && other != pool.owner) {
                            NodeOps.applyEffect(pool.actor, 32768, 0);
                            if (other.type != 8 && other.type != 2) {
                                other.addTicks(pool.timer, pool.owner.type);
                            }

                            cancel = true;
                        }
                    }
                }

                // prev stays put on removal, so the next unlink joins the right nodes.
                if (cancel) {
                    if (prev != null) {
                        prev.nextActive = pool.nextActive;
                    } else {
                        activeHead = pool.nextActive;
                    }

                    pool.release();
                } else {
                    pool.actor.copyPosition(pool.actor.add(pool));
                    prev = pool;
                }
            } while ((pool = pool.nextActive) != null);
        }

    }
}
