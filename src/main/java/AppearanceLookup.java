/*
 * Wraps an Appearance found by object id in an AnimationHolder's group and prints whether the
 * search succeeded. A failed search still returns a wrapper, whose getAppearance then returns
 * null.
 */
import javax.microedition.m3g.Appearance;

public final class AppearanceLookup {
    private final Appearance appearance;

    private AppearanceLookup(Appearance appearance) {
        this.appearance = appearance;
    }

    public static AppearanceLookup find(AnimationHolder assets, int objectId) {
        Appearance app = (Appearance) assets.group.find(objectId);

        if (app != null) {
            System.out.println("Found appearance " + objectId);
        } else {
            System.out.println("Did NOT find appearance " + objectId);
        }

        return new AppearanceLookup(app);
    }

    public Appearance getAppearance() {
        return this.appearance;
    }
}
