/**
 * Pool of small explosions, the children of the effect group Config.effectIds[0]. An effect
 * waits its delay, then shows for SHOW_STEPS steps while it grows to its scale, then hides and is
 * free again. A request is dropped when every effect is busy.
 */
class NodeOps {
    private static final int SHOW_STEPS = 6;
    private static SceneNode[] effects;
    /**
     * Steps left for each effect; 0 means free.
     */
    private static int[] stepsLeft;
    private static int[] scales;
    private static final Vector3D tempPos = new Vector3D();

    static void init() {
        SceneNode root = GameObject.loadNode(Config.effectIds[0]);
        root.reset();
        effects = new SceneNode[root.getChildCount()];
        stepsLeft = new int[effects.length];
        scales = new int[effects.length];
        for (int i = 0; i < effects.length; i++)
            effects[i] = root.getChild(i);

        reset();
    }

    static void reset() {
        for (int i = 0; i < effects.length; i++) {
            stepsLeft[i] = 0;
            effects[i].setEnabled(false);
        }
    }

    static void update() {
        for (int i = 0; i < effects.length; i++) {
            if (stepsLeft[i] > 0) {
                int left = --stepsLeft[i];
                if (left == 0) {
                    effects[i].setEnabled(false);
                } else if (left <= SHOW_STEPS) {
                    // Grows from a sixth of its scale on the first shown step to the full scale.
                    effects[i].setUniformScale(scales[i] / SHOW_STEPS * (SHOW_STEPS + 1 - left));
                    effects[i].setEnabled(true);
                }
            }
        }
    }

    /**
     * pos is copied at once, so callers may pass shared vectors. scale is 16.16 and delay counts
     * steps.
     */
    static void applyEffect(Vector3D pos, int scale, int delay) {
        for (int i = 0; i < effects.length; i++) {
            if (stepsLeft[i] == 0) {
                effects[i].copyPosition(pos);
                scales[i] = scale;
                stepsLeft[i] = delay + SHOW_STEPS + 1;
                return;
            }
        }
    }

    /**
     * Places the effect at the node's world position.
     */
    static void applyEffect(SceneNode node, int scale, int delay) {
        node.toSpace(tempPos.setComponents(0, 0, 0), 4);
        applyEffect(tempPos, scale, delay);
    }
}
