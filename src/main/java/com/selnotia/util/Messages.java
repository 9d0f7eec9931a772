/*
 * Looks message texts up by key in a resource bundle, falling back to the key itself, and fills in
 * arguments in one of three styles chosen by what the text contains.
 */
package com.selnotia.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of messages by key, from the bundle com.selnotia.util.messages when it is present; without
 * a bundle the key itself is the text, with the arguments in its %1, %2 ... places or after it.
 */
public final class Messages {

    private static final String bundleName = "com.selnotia.util.messages";

    private Messages()
    {
    }

    public static String get(String key)
    {
        try
        {
            // A missing bundle and a missing key both throw MissingResourceException, which is
            // caught below.
            return ResourceBundle.getBundle(bundleName).getString(key);
        }
        catch(MissingResourceException e)
        {
            return key;
        }
    }

    /**
     * the text of key with the arguments put in its {0}, {1} ... or %1, %2 ... places
     */
    public static String format(String key, Object... args)
    {
        String pattern = get(key);
        if(pattern.contains("%1"))
        {
            // Counting down keeps %1 from eating the start of %10: with ten arguments, replacing
            // %1 first would turn %10 into the first argument followed by 0.
            for(int i = args.length; i > 0; i--)
                pattern = pattern.replace("%" + i, String.valueOf(args[i - 1]));
            return pattern;
        }
        if(pattern.indexOf('{') >= 0)
            return MessageFormat.format(pattern, args);
        // Example: key "InvalidArgument" with arguments 3 and "x" gives "InvalidArgument: 3, x".
        StringBuilder sb = new StringBuilder(pattern);
        for(int i = 0; i < args.length; i++)
            sb.append(i == 0 ? ": " : ", ").append(args[i]);
        return sb.toString();
    }
}
