/**
 * Base for camera animators: holds a node to move and a skeleton whose fov it sets, and hands the
 * skeleton's camera to TextRenderer when constructed. fov mirrors the last value passed to setFov.
 */
class AnimatorBase {
    protected final SceneNode node;
    protected final Skeleton skeleton;
    int fov;
    int baseFov;

    AnimatorBase(SceneNode node, Skeleton skeleton) {
        this.node = node;
        this.skeleton = skeleton;
        TextRenderer.setCamera(skeleton.getCamera());
    }

    protected void setFov(int fov) {
        this.skeleton.setFov(this.fov = fov);
    }

    protected void setBaseFov(int baseFov) {
        this.baseFov = baseFov;
    }

    /**
     * Sets the fov back to baseFov.
     */
    protected void resetAnimation() {
        this.setFov(this.baseFov);
    }

    protected void moveTo(Vector3D pos) {
        this.node.copyPosition(pos);
    }
}
