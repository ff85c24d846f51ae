package app.bridge;

/**
 * Native action to pause playback.
 */
public final class PauseAction extends BridgeEvent {
    public PauseAction() {
        // Shares NATIVE_ACTION with the other actions, and its name is 'pause'.
        super("NATIVE_ACTION", "{ name: 'pause' }");
    }
}
