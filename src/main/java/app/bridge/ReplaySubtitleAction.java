package app.bridge;

/**
 * Native action to replay the subtitle.
 */
public final class ReplaySubtitleAction extends BridgeEvent {
    public ReplaySubtitleAction() {
        // Shares NATIVE_ACTION with the other actions, and its name is 'replay-sub'.
        super("NATIVE_ACTION", "{ name: 'replay-sub' }");
    }
}
