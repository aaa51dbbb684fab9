/*
 * Stand-in for JSR-184 (javax.microedition.m3g), written for this project. It keeps the scene
 * graph but has no renderer.
 */
package javax.microedition.m3g;

/**
 * A 4x4 matrix, stored row by row, applied to column vectors.
 */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    /** Multiplies each 4-vector (x, y, z, w) stored in the array by this matrix, in place. */
    public void transform(float[] vectors) {
        if (vectors == null)
            throw new NullPointerException();
        if ((vectors.length & 3) != 0)
            throw new IllegalArgumentException("length not a multiple of 4");
        for (int i = 0; i < vectors.length; i += 4)
            apply(vectors, i, vectors[i], vectors[i + 1], vectors[i + 2], vectors[i + 3]);
    }

    /**
     * Multiplies each vertex of the array, as stored (no scale or bias), by this matrix and writes
     * 4 floats per vertex to out. The input w is 1 when W is true, else 0; a missing z is 0.
     */
    public void transform(VertexArray in, float[] out, boolean W) {
        if (in == null || out == null)
            throw new NullPointerException();
        int count = in.getVertexCount();
        if (out.length < count * 4)
            throw new IllegalArgumentException("out too short");
        int c = in.components;
        float w = W ? 1.0f : 0.0f;
        for (int v = 0; v < count; v++) {
            int base = v * c;
            float z = c > 2 ? in.values[base + 2] : 0.0f;
            apply(out, v * 4, in.values[base], in.values[base + 1], z, w);
        }
    }

    private void apply(float[] out, int at, float x, float y, float z, float w) {
        out[at] = m[0] * x + m[1] * y + m[2] * z + m[3] * w;
        out[at + 1] = m[4] * x + m[5] * y + m[6] * z + m[7] * w;
        out[at + 2] = m[8] * x + m[9] * y + m[10] * z + m[11] * w;
        out[at + 3] = m[12] * x + m[13] * y + m[14] * z + m[15] * w;
    }

    void setIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
    }

    void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    /** this = this * t */
    void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++) {
                float s = 0.0f;
                for (int k = 0; k < 4; k++)
                    s += m[row * 4 + k] * t.m[k * 4 + col];
                r[row * 4 + col] = s;
            }
        System.arraycopy(r, 0, m, 0, 16);
    }

    /** Inverts this matrix; throws ArithmeticException when it is singular. */
    void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++)
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col]))
                    pivot = row;
            if (Math.abs(a[pivot * 4 + col]) < 1e-12)
                throw new ArithmeticException("transform is not invertible");
            if (pivot != col)
                for (int k = 0; k < 4; k++) {
                    double t = a[col * 4 + k]; a[col * 4 + k] = a[pivot * 4 + k]; a[pivot * 4 + k] = t;
                    t = inv[col * 4 + k]; inv[col * 4 + k] = inv[pivot * 4 + k]; inv[pivot * 4 + k] = t;
                }
            double d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                inv[col * 4 + k] /= d;
            }
            for (int row = 0; row < 4; row++)
                if (row != col) {
                    double f = a[row * 4 + col];
                    if (f != 0.0)
                        for (int k = 0; k < 4; k++) {
                            a[row * 4 + k] -= f * a[col * 4 + k];
                            inv[row * 4 + k] -= f * inv[col * 4 + k];
                        }
                }
        }
        for (int i = 0; i < 16; i++)
            m[i] = (float) inv[i];
    }

    /** Determinant of the upper-left 3x3 part; negative when the transform mirrors. */
    float det3() {
        return m[0] * (m[5] * m[10] - m[6] * m[9]) - m[1] * (m[4] * m[10] - m[6] * m[8])
                + m[2] * (m[4] * m[9] - m[5] * m[8]);
    }
}
