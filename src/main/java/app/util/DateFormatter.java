/*
 * Formats the current time with the given pattern in the default locale and time zone.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    public static String format(String dateFormat){
        return  new SimpleDateFormat(dateFormat).format(new Date());
    }
}
