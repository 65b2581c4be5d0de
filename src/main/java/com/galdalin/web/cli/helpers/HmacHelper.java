/*
 * Verifies HMAC signatures on webhook request bodies. verifyHmac returns a Javalin handler that
 * reads the body and asks the client's HmacHelper to run signatureCheck, rejecting the request
 * with a ForbiddenResponse on failure. signatureCheck takes the secret from the client or, for a
 * managed service, from the service property. It then uses getSignature to read the first
 * signature header present and strip any algorithm prefix. With a known algorithm one HMAC is
 * computed; without one, SHA-256 and then SHA-1 are tried, while the static lookup methods map
 * user-given algorithm names to commons-codec HmacAlgorithms.
 */
package com.galdalin.web.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.web.cli.Signature;
import com.galdalin.web.cli.WebClient;

import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.Handler;
import io.javalin.http.HandlerType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class HmacHelper extends Helper {
    /**
     * Static, so the no-secret notice is logged at most once for the whole class, shared by every
     * instance.
     */
    private static boolean infoMessageLogged = false;

    /**
     * Prefixes a signature header may carry; each ends in "=", so none is a prefix of another and
     * the HashMap's iteration order cannot change which one matches.
     */
    private static final Map<String, HmacAlgorithms> algorithmMap = new HashMap<String, HmacAlgorithms>() {{
        put("sha1=", HmacAlgorithms.HMAC_SHA_1);
        put("sha224=", HmacAlgorithms.HMAC_SHA_224);
        put("sha256=", HmacAlgorithms.HMAC_SHA_256);
        put("sha384=", HmacAlgorithms.HMAC_SHA_384);
        put("sha512=", HmacAlgorithms.HMAC_SHA_512);
    }};

    /**
     * Order of trial when the header has no prefix: SHA-256 before SHA-1.
     */
    private static final HmacAlgorithms[] algorithmList = {HmacAlgorithms.HMAC_SHA_256, HmacAlgorithms.HMAC_SHA_1};

    static final String HMAC_HEADER_BITBUCKET = "X-Hub-Signature";
    static final String HMAC_HEADER_GITLAB = "X-Gitlab-Token";
    static final String HMAC_HEADER_BAMBOO = "X-Signature";

    public HmacHelper(WebClient client) {
        super(client);
    }

    /**
     * Compares the name case-insensitively against both the algorithm's JCA name and the enum
     * constant name, so "hmacsha256" and "hmac_sha_256" both give HMAC_SHA_256. An unknown name
     * gives null, or a ClientException listing the supported names when throwException is set.
     */
    public static HmacAlgorithms getHmacAlgorithm(String name, boolean throwException) throws Exceptions.ClientException {
        for (final HmacAlgorithms entry : HmacAlgorithms.values()) {
            if (entry.getName().equalsIgnoreCase(name) || entry.name().equalsIgnoreCase(name)) {
                return entry;
            }
        }

        if (throwException) {
            throw new Exceptions.ClientException(getNotValidAlgorithmMessage(name));
        } else {
            return null;
        }
    }

    public static String getNotValidAlgorithmMessage(String name) {
        return CliUtils.quoteString(name) + " is not a supported HMAC algorithm name. Supported names are: " + CliUtils.listToSeparatedString(getHmacAlgorithmNames()) + ".";
    }

    /**
     * Collects the JCA names, such as HmacSHA256, in enum order; these appear in the invalid-name
     * message.
     */
    public static List<String> getHmacAlgorithmNames() {
        final List<String> list = new ArrayList<>();
        for (final HmacAlgorithms entry : HmacAlgorithms.values()) {
            list.add(entry.getName());
        }
        return list;
    }

    public static Handler verifyHmac(WebClient client, Logger log, boolean isManagedService) {
        return context -> {
            final String body = context.body();
            if (!client.getHmacHelper().signatureCheck(context, body, log, isManagedService)) {
                final String message = "HMAC signature match failed.";
                // On failure the whole body is logged at info level along with the message.
                log.info(message + " - payload was: \n{}\n", body);
                throw new ForbiddenResponse(message);
            }
        };
    }

    public boolean signatureCheck(Context context, String body, Logger log, boolean isManagedService) {
        // Check if an HMAC secret is explicitly defined
        String secret = client.getSecret();

        // If running as a managed server and no secret parameter has been specified,
        // use the property from the managed service
        if (isManagedService && StringUtils.isBlank(secret)) {
            secret = client.getBase().getService().getSecretProperty();
        }

        if (StringUtils.isBlank(secret) && !infoMessageLogged) {
            infoMessageLogged = true;
            log.info("No secret property or parameter defined, so there will be no HMAC checking being done by this server.");
        }

        // A blank secret, or a blank body on a request other than POST (such as a get or stop
        // request), passes without looking at any header. Otherwise the result stays false unless
        // a signature matches, so a missing signature header is rejected.
        boolean result = StringUtils.isBlank(secret) || (StringUtils.isBlank(body) && context.method() != HandlerType.POST);
        if (!result) {
            final Signature signature = getSignatureWithLogging(context, log);
            if (signature != null) {
                if (signature.getAlgorithm() == null) {
                    // Without a prefix the algorithm is unknown, so each entry of algorithmList is
                    // tried and the loop stops at the first match; if none matches, result keeps
                    // the last false.
                    for (final HmacAlgorithms entry : algorithmList) {
                        // hmacHex produces lowercase hex, so the header value must be lowercase
                        // hex to match.
                        result = signatureMatches(new HmacUtils(entry, secret).hmacHex(body), signature.getSignature());
                        if (result) {
                            if (client.getDebug()) {
                                log.info("Signature match with {}", entry);
                            }
                            break;
                        } else {
                            if (client.getDebug()) {
                                log.info("Signature match failed {}", entry);
                            }
                        }
                    }
                } else {
                    // A prefixed signature is checked with that one algorithm only.
                    result = signatureMatches(new HmacUtils(signature.getAlgorithm(), secret).hmacHex(body), signature.getSignature());
                }
            }
        }

        return result;
    }

    /**
     * A null actual value gives false; otherwise the UTF-8 bytes are compared with
     * MessageDigest.isEqual, whose time does not depend on where the bytes differ.
     */
    private static boolean signatureMatches(String expected, String actual) {
        return actual != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    public Signature getSignatureWithLogging(Context context, Logger log) {
        // Every check is logged at info level, but the signature value itself is logged only in
        // debug mode.
        log.info("Signature check requested");
        final Signature signature = getSignature(context);
        if (signature != null) {
            if (client.getDebug()) {
                log.info("signature is {} with algorithm {}", signature.getSignature(), signature.getAlgorithm());
            }
        } else {
            log.warn("Request ignored as it did not have a signature and signature matching is active.");
        }
        return signature;
    }

    /**
     * Header precedence is the header named by the hmacHeader option, then X-Hub-Signature,
     * X-Signature and X-Gitlab-Token. For example "sha256=ab12" becomes signature "ab12" with
     * HMAC_SHA_256, while a bare "ab12" stays as is with a null algorithm. Returns null when none
     * of the headers is present.
     */
    protected Signature getSignature(Context context) {
        String signature = null;
        HmacAlgorithms algorithm = null;

        final String hmacHeader = client.getStringOrNull("hmacHeader");
        // A configured header that is absent from the request still falls through to the fixed
        // headers below.
        if (hmacHeader != null) {
            signature = context.header(hmacHeader);
        }

        if (signature == null) {
            signature = context.header(HMAC_HEADER_BITBUCKET);
            if (signature == null) {
                signature = context.header(HMAC_HEADER_BAMBOO);
                if (signature == null) {
                    signature = context.header(HMAC_HEADER_GITLAB);
                }
            }
        }

        if (signature != null) {
            // Determine the algorithm from a known prefix and remove that prefix; without one, the algorithm stays unknown
            for (Map.Entry<String, HmacAlgorithms> entry : algorithmMap.entrySet()) {
                if (signature.startsWith(entry.getKey())) {
                    signature = signature.substring(entry.getKey().length()).trim();
                    algorithm = entry.getValue();
                    break;
                }
            }

            return new Signature(signature, algorithm);
        } else {
            return null;
        }
    }
}
