/*
 * Client variant that sends its remote work through a ConnectAdapter kept in a field, always
 * reports itself as a connect client, declines the alternate-client path and checks no required
 * parameters. A client built without an adapter can pick one up from its parent when
 * setParentClient is called, so that call must come before any use of getConnectAdapter.
 */
package com.galdalin.confluence.cli;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;

/**
 * Works through a ConnectAdapter, never tries the Galdalin client and requires no parameters.
 */
public class ConfluenceConnectClient extends ConfluenceCloudClient {
  /**
   * Null after the one-argument constructor until setParentClient copies one from a connect-typed
   * parent; getConnectAdapter returns it unchanged, so callers may receive null.
   */
  protected ConnectAdapter connectAdapter;

  public ConfluenceConnectClient(final Base base, final ConnectAdapter connectAdapter) {
    super(base);
    this.connectAdapter = connectAdapter;
  }

  /**
   * Leaves connectAdapter null; setParentClient is then the only shown way to fill it.
   */
  public ConfluenceConnectClient(Base base) {
    super(base);
  }

  @Override
  public String getClientName() {
    return "confluenceconnect";
  }

  @Override
  public void setParentClient(final AbstractClient parentClient) {
    this.parentClient = parentClient;
    // Only a missing adapter is filled, so one passed to the constructor is never replaced; a
    // parent of any other client type leaves it null.
    if (this.connectAdapter == null && (parentClient instanceof ConfluenceConnectClient) ) {
      this.connectAdapter = ((ConfluenceConnectClient) parentClient).getConnectAdapter();
    }
  }

  @Override
  public boolean isConnect() {
    return true;
  }

  @Override
  public ConnectAdapter getConnectAdapter() {
    return connectAdapter;
  }

  @Override
  public boolean okToTryGaldalinClient() {
    return false;
  }

  @Override
  protected void verifyRequiredParameters() throws Exceptions.ClientException {
    // no required parameters needed
  }
}
