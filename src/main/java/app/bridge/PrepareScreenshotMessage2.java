/*
 * PREPARE_SCREENSHOT bridge event whose payload holds ok as quoted text.
 */
package app.bridge;

public final class PrepareScreenshotMessage2 extends BridgeEvent {
    public PrepareScreenshotMessage2(boolean ok) {
        super("PREPARE_SCREENSHOT", "{ ok: \"" + ok + "\" }");
    }
}
