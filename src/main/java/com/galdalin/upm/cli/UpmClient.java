package com.galdalin.upm.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.upm.cli.helpers.AppHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Client for the app manager of a product server.
 *
 */
public class UpmClient extends DefaultRemoteClient {
    /**
     * Name of the client of the site that this client was found for, for example jira. May be null.
     */
    protected String application;
    protected DefaultRemoteClient applicationClient;
    protected AppHelper appHelper;

    /**
     * Constructor
     */
    public UpmClient(Base base) {
        super(base);
    }

    /**
     * Gets the name of the client
     */
    @Override
    public String getClientName() {
        return "upm";
    }

    /**
     * The REST path of the app manager.
     */
    @Override
    public String getDefaultServiceExtension() {
        return "/rest/plugins";
    }

    /**
     * Gets the app helper, made on first use.
     */
    public AppHelper getAppHelper() {
        if (appHelper == null) {
            appHelper = new AppHelper(this);
        }
        return appHelper;
    }

    /**
     * The password, or the token when no password is given: a cloud parent on an address that does not look like
     * one passes its token this way.
     */
    @Override
    public String getPasswordNoException() {
        String password = super.getPasswordNoException();
        return StringUtils.isBlank(password) && getToken() != null ? getToken() : password;
    }

    /**
     * Handles the shared actions and getApp and installApp.
     *
     * @throws Exceptions.ClientException
     * @throws Exceptions.RemoteRestException
     */
    @Override
    public String handleRequest(String action) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message = super.handleRequest(action);
        if (message != null || action == null) {
            return message;
        }
        switch (action.toLowerCase()) {
            case "getapp":
                verifyRequiredParameters();
                return getAppHelper().getApp(getRequiredAppParameter());
            case "installapp":
                verifyRequiredParameters();
                verifyRequired("url", "file", "app");
                return getAppHelper().installApp(getString("url"), getFileParameter(), getAppParameter(), getString("version"), true);
            default:
                return null;
        }
    }

    /**
     * Verifies that the server and a token or password are given.
     *
     * @throws Exceptions.ClientException
     */
    protected void verifyRequiredParameters() throws Exceptions.ClientException {
        verifyRequiredServer();
        verifyRequiredTokenOrPassword();
    }

    /**
     * Sets the name of the client of the site that this client was found for.
     */
    public void setApplication(String application) {
        this.application = application;
    }

    /**
     * Gets the client of the application that this app manager belongs to, built once with this client's access
     * information.
     *
     * @return the application client, or null when no application is set or it is not a remote client
     * @throws Exceptions.ClientException
     * @throws Exceptions.RemoteRestException
     */
    public DefaultRemoteClient getApplicationClient() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (applicationClient == null && application != null) {
            CliClient client = getBase().getClientByNameOrNull(application);
            if (client instanceof DefaultRemoteClient) {
                applicationClient = (DefaultRemoteClient) client;
                setInfoForDelegatedClient(applicationClient);
                applicationClient.setServer(getServer());
                applicationClient.setUser(getUser());
                applicationClient.setToken(getToken());
                applicationClient.setPassword(getPasswordOnlyNoException());
            }
        }
        return applicationClient;
    }
}
