class AnimatorBase {
    protected final SceneNode node;
    protected final Skeleton skeleton;
    int frame;
    int duration;

    /**
     * Construction also sets the text renderer's camera to the skeleton's camera.
     */
    AnimatorBase(SceneNode node, Skeleton skeleton) {
        this.node = node;
        this.skeleton = skeleton;
        TextRenderer.setCamera(skeleton.getCamera());
    }

    protected void setFrame(int frame) {
        this.skeleton.seek(this.frame = frame);
    }

    protected void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Seeks to the frame equal to duration.
     */
    protected void resetAnimation() {
        this.setFrame(this.duration);
    }

    protected void moveTo(Vector3D pos) {
        this.node.copyPosition(pos);
    }
}
