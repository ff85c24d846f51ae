/*
 * Reports whether a card was created, as a CONFIRM_CREATE_CARD bridge event; equality and hashing
 * rest on the success flag alone.
 */
package app.bridge;

public final class ConfirmCreateCardMessage extends BridgeEvent {
    private final boolean success;

    public ConfirmCreateCardMessage(boolean success) {
        // The flag is quoted, so false yields { ok: "false" }, with a string rather than a
        // boolean.
        super("CONFIRM_CREATE_CARD", "{ ok: \"" + success + "\" }");
        this.success = success;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfirmCreateCardMessage)) {
            return false;
        }
        ConfirmCreateCardMessage confirmCreateCardMessage = (ConfirmCreateCardMessage) o;
        return this.success == confirmCreateCardMessage.success;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.success);
    }

    @Override
    public String toString() {
        return "ConfirmCreateCardResponse(success=" + this.success + ")";
    }
}
