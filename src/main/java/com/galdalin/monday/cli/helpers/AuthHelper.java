/*
 * Runs the OAuth authorization code flow from the command line and stores the resulting access
 * token. getAccessToken prints an authorization URL. receiveCode then starts a one-shot HTTP
 * server on the loopback address and waits up to TIMEOUT_MINUTES for the browser redirect,
 * checking a random state value before it accepts the code. post exchanges the code at the token
 * endpoint, and the token's fields become replacement variables. Both requests must send the same
 * redirect URI, so it is built once and reused.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.I18n;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.objects.RemoteAccessToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Gets an access token by the OAuth authorization code flow: the user authorizes the app in a browser, the code
 * comes back to a local callback, and is exchanged for a token.
 */
public class AuthHelper extends Helper {

    static final String AUTH_SERVER = "https://auth.monday.com/oauth2";
    static final String CALLBACK_PATH = "/oauth/callback";
    /** The port of the callback, part of the redirect URL the app must have. */
    static final int PORT = 8765;
    /**
     * How long receiveCode waits for the browser callback before it gives up with a timeout error.
     */
    static final int TIMEOUT_MINUTES = 5;

    public AuthHelper(MondayClient client) {

        super(client);
    }

    /**
     * Gets an access token for the app of clientId and clientSecret, with its callback on localhost at PORT; the
     * token, scope and token type become replacement variables.
     */
    public ExitResult2 getAccessToken(boolean quiet) throws ClientException, RemoteRestException {

        String clientId = client.getRequiredString("clientId");
        String clientSecret = client.getRequiredString("clientSecret");
        String redirectUri = "http://localhost:" + PORT + CALLBACK_PATH;
        // The state parameter is appended inside receiveCode, because it is generated there.
        String code = receiveCode(AUTH_SERVER + "/authorize?client_id=" + CliUtils.encode(clientId)
                + "&redirect_uri=" + CliUtils.encode(redirectUri));
        if (!quiet) {
            client.getOut().println(client.getText(I18n.token_retrieval_complete));
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        form.put("code", code);
        form.put("redirect_uri", redirectUri);
        // The code from the callback is exchanged together with the client secret, and the same
        // redirect URI is sent again.
        RemoteAccessToken token = RemoteAccessToken.getInstanceFromResult(post(AUTH_SERVER + "/token", CliUtils.generateParameterString(form, true)));
        token.setReplacementVariables(client);
        return client.getResultHelper().getResult("Access token retrieved with scope " + CliUtils.quoteString(token.getScope()));
    }

    /**
     * Asks the user to open the authorization page and waits for the code at the local callback.
     */
    private String receiveCode(String authorizeUrl) throws ClientException {

        CompletableFuture<String> code = new CompletableFuture<>();
        // 32 random bytes, encoded as URL-safe Base64 without padding, give a 43-character state
        // that ties the callback to this run and rejects requests this run did not start.
        byte[] stateBytes = new byte[32];
        new SecureRandom().nextBytes(stateBytes);
        String state = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new ClientException(client.getText(I18n.error_general, e.getMessage()), e);
        }
        // The handler runs on the server's own thread and passes its outcome to the waiting caller
        // through the future.
        server.createContext(CALLBACK_PATH, exchange -> {
            Map<String, String> query = queryParameters(exchange.getRequestURI().getRawQuery());
            // A request without the matching state gets a bare 400 and leaves the future open, so
            // the wait goes on.
            if (!state.equals(query.get("state"))) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            // The confirmation page is written before the future completes, so the browser has its
            // answer before the server is stopped.
            byte[] page = client.getText(I18n.browser_auth_page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            // A redirect without a code, such as a denied authorization, fails the wait and uses
            // the error parameter as its message.
            if (query.get("code") != null) {
                code.complete(query.get("code"));
            } else {
                code.completeExceptionally(new ClientException(client.getText(I18n.error_general, query.get("error"))));
            }
        });
        server.start();
        try {
            // The URL is printed only after the server has started, so a quick callback cannot
            // arrive before anything listens.
            client.getOut().println(client.getText(I18n.token_retrieval_message, authorizeUrl + "&state=" + CliUtils.encode(state)));
            return code.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            throw new ClientException(client.getText(I18n.error_timeout, TIMEOUT_MINUTES));
        } catch (ExecutionException e) {
            // Only a ClientException is ever completed exceptionally above, so this cast holds.
            throw (ClientException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ClientException(client.getText(I18n.error_general, e.getMessage()), e);
        } finally {
            // The server is stopped at once in every outcome, which frees the port for the next
            // run.
            server.stop(0);
        }
    }

    /**
     * The parameters of a query string.
     */
    private static Map<String, String> queryParameters(String rawQuery) {

        Map<String, String> parameters = new LinkedHashMap<>();
        // A missing query becomes the string null, which yields no state entry and so fails the
        // state check.
        for (String pair : String.valueOf(rawQuery).split("&")) {
            // A limit of 2 keeps any further = in the value, so a=b=c gives a and b=c; a pair
            // without = gets an empty value.
            String[] parts = pair.split("=", 2);
            parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    /**
     * Posts form data and gives the JSON answer.
     */
    private JSONObject post(String url, String form) throws ClientException {

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // Statuses from 400 up are read from the error stream, and that body becomes part of
            // the error message.
            boolean ok = connection.getResponseCode() < 400;
            String body = new String((ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            if (!ok) {
                throw new ClientException(client.getText(I18n.error_general, connection.getResponseCode() + " " + body));
            }
            Object json = JSONValue.parse(body);
            // A body that is not a JSON object yields null.
            return json instanceof JSONObject ? (JSONObject) json : null;
        } catch (IOException e) {
            throw new ClientException(client.getText(I18n.error_general, e.getMessage()), e);
        }
    }
}
