/*
 * Stand-in for JSR-184 (javax.microedition.m3g), written for this project. It keeps the scene
 * graph but has no renderer.
 */
package javax.microedition.m3g;

/**
 * Binds an AnimationController to an animated object. The placeholder scene carries no keyframe
 * sequences, so sampling changes no property; the controller is still evaluated by its rules.
 */
final class AnimationTrack extends Object3D {
    final AnimationController controller;

    AnimationTrack(AnimationController controller) {
        this.controller = controller;
    }

    /**
     * Evaluates the controller at the world time and returns the validity of the result: 0 while
     * the controller is active (the value changes with time), the time left until it becomes
     * active, or Integer.MAX_VALUE once it never will.
     */
    int apply(Object3D target, int worldTime) {
        if (controller == null)
            return Integer.MAX_VALUE;
        if (controller.isActive(worldTime)) {
            float sequenceTime = controller.getPosition(worldTime);
            float weight = controller.getWeight();
            if (weight > 0.0f)
                sample(target, sequenceTime, weight);
            return 0;
        }
        if (worldTime < controller.getActiveIntervalStart())
            return controller.getActiveIntervalStart() - worldTime;
        return Integer.MAX_VALUE;
    }

    /** Where keyframes would be interpolated and blended into the target; there are none. */
    private void sample(Object3D target, float sequenceTime, float weight) {
    }

    Object3D[] references() {
        Object3D[] own = super.references();
        return controller == null ? own : concat(own, new Object3D[] { controller });
    }

    Object3D copy() {
        return new AnimationTrack(controller);
    }
}
