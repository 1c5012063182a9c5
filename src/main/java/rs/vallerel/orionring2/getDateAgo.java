/*
 * Turns an epoch timestamp into a short day label, computed in the Europe/Belgrade zone.
 * getTimeAgo converts seconds to milliseconds, finds the midnight that starts the timestamp's
 * calendar day, and measures how long ago that midnight was. The elapsed span then picks "today",
 * "yestrday", a weekday name or a full date.
 */
package rs.vallerel.orionring2;

import android.app.Application;
import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

public class getDateAgo extends Application {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;

    public static String getTimeAgo(long time, Context ctx)
    {
        // timestamp given in seconds, convert to millis
        if (time < 1000000000000L) {
            // Values below 10^12 are treated as seconds, so 1700000000 becomes 1700000000000.
            time *= 1000;
        }
        ZoneId currentZone = ZoneId.of("Europe/Belgrade"); //not the same as GMT+2,it manages auto changes in times
        Instant instant = Instant.ofEpochMilli(time); //MILISECONDS
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, currentZone);
        LocalDate date = localDateTime.toLocalDate();

        long millis = date.atStartOfDay(currentZone)
                .toInstant().toEpochMilli();
        long date1 = System.currentTimeMillis();

        // Future or non-positive timestamps return null, which callers must handle.
        if(time > date1 || time <= 0L){
            return null;

        }else {
            // time elapsed since the start of the given day
            long second = date1 - millis ;
            // Counting from the day's midnight rather than from the timestamp means 23:59
            // yesterday reads as "yestrday" at 00:00 today, since 24h01m has elapsed.
            if (second < 86400000) {
                return "today";
            } else if (second < 172800000) {
                return "yestrday";
            } else if (second < 259200000) {
                    // Two to five days back gives only the weekday name, such as "Monday".
                    DateFormat simple = new SimpleDateFormat("EEEE");
                    simple.setTimeZone(TimeZone.getTimeZone(currentZone));
                   return simple.format(time);
            } else if (second < 345600000) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
                sdf.setTimeZone(TimeZone.getTimeZone(currentZone));
                return sdf.format(time);
            } else if (second < 432000000) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
                sdf.setTimeZone(TimeZone.getTimeZone(currentZone));
                return sdf.format(time);
            }else{
                // Older timestamps get weekday, day, month and year in the default locale.
                DateFormat simple = new SimpleDateFormat("EEEE dd MMM,yyyy");
                simple.setTimeZone(TimeZone.getTimeZone(currentZone));
                return simple.format(time);
            }
        }
    }
};
