/*
 * Mutable PlanarCoordinates holder; PerspectiveProjection reuses one instance as scratch output
 * inside contains.
 */
package app.render.projection;

public class PlanarPoint implements PlanarCoordinates {
    public float x;
    public float y;

    @Override
    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }
}
