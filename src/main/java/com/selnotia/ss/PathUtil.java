/*
 * Gives part-path helpers that defer relative resolution to StyleReader.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.StyleReader;

/** Paths of the parts of a package: a relationship target taken from its folder, a part's file name. */
public final class PathUtil {

    private PathUtil() {
    }

    /** the part a target names when taken from folder, without a leading slash ("xl/drawings/", "../media/a.png" gives "xl/media/a.png") */
    public static String join(String folder, String target) {
        return StyleReader.resolveRelativePath(folder, target);
    }

    /** the last segment of a part's path */
    public static String fileName(String path) {
        // Example: "xl/media/a.png" gives "a.png", and a path with no slash comes back whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
