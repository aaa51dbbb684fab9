/*
 * Wraps an M3G Mesh as a SceneNode and reads its vertex positions back as 16.16 fixed-point
 * points, applying the vertex buffer's scale and bias. It also sets the appearance of the mesh's
 * first submesh and its default vertex colour.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshNode extends SceneNode {

	private float[] scaleBias = new float[4];

	private float[] transformedVertices;

	private static final Vector3D tempPoint = new Vector3D();
	
	MeshNode(Node mesh) {
		super(mesh);
	}
	
	private MeshNode(Mesh mesh) {
		super(mesh);
	}
	
	/**
	 * If the id is not found, a message is printed and the returned wrapper holds null.
	 */
	public static MeshNode findNode(AnimationHolder holder, int objectId) {
		Mesh mesh = (Mesh)holder.group.find(objectId);
		if (mesh == null) {
			System.out.println("Did NOT find mesh " + objectId);
		}
		return new MeshNode(mesh);
	}
	
	private final Mesh getMesh() {
		return ((Mesh) node);
	}
	
	/**
	 * Positions are read once and cached, so later changes to the vertex buffer are not seen.
	 * getPositions fills scaleBias with the scale, then the x, y, z bias.
	 */
	private void transformVertices() {
		if (transformedVertices == null) {
			VertexBuffer vertexBuffer = getMesh().getVertexBuffer();
			VertexArray vertexArray = vertexBuffer.getPositions(scaleBias);
			// Four floats per vertex, because Transform.transform writes x, y, z and w for each
			// one.
			transformedVertices = new float[vertexBuffer.getVertexCount() * 4];
			new Transform().transform(vertexArray, transformedVertices, false);
		}
	}
	
	int getVertexCount() {
		transformVertices();
		return transformedVertices.length >> 2;
	}
	
	/**
	 * Each axis is bias + raw * scale, then times 65536 for 16.16. With scale 0.5, bias 1 and raw
	 * x 2, x is 2.0 and becomes 131072. The same static point is returned on every call, so the
	 * next call on any MeshNode overwrites it.
	 */
	Vector3D getVertex(int index) {
		transformVertices();
		float scale = scaleBias[0];
		index <<= 2;
		float x = (scaleBias[1] + transformedVertices[index] * scale);
		float y = (scaleBias[2] + transformedVertices[(index + 1)] * scale);
		float z = (scaleBias[3] + transformedVertices[(index + 2)] * scale);
		return tempPoint.setComponents((int) (x * 65536.0F), (int) (y * 65536.0F), (int) (z * 65536.0F));
	}
	
	void applyAppearance(AppearanceLookup lookup) {
		// Replaces the appearance of submesh 0 only.
		getMesh().setAppearance(0, lookup.getAppearance());
	}
	
	void setVertexColor(int color) {
		getMesh().getVertexBuffer().setDefaultColor(color);
	}
}
