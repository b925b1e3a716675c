package com.landavex.foundation.utilities;

import java.util.Locale;

/**
 * The operating system and user this program runs on, read from the system properties.
 */
public final class Platform
{
    public enum OperatingSystem
    {
        WINDOWS_32,
        WINDOWS_64,
        LINUX_32,
        LINUX_64,
        MAC_32,
        MAC_64,
        UNKNOWN_OS
    }

    private Platform()
    {
    }

    /**
     * A 64-bit system is one whose "os.arch" contains "64", such as "amd64" or "aarch64".
     */
    public static OperatingSystem getOperatingSystem()
    {
        final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        final boolean is64 = System.getProperty("os.arch", "").contains("64");
        if (name.startsWith("windows"))
        {
            return is64 ? OperatingSystem.WINDOWS_64 : OperatingSystem.WINDOWS_32;
        }
        if (name.startsWith("linux"))
        {
            return is64 ? OperatingSystem.LINUX_64 : OperatingSystem.LINUX_32;
        }
        if (name.startsWith("mac"))
        {
            return is64 ? OperatingSystem.MAC_64 : OperatingSystem.MAC_32;
        }
        return OperatingSystem.UNKNOWN_OS;
    }

    public static String getUserName()
    {
        return System.getProperty("user.name");
    }
}
