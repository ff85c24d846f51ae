package app.bridge;

/**
 * Native action to start playback.
 */
public final class PlayAction extends BridgeEvent {
    public PlayAction() {
        // Shares NATIVE_ACTION with the other actions, and its name is 'play'.
        super("NATIVE_ACTION", "{ name: 'play' }");
    }
}
