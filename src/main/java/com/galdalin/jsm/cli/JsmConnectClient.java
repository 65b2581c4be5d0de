/*
 * A cloud client that carries a ConnectAdapter, which JsmClient.getJiraClient hands to the
 * JiraConnectClient it builds. The adapter comes from the constructor or from a parent client.
 * Failing both, the first getConnectAdapter call sets a DummyConnectAdapter. This client never
 * takes the Galdalin-client path for server info.
 */
package com.galdalin.jsm.cli;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.jira.cli.JiraConnectClient;
import com.galdalin.jira.cli.requesthelpers.DummyConnectAdapter;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;

public class JsmConnectClient extends JsmCloudClient {
    protected ConnectAdapter connectAdapter;

    public JsmConnectClient(Base base, ConnectAdapter connectAdapter) {
        super(base);
        this.connectAdapter = connectAdapter;
    }

    public JsmConnectClient(Base base) {
        super(base);
    }

    public String getClientName() {
        return "jsmconnect";
    }

    /**
     * The parent is always stored, but its adapter is only copied when none is set yet.
     */
    public void setParentClient(AbstractClient client) {
        this.parentClient = client;
        if (connectAdapter == null) {
            if (client instanceof JsmConnectClient) {
                connectAdapter = ((JsmConnectClient) client).getConnectAdapter();
            } else if (client instanceof JiraConnectClient) {
                connectAdapter = ((JiraConnectClient) client).getConnectAdapter();
            }
        }
    }

    public boolean isConnect() {
        return true;
    }

    /**
     * Creates the dummy adapter once and caches it. After this call, a later setParentClient no
     * longer picks up the parent's adapter.
     */
    public ConnectAdapter getConnectAdapter() {
        if (connectAdapter == null) {
            connectAdapter = new DummyConnectAdapter();
        }
        return connectAdapter;
    }

    public boolean okToTryGaldalinClient() {
        return false;
    }

    /**
     * Leaves out the server and token-or-password checks that JsmClient runs before each action.
     */
    protected void verifyRequiredParameters() throws Exceptions.ClientException {

    }
}
