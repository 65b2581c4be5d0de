package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.io.PrintStream;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Default Error Decoder extracts a human readable message (if possible) from a failed HTTP response contained in the supplied {@link ErrorDecoder.HttpResponse}. The decoder recognizes abnormal response codes
 * such as 404 and delegates these to
 * accordingly typed
 * {@link com.galdalin.common.cli.Exceptions.RemoteRestException}. Every
 * other error code results in a generic {@link com.galdalin.common.cli.Exceptions.RemoteRestException}.
 */
public class DefaultErrorDecoder implements ErrorDecoder {
    /**
     * Applied only to the status text or parsed message in extended messages, not to the other
     * parts of the message.
     */
    private final UnaryOperator<String> sensitiveDataHider;

    public DefaultErrorDecoder() {
        // Uses CliUtils.hidePassword to mask data in messages.
        this(CliUtils::hidePassword);
    }

    public DefaultErrorDecoder(final UnaryOperator<String> sensitiveDataHider) {
        this.sensitiveDataHider = sensitiveDataHider;
    }

    /**
     * Returns the exception rather than throwing it; the caller decides when to throw.
     */
    public Exceptions.RemoteRestException decode(DefaultRequestHelper.RequestType requestType, HttpResponse r, boolean debug, PrintStream ps) {
        String data = r.getData();
        int httpCode = r.getHttpCode();
        String httpCodeMessage = r.getHttpCodeMessage();
        JSONObject jsonResponse = JsonUtils.getJsonObject(data);

        // Message is either empty or starts with a space, so it can be appended directly after
        // "Response code: NNN.".
        String message = getErrorMessage(httpCode, jsonResponse, data, debug, ps);

        switch (httpCode) {
            case 400:
                // For 400 and 404 the server's status text, when present, is shown instead of the
                // parsed message.
                return new Exceptions.RemoteInvalidRequestException("Invalid request. Response code: 400." +
                        getExtendedErrorMessage(message, httpCodeMessage));
            case 401:
                return new Exceptions.RemoteNotAuthorizedException("User is not authorized to perform the request. Response code: 401." +
                        message);
            case 403:
                return new Exceptions.RemoteDisallowedException("Action disallowed. Response code: 403." +
                        message);
            case 404:
                return new Exceptions.RemoteResourceNotFoundException("Resource does not exist. Response code: 404." +
                        getExtendedErrorMessage(message, httpCodeMessage));
            case 405:
                return new Exceptions.RemoteRestException("Method is not allowed." +
                        (StringUtils.isNotBlank(message) ? "" : " May indicate server is in read-only mode or perhaps an invalid request type was used.") +
                        " Response code: 405." +
                        message);
            case 406:
                return new Exceptions.RemoteRestException("Content not acceptable. Likely problem is wrong content type. Response code: 406." +
                        message);
            case 409:
                return new Exceptions.RemoteConflictException("Request conflicted with an existing resource. Response code: 409." +
                        message);
            case 415:
                return new Exceptions.RemoteRestException("Unsupported media type. This is a programming error. Report to support. Response code: 415." +
                        message);
            case 422:
                return new Exceptions.RemoteRestException("Unprocessable content. Server is refusing to process a correctly formatted request. Response code: 422." +
                        message);
            case 429:
                // Codes 429 and 500 ignore any server message.
                return new Exceptions.RemoteRateLimitException("Rate limit exceeded - too many requests in a short time. This is a temporary condition. Response code: 429.");
            case 500:
                return new Exceptions.RemoteInternalServerErrorException("Internal server error. Report to support. Response code: 500.");
            case 502: // Bad Gateway
            case 503: // Service Unavailable
            case 520: // Unknown Error
            case 529: // Site is overloaded
            case 530: // Misconfiguration
                // These codes map to a possibly temporary exception type so callers can treat them
                // differently.
                return new Exceptions.RemotePossibleTemporaryException(getUnknownErrorMessage(requestType, message, r));
            default:
                return new Exceptions.RemoteRestException(getUnknownErrorMessage(requestType, message, r));
        }
    }

    /**
     * Returns an error message that explains why non-200 response was returned.
     * <p>
     * The message is extracted in following order:
     * <ul>
     *   <li>first message attribute of the json response object</li>
     *   <li>reason attribute</li>
     *   <li>error attribute</li>
     *   <li>errorMessage attribute</li>
     *   <li>first message from errorMessages json array</li>
     *   <li>first message in json array identified by <code>errors</code> attribute</li>
     *   <li>detailed json error from jsonResponse</li>
     *   <li>limited information from the jsonResponse</li>
     * </ul>
     * </p>
     * @param responseCode
     *  http response code.
     * @param jsonResponse
     *  the JSON object returned as a response from the server.
     *  The <code>jsonResponse</code> may not be {@code null} but it might have no elements to represent full error.
     * @param rawResponseData
     *  raw data response.
     * @return error message explaining the reason for the error.
     */
    @Nonnull
    private String getErrorMessage(int responseCode, JSONObject jsonResponse, String rawResponseData, boolean debug, PrintStream ps) {

        String errorMessage = "";
        // The JSON object must be non-null; an empty object gives an empty message, except for a
        // 401 whose raw body mentions an authentication failure.
        if (jsonResponse.isEmpty()) {
            // A 401 with an empty JSON response, so give some indication of the cause
            if (responseCode == 401 && StringUtils.containsIgnoreCase(rawResponseData, "authentication fail"))
                errorMessage = " Login failed.";
        } else if (jsonResponse.containsKey("message")) {
            errorMessage = JsonUtils.getString(jsonResponse, "message");
        } else if (jsonResponse.containsKey("reason")) {
            errorMessage = "Reason: " + JsonUtils.getString(jsonResponse, "reason");
        } else if (jsonResponse.containsKey("error")) {
            errorMessage = JsonUtils.getString(jsonResponse, "error");
        } else if (jsonResponse.containsKey("errorMessage")) {
            errorMessage = JsonUtils.getString(jsonResponse, "errorMessage");
        } else if (jsonResponse.containsKey("errorMessages")) {
            JSONArray errorMessages = JsonUtils.getJsonArray(jsonResponse, "errorMessages");
            // Only the first entry of errorMessages or errors is used; an empty array gives "".
            errorMessage = CollectionUtils.isNotEmpty(errorMessages) ? errorMessages.get(0).toString() : "";
        } else if (jsonResponse.containsKey("errors")) {
            JSONArray errors = JsonUtils.getJsonArray(jsonResponse, "errors");
            if (CollectionUtils.isNotEmpty(errors) && errors.get(0) instanceof JSONObject)
                errorMessage = JsonUtils.getString(((JSONObject) errors.get(0)), "message");
        } else {
            errorMessage = fallbackErrorMessage(jsonResponse, debug, ps);
        }

        // Blank stays unchanged; otherwise a leading space is added.
        return ensureMessageEndsWithPeriod(errorMessage);
    }

    public static String ensureMessageEndsWithPeriod(String errorMessage) {
        // A null or blank message is returned as given, so callers can concatenate it directly.
        return StringUtils.isNotBlank(errorMessage) ? " " + CliUtils.endWithPeriod(errorMessage) : errorMessage;
    }

    public static String fallbackErrorMessage(JSONObject jsonResponse, boolean debug, PrintStream ps) {
        // In debug mode the full JSON goes to ps and the message stays empty, so it is not
        // repeated in the exception text.
        if (debug) {
            ps.println("Detailed error info: " + jsonResponse);
            CliUtils.debugStackTrace();
            return "";
        }
        return "Additional information: " + jsonResponse;
    }

    private String getUnknownErrorMessage(DefaultRequestHelper.RequestType requestType, String message, HttpResponse r) {
        // POST failures report only the code; other types add the extended message and the hint
        // about the problem determination URLs.
        return "Unknown error occurred on server. Response code: " + r.getHttpCode() + "." +
                (requestType == DefaultRequestHelper.RequestType.POST ? "" : getExtendedErrorMessage(message, r.getHttpCodeMessage()) +
                        " Use the problem determination URLs from a browser to see more details.");

    }

    private String getExtendedErrorMessage(String message, String httpCodeMessage) {
        // For example, a status text of "Bad Gateway" gives " Bad Gateway. Use -v to see more
        // details." when the hider leaves it unchanged.
        return (StringUtils.isNotBlank(httpCodeMessage) ? sensitiveDataHider.apply(" " + httpCodeMessage + ".") :
                StringUtils.isNotBlank(message) ? sensitiveDataHider.apply(message) : "") +
                " Use -v to see more details.";
    }

}
