package com.galdalin.upm.cli.helpers;

import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.objects.ServerInfo;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.MultiPartFile;
import com.galdalin.upm.cli.UpmClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Apps of the app manager: details, installation and the cloud licence lookup. Requests go to
 * {server}/rest/plugins/1.0.
 */
public class AppHelper extends Helper {

    protected static final String API_VERSION = "1.0";
    /**
     * Seconds between two looks at a pending installation task, and the number of looks.
     */
    protected static final int WAIT_SECONDS = 2;
    protected static final int WAIT_COUNT = 150;

    protected final UpmClient upmClient;

    /**
     * Constructor
     */
    public AppHelper(UpmClient client) {

        super(client);
        upmClient = client;
    }

    /**
     * Get the details of an installed app.
     *
     * @param app app key
     * @return the message and the formatted details
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String getApp(String app) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = upmClient.getRequestHelper();
        helper.makeStandardRequest("/" + app + "-key", API_VERSION);
        JSONObject json = helper.getResponseJson();
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Key", JsonUtils.getString(json, "key"));
        PrettyUtils.appendLine(builder, "Name", JsonUtils.getString(json, "name"));
        PrettyUtils.appendLine(builder, "Version", JsonUtils.getString(json, "version"));
        PrettyUtils.appendLine(builder, "Enabled", JsonUtils.getBoolean(json, "enabled"));
        PrettyUtils.appendLine(builder, "User installed", JsonUtils.getBoolean(json, "userInstalled"));
        PrettyUtils.appendLineNotNull(builder, "Vendor", JsonUtils.getStringOrNull(JsonUtils.getJson(json, "vendor"), "name"));
        client.getReplaceMap().put("app", JsonUtils.getString(json, "key"));
        client.getReplaceMap().put("appVersion", JsonUtils.getString(json, "version"));
        return client.standardFinishNew("App " + CliUtils.quoteString(app) + " information", builder);
    }

    /**
     * Install an app from a URL, from a local file or, by app key, from the binary that the app manager offers for
     * it.
     *
     * @param url address of the app binary, may be blank
     * @param file local app file, may be null
     * @param app app key, used when there is no url or file
     * @param version version the offered binary must have, may be null
     * @param wait wait for the installation task to finish
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String installApp(String url, String file, String app, String version, boolean wait) throws ClientException, RemoteRestException {

        String source = url;
        if (StringUtils.isBlank(url) && StringUtils.isBlank(file)) {
            DefaultRequestHelper available = upmClient.getRequestHelper();
            available.makeStandardRequest("/available/" + app + "-key", API_VERSION);
            JSONObject json = available.getResponseJson();
            source = JsonUtils.getStringOrNull(json, "binaryUri");
            if (source == null || (StringUtils.isNotBlank(version) && !version.equals(JsonUtils.getStringOrNull(json, "version")))) {
                throw new ClientException("App " + CliUtils.quoteString(app) + (StringUtils.isBlank(version) ? "" : " version " + version)
                        + " is not available for installation. Use the url or file parameter.");
            }
        }
        File appFile = StringUtils.isBlank(source) ? FileUtilities.getFile(file) : null;
        if (appFile != null && !appFile.isFile()) {
            throw new ClientException("File " + CliUtils.quoteString(file) + " not found.");
        }
        String name = appFile == null ? source : appFile.getName();
        String[] token = new String[1];
        DefaultRequestHelper tokenHelper = new DefaultRequestHelper(upmClient) {
            @Override
            protected void requestExitPoint(HttpURLConnection connection) {
                token[0] = connection.getHeaderField("upm-token");
            }
        };
        tokenHelper.makeStandardRequest("/", API_VERSION);

        DefaultRequestHelper helper = upmClient.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        if (token[0] != null) {
            helper.setParameters("?token=" + token[0]);
        }
        if (appFile == null) {
            helper.setContentType(DefaultRequestHelper.RequestContentType.UPM_INSTALL_URI);
            helper.setPostData(JsonUtils.getElementJson("pluginUri", source));
        } else {
            helper.setMultipartFormData(List.of(new MultiPartFile("plugin", appFile.getName(), () -> {
                try {
                    return new FileInputStream(appFile);
                } catch (IOException e) {
                    throw new ClientException("File " + CliUtils.quoteString(file) + " could not be read. " + e.getMessage());
                }
            })));
        }
        helper.makeStandardRequest("/", API_VERSION);
        JSONObject task = helper.getResponseJsonOrNull();
        String self = JsonUtils.getStringOrNull(JsonUtils.getJson(task, "links"), "self");
        boolean done = JsonUtils.getBoolean(JsonUtils.getJson(task, "status"), "done") || self == null;
        for (int i = 0; wait && !done && i < WAIT_COUNT; i++) {
            CliUtils.sleep(WAIT_SECONDS * 1000L);
            DefaultRequestHelper poll = upmClient.getRequestHelper();
            poll.makeRequestNoService(self);
            task = poll.getResponseJson();
            done = JsonUtils.getBoolean(JsonUtils.getJson(task, "status"), "done");
            String error = JsonUtils.getStringOrNull(JsonUtils.getJson(task, "status"), "errorMessage");
            if (error != null) {
                throw new ClientException("App from " + CliUtils.quoteString(name) + " not installed. " + error);
            }
        }
        return "App from " + CliUtils.quoteString(name) + (done ? " installed." : " is being installed.");
    }

    /**
     * The licence message of an app of a cloud site. It starts with ServerInfo.VALID_LICENSE_PREFIX only when the
     * app manager reports an active, valid licence for the app; any other answer or failure gives a refusal.
     *
     * @param appKey app key
     * @param testing add the lookup's address and answer to the message
     * @return message
     */
    public String getCloudLicenseMessage(String appKey, boolean testing) {

        DefaultRequestHelper helper = upmClient.getRequestHelper();
        helper.setShouldPrintErrorMessages(false);
        String message;
        try {
            helper.makeStandardRequest("/" + appKey + "-key/license", API_VERSION);
            JSONObject json = helper.getResponseJson();
            boolean valid = JsonUtils.getBoolean(json, "valid") && JsonUtils.getBoolean(json, "active");
            message = valid ? ServerInfo.VALID_LICENSE_PREFIX + " for " + appKey + "." : "No valid license for " + appKey + ".";
        } catch (Exception e) {
            message = "No valid license for " + appKey + ". " + e.getMessage();
        }
        return testing ? message + " Lookup: " + helper.getRequestUrl() + " gave " + helper.getResponseCode() + "." : message;
    }
}
