package app.bridge;

/**
 * Native action to jump to the next subtitle.
 */
public final class NextSubtitleAction extends BridgeEvent {
    public NextSubtitleAction() {
        // Shares NATIVE_ACTION with the other actions, and its name is 'next-sub'.
        super("NATIVE_ACTION", "{ name: 'next-sub' }");
    }
}
