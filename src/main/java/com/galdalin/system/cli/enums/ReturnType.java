/*
 * Enumerates the two ways a script return can end, normal or with an error, and parses user text
 * into one of them.
 */
package com.galdalin.system.cli.enums;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.ArrayList;
import java.util.List;

public enum ReturnType {
    NORMAL,
    ERROR;

    /**
     * Matching ignores case, and an empty string yields NORMAL. A null or unknown value such as
     * "warn" is caught and rethrown as a parameter error that lists NORMAL, ERROR.
     */
    public static ReturnType to(String string) throws Exceptions.ParameterClientException {
        try {
            if (string.isEmpty()) {
                return NORMAL;
            }
            return valueOf(string.toUpperCase());
        } catch (Exception exception) {
            throw new Exceptions.ParameterClientException(string + " is not a valid type. Valid types are " + getValues() + ".");
        }
    }
    public static String getValues() {
        return CliUtils.listToSeparatedString(getValueList(), ", ");
    }
    public static List<String> getValueList() {
        List<String> list = new ArrayList<>();
        for (ReturnType type : values()) {
            list.add(type.toString());
        }
        return list;
    }
}
