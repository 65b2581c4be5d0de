/*
 * Guards requests with a shared bearer token. verifyToken wraps authenticationCheck in a Javalin
 * handler. The expected token comes from the client, or, for a managed service with no client
 * token, from the service's token property. With no token at all, every request passes and a
 * single info line is logged. Otherwise the Authorization header must hold "Bearer " plus the
 * Base64 encoding of the token, and every other case ends in a ForbiddenResponse.
 */
package com.galdalin.web.cli.helpers;

import com.galdalin.web.cli.WebClient;

import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.Handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class AuthHelper extends Helper {
    /**
     * Static, so the no-token notice is logged at most once for the whole class, shared by every
     * instance and request.
     */
    private static boolean infoMessageLogged = false;

    public AuthHelper(WebClient client) {
        super(client);
    }

    public static Handler verifyToken(WebClient client, Logger log, boolean isManagedService) {
        // The helper is fetched from the client each time a request runs, not when the handler is
        // built.
        return context -> client.getAuthHelper().authenticationCheck(context, log, isManagedService);
    }

    public void authenticationCheck(Context context, Logger log, boolean isManagedService) throws ForbiddenResponse {
        // Check if a token is explicitly defined
        String token = client.getToken();

        // If running as a managed server and no token parameter has been specified,
        // use the property from the managed service
        if (isManagedService && StringUtils.isBlank(token)) {
            token = client.getBase().getService().getTokenProperty();
        }

        if (StringUtils.isBlank(token)) {
            if (!infoMessageLogged) {
                infoMessageLogged = true;
                log.info("No token property or parameter defined, so there will be no authentication checking being done by this server.");
            }
        } else {
            final String authorization = context.header("Authorization");
            if (authorization != null) {
                final String bearerPrefix = "Bearer ";
                if (authorization.startsWith(bearerPrefix)) {
                    // Only the text after "Bearer " is used, trimmed of surrounding whitespace;
                    // for example "Bearer c2VjcmV0" yields "c2VjcmV0", which decodes to the bytes
                    // of "secret".
                    final String encoded = authorization.substring(bearerPrefix.length()).trim();
                    if (!encoded.isEmpty()) {
                        // Base64.getDecoder() throws IllegalArgumentException for text that is not
                        // valid Base64, and that exception leaves this method as is.
                        final byte[] decoded = Base64.getDecoder().decode(encoded);
                        final String value = new String(decoded, StandardCharsets.UTF_8);
                        // MessageDigest.isEqual compares the UTF-8 bytes in time that does not
                        // depend on where they first differ; unequal lengths simply give false.
                        if (MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8))) {
                            log.debug("Authorization token validated successfully");
                        } else {
                            final String message = "Authorization token is invalid.";
                            throw new ForbiddenResponse(message);
                        }
                    } else {
                        final String message = "Authorization token is empty.";
                        log.info(message);
                        throw new ForbiddenResponse(message);
                    }
                } else {
                    final String message = "Authorization does not contain a bearer token.";
                    log.info(message);
                    throw new ForbiddenResponse(message);
                }
            } else {
                final String message = "Authorization header not found.";
                log.info(message);
                throw new ForbiddenResponse(message);
            }
        }
    }
}
