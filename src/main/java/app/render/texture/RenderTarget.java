package app.render.texture;

/**
 * Something that can be bound for drawing and rebuilt from scratch, for example after its GL
 * objects are lost.
 */
public interface RenderTarget {
    void reload();

    int getWidth();

    int getHeight();

    void bind();

}
