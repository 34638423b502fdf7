package it.melrotra.evoice.helper;

/**
 * Tells which operating system the extension runs on.
 */
public class OSHelper {

    private static final String OS_NAME = System.getProperty("os.name");

    public static boolean isWindows() {
        return OS_NAME.startsWith("Windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("Linux");
    }
}
