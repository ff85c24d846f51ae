/*
 * Answers with payload theme 'dark' when isDark is true, otherwise 'light'.
 */
package app.bridge;

/**
 * Response to a {@link GetThemeSettingMessage}.
 */
public final class ThemeSettingMessage extends BridgeEvent {
    public ThemeSettingMessage(boolean isDark) {
        super("GET_THEME_SETTING", "{ theme: '" + (isDark ? "dark" : "light") + "' }");
    }
}
