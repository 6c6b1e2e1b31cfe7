package android.os;

/**
 * Stand-in for the watch platform's SemSystemProperties: reads through android.os.SystemProperties.
 */
public class SemSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
