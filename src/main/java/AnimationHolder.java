/*
 * Drives one scene group's animation: advance first sets the shared AnimationTrack time, then
 * animates the group at that same time.
 */
import javax.microedition.m3g.Group;

public final class AnimationHolder {
	
	Group group;

	private AnimationHolder() {
	}

	public static AnimationHolder create() {
		return new AnimationHolder();
	}

	public void advance(int time) {
		AnimationTrack.setTime(time);
		group.animate(time);
	}
}
