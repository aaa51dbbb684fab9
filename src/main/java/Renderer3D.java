/*
 * Renders an M3G World into a Graphics target using the Graphics3D singleton, all through static
 * state. create must run before render, and setWorld must run before getCamera, setCamera or
 * render. getCamera wraps the world's active camera once and caches it. setCamera replaces both
 * the cache and the world's active camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

public final class Renderer3D {
    private static World world;
    private static Graphics3D graphics3D;
    private static Skeleton camera;

    public static Renderer3D create() {
        graphics3D = Graphics3D.getInstance();
        return new Renderer3D();
    }

    public static void setWorld(AnimationHolder anim) {
        world = (World)anim.group;
    }

    public static Skeleton getCamera() {
        if (camera == null) {
            camera = Skeleton.wrap(world.getActiveCamera());
        }

        return camera;
    }

    public static void setCamera(Skeleton newCamera) {
        camera = newCamera;
        world.setActiveCamera(newCamera.getCamera());
    }

    public static void render(Graphics g) {
        graphics3D.bindTarget(g);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }
}
