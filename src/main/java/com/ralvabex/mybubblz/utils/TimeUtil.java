package com.ralvabex.mybubblz.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Times the server sends ("yyyy-MM-dd HH:mm:ss", in UTC) as the milliseconds the date utils take.
public class TimeUtil {

    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private TimeUtil() {
    }

    /**
     * @param time a time as the server sends it, like "2017-05-04 10:21:33" or "2017-05-04 10:21:33 UTC".
     * @return the time in milliseconds since the epoch, or 0 when there is none or it can't be read.
     */
    public static long convertTimeToUnix(String time) {
        if (time == null || time.isEmpty()) {
            return 0;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long unixTime = 0;
        try {
            Date date = formatter.parse(time);
            unixTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return unixTime;
    }
}
