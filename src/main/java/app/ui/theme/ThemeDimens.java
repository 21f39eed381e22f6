/*
 * Theme metrics contract returning sizes as ints. The float-argument methods take a multiplier or
 * an extra height, and the two path methods return a theme asset location and its resolved form.
 */
package app.ui.theme;

import android.content.Context;

public interface ThemeDimens {
    int edgeMargin();
    int smallIconSize();
    int largeIconSize();
    int tightMargin();
    int listMargin();
    int iconMargin();
    int paddingBottom();
    int buttonSize();
    int buttonInset();
    int shadowColor();
    int textSize();
    int titleBarHeight(float extraBarHeight);
    int zeroInset();
    int paddingLeft(float px);
    int paddingTop(float px);
    int paddingRight(float px);
    int insetForSize(float px, float size);
    String resolvedThemePath(Context context);
    String themeAssetPath(Context context);
    boolean isDark();
}
