/*
 * Empty marker type; projections test for its planar or spherical subtypes with instanceof.
 */
package app.render.projection;

public interface Coordinates {
}
