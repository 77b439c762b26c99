/*
 * Formats times as zero-padded 24-hour HH:MM:SS strings using the default Calendar. It also
 * supplies the current second and the current time in milliseconds, used by the refresh timer and
 * the server time display.
 */
import java.util.Calendar;
import java.util.Date;

/**
 * Класс, форматирующий время.
 */
final class TimeFormatter {
    Calendar calendar;
    Date date;

    private static String padTwoDigits(int number) {
        // For example, 7 gives "07" and 12 gives "12".
        return (number < 10) ? "0" + number : "" + number;
    }

    public final String formatTime(long millis) {
        calendar = Calendar.getInstance();
        date = calendar.getTime();
        // The given instant is loaded into the calendar, so the hour, minute and second fields
        // follow the calendar's default time zone.
        date.setTime(millis);
        calendar.setTime(date);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        return "" + padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":"
                + padTwoDigits(seconds);
    }

    public final String formatNow() {
        calendar = Calendar.getInstance();
        // Следим за 24-часовым режимом
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        return "" + padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":"
                + padTwoDigits(seconds);
    }

    public final int getSeconds() {
        calendar = Calendar.getInstance();
        return calendar.get(Calendar.SECOND);
    }

    public static long currentMillis() {
        return Calendar.getInstance().getTime().getTime();
    }



}
