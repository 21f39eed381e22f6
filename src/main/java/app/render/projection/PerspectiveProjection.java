/*
 * Stereo perspective view whose direction is a per-instance target yaw and pitch plus a base yaw
 * and pitch shared by all instances through static fields guarded by lock. updateView rebuilds the
 * per-eye matrices only when the target, the base or the dirty flag has changed. project,
 * setTarget and the matrix getters call it first, so their results reflect the current angles.
 * project converts between spherical directions and pixel positions using the cached angles and
 * scale, which updateScale derives from the sizes given to setScreenSize and setViewport.
 * viewDistance is read in the constructor, so it must hold its value before any instance is built.
 */
package app.render.projection;

import android.opengl.Matrix;

import app.cursor.Matrix4;
import app.cursor.Quad;

public abstract class PerspectiveProjection implements Projection {
    public static final Object lock = new Object();
    public static float baseYaw = 0.0f;
    public static float basePitch = 0.0f;
    public float targetYaw;
    public float targetPitch;

    /**
     * lastYaw and lastPitch are the target angles at the last rebuild, and appliedYaw and
     * appliedPitch are the base angles used then; the early return compares against these values.
     */
    public float lastYaw;
    public float lastPitch;
    public float appliedYaw;
    public float appliedPitch;
    public boolean dirty;

    public static float viewDistance;
    public static float yawScale;
    public static float pitchScale;
    public static float eyeSeparation = 0.2412f;
    public static boolean pendingReset = false;

    public Angles angles;
    public Matrix4 cameraMatrix;
    public Matrix4 leftEyeMatrix;
    public Matrix4 rightEyeMatrix;
    public Matrix4 leftEyeResult;
    public Matrix4 rightEyeResult;

    public int viewWidth;
    public int viewHeight;
    public int framebufferWidth;
    public int framebufferHeight;
    public Quad scale;
    /**
     * Set from pendingReset when the framebuffer size changes; it makes the next rebuild rescale
     * and clamp the angles once.
     */
    public boolean needsClamp;

    public PlanarPoint tempCoords = new PlanarPoint();
    public Vec3F tempVec = new Vec3F();

    public PerspectiveProjection(float defaultYaw, float defaultPitch, int width, int height) {
        dirty = true;
        needsClamp = false;
        angles = new Angles();
        cameraMatrix = new Matrix4();
        leftEyeMatrix = new Matrix4();
        rightEyeMatrix = new Matrix4();
        leftEyeResult = new Matrix4();
        rightEyeResult = new Matrix4();
        scale = new Quad(1.0f, 1.0f, 1.0f);

        cameraMatrix.setPerspective(0.0f, viewDistance, viewDistance, -100.0f);
        lastYaw = 21310.424f;
        targetYaw = defaultYaw;
        targetPitch = defaultPitch;
        // updateView runs before setViewport. framebufferWidth is still 0 at this point, so
        // setViewport stores the size but leaves scale at 1, 1, 1 until setScreenSize is called.
        updateView();
        setViewport(width, height);
    }

    public final void updateView() {
        synchronized (lock) {
            // There is nothing to do when dirty is clear and both the target and the base match
            // the values used for the current matrices.
            if (!dirty && targetYaw == lastYaw && targetPitch == lastPitch && baseYaw == appliedYaw && basePitch == appliedPitch) {
                return;
            }

            appliedYaw = baseYaw;
            appliedPitch = basePitch;
        }
        dirty = false;

        lastYaw = targetYaw;
        lastPitch = targetPitch;

        // Java's % keeps the sign of the dividend, so each sum is first reduced to (−360, 360) and
        // then folded into [−180, 180]. For example, a target of 170 plus a base of 30 gives 200,
        // which becomes −160.
        float yaw = (lastYaw + appliedYaw) % 360.0f;
        float pitch = (lastPitch + appliedPitch) % 360.0f;
        if (yaw > 180.0f)
            yaw -= 360.0f;
        else if (yaw < -180.0f)
            yaw += 360.0f;

        if (pitch > 180.0f)
            pitch -= 360.0f;
        else if (pitch < -180.0f)
            pitch += 360.0f;

        if (needsClamp) {
            float maxYaw = maxYaw();
            float maxPitch = maxPitch(maxYaw);

            // Rescales the angle from the ±yawScale range to ±maxYaw and then clamps it. With
            // viewDistance −1, maxYaw is 45, so a yaw of 120 with yawScale 90 becomes 60 and is
            // clamped to 45.
            yaw = yaw / yawScale * maxYaw;
            if (yaw > maxYaw) {
                yaw = maxYaw;
            }
            if (yaw < -maxYaw) {
                yaw = -maxYaw;
            }
            pitch = pitch / pitchScale * maxPitch;
            if (pitch > maxPitch) {
                pitch = maxPitch;
            }
            if (pitch < -maxPitch) {
                pitch = -maxPitch;
            }
            // Writes the clamped result back as the target minus the base. The next updateView
            // then sees no change and does not apply the scaling a second time.
            lastYaw = targetYaw = yaw - appliedYaw;
            lastPitch = targetPitch = pitch - appliedPitch;
            needsClamp = false;
        }

        angles.setYaw(yaw);
        angles.setPitch(pitch);

        // Each eye matrix rotates by yaw about Y, then by pitch about X (in degrees, as
        // android.opengl.Matrix expects), then shifts by eyeSeparation to the left or right. The
        // result is combined with cameraMatrix into that eye's result matrix.
        Matrix.setRotateM(leftEyeMatrix.values, 0, yaw, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(leftEyeMatrix.values, 0, pitch, 1.0f, 0.0f, 0.0f);
        leftEyeMatrix.translate(-eyeSeparation, 0.0f, 0.0f);

        cameraMatrix.multiply(this.leftEyeMatrix, this.leftEyeResult);

        Matrix.setRotateM(rightEyeMatrix.values, 0, yaw, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(rightEyeMatrix.values, 0, pitch, 1.0f, 0.0f, 0.0f);
        rightEyeMatrix.translate(eyeSeparation, 0.0f, 0.0f);

        cameraMatrix.multiply(this.rightEyeMatrix, this.rightEyeResult);
    }

    @Override
    public void setScreenSize(int width, int height) {
        // Rejects zero or negative sizes; an unchanged size leaves all state untouched.
        if (width < 1 || height < 1) {
            throw new RuntimeException("Can't set PerspectiveWindowProjection target framebuffer dimensions to anything <= 0");
        }
        if (framebufferWidth != width || framebufferHeight != height) {
            framebufferWidth = width;
            framebufferHeight = height;
            updateScale();
            cameraMatrix.setPerspective(0.0f, viewDistance, viewDistance, -100.0f);
            // needsClamp takes the current pendingReset value, and setting dirty forces the
            // rebuild that consumes it.
            needsClamp = pendingReset;
            dirty = true;
        }
    }

    @Override
    public boolean contains(Coordinates coords) {
        // Uses the angles from the previous rebuild; a view yaw of 90° or more to either side
        // reports nothing visible, before any projection is done.
        if (Math.abs(angles.getYaw()) >= 90.0f)
            return false;

        // coords must be spherical, because planar input with this PlanarPoint output throws.
        project(coords, tempCoords);

        float x = tempCoords.getX();
        float y = tempCoords.getY();
        return x >= 0.0f && x <= (float)viewWidth && y >= 0.0f && y <= (float)viewHeight;
    }

    @Override
    public void project(Coordinates input, Coordinates output) {
        updateView();
        if (input instanceof SphericalCoordinates) {
            if (output instanceof SphericalCoordinates) {
                throw new RuntimeException("Not implemented yet");
            } else if (output instanceof PlanarCoordinates) {
                // Starts from a point 50 units straight ahead and turns it to the input direction.
                // It then undoes the view rotation in reverse order, which leaves the point in
                // view space.
                tempVec.set(0.0f, 0.0f, -50.0f);

                SphericalCoordinates sphericalInput = (SphericalCoordinates)input;
                tempVec.rotateX(sphericalInput.getPitchRad());
                tempVec.rotateY(sphericalInput.getYawRad());
                tempVec.rotateY(-angles.getYawRad());
                tempVec.rotateX(-angles.getPitchRad());

                // Perspective divide onto the plane z = −50. When the input equals the view
                // direction, the vector returns to (0, 0, −50), f is 1, and the output is the
                // viewport centre (viewWidth/2, viewHeight/2).
                float f = -50.0f / tempVec.z;
                PlanarCoordinates planarOutput = (PlanarCoordinates)output;
                float halfWidth = (float)viewWidth * 0.5f;
                float halfHeight = (float)viewHeight * 0.5f;
                planarOutput.setXY(
                        halfWidth / scale.width * (tempVec.x * f) + halfWidth,
                        halfHeight / scale.height * (tempVec.y * f) + halfHeight);
            } else {
                throw new RuntimeException("Output coordinates type not supported in this projection");
            }
        } else if (input instanceof PlanarCoordinates) {
            if (output instanceof SphericalCoordinates) {
                PlanarCoordinates planarInput = (PlanarCoordinates)input;
                SphericalCoordinates sphericalOutput = (SphericalCoordinates)output;

                float x = planarInput.getX();
                float y = planarInput.getY();

                // Maps each pixel to the range −1..1 across the viewport, multiplied by the scale
                // factors, at depth −50.
                tempVec.set(
                        (x / ((float)viewWidth * 0.5f) - 1.0f) * scale.width,
                        (y / ((float)viewHeight * 0.5f) - 1.0f) * scale.height,
                        -50.0f);
                tempVec.rotateX(angles.getPitchRad());
                tempVec.rotateY(angles.getYawRad());
                // With both view angles at zero, the centre pixel gives (0, 0, −50), which
                // writeAngles reports as a yaw of 180° and a pitch of 90°. The two adjustments
                // below turn that into a yaw of 0 and a pitch of 0.
                tempVec.writeAngles(sphericalOutput);

                sphericalOutput.setYaw(sphericalOutput.getYaw() - 180.0f);
                sphericalOutput.setPitch(90.0f - sphericalOutput.getPitch());
            } else if (output instanceof PlanarCoordinates) {
                throw new RuntimeException("Not implemented yet");
            } else {
                throw new RuntimeException("Output coordinates type not supported in this projection");
            }
        } else {
            throw new RuntimeException("Input coordinates type not supported in this projection");
        }
    }

    /**
     * Angle in degrees whose tangent is 1 over −viewDistance; it is positive only when
     * viewDistance is negative. For example, −1 gives atan(1) = 45.
     */
    public static float maxYaw() {
        return (float)Math.atan(1.0f / (0.0f - viewDistance)) * 57.295776f;
    }

    /**
     * Narrows the pitch limit by cos(yaw). With viewDistance −1 and a yaw of 45, atan(0.7071)
     * gives about 35.3 degrees.
     */
    public static float maxPitch(float yaw) {
        return (float)Math.atan(Math.cos(yaw * 0.017453292f) / (double)(0.0f - viewDistance)) * 57.295776f;
    }

    @Override
    public Matrix4 getViewMatrix() {
        updateView();
        // getViewMatrix gives the left eye and getModelViewMatrix gives the right eye.
        return this.leftEyeResult;
    }

    @Override
    public Matrix4 getModelViewMatrix() {
        updateView();
        return this.rightEyeResult;
    }

    @Override
    public int getWidth() {
        return viewWidth;
    }

    @Override
    public int getHeight() {
        return viewHeight;
    }

    @Override
    public Quad getScale() {
        return scale;
    }

    @Override
    public void setViewport(int width, int height) {
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            // framebufferWidth stays 0 until setScreenSize is called, and updateScale divides by
            // it, so the scale is refreshed only once a framebuffer size exists.
            if (framebufferWidth != 0) {
                updateScale();
            }
        }
    }

    /**
     * Changes only this instance's target; the shared base is still read from the static fields.
     */
    public void setTarget(float yaw, float pitch) {
        targetYaw = yaw;
        targetPitch = pitch;
        updateView();
    }

    /**
     * Replaces scale with a new Quad rather than changing it, so a Quad obtained earlier from
     * getScale keeps its old values. Example: with viewDistance −1, a view 800 wide in a
     * framebuffer 1600 wide gives a width factor of 50 × 0.5 = 25.
     */
    public final void updateScale() {
        scale = new Quad(
                (-50.0f / viewDistance) * ((float)viewWidth / (float)framebufferWidth),
                (-50.0f / viewDistance) * ((float)viewHeight / (float)framebufferHeight),
                50.0f);
    }
}
