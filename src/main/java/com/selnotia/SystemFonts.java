/*
 * Builds a list of candidate TrueType font directory paths, choosing the set by the os.name
 * property. On Windows it offers the fonts folder under the windir property when that folder
 * exists, then two fixed drive paths. Elsewhere it gives a fixed list of Unix and X11 locations.
 * Apart from the windir check, no path is tested for existence, so callers must cope with missing
 * directories.
 */
package com.selnotia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that can retrieve the location that is used to store the TrueType
 * fonts that are installed on the system.
 */
public class SystemFonts {

  /**
   * True when the platform file separator is '/', as on Unix-like systems.
   */
  public static boolean isUnixPathSeparator() {
    return File.separatorChar == '/';
  }

  public static boolean isWindows() {
    // Matches any os.name that begins with "Windows".
    return System.getProperty("os.name").startsWith("Windows");
  }

  public static List getFontDirectories() {
    List dirs = new ArrayList();
    if (isWindows()) {
      File windir =
          null;
      String windirName = System.getProperty("windir");
      // A missing or empty windir property skips straight to the fixed fallback paths.
      if (windirName != null && windirName.length() > 0) {
        windir = new File(windirName);
        if (windir.exists() && windir.isDirectory()) {
          File fontsDir = new File(windir, "fonts");
          if (fontsDir.exists() && fontsDir.isDirectory()) {
            // With windir set to C:\windows, this adds C:\windows\fonts, which differs only in
            // case from a fixed entry added below. The list can then name the same folder twice.
            dirs.add(fontsDir.getAbsolutePath());
          }
        }
      }
      // These fixed paths are added even when the windir lookup succeeded.
      dirs.add("C:\\WINNT\\Fonts");
      dirs.add("C:\\windows\\Fonts");
    } else {
      // Non-Windows hosts get this whole list in this order, whether or not each directory exists.
      dirs.add("/usr/X/lib/X11/fonts/TrueType");
      dirs.add("/usr/share/fonts/default/TrueType");
      dirs.add("/usr/openwin/lib/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/euro_fonts/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/iso_8859_2/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/iso_8859_5/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/iso_8859_7/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/iso_8859_8/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/iso_8859_9/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/iso_8859_13/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/iso_8859_15/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/ar/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/hi_IN.UTF-8/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/ja/X11/fonts/TT");
      dirs.add("/usr/openwin/lib/locale/ko/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/ko.UTF-8/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/KOI8-R/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/ru.ansi-1251/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/th_TH/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/zh_TW/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/zh_TW.BIG5/X11/fonts/TT");
      dirs.add("/usr/openwin/lib/locale/zh_HK.BIG5HK/X11/fonts/TT");
      dirs.add("/usr/openwin/lib/locale/zh_CN.GB18030/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/zh/X11/fonts/TrueType");
      dirs.add("/usr/openwin/lib/locale/zh.GBK/X11/fonts/TrueType");
      dirs.add("/usr/X11R6/lib/X11/fonts/TrueType");
      dirs.add("/usr/X11R6/lib/X11/fonts/truetype");
      dirs.add("/usr/X11R6/lib/X11/fonts/tt");
      dirs.add("/usr/X11R6/lib/X11/fonts/TTF");
      dirs.add("/usr/X11R6/lib/X11/fonts/OTF");
      dirs.add("/usr/share/fonts/ja/TrueType");
      dirs.add("/usr/share/fonts/truetype");
      dirs.add("/usr/share/fonts/ko/TrueType");
      dirs.add("/usr/share/fonts/zh_CN/TrueType");
      dirs.add("/usr/share/fonts/zh_TW/TrueType");
      dirs.add("/var/lib/defoma/x-ttcidfont-conf.d/dirs/TrueType");
    }
    // A new list is built on each call, so callers may change it without affecting later calls.
    return dirs;
  }
}
