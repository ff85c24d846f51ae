/*
 * Immutable value record of one review with twelve primitive fields, all of which take part in
 * equality, hashing and printing. It only holds data: values come in through the constructor and
 * go out through getters, with no checks, so negative or NaN values are kept as given.
 */
package app.sync;

public final class Review {
    private final long cardId;
    private final long day;
    private final long deckId;
    private final long del;
    private final double duration;
    private final double factor;
    private final long id;
    private final double interval;
    private final long lapseIndex;
    private final long mod;
    private final long serverMod;
    private final long type;

    /**
     * Arguments are positional in the order id, mod, serverMod, del, day, interval, factor,
     * cardId, deckId, duration, type, lapseIndex, which differs from the field declaration order.
     * Swapping two long or two double arguments still compiles, and a long passed where a double
     * goes widens silently.
     */
    public Review(long id, long mod, long serverMod, long del, long day, double interval, double factor, long cardId, long deckId, double duration, long type, long lapseIndex) {
        this.id = id;
        this.mod = mod;
        this.serverMod = serverMod;
        this.del = del;
        this.day = day;
        this.interval = interval;
        this.factor = factor;
        this.cardId = cardId;
        this.deckId = deckId;
        this.duration = duration;
        this.type = type;
        this.lapseIndex = lapseIndex;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Review)) {
            return false;
        }
        Review review = (Review) other;
        // Doubles use Double.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0.
        // This matches Double.hashCode, so equal reviews always get equal hashes.
        return this.id == review.id && this.mod == review.mod && this.serverMod == review.serverMod && this.del == review.del && this.day == review.day && Double.compare(this.interval, review.interval) == 0 && Double.compare(this.factor, review.factor) == 0 && this.cardId == review.cardId && this.deckId == review.deckId && Double.compare(this.duration, review.duration) == 0 && this.type == review.type && this.lapseIndex == review.lapseIndex;
    }

    public int hashCode() {
        // Each step multiplies the running hash by 31 and adds the next field's hash in
        // constructor order; int overflow simply wraps. Any field added to equals must be added
        // here too.
        return (((((((((((((((((((((Long.hashCode(this.id) * 31) + Long.hashCode(this.mod)) * 31) + Long.hashCode(this.serverMod)) * 31) + Long.hashCode(this.del)) * 31) + Long.hashCode(this.day)) * 31) + Double.hashCode(this.interval)) * 31) + Double.hashCode(this.factor)) * 31) + Long.hashCode(this.cardId)) * 31) + Long.hashCode(this.deckId)) * 31) + Double.hashCode(this.duration)) * 31) + Long.hashCode(this.type)) * 31) + Long.hashCode(this.lapseIndex);
    }

    public String toString() {
        // Prints fields in constructor order, for example Review(id=1, mod=2, ..., interval=1.5,
        // ...), with doubles in Java's default decimal form.
        return "Review(id=" + this.id + ", mod=" + this.mod + ", serverMod=" + this.serverMod + ", del=" + this.del + ", day=" + this.day + ", interval=" + this.interval + ", factor=" + this.factor + ", cardId=" + this.cardId + ", deckId=" + this.deckId + ", duration=" + this.duration + ", type=" + this.type + ", lapseIndex=" + this.lapseIndex + ")";
    }

    public final long getCardId() {
        return this.cardId;
    }

    public final long getDay() {
        return this.day;
    }

    public final long getDeckId() {
        return this.deckId;
    }

    public final long getDel() {
        return this.del;
    }

    public final double getDuration() {
        return this.duration;
    }

    public final double getFactor() {
        return this.factor;
    }

    public final long getId() {
        return this.id;
    }

    public final double getInterval() {
        return this.interval;
    }

    public final long getLapseIndex() {
        return this.lapseIndex;
    }

    public final long getMod() {
        return this.mod;
    }

    public final long getServerMod() {
        return this.serverMod;
    }

    public final long getType() {
        return this.type;
    }

}
