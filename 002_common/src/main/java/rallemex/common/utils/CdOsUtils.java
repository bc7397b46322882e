package rallemex.common.utils;

import java.util.Locale;

public abstract class CdOsUtils {

    /**
     * Empty when the property is missing, so every isXxx check then returns false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "");

    public static String getOsName() {
        return OS_NAME;
    }

    public static boolean isWindows() {
        // Locale.ROOT keeps the lowercasing independent of the default locale, such as the Turkish
        // dotless i.
        return OS_NAME.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.toLowerCase(Locale.ROOT).startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.toLowerCase(Locale.ROOT).startsWith("linux");
    }
}
