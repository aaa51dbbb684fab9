/**
 * state picks the tick mode: 0 follows the ship, 1 runs onStep, any other value runs stepFrames.
 * The static temporaries are shared and overwritten on every call, so no value survives between
 * ticks.
 */
class CameraTransition extends AnimatorBase {
    private final SceneNode startNode;
    private final SceneNode endNode;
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
    private final static Vector3D tmpFrom;
    private final static Vector3D tmpTo;
    private final static Vector3D tmpB;
    private final static Vector3D tmpC;
    private final static Vector3D tmpD;
    private int notifyFrame;
    SelectionListener listener;
    PlayerShip ship;
    boolean running;

    CameraTransition(SceneNode faceNode, SceneNode animatedNode, SceneNode speed, Skeleton skeleton) {
        super(faceNode, skeleton);
        super.node.reset();
        this.state = 0;
        this.startNode = animatedNode;
        animatedNode.reset();
        this.endNode = speed;
        this.endNode.resetPosition();
    }

    void tick(int time) {
        switch (this.state) {
            case 0:
                this.stepBlend(time);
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
    void setSpeed(int z) {
        this.endNode.setPosition(0, z, 0);
    }

    /**
     * Adds to z and keeps x and y.
     */
    void moveCamera(int x) {
        this.endNode.setPosition(this.endNode.xCoord, this.endNode.yCoord, this.endNode.zCoord + x);
    }

    /**
     * Notifies with 100 whatever notifyFrame holds, and resets SceneSwitcher.elapsed. running is
     * left unchanged.
     */
    void stop2() {
        if (this.listener != null) {
            this.listener.onSelect(100);
        }

        SceneSwitcher.elapsed = 0;
    }

    /**
     * Zeroes the vertical part of the direction before aiming.
     */
    void aimCamera() {
        this.startNode.toSpaceInto(tmpDir, Vector3D.Z_AXIS, 1);
        this.startNode.toSpaceInto(tmpOrigin, Vector3D.Z_AXIS, 0);
        tmpDir.yCoord = 0;
        this.startNode.toSpace(tmpDir, 0);
        this.startNode.rotateToward(tmpOrigin, tmpDir.normalize());
    }

    private void moveToTarget(Vector3D target) {
        this.startNode.toSpaceInto(tmpFrom, this.endNode, 4);
        this.moveTo(tmpFrom);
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
     * setSpeed must run before moveCamera, because it resets z and would drop the zoom. A null
     * fromPos or toPos keeps the previous point. resetAnimation sets both to null, so after a reset
     * both must be given. A startA of -1 keeps the current frame.
     */
    void startBlend(int time, SceneNode fromNode, Vector3D fromPos, SceneNode toNode, Vector3D toPos, int rate, int zoom, int startA, int endA, int duration, SelectionListener listener, int notifyAt) {
        this.running = true;
        this.state = 2;
        this.setSpeed(rate);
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
            tmpTo.set(this.fromPos);
            tmpB.set(this.toPos);
            if (this.fromNode != null) {
                this.fromNode.toSpace(tmpTo, 4);
            }

            if (this.toNode != null) {
                this.toNode.toSpace(tmpB, 4);
            }

            this.moveTo(tmpTo);
            this.applyTarget(tmpB);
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
        this.setSpeed(0);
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
        this.setSpeed(0);
        this.moveTo(viewPoint);
        this.ship = App.gameScreen.ship;
        this.startTime = time;
        this.endTime = time + duration;
        this.listener = listener;
        completionCommand = listener != null ? completionCommand : -1;
        this.notifyFrame = completionCommand;
    }

    void stepBlend(int time) {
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
        super.node.toSpaceInto(tmpC, target, 5);
        this.startNode.setOrientationFrom(null);
        this.startNode.toSpaceInto(tmpD, Vector3D.Y_AXIS, 0);
        this.startNode.lookAt(tmpD, tmpC.normalize());
    }

    static {
        tmpOrigin = new Vector3D();
        tmpDir = new Vector3D();
        tmpFrom = new Vector3D();
        tmpTo = new Vector3D();
        tmpB = new Vector3D();
        tmpC = new Vector3D();
        tmpD = new Vector3D();
    }
}
