/*
 * Holds one integer resource id constant for a border resource.
 */
package app.cursor;

public final class BorderRes {
	public static final int border = 2130968576;
}
