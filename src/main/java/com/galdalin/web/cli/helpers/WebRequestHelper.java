package com.galdalin.web.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRateLimitException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;
import com.galdalin.web.cli.WebClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Sends a request to a web server, by default to this client's own server, the way the server's callers do: with a
 * bearer token and an HMAC signature of the body when asked.
 */
public class WebRequestHelper extends Helper {

    protected static final String DEFAULT_HMAC_HEADER = "X-Hub-Signature";

    /**
     * Initialiser.
     *
     * @param client The web client.
     */
    public WebRequestHelper(WebClient client) {

        super(client);

    }

    /**
     * Send a request.
     *
     * @param url The URL, or null for the client's base request (its server's path).
     * @param requestParameters Query parameters, with or without the leading ?.
     * @param type The request type; null is GET.
     * @param contentType The content type of the data; may be blank.
     * @param data The body; may be null.
     * @param hmacHeader The header for the signature, null for X-Hub-Signature.
     * @param hmacAlgorithm The HMAC algorithm name, null for HmacSHA256.
     * @param hmacSecret The secret to sign the body with; blank for no signature.
     * @param bearerToken The token, sent Base64 encoded as a bearer token; blank for none.
     * @param doContinue Report an error response instead of failing.
     * @return "Response code: N", then the body on the next lines.
     * @throws ClientException When the request can't be sent (a refused connection gives a message that starts with
     *             "Failed to connect"), or on an error response without doContinue.
     * @throws RemoteRateLimitException On a 429 response.
     */
    public String webRequest(String url, String requestParameters, RequestType type, String contentType, String data,
                             String hmacHeader, String hmacAlgorithm, String hmacSecret, String bearerToken,
                             boolean doContinue) throws ClientException, RemoteRateLimitException {

        String fullUrl = StringUtils.defaultIfBlank(url, client.getBaseRequest()) + client.getRequestParameters(requestParameters);
        String method = type == null ? RequestType.GET.name() : type.name();
        HttpRequest.Builder builder;
        try {

            builder = HttpRequest.newBuilder(URI.create(fullUrl)).method(method,
                data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(data, StandardCharsets.UTF_8));

        } catch (IllegalArgumentException e) {

            throw new ClientException("Invalid URL " + CliUtils.quoteString(fullUrl) + ". " + CliUtils.exceptionMessage(e));

        }
        if (StringUtils.isNotBlank(contentType) && data != null) {

            builder.header("Content-Type", contentType);

        }
        if (StringUtils.isNotBlank(bearerToken)) {

            builder.header("Authorization", "Bearer " + Base64.getEncoder().encodeToString(bearerToken.getBytes(StandardCharsets.UTF_8)));

        }
        if (StringUtils.isNotBlank(hmacSecret)) {

            HmacAlgorithms algorithm = hmacAlgorithm == null ? HmacAlgorithms.HMAC_SHA_256 : HmacHelper.getHmacAlgorithm(hmacAlgorithm, true);
            // The prefix names the algorithm as the server expects, for example sha256= for HmacSHA256
            String prefix = algorithm.getName().substring("Hmac".length()).toLowerCase() + "=";
            builder.header(StringUtils.defaultIfBlank(hmacHeader, DEFAULT_HMAC_HEADER),
                prefix + new HmacUtils(algorithm, hmacSecret).hmacHex(StringUtils.defaultString(data)));

        }

        HttpResponse<String> response;
        try {

            response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        } catch (ConnectException e) {

            throw new ClientException("Failed to connect to " + fullUrl + ". " + CliUtils.exceptionMessage(e));

        } catch (IOException e) {

            throw new ClientException("Request " + method + " " + fullUrl + " failed. " + CliUtils.exceptionMessage(e));

        } catch (InterruptedException e) {

            Thread.currentThread().interrupt();
            throw new ClientException("Request " + method + " " + fullUrl + " was interrupted.");

        }

        int code = response.statusCode();
        String result = "Response code: " + code + (StringUtils.isBlank(response.body()) ? "" : "\n" + response.body());
        if (code == 429) {

            throw new RemoteRateLimitException(result);

        } else if ((code < 200 || code >= 300) && !doContinue) {

            throw new ClientException("Request " + method + " " + fullUrl + " failed. " + result);

        }
        return result;

    }
}
