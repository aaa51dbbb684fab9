/*
 * Stand-in for JSR-184 (javax.microedition.m3g), written for this project. It keeps the scene
 * graph but has no renderer.
 */
package javax.microedition.m3g;

/**
 * The look of a submesh. The stand-in keeps no rendering state; a submesh without an Appearance
 * is neither drawn nor picked.
 */
public class Appearance extends Object3D {
    Appearance() {
    }

    Object3D copy() {
        return new Appearance();
    }
}
