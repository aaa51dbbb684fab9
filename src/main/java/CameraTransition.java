/**
 * state picks the tick mode: 0 follows the ship, 1 runs onStep, any other value runs stepBlend.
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
    private int startFov;
    private int fovRate;
    private final static Vector3D tmpOrigin;
    private final static Vector3D tmpDir;
    private final static Vector3D tmpArm;
    private final static Vector3D tmpFrom;
    private final static Vector3D tmpTo;
    private final static Vector3D tmpAim;
    private final static Vector3D tmpForward;
    private int completionCommand;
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
                this.stepBlend(time);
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
     * Notifies with 100 whatever completionCommand holds, and resets SceneSwitcher.activePriority.
     * running is left unchanged.
     */
    void cancel() {
        if (this.listener != null) {
            this.listener.onSelect(100);
        }

        SceneSwitcher.activePriority = 0;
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
                this.listener.onSelect(this.completionCommand);
            }

        }
    }

    /**
     * setDistance must run before moveCamera, because it resets z and would drop the height. A null
     * fromPos or toPos keeps the previous point. resetAnimation sets both to null, so after a reset
     * both must be given. A fov of -1 keeps the current fov.
     */
    void startBlend(int time, SceneNode fromNode, Vector3D fromPos, SceneNode toNode, Vector3D toPos, int distance, int height, int fov, int fovRate, int duration, SelectionListener listener, int completionCommand) {
        this.running = true;
        this.state = 2;
        this.setDistance(distance);
        this.moveCamera(height);
        this.startTime = time;
        this.endTime = time + duration;
        this.listener = listener;
        if (this.listener != null) {
            this.completionCommand = completionCommand;
        } else {
            this.completionCommand = -1;
        }

        this.fromNode = fromNode;
        if (fromPos != null) {
            this.fromPos = fromPos;
        }

        this.toNode = toNode;
        if (toPos != null) {
            this.toPos = toPos;
        }

        if (fov != -1) {
            this.fov = fov;
        }

        this.startFov = this.fov;
        this.fovRate = fovRate;
    }

    /**
     * Runs until time reaches endTime. Endpoints are recomputed each tick from the optional nodes,
     * so they can move during the blend.
     */
    void stepBlend(int time) {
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
            // fovRate is fov per 1000 time units: startFov 10, fovRate 200 and 500
            // elapsed give fov 110. fovRate times the elapsed time must fit in an int.
            this.setFov(this.startFov + this.fovRate * (time - this.startTime) / 1000);
            this.aimCamera();
        } else {
            this.running = false;
            if (this.listener != null) {
                this.listener.onSelect(this.completionCommand);
            }

        }
    }

    /**
     * Drops every node and listener reference and sets the fov back to baseFov through the base
     * class.
     */
    public void resetAnimation() {
        super.resetAnimation();
        this.completionCommand = -1;
        this.listener = null;
        this.fovRate = 0;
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
     * completionCommand becomes -1 without a listener.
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
        this.completionCommand = completionCommand;
    }

    void stepFollow(int time) {
        if (time < this.endTime && this.ship.engaged) {
            this.applyTarget(this.ship.mainNode);
            this.aimCamera();
        } else {
            this.running = false;
            if (this.listener != null) {
                this.listener.onSelect(this.completionCommand);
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
