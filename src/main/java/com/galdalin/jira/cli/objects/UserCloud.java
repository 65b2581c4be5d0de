/*
 * Reads login and password attributes from a user's JSON and writes them as four CSV columns that
 * match getCsvHeader. The fields start at zero or false, and only attributes whose names match
 * replace them, so any missing attribute leaves its default.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UserCloud {

    protected long lastAuthenticated;
    protected long passwordLastChanged;
    protected int invalidPasswordAttempts;
    protected boolean requiresPasswordChange;

    public UserCloud(final JSONObject json) {

        lastAuthenticated = 0;
        passwordLastChanged = 0;
        invalidPasswordAttempts = 0;
        requiresPasswordChange = false;

        // The attributes value is itself a JSON string whose own attributes entry is another JSON
        // string holding an array, so each level is read as text and parsed again.
        JSONObject jsonAttributes = JsonUtils.getJson(JsonUtils.getString(json, "attributes"));
        JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonAttributes, "attributes"));

        for(Object obj : jsonArray) {
            String key = JsonUtils.getString((JSONObject) obj, "name");
            // Only the first entry of each attribute's values array is used, and it is cast to
            // String.
            String value = (String) JsonUtils.getJsonArray(JsonUtils.getString((JSONObject) obj, "values")).get(0);
            if(key.equals("lastAuthenticated")) {
                // The current default is passed as the fallback when the text is converted to a
                // number.
                lastAuthenticated = CliUtils.getLong(value, lastAuthenticated);
            } else if(key.equals("passwordLastChanged")) {
                passwordLastChanged = CliUtils.getLong(value, passwordLastChanged);
            } else if(key.equals("invalidPasswordAttempts")) {
                invalidPasswordAttempts = CliUtils.getInteger(value, invalidPasswordAttempts);
            } else if(key.equals("requiresPasswordChange")) {
                // Only the exact text true sets the flag; any other value, including TRUE, leaves
                // it false.
                requiresPasswordChange = value.equals("true");
            }
        }
    }

    public static String getCsvHeader() {
        return "\"Last Authenticated\",\"Last Password Change\",\"Invalid Password Attempts\",\"Password Change Required\"";
    }

    public void addCsvPartial(final StringBuilder builder, final String format) throws Exceptions.ClientException {
        // Both timestamps are turned into calendars and printed in the caller's date format; each
        // of the first three fields ends with a comma and the last does not.
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getCalendarAsString(CliUtils.getCalendar(lastAuthenticated), format));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getCalendarAsString(CliUtils.getCalendar(passwordLastChanged), format));
        CliUtils.appendDoubleQuoteStringWithComma(builder, Integer.toString(invalidPasswordAttempts));
        CliUtils.appendDoubleQuoteString(builder, requiresPasswordChange);
    }

    /**
     * Writes four empty fields so that rows without cloud data keep the same column count as the
     * header.
     */
    public static void addCsvPartialEmpty(final StringBuilder builder) throws Exceptions.ClientException {
        CliUtils.appendEmptyFields(builder, 4);
    }

}
