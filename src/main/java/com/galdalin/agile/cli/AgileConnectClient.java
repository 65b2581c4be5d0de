package com.galdalin.agile.cli;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.jira.cli.JiraConnectClient;
import com.galdalin.jira.cli.requesthelpers.DummyConnectAdapter;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;

/**
 * Provides Connect support for Agile.
 *
 */
public class AgileConnectClient extends AgileCloudClient {
    /**
     * Stays null until set by the constructor, taken from a parent client, or replaced by a dummy
     * in getConnectAdapter.
     */
    protected ConnectAdapter connectAdapter;

    /**
     * Constructor that is already configured with a connect adapter.
     */
    public AgileConnectClient(Base base, ConnectAdapter connectAdapter) {
        super(base);
        this.connectAdapter = connectAdapter;
    }

    /**
     * Constructor (to be configured at parent client level).
     */
    public AgileConnectClient(Base base) {
        super(base);
    }

    /**
     * Gets the name of the client
     */
    @Override
    public String getClientName() {
        return "agileconnect";
    }

    /**
     * Sets the parent client and pulls the connect adapter
     * if it is set.
     */
    @Override
    public void setParentClient(AbstractClient client) {
        parentClient = client;
        // An adapter that is already set is never replaced. Only an AgileConnectClient or
        // JiraConnectClient parent supplies one; any other parent leaves it null.
        if (connectAdapter == null && parentClient instanceof AgileConnectClient) {
            // get the connect adapter
            connectAdapter = ((AgileConnectClient) parentClient).getConnectAdapter();
        } else if (connectAdapter == null && parentClient instanceof JiraConnectClient) {
            // get the connect adapter
            connectAdapter = ((JiraConnectClient) parentClient).getConnectAdapter();
        }
    }

    /**
     * Returns true to indicate we are using Connect.
     */
    @Override
    public boolean isConnect() {
        return true;
    }

    /**
     * Returns the connect adapter, creating a dummy adapter if none is set
     */
    @Override
    public ConnectAdapter getConnectAdapter() {
        if (connectAdapter == null) {
            // Once the dummy is created, the field is no longer null. A later setParentClient call
            // then keeps the dummy instead of the parent's adapter.
            connectAdapter = new DummyConnectAdapter();
        }
        return connectAdapter;
    }

    /**
     * Returns false, indicating that the Galdalin client should not be tried.
     */
    @Override
    public boolean okToTryGaldalinClient() {
        // Returning false means the Galdalin client is never tried for connect.
        return false;
    }

    /**
     * Connect does not verify parameters here
     *
     * @throws Exceptions.ClientException
     */
    @Override
    protected void verifyRequiredParameters()
            throws Exceptions.ClientException {
        // Do NOT do any of the parameter tests
    }
}
