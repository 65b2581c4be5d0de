/*
 * Checks that DateFormatHelper, built with a date-time pattern and a date-only pattern, reads text
 * with those patterns first and then with ISO JSON forms, rejects other text with ClientException,
 * and writes JSON dates back in the user patterns. A further check makes the command line fail on
 * a bad --dateFormat.
 */
package com.galdalin.common.cli.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Run;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Reading and writing dates with the user's formats and the JSON forms.
 */
public class DateFormatHelperTest {

    final DateFormatHelper helper = new DateFormatHelper("dd.MM.yyyy HH:mm", "dd.MM.yyyy");

    /**
     * Epoch millis of a zone-less ISO date-time in the JVM default zone, looked up at call time,
     * so it follows the zone the test sets.
     */
    static long local(String isoLocal) {
        return LocalDateTime.parse(isoLocal).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void aBadDateFormatIsAParameterError() {
        Run run = Run.of("cli", "-a runIf --value %runDate% --regex .* --input \"-a sleep --value 0\" --dateFormat \"bad qqq\"");
        assertTrue(!run.success() && run.text().contains("Invalid date format"), run.text());
    }

    @Test
    void getCalendarTriesTheUserFormatsThenTheJsonForms() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Away from UTC, so a date without a zone (local time) differs from one with Z.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The cases are built only inside this call, after the switch, so local() computes
            // them in New York time.
            getCalendarCases();
        } finally {
            // Restored in finally, so a failed assertion does not leave New York as the default
            // zone for later tests in the same JVM.
            TimeZone.setDefault(zone);
        }
    }

    void getCalendarCases() throws Exception {
        // 10:20:30.123456+02:00 is 08:20:30.123Z: the offset is applied and the digits past
        // milliseconds are dropped. The Z form is absolute, while the zone-less forms read as New
        // York time, 4 hours behind UTC in May.
        Object[][] cases = {
            {"01.05.2024 10:20", local("2024-05-01T10:20:00")},
            {"01.05.2024", local("2024-05-01T00:00:00")},
            {"2024-05-01T10:20:30.123456+02:00", java.time.Instant.parse("2024-05-01T08:20:30.123Z").toEpochMilli()},
            {"2024-05-01T10:20:30Z", java.time.Instant.parse("2024-05-01T10:20:30Z").toEpochMilli()},
            {"2024-05-01T10:20:30", local("2024-05-01T10:20:30")},
            {"2024-05-01", local("2024-05-01T00:00:00")}};
        for (Object[] c : cases) {
            assertEquals(c[1], helper.getCalendar((String) c[0]).getTimeInMillis(), (String) c[0]);
        }
        // Day 32, trailing text after a full match and free text must each throw rather than roll
        // over or be read in part.
        for (String bad : new String[] {"32.05.2024", "01.05.2024 x", "soon"}) {
            assertThrows(ClientException.class, () -> helper.getCalendar(bad), bad);
        }
        assertEquals("2024-05-01", helper.getStringAsJsonShortDate("01.05.2024 10:20", null));
        assertEquals("none", helper.getStringAsJsonShortDate(" ", "none"));
    }

    @Test
    void jsonDatesAreWrittenWithTheUserFormats() {
        String[][] cases = {
            {"2024-05-01", "false", "01.05.2024"},
            {"2024-05-01T10:20:30", "true", "01.05.2024 10:20"},
            {"", "true", ""},
            {"not a date", "true", "not a date"}};
        for (String[] c : cases) {
            assertEquals(c[2], helper.getJsonDateAsString(c[0], Boolean.parseBoolean(c[1])), c[0]);
        }
        // A fraction of .1 is written as .100, and the offset is written without a colon, with Z
        // becoming +0000.
        assertEquals("2024-05-01T10:20:30.100+0200", helper.getModifiedJsonDate("2024-05-01T10:20:30.1+02:00"));
        assertEquals("2024-05-01T10:20:30.000+0000", helper.getModifiedJsonDate("2024-05-01T10:20:30Z"));
        // The 17 digits read as 2024-05-01 10:20:30.123 and are written with the date-time
        // pattern, so seconds and millis drop; null gives an empty string.
        assertEquals("01.05.2024 10:20", helper.getLong17DateAsString(20240501102030123L));
        assertEquals("", helper.getLong17DateAsString(null));
    }
}
