package com.galdalin.confluence.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;

/**
 * Client to handle actions for a Confluence Cloud instance
 */
public class ConfluenceCloudClient extends ConfluenceClient {

  /**
   * Both cloud checks below return true without consulting the instance.
   */
  public ConfluenceCloudClient(final Base base) {
    super(base);
  }

  @Override
  public String getClientName() {
    return "confluencecloud";
  }

  // this will always be a cloud instance
  @Override
  public boolean isCloud() throws Exceptions.ClientException, Exceptions.RemoteRestException {
    return true;
  }

  // this will always be a cloud address, regardless of what the superclass would decide
  @Override
  public boolean isCloudAddress() {
    return true;
  }

}
