/*
 * Mutable 3D vector that is rotated in place about X and Y, with angles in radians, and can report
 * its direction as a yaw and pitch.
 */
package app.render.projection;

public class Vec3F {
    public float x;
    public float y;
    public float z;

    /**
     * Yaw comes from x/z, with a half-turn added when z is negative, and is then wrapped into [0,
     * 2π). After rotating by −yaw, pitch is taken from z/y in the same way.
     */
    public void writeAngles(SphericalCoordinates angles) {
        float xTmp = x;
        float yTmp = y;

        float yaw = (float)Math.atan(x / z);
        if (z < 0.0f) {
            yaw += 3.1415927f;
        }
        if (yaw < 0.0f) {
            yaw += 6.2831855f;
        }
        rotateY(-yaw);

        // z now holds the value rotated by -yaw
        float pitch = (float)Math.atan(z / y);
        if (y < 0.0f) {
            pitch += 3.1415927f;
        }

        angles.setAnglesRad(yaw, pitch < 0.0f ? pitch + 6.2831855f : pitch);

        // Only x and y are restored here; z keeps its rotated value, so PerspectiveProjection
        // calls set before each reuse.
        x = xTmp;
        y = yTmp;
    }

    /**
     * Example: an angle of π/2 turns (0, 0, −50) into (−50, 0, 0).
     */
    public void rotateY(float angle) {
        float cosA = (float)Math.cos(angle);
        float sinA = (float)Math.sin(angle);
        float x0 = x;
        float z0 = z;
        x = x0 * cosA + z0 * sinA;
        z = z0 * cosA - x0 * sinA;
    }

    /**
     * Example: an angle of π/2 turns (0, 0, −50) into (0, 50, 0).
     */
    public void rotateX(float angle) {
        float cosA = (float)Math.cos(angle);
        float sinA = (float)Math.sin(angle);
        float y0 = y;
        float z0 = z;
        y = y0 * cosA - z0 * sinA;
        z = y0 * sinA + z0 * cosA;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
