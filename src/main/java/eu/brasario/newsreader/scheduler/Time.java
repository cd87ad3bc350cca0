package eu.brasario.newsreader.scheduler;

/**
 * Hour and minute of an "HH:MM" setting, kept as the strings they were written with.
 */
public class Time {

    private String hour;
    private String minute;

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }
}
