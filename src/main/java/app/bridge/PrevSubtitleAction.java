package app.bridge;

/**
 * Native action to jump to the previous subtitle.
 */
public final class PrevSubtitleAction extends BridgeEvent {
    public PrevSubtitleAction() {
        // Shares NATIVE_ACTION with the other actions, and its name is 'prev-sub'.
        super("NATIVE_ACTION", "{ name: 'prev-sub' }");
    }
}
