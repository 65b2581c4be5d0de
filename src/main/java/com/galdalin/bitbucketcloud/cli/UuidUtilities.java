package com.galdalin.bitbucketcloud.cli;

import java.util.regex.Pattern;

/**
 * UUID text checks.
 */
public final class UuidUtilities {

    protected static final Pattern UUID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private UuidUtilities() {

    }

    /**
     * @param value text
     * @return true for a UUID without braces, such as 276f955c-63d7-42c8-9520-92d01dca0625
     */
    public static boolean isValid(String value) {

        return value != null && UUID_PATTERN.matcher(value).matches();
    }

    /**
     * @param value text
     * @return true for a UUID in braces, the Bitbucket form, such as {276f955c-63d7-42c8-9520-92d01dca0625}
     */
    public static boolean isValidWithBrackets(String value) {

        return value != null && value.startsWith("{") && value.endsWith("}") && isValid(value.substring(1, value.length() - 1));
    }

    /**
     * @param value text
     * @return the text in braces, unchanged when already braced
     */
    public static String addBrackets(String value) {

        return value.startsWith("{") && value.endsWith("}") ? value : "{" + value + "}";
    }
}
