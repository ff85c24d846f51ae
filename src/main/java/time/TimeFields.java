/*
 * Accessor contract for day, day of week, month and year, held as Integers that may be null.
 */
package time;

public interface TimeFields {


    public void setDay(Integer day);

    public Integer getDay();

    public Integer getDayOfWeek();

    public void setDayOfWeek(Integer dayOfWeek);

    public Integer getMonth();

    public void setMonth(Integer month);

    public Integer getYear();

    public void setYear(Integer year);
}
