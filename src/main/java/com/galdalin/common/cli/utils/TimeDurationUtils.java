package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TimeDurationUtils {
  /**
   * Given a timestring, such as "12d 3h 2m 15s", return the number of seconds
   * Values accepted for time parts are: s|m|h|d|w
   *
   * @param timeDuration time duration
   * @return number of seconds
   * @throws Exceptions.ClientException the exception thrown is the value is not recognized/parsable
   */
  public static long getSeconds(final String timeDuration) throws Exceptions.ClientException {
    // Stays null until the pattern matches at least once. Null at the end means nothing was
    // parsable, which raises the error below, while blank input gives 0.
    Long seconds = null;
    if (StringUtils.isBlank(timeDuration)) {
      seconds = 0L;
    } else {
      // capture two groups...the value (group 1) and the type (group 2)
      final String regex = "(\\d+)(?:([smhdw])(?:(?: )|(?:$)))";
      // Each unit must be followed by a space or the end of input, so "5sec" never matches and
      // fails. Text between matches is skipped, so "x 3h" still gives 10800.
      final Matcher matcher = Pattern.compile(regex).matcher(timeDuration);
      // Matches are summed, so "1d 2h 30s" gives 86400 + 7200 + 30 = 93630.
      while (matcher.find()) {
        if (seconds == null) {
          seconds = 0L;
        }
        final int value = CliUtils.getInteger(matcher.group(1), 0);
        final String period = matcher.group(2);
        switch (period) {
          case "s":
            seconds += value;
            break;
          case "m":
            seconds += (value * 60);
            break;
          case "h":
            seconds += (value * 3600);
            break;
          case "d":
            seconds += (value * 3600 * 24);
            break;
          case "w":
            seconds += (value * 3600 * 24 * 7);
            break;
          // Never reached, since the pattern limits group 2 to s, m, h, d or w.
          default:
            break;
        }
      }
    }
    if (seconds == null) {
      throw new Exceptions.ClientException(CliUtils.quoteString(timeDuration) + " is an invalid time duration.");
    }
    return seconds;
  }

  /**
   * Given a timestring, such as "12d 3h 2m", or a plain number of minutes, return the number of minutes
   * Values accepted for time parts are: m|h|d|w
   *
   * @param timeDuration time duration
   * @return number of minutes
   * @throws Exceptions.ClientException throw this if the timeDuration is not parsable/recognized
   */
  public static long getMinutes(final String timeDuration) throws Exceptions.ClientException {
    Long minutes = null;
    if (StringUtils.isBlank(timeDuration)) {
      minutes = 0L;
    } else if (CliUtils.getLong(timeDuration, -1) >= 0) {
      minutes = CliUtils.getLong(timeDuration, 0);
    } else {
      // capture two groups...the value (group 1) and the type (group 2)
      final String regex = "(\\d+)(?:([mhdw])(?:(?: )|(?:$)))";
      final Matcher matcher = Pattern.compile(regex).matcher(timeDuration);
      while (matcher.find()) {
        if (minutes == null) {
          minutes = 0L;
        }
        final int value = CliUtils.getInteger(matcher.group(1), 0);
        final String period = matcher.group(2);
        switch (period) {
          case "m":
            minutes += value;
            break;
          case "h":
            minutes += (value * 60);
            break;
          case "d":
            minutes += (value * 60 * 24);
            break;
          case "w":
            minutes += (value * 60 * 24 * 7);
            break;
          default:
            break;
        }
      }
    }
    if (minutes == null) {
      throw new Exceptions.ClientException(CliUtils.quoteString(timeDuration) + " is an invalid time interval.");
    }
    return minutes;
  }

  /**
   * Convert number of seconds to 'time duration' interval, such as 12d 1h 24m
   *
   * @param duration number of seconds
   * @return time-duration interval
   */
  public static String getInterval(final Long duration) {
    // Works down from weeks and drops any seconds under a minute, so 93690 gives "1d 2h 1m" and 0
    // or 59 gives "".
    final StringBuilder sb = new StringBuilder();
    getIntervalHelper(duration, "w", sb);
    return sb.toString();
  }

  /*
   * helper method (for getInterval) that given number of seconds, a term (w, d, h or m) and a StringBuilder
   * appends to the StringBuilder a time-duration string
   */
  private static void getIntervalHelper(final Long duration, final String term, StringBuilder sb) {
    long length = 0L;
    long remainder = 0L;
    String nextTerm = "";
    switch (term) {
      case "w":
        length = duration / (7 * 86400);
        remainder = duration % (7 * 86400);
        nextTerm = "d";
        break;
      case "d":
        length = duration / 86400;
        remainder = duration % 86400;
        nextTerm = "h";
        break;
      case "h":
        length = duration / 3600;
        remainder = duration % 3600;
        nextTerm = "m";
        break;
      case "m":
        length = duration / 60;
        remainder = duration % 60;
        nextTerm = "";
        break;
      case "":
        return;
    }
    if (length > 0) {
      // A space goes only between parts, never before the first.
      sb.append((sb.length() > 0 ? " " : "") + length + term);
    }
    getIntervalHelper(remainder, nextTerm, sb);
  }
}
