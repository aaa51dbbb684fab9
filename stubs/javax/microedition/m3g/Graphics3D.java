/*
 * Stand-in for JSR-184 (javax.microedition.m3g), written for this project. It keeps the scene
 * graph but has no renderer.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The render context. There is no renderer: render clears the clip area of the bound target to
 * black.
 */
public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null)
            throw new NullPointerException();
        if (this.target != null)
            throw new IllegalStateException("a target is already bound");
        if (!(target instanceof Graphics))
            throw new IllegalArgumentException("target is not a javax.microedition.lcdui.Graphics");
        this.target = (Graphics) target;
    }

    public void render(World world) {
        if (world == null)
            throw new NullPointerException();
        if (target == null)
            throw new IllegalStateException("no target bound");
        if (world.getActiveCamera() == null)
            throw new IllegalStateException("the world has no active camera");
        int color = target.getColor();
        target.setColor(0x000000);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setColor(color);
    }

    public void releaseTarget() {
        target = null;
    }
}
