package app.bridge;

/**
 * Native action to set the web theme.
 */
public final class SetThemeMessage extends BridgeEvent {
    public SetThemeMessage(boolean isDark) {
        // Sends only the event name, without a payload. The name is SET_DARK_THEME when isDark is
        // true.
        super(isDark ? "SET_DARK_THEME" : "SET_LIGHT_THEME");
    }
}
