package com.galdalin.tempo.cli;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.jira.cli.JiraConnectClient;
import com.galdalin.jira.cli.requesthelpers.DummyConnectAdapter;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;

/**
 * Provides Connect support for Tempo.
 *
 */
public class TempoConnectClient extends TempoCloudClient {
    /**
     * Stays null unless set by the constructor.
     */
    protected ConnectAdapter connectAdapter;

    /**
     * Constructor that is already configured with a connect adapter.
     */
    public TempoConnectClient(Base base, ConnectAdapter connectAdapter) {
        super(base);
        this.connectAdapter = connectAdapter;
    }

    /**
     * Constructor (to be configured at parent client level).
     */
    public TempoConnectClient(Base base) {
        super(base);
    }

    /**
     * Gets the name of the client
     */
    @Override
    public String getClientName() {
        return "tempoconnect";
    }

    /**
     * Returns true to indicate we are using Connect.
     */
    @Override
    public boolean isConnect() {
        return true;
    }

    /**
     * Sets the parent client and takes its connect adapter when this client has none.
     */
    @Override
    public void setParentClient(AbstractClient client) {
        parentClient = client;
        if (connectAdapter == null && parentClient instanceof TempoConnectClient) {
            connectAdapter = ((TempoConnectClient) parentClient).getConnectAdapter();
        } else if (connectAdapter == null && parentClient instanceof JiraConnectClient) {
            connectAdapter = ((JiraConnectClient) parentClient).getConnectAdapter();
        }
    }

    /**
     * Returns the connect adapter, a dummy adapter when none is set
     */
    @Override
    public ConnectAdapter getConnectAdapter() {
        if (connectAdapter == null) {
            connectAdapter = new DummyConnectAdapter();
        }
        return connectAdapter;
    }

    /**
     * Connect does not verify parameters here
     */
    @Override
    protected void verifyRequiredParameters() {
    }
}
