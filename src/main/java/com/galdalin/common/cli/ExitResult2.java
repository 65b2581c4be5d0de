/*
 * Builds a command result that starts with the SUCCESS exit code from each constructor and carries
 * a text payload. The payload is either given directly or built line by line from a key/value map,
 * and it is reported only while isSuccess() holds.
 */
package com.galdalin.common.cli;

import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

public class ExitResult2 extends ExitResult {

    // the message reporting on the summary of results.
    protected String messageSummary;

    public ExitResult2(String message, String data) {
        super(ExitCode.SUCCESS, message);
        this.messageSummary = message;

        // set the data
        this.data = data;
    }

    public ExitResult2(String message) {
        super(ExitCode.SUCCESS, message);
    }

    public ExitResult2() {
        this("");
    }

    @Override
    public String getMessageSummary() {
        return message;
    }

    @Override
    public String getData() {
        // Returns an empty string instead of the stored data once isSuccess() is false.
        return isSuccess() ? data : "";
    }

    public void setData(Map<String, String> messages) {
        StringBuilder builder = new StringBuilder();
        // Entries are appended in the map's own iteration order, one line each, and the result
        // replaces any earlier data.
        for (Map.Entry<String, String> entry : messages.entrySet()) {
            PrettyUtils.appendLine(builder, entry.getKey(), entry.getValue());
        }
        this.data = builder.toString();
    }
}
