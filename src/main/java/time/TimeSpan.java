/*
 * Accessor contract for hour, minute and second, plus a fraction setter and a Boolean validity
 * flag.
 */
package time;

public interface TimeSpan {


    public Integer getHour();


    public void setHour(Integer hour);


    public Integer getMinute();


    public void setMinute(Integer minute);


    public Integer getSecond();


    public void setFraction(Integer fraction);


    public Boolean isValid();


    public void setValid(Boolean valid);
}
