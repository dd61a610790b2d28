package com.telvozo.pos.util;

public class ColorUtils {

    public static final String DEFAULT_COLOR = "#f5a623";

    /** The configured colour as a CSS colour "#rrggbb" */
    public static String getColor(String color) {
        if (color == null || color.trim().isEmpty()) {
            return DEFAULT_COLOR;
        }
        color = color.trim();
        // Only a missing leading "#" is added, and the rest is passed on as given.
        return color.startsWith("#") ? color : "#" + color;
    }
}
