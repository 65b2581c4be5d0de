package com.galdalin.tempo.cli;

import com.galdalin.common.cli.Base;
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
     * Returns the connect adapter
     */
    @Override
    public ConnectAdapter getConnectAdapter() {
        return connectAdapter;
    }
}
