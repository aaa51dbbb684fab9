import javax.microedition.m3g.RayIntersection;

/**
 * Shared result of a ray pick against the scene.
 */
class RayHit {
	
	SceneNode owner;
	
	int distance;
	
	private static final RayHit sharedHit = new RayHit();

	private static final Vector3D result = new Vector3D();
	
	RayIntersection intersection;
	
	RayHit() {
		distance = -1;
	}
	
	private static final float[] ray = new float[6];

	/**
	 * Returns null unless Flags.picksEnabled is set. A hit counts only if its distance is strictly
	 * between 0 and range, in 16.16 units. Both pick methods return the same shared instance, so
	 * copy fields before the next pick.
	 */
	static final RayHit intersect(Vector3D start, Vector3D end, int range) {
		if (Flags.picksEnabled && GameEngine.pickRoot.pickBetween(start, end, sharedHit)) {
			sharedHit.distance = (int) (sharedHit.intersection.getDistance() * 65536.0F);
			if ((sharedHit.distance > 0) && (sharedHit.distance < range)) {
				return sharedHit;
			}
		}
		return null;
	}
	
	static final RayHit intersectRay(Vector3D origin, Vector3D direction, int range) {
		if (Flags.picksEnabled && GameEngine.pickRoot.pickRay(origin, direction, sharedHit)) {
			sharedHit.distance = (int) (sharedHit.intersection.getDistance() * 65536.0F);
			if ((sharedHit.distance > 0) && (sharedHit.distance < range)) {
				return sharedHit;
			}
		}
		return null;
	}
	
	/**
	 * Hit point is origin + direction * distance in 16.16, moved by owner.toSpace into the shared
	 * result.
	 */
	Vector3D computeHitPoint() {
		intersection.getRay(ray);
		float distance = intersection.getDistance();
		result.xCoord = (int) ((ray[0] + ray[3] * distance) * 65536.0F);
		result.yCoord = (int) ((ray[1] + ray[4] * distance) * 65536.0F);
		result.zCoord = (int) ((ray[2] + ray[5] * distance) * 65536.0F);
		owner.toSpace(result, 4);
		return result;
	}
	
	public int getSubmeshIndex() {
		return intersection.getSubmeshIndex();
	}
	
	public GameObject getHitUserObject() {
		return ((GameObject) intersection.getIntersected().getUserObject());
	}
}
