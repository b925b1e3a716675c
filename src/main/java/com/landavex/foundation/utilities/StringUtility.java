package com.landavex.foundation.utilities;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * String conversions shared by the license code.
 */
public final class StringUtility
{
    private StringUtility()
    {
    }

    /**
     * "NO_SERVER_REPLY" gives "NoServerReply".
     */
    public static String convertConstantNameToStandardName(String constantName)
    {
        final StringBuilder builder = new StringBuilder(constantName.length());
        for (String word : constantName.toLowerCase(Locale.ROOT).split("_"))
        {
            if (!word.isEmpty())
            {
                builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * "NO_SERVER_REPLY" gives "No server reply".
     */
    public static String convertConstantNameToPresentationName(String constantName)
    {
        final String words = constantName.toLowerCase(Locale.ROOT).replace('_', ' ');
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * The lines of the text without their line ends. Blank lines are kept, a final line end adds
     * no empty line.
     */
    public static List<String> multiLineStringToList(String text)
    {
        return text.lines().collect(Collectors.toList());
    }
}
