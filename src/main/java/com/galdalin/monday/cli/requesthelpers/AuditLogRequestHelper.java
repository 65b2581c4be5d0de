/*
 * Sets up requests to the audit log service at the client's server URL, sending the client's
 * monitor token as a bearer token instead of basic authentication.
 */
package com.galdalin.monday.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * Request helper for the audit log service.
 */
public class AuditLogRequestHelper extends DefaultRequestHelper {
    protected static final String AUDIT_LOG_SERVICE = "/audit-api";

    protected String server;

    public AuditLogRequestHelper(MondayClient client) {
        super(client);
        setUseAuthorization(true);
    }

    @Override
    public String getServer() {
        return ((MondayClient)client).getServerUrl();
    }

    @Override
    public String getService() {
        return AUDIT_LOG_SERVICE;
    }

    /**
     * Left empty so no basic authentication header is added here; the bearer token set below is
     * used instead.
     */
    @Override
    public void setBasicAuthentication(URLConnection connection) {
    }

    @Override
    public void  setConnectionProperties(URLConnection connection, boolean useAuthorization)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // authorize with the monitor token as a bearer token
        String token = ((MondayClient)client).getMonitorToken();
        // The Authorization header is added only when the monitor token is non-blank and
        // authorization is requested; the superclass settings are applied in both cases.
        if (StringUtils.isNotBlank(token) && useAuthorization) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        super.setConnectionProperties(connection, useAuthorization);
    }
}
