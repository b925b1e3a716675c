package com.landavex.foundation.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads "key=value" lines. The map keeps the order of the text, which signature checks rely on.
 */
public final class PropertiesParser
{
    private PropertiesParser()
    {
    }

    /**
     * Each line is split at its first '=', so a value may hold '=' itself. Lines without '=' are
     * skipped, blank ones included.
     */
    public static Map<String, String> parse(String text)
    {
        final Map<String, String> properties = new LinkedHashMap<>();
        for (String line : StringUtility.multiLineStringToList(text))
        {
            final int separator = line.indexOf('=');
            if (separator >= 0)
            {
                properties.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
        return properties;
    }
}
