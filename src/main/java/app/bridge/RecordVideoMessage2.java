package app.bridge;

/**
 * Message sent to the web with a recorded audio clip and a screenshot.
 */
public final class RecordVideoMessage2 extends BridgeEvent {

    public RecordVideoMessage2(String audioBase64, String screenshotBase64) {
        // hasAudioStream is "false" only when audioBase64 is null. Both clips are wrapped as data
        // URIs with fixed MIME types.
        super("RECORD_VIDEO",
                "{ hasAudioStream: \"" + (audioBase64 != null) + "\", audioBase64: "
                        + "\"data:audio/mp4;base64," + audioBase64 + "\", screenshotBase64: "
                        + "\"data:image/jpeg;base64," + screenshotBase64 + "\" }");
    }
}
