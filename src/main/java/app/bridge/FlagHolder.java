package app.bridge;

/** Holds whether the flag is enabled or not. */
public final class FlagHolder {
    /**
     * Set once in the constructor and never changed afterwards.
     */
    private final boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
