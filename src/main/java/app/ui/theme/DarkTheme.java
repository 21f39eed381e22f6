/*
 * Dark theme dimensions: each size is a fixed number of density-independent units multiplied by
 * the global display density and truncated to an int, so at density 1.5 a value of 5 becomes 7.
 * The padding and path methods delegate to ThemeMath, which combines these values.
 */
package app.ui.theme;

import android.content.Context;

import com.garsanix.GeckoView.MyGeckoView;

public class DarkTheme implements ThemeDimens {
    public static DarkTheme instance;

    @Override
    public int edgeMargin() {
        return (int)(5.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int smallIconSize() {
        return (int)(18.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int largeIconSize() {
        return (int)(20.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int tightMargin() {
        return (int)(5.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int listMargin() {
        return (int)(5.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int iconMargin() {
        return (int)(20.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int paddingBottom() {
        return (int)(18.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int buttonSize() {
        return (int)(20.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int buttonInset() {
        return (int)(18.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int shadowColor() {
        // Constant ARGB colour that is not scaled by density.
        return 0x3000FF00;
    }

    @Override
    public int textSize() {
        return (int)(18.0f * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int zeroInset() {
        return 0;
    }

    @Override
    public int titleBarHeight(float extraBarHeight) {
        // A base height of 53 units plus the caller's extra height, scaled together: an extra 10
        // at density 2 gives 126.
        return (int)((extraBarHeight + 53.0f) * MyGeckoView.getGlobalDisplayDensity());
    }

    @Override
    public int paddingLeft(float px) {
        // At density 1, paddingBottom 18 plus edgeMargin 5, multiplied by px 1, gives 23.
        return ThemeMath.leftInset(this, px);
    }

    @Override
    public int paddingTop(float px) {
        return ThemeMath.topInset(this, px);
    }

    @Override
    public int paddingRight(float px) {
        // Delegates to ThemeMath.bottomInset, which adds textSize and listMargin.
        return ThemeMath.bottomInset(this, px);
    }

    @Override
    public int insetForSize(float px, float size) {
        return ThemeMath.insetForSize(this, px, size);
    }

    @Override
    public String resolvedThemePath(Context context) {
        return ThemeMath.resolveThemePath(this, context);
    }

    @Override
    public String themeAssetPath(Context context) {
        // Relative asset path; resolvedThemePath turns it into a URL through ThemeMath.
        return "themes/darkWindowTheme";
    }

    @Override
    public boolean isDark() {
        return true;
    }
}
