/*
 * Direction contract whose yaw and pitch can be read in degrees or in radians; Angles stores
 * degrees.
 */
package app.render.projection;

public interface SphericalCoordinates extends Coordinates {
    float getYaw();

    float getPitch();

    float getYawRad();

    float getPitchRad();

    void setAnglesRad(float yaw, float pitch);

    void setYaw(float yaw);

    void setPitch(float pitch);
}
