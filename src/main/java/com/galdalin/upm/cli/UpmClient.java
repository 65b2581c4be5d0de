package com.galdalin.upm.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.DefaultRemoteClient;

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
