/*
 * Integer resource id constants for the cursor scrolling margin and toast sizing.
 */
package app.cursor;

public final class ResIds {
	public static final int cursor_scrolling_margin = 2130903047;
	public static final int toast_margins = 2130903067;
	public static final int toast_padding = 2130903068;
	public static final int toast_vertical_offset = 2130903069;
}
