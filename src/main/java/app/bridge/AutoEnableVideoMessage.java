/*
 * Reply to a GET_AUTO_ENABLE_VIDEO request as a bridge event whose payload text is fixed in the
 * constructor; the two flags are kept as fields only for equals, hashCode and toString.
 */
package app.bridge;

public final class AutoEnableVideoMessage extends BridgeEvent {
    private final boolean ok;
    private final boolean enable;

    public AutoEnableVideoMessage(boolean ok, boolean enable) {
        // ok is quoted but enable is not, so (true, false) gives the payload {  ok: "true" ,
        // enable: false }.
        super("GET_AUTO_ENABLE_VIDEO", "{  ok: \"" + ok + "\" , enable: " + enable + " }");
        this.ok = ok;
        this.enable = enable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AutoEnableVideoMessage)) {
            return false;
        }
        AutoEnableVideoMessage getAutoEnableVideoResponse = (AutoEnableVideoMessage) o;
        return this.ok == getAutoEnableVideoResponse.ok && this.enable == getAutoEnableVideoResponse.enable;
    }

    @Override
    public int hashCode() {
        return (Boolean.hashCode(this.ok) * 31) + Boolean.hashCode(this.enable);
    }

    @Override
    public String toString() {
        return "GetAutoEnableVideoResponse(ok=" + this.ok + ", enable=" + this.enable + ")";
    }
}
