/*
 * Pools particle effects built from two loaded groups: mesh child i is paired with sprite child i,
 * and free and active singly linked lists hold the systems. spawn pops a free system and
 * configures it. Configuring places some of its meshes and sprites at random vertices of a source
 * mesh, each with a random drift and orientation and scale 0. It can also fire three effects at
 * random vertices. update waits out the delay, then each tick moves every placed piece by its
 * drift and sets its scale from the fraction of lifetime used. Once the frames run out, the system
 * is released.
 */
import java.util.Random;

class ParticleSystem {
    private ParticleSystem nextFree;
    private static ParticleSystem freeHead;
    private static ParticleSystem activeHead;
    private static final Random random;
    private int ticksLeft;
    private int framesLeft;
    private int lifetime;
    private int meshCount;
    private int spriteCount;
    private MeshNode[] meshes;
    private MeshNode[] sprites;
    private Vector3D[] meshOffsets;
    private Vector3D[] spriteOffsets;
    private ParticleSystem nextActive;

    /**
     * Each child of both groups becomes one piece; the offset slots start null and are filled on
     * first use, and release hides every piece.
     */
    private ParticleSystem(MeshNode meshGroup, SceneNode spriteGroup) {
        meshGroup.reset();
        spriteGroup.reset();
        this.meshes = new MeshNode[meshGroup.getChildCount()];
        this.meshOffsets = new Vector3D[this.meshes.length];

        for(int i = 0; i < this.meshes.length; ++i) {
            this.meshes[i] = meshGroup.getChildVertices(i);
        }

        this.sprites = new MeshNode[spriteGroup.getChildCount()];
        this.spriteOffsets = new Vector3D[this.sprites.length];

        for(int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = spriteGroup.getChildVertices(i);
        }

        this.release();
    }

    public static void init() {
        SceneNode meshRoot = GameObject.loadNode(404630492);
        meshRoot.reset();
        SceneNode spriteRoot = GameObject.loadNode(684601886);
        spriteRoot.reset();

        // Extra children in the larger root are left unused.
        for(int i = 0; i < Math.min(meshRoot.getChildCount(), spriteRoot.getChildCount()); ++i) {
            new ParticleSystem(meshRoot.getChildVertices(i), spriteRoot.getChildVertices(i));
        }

    }

    private void release() {
        this.setActive(false);
        this.nextFree = freeHead;
        freeHead = this;
    }

    static void clearAll() {
        for(ParticleSystem system = activeHead; system != null; system = system.nextActive) {
            system.release();
        }

        activeHead = null;
    }

    private void setActive(boolean active) {
        for(int i = 0; i < this.meshes.length; ++i) {
            this.meshes[i].setEnabled(active);
        }

        for(int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i].setEnabled(active);
        }

    }

    /**
     * Low 16 bits of a random int, from 0 to 65535.
     */
    private int nextRandom() {
        return random.nextInt() & 0xffff;
    }

    /**
     * One draw picks the sign (positive only above 32768) and a second gives the magnitude, which
     * FixedMath.mul then combines with 2000.
     */
    private int nextSignedRandom() {
        return FixedMath.mul(this.nextRandom() > 32768 ? this.nextRandom() : -this.nextRandom(), 2000);
    }

    /**
     * Does nothing when every system is already active.
     */
    static void spawn(MeshNode source, AppearanceLookup appearance, int amount, int lifetime, int delay, boolean withExplosions) {
        ParticleSystem system = freeHead;
        if (system != null) {
            freeHead = system.nextFree;
            system.nextActive = activeHead;
            activeHead = system;
            system.configure(source, appearance, amount, lifetime, delay, withExplosions);
        }

    }

    private void configure(MeshNode source, AppearanceLookup appearance, int amount, int lifetime, int delay, boolean withExplosions) {
        // delay counts update calls before the first move; lifetime is both the number of moving
        // frames and the denominator of the scale fraction.
        this.ticksLeft = delay;
        this.lifetime = lifetime;
        this.framesLeft = this.lifetime;
        int vertexCount = source.getVertexCount();
        // The counts from FixedMath.mul must not exceed the array lengths, since the loops below
        // index meshes and sprites up to them.
        this.meshCount = FixedMath.mul(amount, this.meshes.length);
        this.spriteCount = FixedMath.mul(amount, this.sprites.length);
        if (withExplosions) {
            Vector3D point;
            // vertexCount must be above zero; with no vertices the modulo divides by zero and
            // throws ArithmeticException.
            source.toSpace(point = source.getVertex(this.nextRandom() % vertexCount), 4);
            NodeOps.applyEffect(point, 32768, 0);
            source.toSpace(point = source.getVertex(this.nextRandom() % vertexCount), 4);
            NodeOps.applyEffect(point, 32768, 5);
            source.toSpace(point = source.getVertex(this.nextRandom() % vertexCount), 4);
            NodeOps.applyEffect(point, 131072, 20);
        }

        int i;
        Vector3D point;
        for(i = 0; i < this.meshCount; ++i) {
            // Each piece starts at a random vertex of the source mesh, taken into space mode 4,
            // with scale 0 until update grows it.
            source.toSpace(point = source.getVertex(this.nextRandom() % vertexCount), 4);
            this.meshes[i].copyPosition(point);
            // Offset objects are created once per slot and reused by later spawns.
            if (this.meshOffsets[i] == null) {
                this.meshOffsets[i] = new Vector3D();
            }

            this.meshOffsets[i].setComponents(this.nextSignedRandom(), this.nextSignedRandom(), this.nextSignedRandom());
            this.meshes[i].setOrientation(random.nextInt(), this.nextRandom(), this.nextRandom(), this.nextRandom());
            this.meshes[i].setUniformScale(0);
            this.meshes[i].setEnabled(true);
        }

        for(i = 0; i < this.spriteCount; ++i) {
            source.toSpace(point = source.getVertex(this.nextRandom() % vertexCount), 4);
            this.sprites[i].copyPosition(point);
            if (this.spriteOffsets[i] == null) {
                this.spriteOffsets[i] = new Vector3D();
            }

            this.spriteOffsets[i].setComponents(this.nextSignedRandom(), this.nextSignedRandom(), this.nextSignedRandom());
            this.sprites[i].setOrientation(random.nextInt(), this.nextRandom(), this.nextRandom(), this.nextRandom());
            this.sprites[i].setUniformScale(0);
            // Each sprite's first child takes the given appearance.
            this.sprites[i].getChildVertices(0).applyAppearance(appearance);
            this.sprites[i].setEnabled(true);
        }

    }

    static void update() {
        ParticleSystem system;
        if ((system = activeHead) != null) {
            ParticleSystem prev = null;

            do {
                boolean done = false;
                // ticksLeft keeps falling below zero after the delay, so every later update moves
                // the pieces.
                if (--system.ticksLeft <= 0) {
                    --system.framesLeft;
                    // With lifetime 4, framesLeft goes 3, 2, 1, 0 with fractions 1/4 to 4/4, and
                    // the fifth moving tick reaches -1 and releases the system. With lifetime 0,
                    // the first moving tick releases it before div runs.
                    if (system.framesLeft < 0) {
                        done = true;
                    } else {
                        int scale = FixedMath.div(system.lifetime - system.framesLeft, system.lifetime);

                        for(int i = 0; i < system.meshCount; ++i) {
                            // Each piece drifts by its own offset, with an extra 1300 taken from z
                            // every tick.
                            system.meshes[i].translate(system.meshOffsets[i].xCoord, system.meshOffsets[i].yCoord, system.meshOffsets[i].zCoord - 1300);
                            system.meshes[i].setUniformScale(scale);
                        }

                        for(int i = 0; i < system.spriteCount; ++i) {
                            system.sprites[i].translate(system.spriteOffsets[i].xCoord, system.spriteOffsets[i].yCoord, system.spriteOffsets[i].zCoord - 1300);
                            system.sprites[i].setUniformScale(scale);
                        }
                    }
                }

                // prev stays on the last kept system, and release leaves nextActive intact for the
                // loop.
                if (done) {
                    if (prev != null) {
                        prev.nextActive = system.nextActive;
                    } else {
                        activeHead = system.nextActive;
                    }

                    system.release();
                } else {
                    prev = system;
                }
            } while ((system = system.nextActive) != null);
        }

    }

    static {
        random = new Random();
    }
}
