package com.tortatix.myscreen.common;

import android.graphics.Point;

/**
 * The definition levels 0 to 3: fluent, standard, high and super.
 */
public class DefinitionUtil {
    private static final String[] LABELS = {"流畅", "标清", "高清", "超清"};
    /**
     * The short side of the capture for levels 0 to 2; level 3 keeps the screen's own.
     */
    private static final int[] SHORT_SIDES = {480, 720, 1080};

    /**
     * The capture size for a level, in the screen's proportions and never above its size, with
     * both sides even. "land" puts the long side across, any other orientation the short side.
     */
    public static Point getDefinitionSize(Point screen, int level, String orientation) {
        int screenShort = Math.min(screen.x, screen.y);
        int screenLong = Math.max(screen.x, screen.y);
        int shortSide = level < SHORT_SIDES.length ? Math.min(SHORT_SIDES[level], screenShort) : screenShort;
        int longSide = (int) ((long) screenLong * shortSide / screenShort);
        shortSide &= ~1;
        longSide &= ~1;
        if ("land".equals(orientation)) {
            return new Point(longSide, shortSide);
        }
        return new Point(shortSide, longSide);
    }

    public static String getDefinition(int level) {
        return LABELS[level];
    }
}
