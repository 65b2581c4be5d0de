/*
 * Turns failed HTTP responses into exceptions. Every response first goes through the default
 * decoder. For status 400 that result is replaced by a MondayInvalidRequestException. Its message
 * comes from the first entry of the body's error_data array, with error type and error message
 * joined. The default decoder's message is the fallback when that array is empty or yields only
 * blank text.
 */
package com.galdalin.monday.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultErrorDecoder;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.ErrorDecoder;

import java.io.PrintStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MondayErrorDecoder implements ErrorDecoder {
    private final ErrorDecoder delegate = new DefaultErrorDecoder();

    @Override
    public Exceptions.RemoteRestException decode(DefaultRequestHelper.RequestType requestType,
                                                              HttpResponse response,
                                                              boolean debug,
                                                              PrintStream out) {
        // handle HTTP 400 Bad Request results
        int responseCode = response.getHttpCode();
        // The default decoder runs even for a 400 response so that its message is ready as the
        // fallback text.
        Exceptions.RemoteRestException delegateException = delegate.decode(requestType, response, debug, out);
        if (responseCode == 400) {
            return new MondayInvalidRequestException(response, delegateException.getMessage());
        }
        return delegateException;
    }

    /**
     * The message is fixed from the response body when the exception is constructed; only that
     * text is passed on to the superclass.
     */
    public static class MondayInvalidRequestException extends Exceptions.RemoteInvalidRequestException {
        private static final long serialVersionUID = 1L;

        public MondayInvalidRequestException(HttpResponse response,
                                             final String defaultMessage) {
            super(extractInvalidRequestDetails(response, defaultMessage));
        }

        private static String extractInvalidRequestDetails(HttpResponse response,
                                                           final String defaultMessage) {
            JSONObject json = JsonUtils.getJsonObject(response.getData());
            // Monday puts the error data in the array "error_data"
            JSONArray errorsArray = JsonUtils.getJsonArray(json, "error_data");
            if (CollectionUtils.isNotEmpty(errorsArray)) {
                // Only the first error entry is reported; any further entries in error_data are
                // ignored.
                JSONObject firstError = (JSONObject)errorsArray.get(0);
                if (firstError != null) {
                    String message = toMessage(firstError);
                    // One trailing period is removed before the blank check, so a message that is
                    // only "." counts as blank and falls back to the default.
                    if (StringUtils.isNotBlank(StringUtils.removeEnd(message, "."))) {
                        return message;
                    }
                // else fallthrough to default error message
                }
            }
            return defaultMessage;
        }

        @Nonnull
        private static String toMessage(JSONObject firstError) {
            // Blank parts are dropped. Type "inavlidArgument" with message "bad id" joins to
            // "InvalidArgument, bad id" before endWithPeriod. If both parts are blank, the text is
            // empty and the caller uses the default message instead.
            String msg = Stream.of(JsonUtils.getString(firstError, "error_type"),
                            JsonUtils.getString(firstError, "error_msg"))
                    .filter(StringUtils::isNotBlank)
                    .map(MondayInvalidRequestException::fixMondayTypos)
                    .collect(Collectors.joining(", "));
            // StringUtils.capitalize uppercases only the first character and leaves the rest as
            // received.
            return CliUtils.endWithPeriod(StringUtils.capitalize(msg));
        }

        /**
         * Applied to both the type part and the message part before they are joined.
         */
        private static String fixMondayTypos(String s) {
            // Monday returns some errors with the misspelling "inavlid"
            return s.replace("inavlid", "invalid");
        }
    }
}
