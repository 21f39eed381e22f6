/*
 * Common contract of the orthographic and perspective projections: matrices for rendering, size
 * setters, conversion of points between coordinate kinds, and a containment test. Implementations
 * throw for coordinate kinds they do not handle.
 */
package app.render.projection;

import app.cursor.Matrix4;
import app.cursor.Quad;

public interface Projection {
    void setScreenSize(int width, int height);
    Matrix4 getProjectionMatrix();
    boolean contains(Coordinates coords);
    void project(Coordinates input, Coordinates output);
    Matrix4 getViewMatrix();
    Matrix4 getModelViewMatrix();
    Matrix4 getCanvasMatrix();
    void setViewport(int width, int height);
    int getWidth();
    int getHeight();
    Quad getScale();
}
