/*
 * Loads an M3G file and keeps its first root object as both the holder's group and the static
 * world, so the cast throws unless that object is a World; load errors are printed and rethrown.
 */
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;

public final class WorldLoader {
	
	static World world;
	
	public static void loadWorld(AnimationHolder holder, String filename) throws IOException {
		try {
			holder.group = (Group)Loader.load(filename)[0];
			world = (World)holder.group;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("downloadWorldResources(): " + e);
			throw e;
		}
	}
}
