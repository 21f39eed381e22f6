/*
 * Mutable pair of float coordinates with public fields.
 */
package app.cursor;

public class FloatPoint {
	public float x;
	public float y;
}
