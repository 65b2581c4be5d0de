/*
 * Runs the cloud client through a connect adapter. The adapter comes from the constructor, is
 * inherited from a connect parent when one is set, or is replaced by a dummy adapter on first use.
 * The user name is taken from that adapter when none is set, and the required-parameter check is
 * skipped. The JSM, Agile and Tempo clients are created lazily as their connect variants and share
 * the same adapter.
 */
package com.galdalin.jira.cli;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.AgileConnectClient;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.jira.cli.requesthelpers.DummyConnectAdapter;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.jsm.cli.JsmConnectClient;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;
import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.TempoConnectClient;

import org.apache.commons.lang3.StringUtils;

public class JiraConnectClient extends JiraCloudClient
{
    /**
     * May stay null until setParentClient or getConnectAdapter fills it, so read it through
     * getConnectAdapter to get the dummy fallback.
     */
    protected ConnectAdapter connectAdapter;

    public JiraConnectClient(Base base, ConnectAdapter connectAdapter)
    {
        super(base);
        this.connectAdapter = connectAdapter;
    }

    /**
     * Leaves the adapter null so that a later setParentClient call can hand down the parent's
     * adapter.
     */
    public JiraConnectClient(Base base)
    {
        super(base);
    }

    @Override
    public String getClientName()
    {
        return "jiraconnect";
    }

    @Override
    public void setParentClient(AbstractClient parentClient)
    {
        this.parentClient = parentClient;

        // An adapter given to the constructor is kept. Only a connect parent passes its adapter
        // down; any other parent leaves it null until getConnectAdapter supplies a dummy.
        if (this.connectAdapter == null)
        {
            if (parentClient instanceof JiraConnectClient)
                this.connectAdapter = ((JiraConnectClient)parentClient).getConnectAdapter();
        }
    }

    @Override
    public boolean isConnect()
    {
        return true;
    }

    @Override
    public ConnectAdapter getConnectAdapter()
    {
        // Created once and then kept, so later calls, including those from delegated clients, see
        // the same dummy instance.
        if (connectAdapter == null)
            connectAdapter = new DummyConnectAdapter();

        return connectAdapter;
    }

    @Override
    public String getUser()
    {
        // A null, empty or whitespace-only user makes the client ask the adapter and cache the
        // answer in the field.
        if (StringUtils.isBlank(user))
        {
            user = getConnectAdapter().getUser();
        }

        return user;
    }

    @Override
    public boolean okToTryGaldalinClient()
    {
        return(false);
    }

    @Override
    protected void verifyRequiredParameters() throws Exceptions.ClientException
    {
        // accept whatever we have since we are working with a connect adaptor
    }

    @Override
    public JsmClient getJsmClient() throws Exceptions.RemoteRestException, Exceptions.ClientException
    {
        if (jsmClient == null)
        {
            // Built on first request and reused afterwards. It is given this client's adapter and
            // then the shared settings via setInfoForDelegatedClient; the Agile and Tempo getters
            // below follow the same pattern.
            jsmClient = new JsmConnectClient(base, getConnectAdapter());
            setInfoForDelegatedClient(jsmClient);
        }

        return jsmClient;
    }

    @Override
    public AgileClient getAgileClient() throws Exceptions.RemoteRestException, Exceptions.ClientException
    {
        if (agileClient == null)
        {
            agileClient = new AgileConnectClient(base, getConnectAdapter());
            setInfoForDelegatedClient(agileClient);
        }

        return agileClient;
    }

    @Override
    public TempoClient getTempoClient() throws Exceptions.RemoteRestException, Exceptions.ClientException
    {
        if (tempoClient == null)
        {
            tempoClient = new TempoConnectClient(base, getConnectAdapter());
            setInfoForDelegatedClient(tempoClient);
        }

        return tempoClient;
    }
}
