/*
 * Static helpers for Jira command-line work. They find an issue key in free text, append an
 * optional id to a display value, check a component default-assignee keyword, and turn option
 * values of several types into strings.
 */
package com.galdalin.jira.cli;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class JiraUtils
{
    //
    // Issue key utilities
    //
    public static String searchForIssueKey(String data, String project)
    {
        // Without a project, the prefix is an uppercase letter followed by at least one uppercase
        // letter or digit, so "A-1" never matches. The key must start the text or follow a
        // non-uppercase character; for example, "see ABC-12 now" gives "ABC-12". A given project
        // string is placed into the pattern as regex text.
        String regex = "(?:^|[^A-Z]+)(" + (project == null ? "[A-Z][A-Z0-9]+" : project) + "-[0-9]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(data);
        if (matcher.find())
            return matcher.group(1);

        return null;
    }

    //
    // Display value utilities
    //
    public static String getDisplayValue(String value, String id, boolean suppressId)
    {
        // For example, ("Open", "1", false) gives "Open (1)". suppressId or an empty id gives just
        // the value.
        return value + (suppressId || id.equals("") ? "" : " (" + id + ")");
    }

    //
    // Client argument validation utilities
    //
    public static void verifyComponentDefaultAssignee(String defaultAssignee) throws Exceptions.ClientException
    {
        if (StringUtils.isNotBlank(defaultAssignee))
        {
            // Upper-casing makes the check case-insensitive, so "project_lead" passes. A blank
            // value is accepted without error.
            String upper = defaultAssignee.toUpperCase();
            if (!upper.equals("PROJECT_DEFAULT")
                    && !upper.equals("PROJECT_LEAD")
                    && !upper.equals("COMPONENT_LEAD")
                    && !upper.equals("UNASSIGNED"))
                throw new Exceptions.ClientException("Invalid component default assignee specified: " + defaultAssignee
                        + ". Valid values are: PROJECT_DEFAULT, PROJECT_LEAD, COMPONENT_LEAD, UNASSIGNED.");
        }
    }

    public static String convertToString(Object value, String dateFormat, boolean suppressId)
    {
        String result = "";

        if (value == null)
            return (result);

        if (value instanceof String)
            result = (String)value;
        else if (value instanceof String[])
        {
            String[] list = (String[])value;
            // A one-element array returns that element as it is. Longer arrays quote each non-null
            // entry, so {"a", null, "b"} builds ", 'a', 'b'" before trimming.
            if (list.length == 1)
                result = list[0];
            else
            {
                for (String string : list)
                {
                    if (string != null)
                        result += ", '" + string + "'";
                }
                // Drops the leading ", " left by the loop. An empty array, or one with only null
                // entries, stays "".
                if (!result.equals(""))
                    result = result.substring(2);
            }
        }
        else if (value instanceof Calendar)
            result = CliUtils.getCalendarAsString((Calendar)value, dateFormat);
        else if (value instanceof Date)
            result = CliUtils.getDateAsString((Date)value, dateFormat);
        else if (value instanceof Long)
            result = ((Long)value).toString();

        // Types not handled above, such as Integer, fall through and yield an empty string.
        return (result);
    }

    public static String convertToString(Object value, String dateFormat)
    {
        // Fixes suppressId to true for callers that give only a date format.
        return convertToString(value, dateFormat, true);
    }
}
