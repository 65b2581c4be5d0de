package com.galdalin.cli.cli.helpers;

import com.galdalin.cli.cli.Options;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.Helper;
import com.galdalin.remote.cli.DefaultRemoteClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Substitution of values for references written between brackets: %name% with the default bracket (the option
 * bracket sets another, for example --options bracket=^^). The values are the client's replacement variables, then
 * runDate and, on a remote client, server. Unknown references are left as they are. Clients with values of their own
 * (jira's issue fields) extend this. It is a common Helper, as getting values may need the server
 * (RemoteRestException), which the findReplace of the cli Helper does not allow.
 */
public class DefaultSubstitutionHelper extends Helper {

    protected static final String DEFAULT_BRACKET = "%";

    protected final String bracket;
    protected final Pattern referencePattern;

    /**
     * A helper with the client's bracket.
     *
     * @param client the client
     */
    public DefaultSubstitutionHelper(AbstractClient client) {

        super(client);
        bracket = StringUtils.defaultIfEmpty(client.getOptionValue(Options.BRACKET), DEFAULT_BRACKET);
        referencePattern = Pattern.compile(Pattern.quote(bracket) + "([A-Za-z_][\\w.]*)" + Pattern.quote(bracket));
    }

    /**
     * @return the bracket around references
     */
    public String getBracket() {

        return bracket;
    }

    /**
     * Replace the references that have a value.
     *
     * @param text the text
     * @return the text with the values
     * @throws Exceptions.ClientException on a client error getting a value
     * @throws Exceptions.RemoteRestException on a server error getting a value
     */
    public String findReplace(String text) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        if (text == null || !text.contains(bracket)) {
            return text;
        }
        Matcher matcher = referencePattern.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String value = getValue(matcher.group(1));
            matcher.appendReplacement(builder, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    /**
     * The value of a reference.
     *
     * @param name the name between the brackets
     * @return the value, null if the name has none
     * @throws Exceptions.ClientException on a client error getting the value
     * @throws Exceptions.RemoteRestException on a server error getting the value
     */
    protected String getValue(String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        String value = client.getReplaceMap().get(name);
        if (value == null && name.equals(Constants.PREDEFIND_REPLACEMENT_VARAIBLE_RUN_DATE)) {
            value = client.getDateFormatHelper().getCalendarAsString(client.getRunDate());
        } else if (value == null && name.equals(Constants.PREDEFIND_REPLACEMENT_VARAIBLE_SERVER)
                && client instanceof DefaultRemoteClient) {
            value = ((DefaultRemoteClient) client).getServer();
        }
        return value;
    }
}
