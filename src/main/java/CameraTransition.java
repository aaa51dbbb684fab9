/**
 * state picks the tick mode: 0 follows the ship, 1 runs onStep, any other value runs stepFrames.
 * The static temporaries are shared and overwritten on every call, so no value survives between
 * ticks.
 */
class CameraTransition extends AnimatorBase {
    private final SceneNode pivotNode;
    private final SceneNode armNode;
    private int state;
    private int startTime;
    private int endTime;
    private SceneNode fromNode;
    private Vector3D fromPos;
    private SceneNode toNode;
    private Vector3D toPos;
    private int startFrame;
    private int frameSpan;
    private final static Vector3D tmpOrigin;
    private final static Vector3D tmpDir;
    private final static Vector3D tmpArm;
    private final static Vector3D tmpFrom;
    private final static Vector3D tmpTo;
    private final static Vector3D tmpAim;
    private final static Vector3D tmpForward;
    private int notifyFrame;
    SelectionListener listener;
    PlayerShip ship;
    boolean running;

    CameraTransition(SceneNode faceNode, SceneNode pivotNode, SceneNode armNode, Skeleton skeleton) {
        super(faceNode, skeleton);
        super.node.reset();
        this.state = 0;
        this.pivotNode = pivotNode;
        pivotNode.reset();
        this.armNode = armNode;
        this.armNode.resetPosition();
    }

    void tick(int time) {
        switch (this.state) {
            case 0:
                this.stepFollow(time);
                break;
            case 1:
                this.onStep(time);
                break;
            default:
                this.stepFrames(time);
        }

    }

    /**
     * Overwrites the whole position, so x and z go back to 0.
     */
    void setDistance(int distance) {
        this.armNode.setPosition(0, distance, 0);
    }

    /**
     * Adds to z and keeps x and y.
     */
    void moveCamera(int height) {
        this.armNode.setPosition(this.armNode.xCoord, this.armNode.yCoord, this.armNode.zCoord + height);
    }

    /**
     * Notifies with 100 whatever notifyFrame holds, and resets SceneSwitcher.elapsed. running is
     * left unchanged.
     */
    void cancel() {
        if (this.listener != null) {
            this.listener.onSelect(100);
        }

        SceneSwitcher.elapsed = 0;
    }

    /**
     * Zeroes the vertical part of the direction before aiming.
     */
    void aimCamera() {
        this.pivotNode.toSpaceInto(tmpDir, Vector3D.Z_AXIS, 1);
        this.pivotNode.toSpaceInto(tmpOrigin, Vector3D.Z_AXIS, 0);
        tmpDir.yCoord = 0;
        this.pivotNode.toSpace(tmpDir, 0);
        this.pivotNode.rotateToward(tmpOrigin, tmpDir.normalize());
    }

    private void moveToTarget(Vector3D target) {
        this.pivotNode.toSpaceInto(tmpArm, this.armNode, 4);
        this.moveTo(tmpArm);
        this.applyTarget(target);
        this.moveTo(target);
        this.aimCamera();
    }

    void snapToTarget() {
        this.moveToTarget(this.ship.mainNode);
    }

    /**
     * Stops early when there is no ship or it is no longer engaged.
     */
    void onStep(int time) {
        if (time < this.endTime && this.ship != null && this.ship.engaged) {
            this.moveToTarget(this.ship.mainNode);
        } else {
            this.running = false;
            if (this.listener != null) {
                this.listener.onSelect(this.notifyFrame);
            }

        }
    }

    /**
     * setDistance must run before moveCamera, because it resets z and would drop the zoom. A null
     * fromPos or toPos keeps the previous point. resetAnimation sets both to null, so after a reset
     * both must be given. A startA of -1 keeps the current frame.
     */
    void startBlend(int time, SceneNode fromNode, Vector3D fromPos, SceneNode toNode, Vector3D toPos, int rate, int zoom, int startA, int endA, int duration, SelectionListener listener, int notifyAt) {
        this.running = true;
        this.state = 2;
        this.setDistance(rate);
        this.moveCamera(zoom);
        this.startTime = time;
        this.endTime = time + duration;
        this.listener = listener;
        if (this.listener != null) {
            this.notifyFrame = notifyAt;
        } else {
            this.notifyFrame = -1;
        }

        this.fromNode = fromNode;
        if (fromPos != null) {
            this.fromPos = fromPos;
        }

        this.toNode = toNode;
        if (toPos != null) {
            this.toPos = toPos;
        }

        if (startA != -1) {
            this.frame = startA;
        }

        this.startFrame = this.frame;
        this.frameSpan = endA;
    }

    /**
     * Runs until time reaches endTime. Endpoints are recomputed each tick from the optional nodes,
     * so they can move during the blend.
     */
    void stepFrames(int time) {
        if (time < this.endTime) {
            tmpFrom.set(this.fromPos);
            tmpTo.set(this.toPos);
            if (this.fromNode != null) {
                this.fromNode.toSpace(tmpFrom, 4);
            }

            if (this.toNode != null) {
                this.toNode.toSpace(tmpTo, 4);
            }

            this.moveTo(tmpFrom);
            this.applyTarget(tmpTo);
            // frameSpan is frames per 1000 time units: startFrame 10, frameSpan 200 and 500
            // elapsed give frame 110. frameSpan times the elapsed time must fit in an int.
            this.setFrame(this.startFrame + this.frameSpan * (time - this.startTime) / 1000);
            this.aimCamera();
        } else {
            this.running = false;
            if (this.listener != null) {
                this.listener.onSelect(this.notifyFrame);
            }

        }
    }

    /**
     * Drops every node and listener reference and seeks to the duration frame through the base
     * class.
     */
    public void resetAnimation() {
        super.resetAnimation();
        this.notifyFrame = -1;
        this.listener = null;
        this.frameSpan = 0;
        this.ship = null;
        this.fromNode = null;
        this.fromPos = null;
        this.toNode = null;
        this.toPos = null;
        this.running = false;
        this.moveCamera(0);
        this.setDistance(0);
    }

    void stop() {
        this.running = false;
    }

    /**
     * notifyFrame becomes -1 without a listener.
     */
    void start(int time, Vector3D viewPoint, int duration, SelectionListener listener, int completionCommand) {
        this.running = true;
        this.state = 0;
        this.setDistance(0);
        this.moveTo(viewPoint);
        this.ship = App.gameScreen.ship;
        this.startTime = time;
        this.endTime = time + duration;
        this.listener = listener;
        completionCommand = listener != null ? completionCommand : -1;
        this.notifyFrame = completionCommand;
    }

    void stepFollow(int time) {
        if (time < this.endTime && this.ship.engaged) {
            this.applyTarget(this.ship.mainNode);
            this.aimCamera();
        } else {
            this.running = false;
            if (this.listener != null) {
                this.listener.onSelect(this.notifyFrame);
            }

        }
    }

    private void applyTarget(Vector3D target) {
        super.node.toSpaceInto(tmpAim, target, 5);
        this.pivotNode.setOrientationFrom(null);
        this.pivotNode.toSpaceInto(tmpForward, Vector3D.Y_AXIS, 0);
        this.pivotNode.lookAt(tmpForward, tmpAim.normalize());
    }

    static {
        tmpOrigin = new Vector3D();
        tmpDir = new Vector3D();
        tmpArm = new Vector3D();
        tmpFrom = new Vector3D();
        tmpTo = new Vector3D();
        tmpAim = new Vector3D();
        tmpForward = new Vector3D();
    }
}
