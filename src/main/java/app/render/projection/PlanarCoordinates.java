/*
 * Two-coordinate point contract that projections read through getX and getY and fill through
 * setXY.
 */
package app.render.projection;

public interface PlanarCoordinates extends Coordinates {
    void setXY(float x, float y);

    float getX();

    float getY();
}
