package com.galdalin.web.cli.helpers;

import com.galdalin.web.cli.WebClient;

import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.Handler;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public class IpAllowlistHelper extends Helper {
    public IpAllowlistHelper(WebClient client) {
        super(client);
    }

    public static Handler verifyIp(WebClient client, Logger log, boolean isManagedService) {
        return context -> client.getIpAllowlistHelper().ipCheck(context, log, isManagedService);
    }

    public void ipCheck(Context context, Logger log, boolean isManagedService) throws ForbiddenResponse {
        if (!isAllowedIp(context.ip(), isManagedService)) {
            final String message = "IP " + context.ip() + " not allowed.";
            log.info(message);
            throw new ForbiddenResponse(message);
        }
    }

    private boolean isAllowedIp(String ip, boolean isManagedService) {
        return getIpAllowPattern(isManagedService).matcher(ip).matches();
    }

    @SuppressWarnings("EmptyCatchBlock")
    public Pattern getIpAllowPattern(boolean isManagedService) {
        // Once a pattern is cached on the service, neither isManagedService nor the options are
        // read again.
        Pattern ipAllowPattern = client.getBase().getService().getIpAllowPattern();

        if (ipAllowPattern == null) {
            String regex = client.getStringOrNull("ipAllowRegex");
            if (regex == null && isManagedService) {
                regex = client.getBase().getService().getIpAllowRegexProperty();
            }

            if (regex != null) {
                try {
                    // A regex that does not compile is dropped, which leads to the localhost
                    // fallback below.
                    ipAllowPattern = Pattern.compile(regex);
                } catch (final PatternSyntaxException ignored) {
                }
            }

            // Fall back to allowing only localhost
            if (ipAllowPattern == null) {
                // LITERAL makes each dot match only a dot, so "127a0b0c1" is not accepted.
                ipAllowPattern = Pattern.compile("127.0.0.1", Pattern.LITERAL);
            }

            client.getBase().getService().setIpAllowPattern(ipAllowPattern);
        }

        return ipAllowPattern;
    }
}
