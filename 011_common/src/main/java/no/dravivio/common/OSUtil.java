package no.dravivio.common;

/**
 * Facts about the operating system the program runs on.
 */
public class OSUtil {

    private OSUtil() {
    }

    /**
     * @return true on Windows
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
