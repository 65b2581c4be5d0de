/*
 * Runs MondayClient in Connect mode, taking its user from a ConnectAdapter when none is set. It
 * reports itself as Connect and declines okToTryGaldalinClient. Its verifyRequiredToken does
 * nothing. The adapter comes from the constructor, or else from a MondayConnectClient parent in
 * setParentClient. Failing both, a DummyConnectAdapter is created on the first getConnectAdapter
 * call.
 */
package com.galdalin.monday.cli;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.jira.cli.requesthelpers.DummyConnectAdapter;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;

import org.apache.commons.lang3.StringUtils;

public class MondayConnectClient extends MondayClient
{
	protected ConnectAdapter connectAdapter;

	public MondayConnectClient (final Base base,
	                            final ConnectAdapter connectAdapter)
	{
		super(base);
		this.connectAdapter = connectAdapter;
	}

	public MondayConnectClient (final Base base)
	{
		super(base);
	}

	@Override
	public String getClientName ()
	{
		return "mondayconnect";
	}

	@Override
	public void setParentClient (final AbstractClient parentClient)
	{
		this.parentClient = parentClient;
		// Copies the parent's adapter only when none was given, so a constructor-supplied adapter
		// wins. Calling the parent's getConnectAdapter may create its DummyConnectAdapter.
		if (connectAdapter == null && parentClient instanceof MondayConnectClient)
		{
			connectAdapter = ((MondayConnectClient) parentClient).getConnectAdapter();
		}
	}

	@Override
	public boolean isConnect ()
	{
		return true;
	}

	@Override
	public ConnectAdapter getConnectAdapter ()
	{
		if (connectAdapter == null)
		{
			connectAdapter = new DummyConnectAdapter();
		}
		return connectAdapter;
	}

	@Override
	public String getUser ()
	{
		if (StringUtils.isBlank(user))
		{
			// The adapter's user is cached in the field, so later calls skip the adapter unless
			// the cached value is still blank.
			user = getConnectAdapter().getUser();
		}

		return user;
	}

	@Override
	public boolean okToTryGaldalinClient ()
	{
		return false;
	}

	@Override
	public void verifyRequiredToken () throws Exceptions.ClientException
	{

	}
}
