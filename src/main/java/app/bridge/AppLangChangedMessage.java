package app.bridge;

/** Message sent to the web when the app language changes. */
public final class AppLangChangedMessage extends AppMessage {
    public AppLangChangedMessage() {
        // Carries only the type, because this constructor passes no payload.
        super("APP_LANG_CHANGED");
    }
}
