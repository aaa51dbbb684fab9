/**
 * Keeps a fixed pool of nine projectiles built from one loaded node and eight copies of it. Each
 * projectile sits on one of two singly linked lists: a free list through nextFree and an active
 * list through nextActive. spawn pops the free head, aims it and pushes it onto the active list.
 * If the free list is empty, spawn does nothing. update moves each active projectile by its own
 * vector value, which is its velocity, and ray-tests it when the player is near. It unlinks and
 * releases projectiles that expire or hit something, and clear releases all of them.
 */
class ActorPool extends Vector3D {
    private ActorPool nextFree;
    private SceneNode actor;
    private ActorPool nextActive;
    private static ActorPool freeHead;
    private static ActorPool activeHead;
    private SceneNode pose;
    private int age;
    private int damage;
    private Positioned owner;
    private int speed;

    /**
     * Disables the node and pushes it onto the free list. pose is child 0 of the given node.
     */
    private ActorPool(SceneNode actor) {
        this.actor = actor;
        this.actor.setOrientationFrom(null);
        this.pose = this.actor.getChild(0);
        this.pose.reset();
        this.release();
    }

    /**
     * Only pushes onto the free list and never unlinks from the active list, so callers must fix
     * nextActive links or activeHead themselves, as clear and update do.
     */
    private final void release() {
        this.actor.setEnabled(false);
        this.age = 0;
        this.nextFree = freeHead;
        freeHead = this;
    }

    static final void init() {
        SceneNode root = GameObject.loadNode(115010167);
        root.reset();
        SceneNode child = root.getChild(0);
        new ActorPool(child);

        for(int i = 0; i < 8; ++i) {
            new ActorPool(child.duplicate());
        }

    }

    static final void clear() {
        // release overwrites nextFree but not nextActive, so the walk can follow nextActive after
        // releasing each entry.
        for(ActorPool pool = activeHead; pool != null; pool = pool.nextActive) {
            pool.release();
        }

        activeHead = null;
    }

    private final void reset() {
        this.age = 0;
        this.damage = 10;
        this.actor.setEnabled(true);
        // Velocity points along pose's Y axis with length speed; the same value bounds the
        // ray test in update.
        this.pose.toSpace(this.set(Vector3D.Y_AXIS), 0);
        this.scale(this.speed = 19660 + this.owner.stepBudget);
    }

    static final void spawn(Vector3D pos, Vector3D aim, Positioned owner) {
        ActorPool pool = freeHead;
        if (pool != null) {
            freeHead = pool.nextFree;
            pool.nextActive = activeHead;
            activeHead = pool;
            pool.owner = owner;
            pool.actor.copyPosition(pos);
            // The aim is brought into actor space in mode 5 and normalized, and pose is turned so
            // its Y axis follows it; reset then reads that Y axis back as the direction of travel.
            pool.actor.toSpace(pool.set(aim), 5);
            pool.pose.lookAt(Vector3D.Y_AXIS, pool.normalize());
            pool.reset();
        }

    }

    static final void update() {
        ActorPool pool;
        if ((pool = activeHead) != null) {
            ActorPool prev = null;

            do {
                boolean cancel = false;
                // age reaches 50 on the fiftieth update, and the 51st update releases the
                // projectile, so each one lives for at most 50 moves.
                if (++pool.age > 50) {
                    cancel = true;
                } else if (GameObject.getPlayer().mainNode.distanceSquared(pool.actor) < 21845) {
                    RayHit hit = RayHit.intersectRay(pool.actor, pool, pool.speed);
                    if (hit != null) {
                        GameObject other = hit.getHitUserObject();
                        if (other != null && other != pool.owner) {
                            NodeOps.applyEffect(pool.actor, 32768, 0);
                            // Objects of type 8 or 2 still stop the projectile and trigger the
                            // effect, but they take no damage.
                            if (other.type != 8 && other.type != 2) {
                                other.addTicks(pool.damage, pool.owner.type);
                            }

                            cancel = true;
                        }
                    }
                }

                // prev stays on the last kept projectile, so a removed one is linked past without
                // breaking the walk. release leaves nextActive intact, so the loop condition still
                // advances.
                if (cancel) {
                    if (prev != null) {
                        prev.nextActive = pool.nextActive;
                    } else {
                        activeHead = pool.nextActive;
                    }

                    pool.release();
                } else {
                    // Steps the node forward by the velocity held in the pool entry itself.
                    pool.actor.copyPosition(pool.actor.add(pool));
                    prev = pool;
                }
            } while ((pool = pool.nextActive) != null);
        }

    }
}
