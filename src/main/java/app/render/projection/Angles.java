/*
 * Holds a yaw and pitch in degrees as the SphericalCoordinates value the projections use. The
 * radian getters and setter convert on each call, so setAnglesRad(π, π/2) stores 180 and 90.
 */
package app.render.projection;

public class Angles implements SphericalCoordinates {
    public float yaw;
    public float pitch;

    @Override
    public float getYaw() {
        return yaw;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public float getYawRad() {
        return yaw * 0.017453292f;
    }

    @Override
    public float getPitchRad() {
        return pitch * 0.017453292f;
    }

    @Override
    public void setAnglesRad(float yaw, float pitch) {
        this.yaw = yaw * 57.295776f;
        this.pitch = pitch * 57.295776f;
    }

    @Override
    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    @Override
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
}
