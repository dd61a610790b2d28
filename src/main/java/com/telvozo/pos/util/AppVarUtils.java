/*
 * Returns the screen size, or a fixed 1280 by 800 when no display is available.
 */
package com.telvozo.pos.util;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

public class AppVarUtils {

    public static Dimension getScreenDimension() {
        // Toolkit screen queries throw in headless mode, so that case is answered first.
        if (GraphicsEnvironment.isHeadless()) {
            return new Dimension(1280, 800);
        }
        return Toolkit.getDefaultToolkit().getScreenSize();
    }
}
