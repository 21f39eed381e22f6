/*
 * Flat projection that maps a sub-rectangle (the viewport) of the screen by offsetting and
 * scaling. Each setter stores sizes or the origin and then calls updateMatrix, which rebuilds
 * viewMatrix in place, so callers holding that Matrix4 see the change. project and contains accept
 * only planar coordinates, and project turns screen points into viewport-local points by
 * subtracting the viewport origin. projectionMatrix is created once and this class never writes to
 * it.
 */
package app.render.projection;

import app.cursor.Matrix4;
import app.cursor.Quad;

public class OrthoProjection implements Projection {
    public int viewportX;
    public int viewportY;
    public int currentWidth;
    public int currentHeight;
    public int screenWidth;
    public int screenHeight;
    public Quad scale = new Quad(1.0f, 1.0f, 1.0f);
    public Matrix4 projectionMatrix = new Matrix4(true);
    public Matrix4 viewMatrix = new Matrix4();

    public OrthoProjection(int viewportX, int viewportY, int width, int height) {
        this.viewportX = viewportX;
        this.viewportY = viewportY;
        this.currentWidth = this.screenWidth = width;
        this.currentHeight = this.screenHeight = height;
        updateMatrix();
    }

    /**
     * Writes a scale of viewport size over screen size into viewMatrix, then translates by an
     * offset measured in viewport units; the sizes must be nonzero. With a screen 1000 wide, a
     * viewport 500 wide at x 250 gets scaleX 0.5 and offsetX (500 + 500 − 1000) / 500 = 0, so a
     * centred viewport is not shifted.
     */
    public void updateMatrix() {
        Matrix4 matrix = viewMatrix;

        float scaleX = (float)currentWidth / screenWidth;
        float scaleY = (float)currentHeight / screenHeight;
        float offsetX = (float)(2 * viewportX + currentWidth - screenWidth) / currentWidth;
        float offsetY = (float)(2 * viewportY + currentHeight - screenHeight) / currentHeight;

        matrix.values[0] = scaleX;  matrix.values[1] = 0.0f;   matrix.values[2] = 0.0f;  matrix.values[3] = 0.0f;
        matrix.values[4] = 0.0f;    matrix.values[5] = scaleY; matrix.values[6] = 0.0f;  matrix.values[7] = 0.0f;
        matrix.values[8] = 0.0f;    matrix.values[9] = 0.0f;   matrix.values[10] = 1.0f; matrix.values[11] = 0.0f;
        matrix.values[12] = 0.0f;   matrix.values[13] = 0.0f;  matrix.values[14] = 0.0f; matrix.values[15] = 1.0f;
        matrix.translate(offsetX, offsetY, 0);
    }

    public void setOffset(int x, int y) {
        // Skips the rebuild when the origin is unchanged, whereas setScreenSize rebuilds
        // unconditionally.
        if (x != this.viewportX || y != this.viewportY) {
            this.viewportX = x;
            this.viewportY = y;
            updateMatrix();
        }
    }

    @Override
    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        updateMatrix();
    }

    @Override
    public Matrix4 getProjectionMatrix() {
        return projectionMatrix;
    }

    @Override
    public boolean contains(Coordinates coords) {
        if (coords instanceof PlanarCoordinates) {
            PlanarCoordinates planar = (PlanarCoordinates)coords;
            float x = planar.getX();
            float y = planar.getY();
            // Both edges are inclusive, so an x equal to viewportX + currentWidth counts as
            // inside; non-planar input falls through to the throw.
            return x >= viewportX && x <= viewportX + currentWidth && y >= viewportY && y <= viewportY + currentHeight;
        }
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void project(Coordinates input, Coordinates output) {
        if (!(input instanceof PlanarCoordinates)) {
            throw new RuntimeException("Input coordinates type not supported in this projection");
        }
        if (!(output instanceof PlanarCoordinates)) {
            throw new RuntimeException("Output coordinates type not supported in this projection");
        }
        PlanarCoordinates planarInput = (PlanarCoordinates)input;
        PlanarCoordinates planarOutput = (PlanarCoordinates)output;
        // Example: a viewport at (100, 50) maps screen point (130, 60) to (30, 10).
        planarOutput.setXY(
                planarInput.getX() - (float)viewportX,
                planarInput.getY() - (float)viewportY);
    }

    @Override
    public Matrix4 getViewMatrix() {
        return viewMatrix;
    }

    @Override
    public Matrix4 getModelViewMatrix() {
        // Returns the same object as getViewMatrix.
        return viewMatrix;
    }

    @Override
    public Matrix4 getCanvasMatrix() {
        return projectionMatrix;
    }

    @Override
    public int getWidth() {
        return currentWidth;
    }

    @Override
    public int getHeight() {
        return currentHeight;
    }

    @Override
    public Quad getScale() {
        return scale;
    }

    @Override
    public void setViewport(int width, int height) {
        if (width != currentWidth || height != currentHeight) {
            currentWidth = width;
            currentHeight = height;
            updateMatrix();
        }
    }
}
