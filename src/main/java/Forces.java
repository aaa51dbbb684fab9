/*
 * Pools one scene node per even index of Config.spawnIds, using a free list and an active list.
 * spawn puts a node in state 1, 32768 above the given point. In state 1, advanceTimers counts down
 * 30 calls, then switches the node to state 2, shows it and starts the shared track. cancelNear
 * moves nearby state-2 nodes to state 3, hides them and starts a 2D counter at (88, 88). drawAll
 * slides that counter each frame and, on arrival, grants 3 missiles, lowers count by 3 and
 * releases the node. spawn raises count by 3 only when a free node exists.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Node;

class Forces {
    private Forces nextFree;
    private final SceneNode sceneNode;
    private int state;
    private int posX;
    private int posY;
    private Forces nextActive;
    private static AnimationTrack track;
    private static Forces freeHead;
    private static Forces activeHead;
    private int delay;

    private Forces(int id) {
        this.sceneNode = GameObject.loadNode(id);
        this.release();
    }

    static final void init() {
        track = GameObject.findTrack(601204761, 616097824);
        for(int i = 0; i < Config.spawnIds.length; i += 2) {
            new Forces(Config.spawnIds[i]);
        }

    }

    private final void release() {
        this.sceneNode.setEnabled(false);
        this.state = 0;
        this.nextFree = freeHead;
        freeHead = this;
    }

    static final void stopAll() {
        // Releases every active node without granting missiles and empties the active list.
        track.stop();
        for (Forces current = activeHead; current != null; current = current.nextActive) {
            current.release();
        }
        activeHead = null;
    }

    static final void spawn(Vector3D pos, int scale) {
        Forces forces = freeHead;
        if (forces != null) {
            freeHead = forces.nextFree;
            forces.nextActive = activeHead;
            activeHead = forces;
            forces.sceneNode.setPosition(pos.xCoord, pos.yCoord, pos.zCoord + 32768);
            // Aligns the node so that its Y axis is set against the active camera.
            forces.sceneNode.node.setAlignment(null, Node.ORIGIN, PlayerShip.activeCamera, Node.Y_AXIS);
            forces.delay = 30;
            forces.state = 1;
            // Scale is applied only when it differs from 65536.
            if (scale != 65536) {
                forces.sceneNode.setUniformScale(scale);
            }
            count += 3;
        }
    }

    static final void cancelNear(Vector3D pos) {
        if (activeHead != null) {
            Forces current = activeHead;
            do {
                // Only visible nodes (state 2) within squared distance 65534 of pos switch over.
                if (current.state == 2 && pos.distanceSquared(current.sceneNode) < 65534) {
                    current.sceneNode.setEnabled(false);
                    current.posX = 88;
                    current.posY = 88;
                    current.state = 3;
                }
            } while ((current = current.nextActive) != null);
        }

    }

    static final void drawAll(Graphics g) {
        if (activeHead != null) {
            Forces previous = null;
            // previous tracks the last kept node so a removed node can be unlinked mid-walk;
            // release leaves nextActive untouched, so the loop continues past it.
            for (Forces current = activeHead; current != null; current = current.nextActive) {
                boolean keep = true;
                if (current.state == 3) {
                    GameEngine.drawIntValue(3, g, current.posX, current.posY, 33, 0);
                    // the marker moves toward (170, 45) and is handed to the player on arrival
                    if (Math.abs(170 - (current.posX += 13)) < 13 || Math.abs(45 - (current.posY -= 7)) < 7) {
                        GameObject.getPlayer().addMissiles(3);
                        count -= 3;
                        if (previous != null) {
                            previous.nextActive = current.nextActive;
                        } else {
                            activeHead = current.nextActive;
                        }
                        current.release();
                        keep = false;
                    }
                } else if (current.state == 2) {
                    current.sceneNode.node.align(PlayerShip.activeCamera);
                }
                if (keep) {
                    previous = current;
                }
            }
        }

    }

    static final void advanceTimers() {
        if (activeHead != null) {
            Forces current = activeHead;
            do {
                // delay starts at 30 and only turns negative on the 31st call, which is when the
                // node appears.
                if (current.state == 1 && --current.delay < 0) {
                    current.state = 2;
                    track.start();
                    current.sceneNode.setEnabled(true);
                }
            } while ((current = current.nextActive) != null);
        }

    }

    public static int count = 0;
}
