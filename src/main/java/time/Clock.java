package time;

import kotlinx.datetime.internal.DecimalFraction;

public interface Clock {
    public Integer getHour();

    public void setHour(Integer hour);

    public Integer getMinute();

    public void setMinute(Integer minute);

    public Integer getSecond();

    public void setSecond(Integer second);

    public Integer getMillisecond();

    public void setMillisecond(Integer millisecond);

    public Meridiem getMeridiem();

    public void setMeridiem(Meridiem meridiem);

    public Integer getTicks();

    public void setTicks(Integer ticks);

    public DecimalFraction getInterval();

    public void setInterval(DecimalFraction interval);


    /**
     * Maps the minute field to and from DecimalFraction. A null value gives null in both directions.
     */
    public abstract class ClockConverter {

        // Wraps the minute field with 9 digits; null stays null.
        public static DecimalFraction toInterval(Clock clock) {
            Number value = clock.getMinute();
            DecimalFraction interval;
            if (value != null) {
                // This 9 must match the 9 in fromInterval's fractionalPartWithNDigits(9), or minutes will not round-trip.
                interval = new DecimalFraction(value.intValue(), 9);
            } else {
                interval = null;
            }

            return interval;
        }

        public static void fromInterval(Clock clock, DecimalFraction interval) {
            Integer minute;
            if (interval != null) {
                // Uses the same 9 as toInterval.
                minute = interval.fractionalPartWithNDigits(9);
            } else {
                minute = null;
            }

            clock.setMinute(minute);
        }
    }
}
