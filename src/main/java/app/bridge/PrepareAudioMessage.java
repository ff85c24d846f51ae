/*
 * PREPARE_AUDIO bridge event whose payload holds ok as quoted text.
 */
package app.bridge;

public final class PrepareAudioMessage extends BridgeEvent {
    public PrepareAudioMessage(boolean ok) {
        super("PREPARE_AUDIO", "{ ok: \"" + ok + "\" }");
    }
}
