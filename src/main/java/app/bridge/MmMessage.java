/*
 * Wraps a success flag in a MESSAGE_TO_MM bridge event, with payload { ok: "true" } or { ok:
 * "false" }.
 */
package app.bridge;

public final class MmMessage extends BridgeEvent {
    private final boolean success;

    public MmMessage(boolean success) {
        super("MESSAGE_TO_MM", "{ ok: \"" + success + "\" }");
        this.success = success;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MmMessage)) {
            return false;
        }
        MmMessage messageToMmResponse = (MmMessage) o;
        // Instances built with the same flag are equal, which agrees with hashCode hashing only
        // success.
        return this.success == messageToMmResponse.success;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.success);
    }

    @Override
    public String toString() {
        return "MessageToMmResponse(success=" + this.success + ")";
    }
}
