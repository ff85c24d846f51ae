/*
 * A NATIVE_ACTION bridge event carrying only the fixed name open-session-menu.
 */
package app.bridge;

public final class OpenSessionMenuAction extends BridgeEvent {
    public OpenSessionMenuAction() {
        super("NATIVE_ACTION", "{ name: 'open-session-menu' }");
    }
}
