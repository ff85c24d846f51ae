package app.bridge;

/**
 * Message sent to the web to request the theme setting.
 */
public final class GetThemeSettingMessage extends AppMessage {
    public GetThemeSettingMessage() {
        // ThemeSettingMessage answers with this same GET_THEME_SETTING type.
        super("GET_THEME_SETTING");
    }
}
