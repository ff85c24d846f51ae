package app.bridge;

/** Message sent to the web to request the app lang. */
public final class GetAppLangMessage extends AppMessage {
    public GetAppLangMessage() {
        // Carries only the type, because this constructor passes no payload.
        super("GET_APP_LANG");
    }
}
