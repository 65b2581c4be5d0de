package com.galdalin.common.cli;

import com.galdalin.cli.cli.I18n;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A reference given as a name annotated with an id, "name (id)", as the output shows entities. The right part (the
 * id) is kept only when it matches the pattern given; text that matches the pattern as a whole is taken as the id
 * alone. Anything else is a name only.
 */
public class AnnotatedPair {

    /**
     * Digits.
     */
    public static final Pattern LONG_PATTERN = Pattern.compile("\\d+");

    /**
     * Digits, optionally negative (such as -1).
     */
    public static final Pattern LONG2_PATTERN = Pattern.compile("-?\\d+");

    protected static final Pattern ANNOTATED_PATTERN = Pattern.compile("(?s)(.*?)\\s*\\(([^()]*)\\)\\s*");

    protected final String left;
    protected final String right;

    /**
     * Split the text.
     *
     * @param text the reference, for example: Sales board (123)
     * @param rightPattern what the id looks like
     */
    public AnnotatedPair(String text, Pattern rightPattern) {

        String trimmed = StringUtils.trimToEmpty(text);
        Matcher matcher = ANNOTATED_PATTERN.matcher(trimmed);
        if (matcher.matches() && rightPattern.matcher(matcher.group(2).trim()).matches()) {
            left = matcher.group(1);
            right = matcher.group(2).trim();
        } else if (rightPattern.matcher(trimmed).matches()) {
            left = "";
            right = trimmed;
        } else {
            left = text;
            right = null;
        }
    }

    /**
     * @return true when there is an id part
     */
    public boolean hasRight() {

        return right != null;
    }

    /**
     * @return the id part, null if none
     */
    public String getRight() {

        return right;
    }

    /**
     * @return the id part as a number, null if none
     */
    public Long getRightAsLong() {

        return CliUtils.getLong(right, (Long) null);
    }

    /**
     * Check the name part against the name of the entity found by the id part.
     *
     * @param client the client, for the message
     * @param actualName name of the entity found
     * @throws ParameterClientException if a name part was given and differs
     */
    public void verifyNameMatch(AbstractClient client, String actualName) throws ParameterClientException {

        if (StringUtils.isNotBlank(left) && !left.equals(actualName)) {
            throw new ParameterClientException(client.getText(I18n.error_misc_annotated_not_matching,
                    CliUtils.quoteString(left), CliUtils.quoteString(actualName)));
        }
    }
}
