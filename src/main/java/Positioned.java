/**
 * Adds position handling on top of GameObject. Subclasses supply the vector getter and setter, and
 * the integer, scaled-float and relative overloads all pass through the vector setter.
 */
public abstract class Positioned extends GameObject {
	protected SceneNode mainNode;
	protected SceneNode aimNode;
	protected int stepBudget;
	protected boolean paused = false;
	protected boolean visible = true;
	private final Vector3D tmpPos = new Vector3D();

	public abstract void setPosition(Vector3D pos);

	void setPosition(int x, int y, int z) {
		// tmpPos is shared across calls, so each call overwrites the vector that the previous call
		// passed on.
		setPosition(tmpPos.setComponents(x, y, z));
	}

	void setPositionScaled(float x, float y, float z) {
		// Converts to 16.16 fixed point, so 1.5F becomes 98304.
		setPosition((int) (x * 65536F), (int) (y * 65536F), (int) (z * 65536F));
	}

	void nudge(int dx, int dy, int dz) {
		Vector3D pos = getPosition();
		setPosition(pos.xCoord + dx, pos.yCoord + dy, pos.zCoord + dz);
	}

	public abstract Vector3D getPosition();
}
