package app.bridge;

/**
 * Native action to end the session.
 */
public final class EndSessionAction extends BridgeEvent {
    public EndSessionAction() {
        // All native actions share the NATIVE_ACTION type. Only the name field tells them apart.
        super("NATIVE_ACTION", "{ name: 'end-session' }");
    }
}
