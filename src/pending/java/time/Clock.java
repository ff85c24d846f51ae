package time;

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

    public in.a_2 getInterval();

    public void setInterval(in.a_2 interval);


    /**
     * Maps the minute field to and from in.a_2. A null value gives null in both directions.
     */
    public abstract class ClockConverter {

        // Wraps the minute field with 9 digits; null stays null.
        public static in.a_2 toInterval(Clock clock) {
            Number value = clock.getMinute();
            in.a_2 interval;
            if (value != null) {
                // This 9 must match the 9 in fromInterval's c(9), or minutes will not round-trip.
                interval = new in.a_2(value.intValue(), 9);
            } else {
                interval = null;
            }

            return interval;
        }

        public static void fromInterval(Clock clock, in.a_2 interval) {
            Integer minute;
            if (interval != null) {
                // Uses the same 9 as toInterval.
                minute = interval.c(9);
            } else {
                minute = null;
            }

            clock.setMinute(minute);
        }
    }
}
