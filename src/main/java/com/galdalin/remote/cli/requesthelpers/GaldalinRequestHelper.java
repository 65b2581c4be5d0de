/*
 * Calls the CLI connector's license-validation REST endpoint and turns its JSON into a ServerInfo.
 * When that endpoint answers 404, it falls back to server info obtained another way. Both the
 * service path and the request path come from the license client when one is set, and from the
 * main client otherwise. getServerInfoInternal sends the request through the parent's
 * makeStandardRequest and then reads the parent's response JSON. An action log on the client's
 * base forces extra info and receives the resulting ServerInfo.
 */
package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.ServerInfo;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * REST client methods to perform tasks common to all products.
 */
public class GaldalinRequestHelper extends DefaultRequestHelper {

	public static final String REST_REQUEST_PREFIX = "/validatelicense"; // common prefix on Rest service requests
    public static final String BAMBOO_APP_KEY = "org.swift.bamboo.cli";
    public static final String BITBUCKET_APP_KEY = "org.swift.stash.cli";
    public static final String CONFLUENCE_APP_KEY = "org.swift.confluence.cli";
    public static final String JIRA_APP_KEY = "org.swift.jira.cli";
	
    /**
     * Client object for convenience.
     *
     * @param client
     *          the remote client
     */
    public GaldalinRequestHelper(DefaultRemoteClient client) {
        super(client);
    }

    /**
     * For example, an app key of abc gives "/rest/abc".
     */
    public String getService() {
        return "/rest/" + (client.getLicenseClient() == null ? client : client.getLicenseClient()).getLicenseAppKey();
    }
    
    /**
     * List entries take precedence: each "errorMessages" entry is added via toString. Only when
     * that list is missing or empty are the "message" fields of the JSON objects in "errors" used,
     * and non-object entries are skipped.
     */
    protected void setErrorMessages(String errorData) {
        try {
            JSONObject jo = client.getJsonWithVerboseLogging(errorData);

            List<Object> l = (List<Object>) jo.get("errorMessages");
            if (l != null && !l.isEmpty()) {
                for (Object s : l) {
                    addError(s.toString());
                }
            }
            else {
                JSONArray ja = JsonUtils.getJsonArray(jo, "errors");
                if (ja != null) {
                    for (Object o : ja) {
                        if (o instanceof JSONObject) {
                            JSONObject tmp  = (JSONObject) o;
                            addError(JsonUtils.getString(tmp, "message"));
                        }
                    }
                }
            }
            // When errorMessages is still null after both list passes, the raw "errors" value and
            // the top-level "message" are tried.
            if (errorMessages == null) {
                addError(JsonUtils.getString(jo, "errors"));
                addError(jo, "message");
            }
        }
        catch (Exception ignore) {
            // Entries added before a failure are kept, and the trace goes to the error stream only
            // in debug mode.
            if (client.getDebug()) {
                ignore.printStackTrace(client.getErr());
            }
        }
    }

    protected String getLicenseValidationRequest() {
        DefaultRemoteClient client1 = (client.getLicenseClient() == null) ? client : client.getLicenseClient();
        return client1.getLicenseRestRequest();
    }

    /**
     * Validates the CLI connector license on the server and returns server information including the license status.
     * If the connector is not found, falls back to server information obtained by other means.
     *
     * @param extra whether to request extra information
     * @return server info
     * @throws Exceptions.RemoteRestException
     *          for unexpected server errors
     */
    public ServerInfo getServerInfoInternal(boolean extra) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The empty ServerInfo covers the exception paths. The 404 path may replace it with null
        // from getServerInfoAlternate, which is handled after the try block.
        ServerInfo serverInfo = new ServerInfo();
        String eMsg = null;
        long start = System.currentTimeMillis();
        String callService1 = null;
        // An action log forces extra info so that the logged ServerInfo is complete.
        extra = extra || client.getBase().haveActionLog(); // force it;
        try {
            serverInfo.setExtraInfo(extra);
            // For example, a request path P becomes "P?option=2" when extra is set.
            callService1 = getLicenseValidationRequest() + (extra ? "?option=2" : "");
            makeStandardRequest(callService1);
            long end = System.currentTimeMillis();
            long responseTime = end - start;
            if (client.getDebug()) client.getOut().println("license validation: " + getResponseJson());
            // A call that succeeds but returns no parsable JSON is reported as a server not yet
            // set up, not as a missing connector.
            if (getResponseJsonOrNull() == null) {
                throw new Exceptions.ClientException("Invalid response from server for a REST API request. " +
                        "Check the server is completed setup and available.");
            }
            // The response time covers only the request, from start until just after
            // makeStandardRequest returns.
            serverInfo = new ServerInfo(getResponseJsonOrNull());
            serverInfo.setExtraInfo(extra);
            serverInfo.setConnectorAvailable(true);
            serverInfo.setResponseTime(responseTime);
            if (client.getBase().haveActionLog()) {
                client.getBase().getActionLog().addServerInfo(client, serverInfo, null);
            }
        } catch (Exceptions.RemoteResourceNotFoundException e5) {
            // A 404 means the connector endpoint is absent. eMsg is recorded instead of thrown, so
            // the code after the try block marks the connector unavailable.
            if (client.getDebug()) client.getOut().println("Unable to find connector using license request " + requestUrl + ". " + e5.getMessage());
            eMsg = "ACLI connector is not installed or enabled on the server. " +
                    "See https://docs.example/wiki/display/ACLI/Installation+and+Use.";
            if (client instanceof DefaultRemoteClient) {
                serverInfo = client.getServerInfoAlternate(); // see if server is there using other means - and get other useful info
                // The license counts as satisfied when the alternate lookup found the server and
                // either the connector is not required or the server passes the fixed domain
                // check.
                if ((serverInfo != null) && (!client.isConnectorRequired() || isNoLicenseRequiredSite())) {
                    // Site that doesn't need a license
                    serverInfo.setLicenseStatus(true);
                    serverInfo.setLicenseMessage("License not required.");
                }
            }
        }
        catch (Exceptions.RemoteRestException | Exceptions.ClientException e) {
            // Other REST and client errors are rethrown unchanged, including the ClientException
            // thrown for an empty response.
            if (client.getDebug()) e.printStackTrace();
            throw e;
        }
        catch (Exception e10) {
            // Any other failure becomes a LicenseValidationNotAvailableException that carries the
            // underlying message.
            eMsg =  "Exception validating license for the CLI connector. " + e10.getMessage();
            if (client.getDebug()) e10.printStackTrace();
            serverInfo.setResponseTime(System.currentTimeMillis() - start);
            Exceptions.LicenseValidationNotAvailableException licExc = new Exceptions.LicenseValidationNotAvailableException(eMsg);
            throw licExc;
        }

        // Covers the 404 case where the alternate lookup returned null.
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
            serverInfo.setLicenseStatus(false);
        }
        // A null or false status becomes false, so the unboxing check on eMsg below cannot hit a
        // null.
        if (serverInfo.getLicenseStatus() != Boolean.TRUE) { // possible null or false
            serverInfo.setLicenseStatus(false); // So default is false
        }
        // eMsg is set only on the 404 path. It replaces the license message only when the status
        // is false, so "License not required." survives while other sites show the install hint.
        if (eMsg != null) {
            if (!serverInfo.getLicenseStatus()) { // default value?
                serverInfo.setLicenseMessage(eMsg);
            }
            serverInfo.setConnectorAvailable(false);
        }
        serverInfo.setClient(client.getClientName());
        return serverInfo;
    }

    /**
     * A plain substring test: any server string that contains the fixed domain qualifies.
     */
    protected boolean isNoLicenseRequiredSite () {
        return client.getServer().contains(".atlassian.com");
    }

}
