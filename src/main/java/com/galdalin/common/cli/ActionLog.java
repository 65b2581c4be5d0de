package com.galdalin.common.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.helpers.InfoHelper;
import com.galdalin.common.cli.helpers.LogSendHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.keen.cli.KeenClient;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;

/**
 * The log of one action, kept when the service configuration asks for action logging or shared analytics. It goes
 * to the log service when there is one, else to the daily log file and the analytics service.
 */
public class ActionLog {

    /**
     * Top level keys of the log.
     */
    public enum LOG_KEY {
        INSTALLATION_ID("installationId"), ACTION_INFO("actionInfo"), CLIENT_INFO("clientInfo"),
        SERVER_INFO("serverInfo"), EXIT_CODE("exitCode"), START("start"), END("end"), SITE("site"),
        ORIGIN("origin"), ORIGIN_ID("originId");

        private final String key;

        LOG_KEY(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    protected final Base base;
    protected final JSONObject serverInfo = new JSONObject();

    protected ActionLog(Base base) {
        this.base = base;
    }

    /**
     * Create the action log of the base, once, when the service asks for action logging or analytics.
     *
     * @param base The base.
     * @param parentClient The parent client of a nested action, or null.
     */
    public static void initialize(Base base, AbstractClient parentClient) {

        Service service = base.getService();
        if (!base.haveActionLog() && (service.getActionLogging() || service.getShareAnalytics())) {
            base.setActionLog(new ActionLog(base));
        }
    }

    /**
     * Record the server that a remote client talked to.
     *
     * @param client The client.
     * @param info The server information.
     * @param extra Extra text, or null.
     */
    public void addServerInfo(DefaultRemoteClient client, ServerInfo info, String extra) {

        serverInfo.put("client", client.getClientName());
        serverInfo.put("product", info.getProduct());
        serverInfo.put("version", info.getVersion());
        serverInfo.put("baseUrl", info.getBaseUrl());
        if (extra != null) {
            serverInfo.put("extra", extra);
        }
    }

    /**
     * Complete the log for the result of an action and hand it on.
     *
     * @param result The result.
     * @param site The site, or null.
     * @param args The action's arguments, or null.
     * @param start When the action started.
     * @param origin Where the action came from, or null.
     * @param originId The session of the origin, or null.
     */
    public void finalize(ExitResult result, String site, List<String> args, String start, Origin origin, String originId) {

        Service service = base.getService();
        JSONObject json = new JSONObject();
        json.put(LOG_KEY.INSTALLATION_ID.getKey(), service.getInstallationId());
        JSONObject actionInfo = new JSONObject();
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                if (arg.startsWith("-")) {
                    boolean hasValue = i + 1 < args.size() && !args.get(i + 1).startsWith("-");
                    String key = arg.replaceFirst("^--?", "");
                    String lowerKey = key.toLowerCase(Locale.ROOT);
                    boolean secret = key.equals("p") || lowerKey.contains("password") || lowerKey.contains("token");
                    Object value = hasValue ? args.get(++i) : Boolean.TRUE;
                    actionInfo.put(key, hasValue && secret ? "********" : value);
                }
            }
        }
        json.put(LOG_KEY.ACTION_INFO.getKey(), actionInfo);
        if (result.getClient() instanceof CliClient) {
            json.put(LOG_KEY.CLIENT_INFO.getKey(), InfoHelper.getClientInfo(result.getClient()));
        }
        json.put(LOG_KEY.SERVER_INFO.getKey(), serverInfo);
        json.put(LOG_KEY.EXIT_CODE.getKey(), result.getExitCode() == null ? null : result.getExitCode().value());
        json.put("message", result.getMessage());
        json.put(LOG_KEY.START.getKey(), start);
        json.put(LOG_KEY.END.getKey(), Instant.now().toString());
        json.put(LOG_KEY.SITE.getKey(), site);
        json.put(LOG_KEY.ORIGIN.getKey(), origin == null ? Origin.cmd.name() : origin.name());
        json.put(LOG_KEY.ORIGIN_ID.getKey(), originId);

        try {
            String url = service.getServiceUrl();
            if (url != null) {
                // The log service writes the file and shares the analytics itself.
                LogSendHelper helper = new LogSendHelper(url, 0, 2000, base.getSettings().debug);
                helper.open();
                helper.addBearerToken(service.getTokenProperty());
                helper.addHeader("Content-Type", "application/json");
                helper.write(json.toJSONString());
            } else {
                if (service.getActionLogging()) {
                    File file = new File(service.getLoggingDirectory(), "action-" + LocalDate.now() + ".log");
                    FileUtils.write(file, json.toJSONString() + '\n', StandardCharsets.UTF_8, true);
                }
                KeenClient.addEvent(base, KeenStream.action, json);
            }
        } catch (Exceptions.ClientException | IOException e) {
            base.getSettings().debugLog("Action log not written. " + CliUtils.exceptionMessage(e));
        }
    }
}
