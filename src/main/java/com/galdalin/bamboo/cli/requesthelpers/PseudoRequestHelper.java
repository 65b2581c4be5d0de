package com.galdalin.bamboo.cli.requesthelpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;

/**
 * Intercepting request helper class that handles both modern AJAX bamboo error messages and older full-stack web
 * application error messages.
 */
public class PseudoRequestHelper extends DefaultRequestHelper {

    protected final BambooClient client;

    public PseudoRequestHelper(BambooClient client) {
        super(client, "");
        this.client = client;
        // Responses handled here are HTML pages, and error text is scraped from their markup.
        setContentType(DefaultRequestHelper.RequestContentType.HTML);
    }

    /**
     * Always return attempting to parse an html error message block.
     *
     * @return any found error message in the response or null if not found.
     */
    public String getErrorMessageLegacy() throws Exceptions.ClientException,  Exceptions.RemoteRestException {

        String errorMessage = null;

        if (errorMessage == null) {
            // look for this class in html
            Pattern pattern = Pattern.compile("(?s)error control-form-error[^>]*>([^<]*)<");
            Matcher matcher = pattern.matcher(responseData);
            if (matcher.find())
                errorMessage = matcher.group(1).trim();
        }

        // Each later pattern runs only while nothing non-blank has been found, so this order sets
        // precedence between the page layouts.
        if (StringUtils.isBlank(errorMessage)) {
            // look for this class in html
            Pattern pattern = Pattern.compile("(?s)<div .*?class=\"errorMessage\".*?>(.*?)<");
            Matcher matcher = pattern.matcher(responseData);
            if (matcher.find())
                errorMessage = matcher.group(1).trim();
        }

        // The warning-box pattern is tried only when client.checkRelease("6.8") is false.
        if (!client.checkRelease("6.8") && StringUtils.isBlank(errorMessage)) {
            // look for this class in html
            Pattern pattern = Pattern.compile("class=\"aui-message warning\">[^>]+>([^<]*)<");
            Matcher matcher = pattern.matcher(responseData);
            if (matcher.find())
                errorMessage = matcher.group(1).trim();
        }

        // This is the last fallback. The result may still be null or blank.
        if (StringUtils.isBlank(errorMessage)) {
            errorMessage = getAuiErrorMessage(responseData);
        }

        return errorMessage;
    }

    /**
     * Attempt to parse and return any found error message in the AUI error text.
     *
     * @param errorData response error text from a request
     * @return Any found error message in the errorData string.  Returns null is none found.
     */
    public String getAuiErrorMessage(final String errorData) {
        String errorMessage = null;

        // check errors from modern AUI error messages
        String auiSearch = "(?s)<div [^>]*class=\".*?aui-message.error.*?\".*?>(.*?)</div>";
        Pattern auiPattern = Pattern.compile(auiSearch);
        Matcher auiMatcher = auiPattern.matcher(errorData);
        if (auiMatcher.find()) {
            String errorStr = auiMatcher.group(1);
            // Only the first paragraph inside the error box is returned.
            auiPattern = Pattern.compile("(?s)<p>(.*?)</p>");
            auiMatcher = auiPattern.matcher(errorStr);
            if (auiMatcher.find()) {
                errorMessage = auiMatcher.group(1).trim();
            } else if (client.getVerbose()) {
                client.getOut().println("Possible error text: " + errorStr);
            }
        }

        return errorMessage;
    }

    /**
     * Attempt to parse any modern AJAX response field validation error messages.  If found, a ClientException is thrown
     * with the field validation error message.
     *
     * @param errorData full response AJAX text.
     * @throws Exceptions.ClientException Thrown if a field specific error message is found in the AJAX error text.
     */
    public void handleAjaxErrorMessage(final String errorData) throws Exceptions.ClientException {
        // Group 1 holds the field name, but only the message in group 2 is reported. Only the
        // first field error found is thrown.
        String errorSearch = "(?s)<div [^>]*class=\"[^\"]*control-form-error[^\"]*\".*?data-field-name=\"(.*?)\">(.*?)</div>";
        Pattern errorPattern = Pattern.compile(errorSearch);
        Matcher errorMatcher = errorPattern.matcher(errorData);
        if (errorMatcher.find()) {
            throw new Exceptions.ClientException(errorMatcher.group(2));
        }

        // otherwise collect any other error messages
        setErrorMessages(errorData);
    }

    /**
     * Attempt to parse and return any found error message in the AUI error text.
     *
     * @param errorData response error text from a request
     * @return Any found error message in the errorData string.  Returns null is none found.
     */
    public String getAjaxTypeErrorMessage(final String errorData) {
        // check errors from modern AUI error messages
        String auiSearch = "(?s)<div [^>]*class=\".*?aui-message.error.*?\".*?>(.*?)</div>";
        Pattern auiPattern = Pattern.compile(auiSearch);
        Matcher auiMatcher = auiPattern.matcher(errorData);
        if (auiMatcher.find()) {
            String errorStr = auiMatcher.group(1);
            auiPattern = Pattern.compile("(?s)<p>(.*?)</p>");
            auiMatcher = auiPattern.matcher(errorStr);
            if (auiMatcher.find()) {
                return auiMatcher.group(1).trim();
            }
        }

        // no error message found
        return null;
    }

    /**
     * Attempt to parse any modern AJAX response error message, and throw a client exception with the error message.
     *
     * @throws Exceptions.ClientException Thrown if an error message is found in the AJAX response JSON.
     */
    public void handleAjaxJsonErrorMessages() throws Exceptions.ClientException {
        // Only the first entry of "errors" is reported, with a period appended. A missing or empty
        // array returns without throwing.
        JSONArray messages = JsonUtils.getJsonArray(getResponseJson(), "errors");
        if (messages != null && messages.size() > 0) {
            throw new Exceptions.ClientException(CliUtils.endWithPeriod(messages.get(0).toString()));
        }
    }

    /**
     * Capture any action specific result processing.
     *
     * @param conn the current http connection.
     * @throws Exceptions.ClientException Thrown if an AUI error message is found in a render request response.
     */
    @Override
    protected void requestExitPoint(final HttpURLConnection conn) throws Exceptions.ClientException,  Exceptions.RemoteRestException {

        // The action name is compared after upper-casing, so any casing of renderRequest is
        // matched.
        switch (client.getString("action").toUpperCase()) {
            case "RENDERREQUEST": {
                // render actually issues an error but exits with a 200
                // we'll convert the generated errors message into an exception
                String errorMessage = getAuiErrorMessage(getResponseData());
                if (StringUtils.isNotBlank(errorMessage)) {
                    throw new Exceptions.ClientException(errorMessage);
                }
                break;
            }
            default: {
                // noop
            }
        }
    }
}
