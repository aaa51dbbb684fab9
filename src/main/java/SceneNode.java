/*
 * Wraps an M3G Node and mirrors its translation in the inherited xCoord, yCoord and zCoord fields,
 * so a node can be passed anywhere a Vector3D position is expected. Every setter writes both the
 * integer fields and the node, converting with the factor 1/65536. Each setter first calls
 * clearCache, so the static tempTransform is rebuilt whenever this node is one of its cached
 * endpoints. toSpace and toSpaceInto map points between the node, its parent and WorldLoader.world
 * through that cached transform, while pickBetween and pickRay cast rays into the node's subtree.
 * All instances share static scratch buffers, so each call must finish before the next one reuses
 * them.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Transform;

/**
 * Wrapper for an M3G Node that doubles as a Vector3D position.
 * Provides position, orientation, scale, parenting, and picking.
 * Coordinates are kept in 16.16 fixed point.
 */
public class SceneNode extends Vector3D {
    /**
     * Shared buffer for M3G float calls; it holds x, y, z plus w for transforms, or an angle
     * followed by an axis for orientations.
     */
    private static final float[] scratch = new float[4];
    /**
     * Holds the last transform built by toSpace or toSpaceInto; it is reused only while cachedSource
     * and cachedTarget still name the same source and target.
     */
    private static final Transform tempTransform = new Transform();
    /**
     * Source and target nodes of the transform held in tempTransform; null forces the next toSpace
     * or toSpaceInto to rebuild it.
     */
    private static Node cachedSource;
    private static Node cachedTarget;
    final Node node;
    private static final Vector3D tempVector = new Vector3D();
    /**
     * Single RayIntersection reused by every pick on every instance.
     */
    private static final RayIntersection sharedIntersection = new RayIntersection();

    /**
     * Seeds the fixed-point fields from the node's current translation, truncating toward zero;
     * for example a translation of 1.5 becomes 98304.
     */
    protected SceneNode(Node node) {
        super();
        this.node = node;
        this.node.getTranslation(scratch);
        xCoord = (int)(scratch[0] * 65536.0F);
        yCoord = (int)(scratch[1] * 65536.0F);
        zCoord = (int)(scratch[2] * 65536.0F);
    }

    static SceneNode wrap(Object3D object) {
        return new SceneNode((Node)object);
    }

    /**
     * Searches anim.group for objectId and wraps the node it finds; a miss is logged to standard
     * output.
     */
    public static SceneNode findNode(AnimationHolder anim, int objectId) {
        Node node = (Node)anim.group.find(objectId);
        if (node == null)
            System.out.println("Did NOT find node " + objectId);

        return wrap(node);
    }

    final void setUserData(GameObject obj) {
        node.setUserObject(obj);
    }

    /**
     * Forgets the cached transform when this node is its source or target, because a change to
     * this node makes that transform stale; every mutator below calls this before touching the
     * node.
     */
    private final void clearCache() {
        if (cachedSource == this.node)
            cachedSource = null;
        if (cachedTarget == this.node)
            cachedTarget = null;
    }

    /** Converts a fixed-point angle in radians to float degrees. */
    private static final float toDegrees(int angle) {
        // The factor is 180/pi/65536, so 102944 (pi/2 in 16.16) gives about 90.0 degrees.
        return angle * 0.000874265F;
    }

    /**
     * Clears the rotation and moves the node back to its parent's origin; scale is left as it is.
     */
    final void reset() {
        setOrientationFrom(null);
        resetPosition();
    }

    /**
     * Rendering and picking are switched together, so a hidden node also stops being hit by a pick
     * on an ancestor.
     */
    final void setEnabled(boolean enabled) {
        node.setRenderingEnable(enabled);
        node.setPickingEnable(enabled);
    }

    /**
     * Each call builds a new wrapper whose coordinates are read from the parent's translation at
     * that moment.
     */
    public final SceneNode getParent() {
        return new SceneNode(node.getParent());
    }

    /**
     * Returns the shared static tempVector filled with this node's position, so the result is
     * overwritten by the next getOffset call on any node and must be copied if kept.
     */
    final Vector3D getOffset() {
        return tempVector.set(this);
    }

    final void resetPosition() {
        setPosition(0, 0, 0);
    }

    /**
     * Stores the raw fixed-point values and hands M3G the same values divided by 65536; for
     * example x = 98304 becomes 1.5.
     */
    final void setPosition(int x, int y, int z) {
        clearCache();
        this.node.setTranslation((this.xCoord = x) * 1.5258789e-05F, (this.yCoord = y) * 1.5258789e-05F, (this.zCoord = z) * 1.5258789e-05F);
    }

    final void copyPosition(Vector3D source) {
        clearCache();
        this.node.setTranslation((this.xCoord = source.xCoord) * 1.5258789e-05F, (this.yCoord = source.yCoord) * 1.5258789e-05F, (this.zCoord = source.zCoord) * 1.5258789e-05F);
    }

    /**
     * Adds to the stored fields instead of reading back from the node, so those fields must stay
     * in step with the node's translation.
     */
    final void translate(int dx, int dy, int dz) {
        clearCache();
        this.node.setTranslation((this.xCoord += dx) * 1.5258789e-05F, (this.yCoord += dy) * 1.5258789e-05F, (this.zCoord += dz) * 1.5258789e-05F);
    }

    /**
     * With null, scratch becomes a zero angle about the z axis, which means no rotation. Only the
     * orientation is copied from src; position and scale are not.
     */
    final void setOrientationFrom(SceneNode src) {
        clearCache();
        if (src != null) {
            src.node.getOrientation(scratch);
        } else {
            scratch[2] = scratch[1] = scratch[0] = 0.0F;
            scratch[3] = 1.0F;
        }
        this.node.setOrientation(scratch[0], scratch[1], scratch[2], scratch[3]);
    }

    /**
     * Sets the orientation that turns from toward to: the angle is the acos of their dot product
     * and the axis is their cross product. The dot product equals the cosine only when both
     * vectors are unit length.
     */
    final void lookAt(Vector3D from, Vector3D to) {
        clearCache();
        this.node.setOrientation(toDegrees(FixedMath.acos(from.dot(to))),
            (FixedMath.mul(from.yCoord, to.zCoord) - FixedMath.mul(from.zCoord, to.yCoord)) * 1.5258789e-05F,
            (FixedMath.mul(from.zCoord, to.xCoord) - FixedMath.mul(from.xCoord, to.zCoord)) * 1.5258789e-05F,
            (FixedMath.mul(from.xCoord, to.yCoord) - FixedMath.mul(from.yCoord, to.xCoord)) * 1.5258789e-05F);
    }

    final void setOrientation(float angle, float ax, float ay, float az) {
        clearCache();
        this.node.setOrientation(angle, ax, ay, az);
    }

    /**
     * preRotate adds to the current orientation rather than replacing it. A zero axis is skipped,
     * which covers the parallel vectors that rotateToward and the limited variants can pass.
     */
    final void rotate(int angle, Vector3D axis) {
        clearCache();
        if (axis.xCoord != 0 || axis.yCoord != 0 || axis.zCoord != 0) {
            this.node.preRotate(toDegrees(angle), axis.xCoord * 1.5258789e-05F, axis.yCoord * 1.5258789e-05F, axis.zCoord * 1.5258789e-05F);
        }
    }

    final void rotateByAxis(int angle, int ax, int ay, int az) {
        clearCache();
        if (ax != 0 || ay != 0 || az != 0) {
            this.node.preRotate(toDegrees(angle), ax * 1.5258789e-05F, ay * 1.5258789e-05F, az * 1.5258789e-05F);
        }
    }

    /**
     * Turns the node by the whole angle between from and to, about their cross product.
     */
    final void rotateToward(Vector3D from, Vector3D to) {
        rotate(FixedMath.acos(from.dot(to)), from.cross(to));
    }

    /**
     * Turns by at most maxAngle but returns the full angle, so callers can see how far is left;
     * for example an angle of 196608 with maxAngle 65536 turns 65536 and returns 196608.
     */
    final int rotateLimited(Vector3D from, Vector3D to, int maxAngle) {
        int angle = FixedMath.acos(from.dot(to));
        rotate(angle <= maxAngle ? angle : maxAngle, from.cross(to));
        return angle;
    }

    /**
     * Angles at or below minAngle leave the node unchanged, and larger ones are capped at maxAngle
     * as in rotateLimited. The uncapped angle is always returned.
     */
    final int rotateClamped(Vector3D from, Vector3D to, int minAngle, int maxAngle) {
        int angle = FixedMath.acos(from.dot(to));
        if (angle > minAngle) {
            rotate(angle <= maxAngle ? angle : maxAngle, from.cross(to));
        }
        return angle;
    }

    public final void setScale(Vector3D v) {
        clearCache();
        this.node.setScale(v.xCoord * 1.5258789e-05F, v.yCoord * 1.5258789e-05F, v.zCoord * 1.5258789e-05F);
    }

    public final void setScaleXYZ(int x, int y, int z) {
        clearCache();
        this.node.setScale(x * 1.5258789e-05F, y * 1.5258789e-05F, z * 1.5258789e-05F);
    }

    public final void setUniformScale(int s) {
        clearCache();
        float f = s * 1.5258789e-05F;
        this.node.setScale(f, f, f);
    }

    /**
     * Transforms vec in place: 0 maps from this node to its parent, 1 from the parent to the node,
     * 4 from the node to WorldLoader.world and 5 the reverse. Other values are logged and leave
     * vec untouched.
     */
    final void toSpace(Vector3D vec, int space) {
        Node source, target;
        switch (space) {
            case 0:
                source = this.node;
                target = this.node.getParent();
                break;
            case 1:
                source = this.node.getParent();
                target = this.node;
                break;
            case 4:
                source = this.node;
                target = WorldLoader.world;
                break;
            case 5:
                source = WorldLoader.world;
                target = this.node;
                break;
            default:
                System.out.println("Unsupported transform: " + space);
                return;
        }

        // tempTransform is rebuilt only when the pair differs from the cached one, so repeated
        // conversions between the same two nodes share one getTransformTo call.
        if (cachedTarget != target || cachedSource != source) {
            cachedSource = source;
            cachedTarget = target;
            source.getTransformTo(target, tempTransform);
        }
        scratch[0] = vec.xCoord * 1.5258789e-05F;
        scratch[1] = vec.yCoord * 1.5258789e-05F;
        scratch[2] = vec.zCoord * 1.5258789e-05F;
        // w = 1 makes the translation part apply, so the vector is treated as a point rather than
        // a direction.
        scratch[3] = 1.0F;
        tempTransform.transform(scratch);
        // Results are truncated toward zero when converted back to fixed point.
        vec.xCoord = (int)(scratch[0] * 65536.0F);
        vec.yCoord = (int)(scratch[1] * 65536.0F);
        vec.zCoord = (int)(scratch[2] * 65536.0F);
    }

    /**
     * Same mapping as toSpace, but it reads src and writes dest, leaving src unchanged unless it
     * is the same object as dest.
     */
    final void toSpaceInto(Vector3D dest, Vector3D src, int space) {
        Node source, target;
        switch (space) {
            case 0:
                source = this.node;
                target = this.node.getParent();
                break;
            case 1:
                source = this.node.getParent();
                target = this.node;
                break;
            case 4:
                source = this.node;
                target = WorldLoader.world;
                break;
            case 5:
                source = WorldLoader.world;
                target = this.node;
                break;
            default:
                System.out.println("Unsupported transform: " + space);
                return;
        }

        if (cachedTarget != target || cachedSource != source) {
            cachedSource = source;
            cachedTarget = target;
            source.getTransformTo(target, tempTransform);
        }
        scratch[0] = src.xCoord * 1.5258789e-05F;
        scratch[1] = src.yCoord * 1.5258789e-05F;
        scratch[2] = src.zCoord * 1.5258789e-05F;
        scratch[3] = 1.0F;
        tempTransform.transform(scratch);
        dest.xCoord = (int)(scratch[0] * 65536.0F);
        dest.yCoord = (int)(scratch[1] * 65536.0F);
        dest.zCoord = (int)(scratch[2] * 65536.0F);
    }

    /**
     * Casts a ray from start toward end within this node, which must be a Group; the direction
     * passed to pick is end minus start, and scope -1 matches every scope mask.
     */
    final boolean pickBetween(Vector3D start, Vector3D end, RayHit hit) {
        try {
            if (((Group)this.node).pick(-1, start.xCoord * 1.5258789e-05F, start.yCoord * 1.5258789e-05F, start.zCoord * 1.5258789e-05F,
                    (end.xCoord - start.xCoord) * 1.5258789e-05F, (end.yCoord - start.yCoord) * 1.5258789e-05F,
                    (end.zCoord - start.zCoord) * 1.5258789e-05F, sharedIntersection)) {
                // The intersection is the static sharedIntersection, so it is overwritten by the next
                // pick on any instance.
                hit.intersection = sharedIntersection;
                hit.owner = this;
                return true;
            }
        } catch (ArithmeticException e) {
        }
        // A miss, or an ArithmeticException from pick, clears both fields of hit so no earlier
        // result is left behind.
        hit.intersection = null;
        hit.owner = null;
        return false;
    }

    /**
     * Like pickBetween, but the direction is given directly instead of as an end point.
     */
    public final boolean pickRay(Vector3D origin, Vector3D direction, RayHit hit) {
        try {
            if (((Group)this.node).pick(-1, origin.xCoord * 1.5258789e-05F, origin.yCoord * 1.5258789e-05F, origin.zCoord * 1.5258789e-05F,
                    direction.xCoord * 1.5258789e-05F, direction.yCoord * 1.5258789e-05F, direction.zCoord * 1.5258789e-05F, sharedIntersection)) {
                hit.intersection = sharedIntersection;
                hit.owner = this;
                return true;
            }
        } catch (ArithmeticException e) {
        }
        hit.intersection = null;
        hit.owner = null;
        return false;
    }

    public int getChildCount() {
        return ((Group)this.node).getChildCount();
    }

    /**
     * index must be below getChildCount, and a new wrapper is made on each call.
     */
    public SceneNode getChild(int index) {
        return new SceneNode(((Group)this.node).getChild(index));
    }

    /**
     * Adds the copy as a sibling under this node's parent, which must be a Group, and returns a
     * wrapper for it; this node must also be a Group for the cast.
     */
    public SceneNode duplicate() {
        Object3D obj = this.node.duplicate();
        ((Group)this.node.getParent()).addChild((Group)obj);
        return new SceneNode((Node)obj);
    }


    public boolean isEnabled() {
        return node.isRenderingEnabled();
    }

    public MeshNode getChildVertices(int index) {
        return new MeshNode(((Group)this.node).getChild(index));
    }

    /**
     * Scans every vertex and keeps the one with the greatest z, with ties keeping the earliest. An
     * empty mesh returns null; otherwise the result is a fresh Vector3D.
     */
    private static Vector3D topmostVertex(Mesh mesh) {
        MeshNode mn = new MeshNode(mesh);
        int vc = mn.getVertexCount();
        if (vc <= 0)
            return null;

        Vector3D top = new Vector3D(mn.getVertex(0));

        for (int i = 1; i < vc; i++) {
            Vector3D v = mn.getVertex(i);
            if (v.zCoord > top.zCoord)
                top.set(v);
        }

        return top;
    }

    /**
     * Checks this node first, then only its direct children, returning on the first Mesh found;
     * deeper meshes and later mesh children are not searched, and null means no mesh was found.
     */
    public Vector3D findTopVertex() {
        if (this.node instanceof Mesh)
            return topmostVertex((Mesh)this.node);

        if (this.node instanceof Group) {
            Group g = (Group)this.node;
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                Node n = g.getChild(i);
                if (n instanceof Mesh)
                    return topmostVertex((Mesh)n);
            }
        }

        return null;
    }
}
