/*
 * Caches screen facts for the process: every accessor calls init, which reads headless mode and
 * the screen resolution on its first call and returns at once after that. A failure while reading
 * the resolution is treated as having no screen, and sizes are scaled from the baseline of 96 dots
 * per inch.
 */
package com.selnotia.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Facts about the machine the library runs on: whether there is a screen and how large text is
 * drawn on it compared with the 96 dots per inch that sizes are based on.
 */
public final class Platform {

    /**
     * Set last in init, once headless and screenDpi hold their final values.
     */
    private static volatile boolean initialized;
    private static boolean headless;
    private static int screenDpi = 96;

    private Platform()
    {
    }

    /**
     * reads the screen resolution once; without a screen 96 dots per inch are assumed
     */
    public static synchronized void init()
    {
        if(initialized)
            return;
        headless = GraphicsEnvironment.isHeadless();
        if(!headless)
        {
            try
            {
                int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
                if(dpi > 0)
                    screenDpi = dpi;
            }
            catch(Throwable t)
            {
                // screenDpi keeps its 96 in this case.
                headless = true;
            }
        }
        initialized = true;
    }

    public static boolean isHeadless()
    {
        init();
        return headless;
    }

    /**
     * the screen's text scale: 1.0 at 96 dots per inch, 1.25 at 120; the same for every context
     * of the process
     */
    public static double fontScale(int context)
    {
        init();
        return screenDpi / 96.0;
    }

    /**
     * the screen's dots per inch for the given context; 96 without a screen
     */
    public static int screenDpi(int context)
    {
        init();
        return screenDpi;
    }

    /**
     * pixel height of a 10-point font on a screen with the given dots per inch: 13 at 96, 17 at 120
     */
    public static int defaultFontPixels(int dpi)
    {
        return (int)Math.round(10.0 * dpi / 72.0);
    }

    /**
     * the encoder of password characters for the given context
     */
    public static PasswordEncoder getEncoder(Object context)
    {
        // Makes a new encoder on each call; the context is not looked at.
        return new PasswordEncoder();
    }
}
