/*
 * Returns BookSupport.defaultKey(), the id of this process's default locale, as the build id.
 */
package com.selnotia.util;

/**
 * The build id of the library as it runs, the one a book context gets when it is given none.
 */
public final class BuildInfo {

    public static int getBuildId() {
        return BookSupport.defaultKey();
    }
}
