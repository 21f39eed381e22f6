/*
 * Stateless helpers that add two theme metrics and scale the sum by px, truncating toward zero.
 * One further helper resolves a theme asset path through ResourceRequestHandler.
 */
package app.ui.theme;

import android.content.Context;

import app.httpserver.ResourceRequestHandler;

public final class ThemeMath {
    public static int leftInset(ThemeDimens dims, float px) {
        // Example: a sum of 23 with px 0.5 gives 11.5, which is truncated to 11.
        return (int)(px * (dims.paddingBottom() + dims.edgeMargin()));
    }

    public static int topInset(ThemeDimens dims, float px) {
        return (int)(px * (dims.smallIconSize() + dims.tightMargin()));
    }

    public static int bottomInset(ThemeDimens dims, float px) {
        return (int)(px * (dims.textSize() + dims.listMargin()));
    }

    /**
     * Scales the title bar height by px. For example, size 10 at density 1 and px 1 gives 63.
     */
    public static int insetForSize(ThemeDimens dims, float px, float size) {
        return (int)(px * (dims.titleBarHeight(size) + dims.zeroInset()));
    }

    public static String resolveThemePath(ThemeDimens dims, Context context) {
        return ResourceRequestHandler.assetUrl(dims.themeAssetPath(context));
    }
}
