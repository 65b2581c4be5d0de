/*
 * Carries the result of a finish step: the message for the user, the result text (null after a
 * file write) and a map of named values such as listCount or file.
 */
package com.galdalin.cli.cli.helpers.finish;

import java.util.Map;

public class ActionResult {

    private final String message;

    private final String result;

    private final Map<String, String> replaceMap;

    public ActionResult(String message, String result, Map<String, String> replaceMap) {
        this.message = message;
        this.result = result;
        this.replaceMap = replaceMap;
    }

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }

}
