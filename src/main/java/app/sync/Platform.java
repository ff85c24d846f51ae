/*
 * Hard-coded platform answers for Android: getPlatformName returns lower-case "android", while
 * getOsName returns "Android" from a static field.
 */
package app.sync;

public abstract class Platform {
    private static String _osName = "Android";

    public static final String getPlatformName() {
        return "android";
    }

    public static final boolean isDesktop() {
        return false;
    }

    public static final String getOsName() {
        return _osName;
    }
}
