/**
 * Responsible for switching between the different cameras and playing the camera animations in a loop.
 */
class SceneSwitcher {
    /**
     * Chase camera, the scene at index 2; update keeps it snapped to its target while it is
     * current.
     */
    static CameraTransition chaseScene;
    /**
     * Camera used for tracking shots started by emitIfPriority; it runs while state is 1.
     */
    static CameraTransition shotScene;
    private static AnimatorBase fixedScene;
    private static AnimatorBase trackScene;
    private static AnimatorBase currentScene;
    /**
     * Cameras stepped through by playFrame and nextFrame; entries 5 to 8 load the same ids as
     * entries 1, 3, 2 and 0.
     */
    private static final Skeleton[] frameTracks = new Skeleton[9];
    /**
     * Index 0 is fixedScene, 1 is trackScene and 2 is chaseScene.
     */
    private static int currentIndex = 2;
    static int frameIndex;
    /**
     * 0 plays the selected scene, 1 plays a tracking shot on shotScene, 2 plays a frame track.
     */
    static int state;
    /**
     * Priority of the running tracking shot. A new shot starts only with a priority at least this
     * high, and the value drops back to 0 whenever no shot is playing.
     */
    static int activePriority;

    /**
     * Steps through 0, 1 and 2, then wraps back to 0.
     */
    static void cycleScene() {
        if (++currentIndex > 2)
            currentIndex = 0;

        selectScene(currentIndex);
    }

    /**
     * State 2 needs no work here; the frame track only changes through tick, playFrame or
     * nextFrame.
     */
    static void update(int time, boolean active) {
        if (state == 0) {
            activePriority = 0;
            // Keeps chaseScene snapped to its target every update while it is the current scene.
            if (currentIndex == 2)
                chaseScene.snapToTarget();
        } else if (state == 1) {
            shotScene.tick(time);
            if (!shotScene.running) {
                activePriority = 0;
                // Returns to the current scene only once shotScene has nothing pending.
                if (shotScene.listener == null) {
                    shotScene.resetAnimation();
                    activePriority = 0;
                    selectScene(-1);
                }
            }
        }
    }

    /**
     * Must run before any other method here, because the scene fields are null until it loads
     * them; it does not activate a camera, which waits for selectScene or cycleScene.
     */
    static void init() {
        frameTracks[0] = GameObject.loadSkeleton(695569684);
        frameTracks[1] = GameObject.loadSkeleton(794949911);
        frameTracks[2] = GameObject.loadSkeleton(894330138);
        frameTracks[3] = GameObject.loadSkeleton(993710365);
        frameTracks[4] = GameObject.loadSkeleton(1054393056);
        frameTracks[5] = GameObject.loadSkeleton(794949911);
        frameTracks[6] = GameObject.loadSkeleton(993710365);
        frameTracks[7] = GameObject.loadSkeleton(894330138);
        frameTracks[8] = GameObject.loadSkeleton(695569684);

        Skeleton trackAnim = GameObject.loadSkeleton(1014139005);
        SceneNode trackPivot = GameObject.loadNode(307474776);
        SceneNode trackCamera = GameObject.loadNode(547949460);
        trackPivot.resetPosition();
        trackAnim.resetPosition();
        trackScene = new AnimatorBase(trackCamera, trackAnim);
        trackScene.moveTo(new Vector3D(0, -32768, 3932));
        trackScene.skeleton.setClipPlanes(1310, 65536000);
        trackScene.setFov(26214);
        trackScene.setBaseFov(26214);

        Skeleton fixedAnim = GameObject.loadSkeleton(634785009);
        fixedAnim.resetPosition();
        fixedScene = new AnimatorBase(null, fixedAnim);
        fixedScene.skeleton.setClipPlanes(4587, 6553600);
        fixedScene.setBaseFov(19660);
        fixedScene.setFov(19660);

        SceneNode panCamera = GameObject.loadNode(767210575);
        SceneNode camA = GameObject.loadNode(296699498);
        Skeleton orbitAnim = GameObject.loadSkeleton(350517587);
        SceneNode armA = GameObject.loadNode(1057181816);
        armA.resetPosition();
        orbitAnim.resetPosition();
        chaseScene = new CameraTransition(panCamera, camA, armA, orbitAnim);
        chaseScene.setDistance(-26214);
        chaseScene.moveCamera(655);
        chaseScene.skeleton.setClipPlanes(1310, 65536000);
        chaseScene.setBaseFov(32768);
        chaseScene.setFov(32768);

        SceneNode panCameraB = GameObject.loadNode(947238681);
        SceneNode camB = GameObject.loadNode(736520735);
        Skeleton orbitAnimB = GameObject.loadSkeleton(24659078);
        SceneNode armB = GameObject.loadNode(778987099);
        shotScene = new CameraTransition(panCameraB, camB, armB, orbitAnimB);
        shotScene.skeleton.setClipPlanes(1310, 65536000);
        shotScene.setBaseFov(32768);
        shotScene.setFov(32768);

        // Starts on chaseScene, the scene cycleScene moves away from first.
        currentIndex = 2;
    }

    static void setLightsEnabled(boolean enabled) {
        PlayerShip.lightsEnabled = enabled;
    }

    /**
     * After the last track, frameIndex wraps to 0 and false is returned without playing anything;
     * for example 8 becomes 9, which is not below 9, so it resets.
     */
    static boolean nextFrame() {
        frameIndex++;
        if (frameIndex >= frameTracks.length) {
            frameIndex = 0;
            return false;
        } else {
            playFrame(frameIndex);
            return true;
        }
    }

    /**
     * In state 1, only shots with priority 100 or lower are cut short, and higher ones keep
     * playing. State 2 returns to the current scene, and state 0 moves on to the next scene.
     */
    static void tick() {
        if (state == 1) {
            if (activePriority <= 100) {
                shotScene.cancel();
                selectScene(-1);
            }
        } else if (state == 2)
            selectScene(-1);
        else
            cycleScene();
    }

    /**
     * A scene of -1, or any value outside 0 to 2, keeps currentIndex and so reselects the current
     * scene; lights are always turned back on.
     */
    public static void selectScene(int scene) {
        setLightsEnabled(true);
        switchScene(scene);
    }

    /**
     * index must be 0 to 8, since it indexes frameTracks directly.
     */
    static void playFrame(int index) {
        state = 2;
        frameIndex = index;
        Renderer3D.setCamera(frameTracks[index]);
        PlayerShip.initCamera();
    }

    /**
     * Setting state to 0 first ends any tracking shot or frame track mode before the camera is
     * chosen.
     */
    private static void switchScene(int scene) {
        state = 0;
        if (scene >= 0 && scene < 3)
            currentIndex = scene;

        if (currentIndex == 0) {
            currentScene = fixedScene;
        } else if (currentIndex == 1) {
            currentScene = trackScene;
        } else if (currentIndex == 2) {
            currentScene = chaseScene;
        }

        Renderer3D.setCamera(currentScene.skeleton);
        PlayerShip.initCamera();
    }

    /**
     * Lights stay off until the next selectScene.
     */
    private static void startTrackMode() {
        state = 1;
        setLightsEnabled(false);
        Renderer3D.setCamera(shotScene.skeleton);
        PlayerShip.initCamera();
    }

    /**
     * Equal priority replaces a running shot, since the test uses >=.
     */
    static void emitIfPriority(int time, int priority, SceneNode fromNode, Vector3D fromOffset, SceneNode toNode, Vector3D toOffset, int distance, int height, int fov, int fovRate, int duration, SelectionListener listener, int completionCommand) {
        if (priority >= activePriority) {
            activePriority = priority;
            shotScene.startBlend(time, fromNode, fromOffset, toNode, toOffset, distance, height, fov, fovRate, duration, listener, completionCommand);
            startTrackMode();
        }
    }

    /**
     * Returns whether the shot started, so callers can tell when a higher-priority shot blocked
     * it.
     */
    static boolean emitIfPriority(int time, int priority, Vector3D viewPoint, int duration, SelectionListener listener, int completionCommand) {
        if (priority >= activePriority) {
            activePriority = priority;
            shotScene.start(time, viewPoint, duration, listener, completionCommand);
            startTrackMode();
            return true;
        }

        return false;
    }
}
