public abstract class Positioned extends GameObject {
	protected SceneNode mainNode;
	protected SceneNode aimNode;
	protected int stepBudget;
	protected boolean paused = false;
	protected boolean visible = true;
	private final Vector3D tmpPos = new Vector3D();

	public abstract void setPosition(Vector3D vector3d);

	void setPosition(int x, int i, int j) {
		setPosition(tmpPos.setComponents(x, i, j));
	}

	/**
	 * Converts units to 16.16: 1.5 becomes 98304.
	 */
	void setPositionScaled(float x, float f1, float f2) {
		setPosition((int) (x * 65536F), (int) (f1 * 65536F), (int) (f2 * 65536F));
	}

	/**
	 * Reads the current position, then sets it offset by the given amounts.
	 */
	void nudge(int i, int j, int k) {
		Vector3D vector3d = getPosition();
		setPosition(vector3d.xCoord + i, vector3d.yCoord + j, vector3d.zCoord + k);
	}

	public abstract Vector3D getPosition();
}
