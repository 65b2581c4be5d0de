package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;

import java.io.PrintStream;

/**
 * Error Decoder for non-success HTTP responses.
 */
public interface ErrorDecoder {
    /**
     * Accepts a failed HTTP response and returns a typed Exception which explains the reason for
     * the failure.
     * <p>
     * Whenever possible, <code>decode()</code> method should offer most expressive error description possible.
     * This message should explain the
     * reason why the request has failed.
     *
     * @param requestType
     *  a specific type of the failed request, such as POST, GET, etc.
     * @param response
     *  a failed HTTP response.
     * @param debug
     *   debug information on
     * @param ps
     *   stream in case want more
     * @return an exception that will be used to explain the reason of the failure.
     */
    Exceptions.RemoteRestException decode(DefaultRequestHelper.RequestType requestType, HttpResponse response, final boolean debug, PrintStream ps);

    /**
     * A container for the failed HTTP response. It provides the relevant information to enable the call
     * to {@link #decode(DefaultRequestHelper.RequestType, HttpResponse, boolean, PrintStream)} if necessary.
     */
    class HttpResponse {
        /**
         * The numeric code of the HTTP response.
         */
        public final int httpCode;

        /**
         * The message of HTTP error response.
         */
        public final String httpCodeMessage;

        /**
         * The received response data.
         */
        public final String data;

        /**
         * Immutable value object; the decoder reads it and never changes it.
         */
        public HttpResponse(final int httpCode, final String httpCodeMessage, final String data) {
            this.httpCode = httpCode;
            // May be null or blank; the decoder then falls back to the parsed body message.
            this.httpCodeMessage = httpCodeMessage;
            // Raw body, parsed as JSON by the decoder; a body that is not JSON leaves only the
            // generic text.
            this.data = data;
        }

        /**
         * Selects the exception type in decode; codes without a case get the generic unknown-error
         * message.
         */
        public int getHttpCode() {
            return this.httpCode;
        }

        public String getData() {
            return this.data;
        }

        public String getHttpCodeMessage() { return this.httpCodeMessage; }
    }

}
