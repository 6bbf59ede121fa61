/*
 * Date helpers that convert java.util.Date to a LocalDate in the system default zone for day
 * arithmetic, formatting and year checks.
 */
package dev.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {
  // the years a date counter shows in the short date form: from the epoch to 9999
  private static final int ERA_START_YEAR = 1970;
  private static final int ERA_END_YEAR = 9999;

  private static LocalDate toLocalDate(Date date) {
    return LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
  }

  /**
   * Counts calendar days from date2 to date1, positive when date1 is later, ignoring time of day:
   * 23:59 on one local day to 00:01 on the next gives 1.
   */
  public static int getDaysDifferenceInt(Date date1, Date date2) {
    return (int)ChronoUnit.DAYS.between(toLocalDate(date2), toLocalDate(date1));
  }

  /**
   * Uses the default-zone calendar, so adding a day across a daylight-saving change keeps the
   * clock time rather than adding exactly 24 hours; negative days go back.
   */
  public static Date incDay(Date date, int days) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(Calendar.DAY_OF_MONTH, days);
    return calendar.getTime();
  }

  /**
   * Returns the other date when one is null, null when both are, and date2 when they are equal.
   */
  public static Date max(Date date1, Date date2) {
    if(date1 == null) {
      return date2;
    }
    return date2 == null || date1.after(date2) ? date1 : date2;
  }

  public static String formatDate(Date date) {
    return toLocalDate(date).toString();
  }

  /**
   * Expects ISO yyyy-MM-dd text, the form formatDate writes, and returns local midnight; other
   * text throws DateTimeParseException.
   */
  public static Date parseDate(String text) {
    return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  /**
   * Checks the current date, not a given one, against the start year.
   */
  public static boolean isBeforeYearCounterEra() {
    return toLocalDate(new Date()).getYear() < ERA_START_YEAR;
  }

  /**
   * A null date counts as after the era.
   */
  public static boolean isAfterYearCounterEra(Date date) {
    return date == null || toLocalDate(date).getYear() > ERA_END_YEAR;
  }
}
