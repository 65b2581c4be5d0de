/*
 * Names the supported query kinds, converts user text to a constant ignoring case, lists the names
 * for help text, and maps each kind to the GraphQL service path it uses.
 */
package com.galdalin.confluence.cli.enums;

import com.galdalin.common.cli.utils.CliUtils;

import java.util.ArrayList;
import java.util.List;

public enum Query {
    content_owner_update,
    spaces;

    /**
     * Lowercases before valueOf because the constants are lowercase; returns null instead of
     * throwing for unknown or null input.
     */
    public static Query to(String string) {
        try {
            return valueOf(string.toLowerCase());
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getValues() {
        return CliUtils.listToSeparatedString(getValueList(), ", ");
    }

    public static List<String> getValueList() {
        List<String> values = new ArrayList<>();

        for (Query shorthand : Query.values()) {
            values.add(shorthand.toString());
        }
        return values;
    }

    public String getService() {
        switch (this) {
            case content_owner_update:
                return "/cgraphql#";
            default:
                return "/gateway/api/graphql#";
        }
    }
}
