/*
 * Holds a 4x4 matrix as 16 floats in the column-major layout used by android.opengl.Matrix, and
 * passes identity, translate and multiply to that class. setPerspective writes its projection
 * directly into the array. toString prints all 16 values in array order.
 */
package app.cursor;

public class Matrix4 {
    public float[] values = new float[16];
    /**
     * Created on first need and reused by later multiply calls whose destination is one of the
     * operands.
     */
    public Matrix4 scratch;

    /**
     * Stores this times other, with this on the left, into dest. multiplyMM is not given an output
     * that overlaps an input, so aliased calls go through scratch and are copied out.
     */
    public void multiply(Matrix4 other, Matrix4 dest) {
        if (this != dest && other != dest) {
            android.opengl.Matrix.multiplyMM(dest.values, 0, this.values, 0, other.values, 0);
        } else {
            // The destination aliases an operand, so multiply into a scratch matrix first
            if (this.scratch == null) {
                this.scratch = new Matrix4();
            }
            android.opengl.Matrix.multiplyMM(this.scratch.values, 0, this.values, 0, other.values, 0);
            System.arraycopy(this.scratch.values, 0, dest.values, 0, 16);
        }
    }

    public Matrix4() {
    }

    public Matrix4(boolean identity) {
        if (identity) {
            setIdentity();
        }
    }

    public void setIdentity() {
        android.opengl.Matrix.setIdentityM(this.values, 0);
    }

    /**
     * x and y pass through unscaled, and z and w follow b, d and g; ratio must differ from
     * halfAngle or g divides by zero. Example: halfAngle 0, ratio 1, near 1, far 3 gives g = 1, b
     * = 2, d = -3 and values[15] = 0. So z = 1 maps to (2 - 3) / 1 = -1, and z = 3 maps to (6 - 3)
     * / 3 = 1.
     */
    public void setPerspective(float halfAngle, float ratio, float near, float far) {
        float deltaFar = far - near;
        float g = 1.0f / (ratio - halfAngle);
        float b = (far + near - 2.0f * halfAngle) / (deltaFar * (ratio - halfAngle));
        float d = (halfAngle - near - near * b * (ratio - halfAngle)) * g;
        this.values[0] = 1.0f;  this.values[1] = 0.0f; this.values[2] = 0.0f; this.values[3] = 0.0f;
        this.values[4] = 0.0f; this.values[5] = 1.0f; this.values[6] = 0.0f; this.values[7] = 0.0f;
        this.values[8] = 0.0f; this.values[9] = 0.0f; this.values[10] = b;   this.values[11] = g;
        this.values[12] = 0.0f; this.values[13] = 0.0f; this.values[14] = d; this.values[15] = -(halfAngle * g);
    }

    /**
     * translateM multiplies the translation onto the right of the current matrix in place.
     */
    public void translate(float x, float y, float z) {
        android.opengl.Matrix.translateM(this.values, 0, x, y, z);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.values[0]);
        for (int i = 1; i < this.values.length; i++) {
            sb.append(", ");
            sb.append(this.values[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
