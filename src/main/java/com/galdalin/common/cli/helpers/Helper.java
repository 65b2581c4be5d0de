/*
 * Base class holding the client that each helper subclass uses.
 */
package com.galdalin.common.cli.helpers;

import com.galdalin.common.cli.AbstractClient;

public class Helper {

  protected AbstractClient client;

  public Helper(AbstractClient client_) {
    this.client = client_;
  }
}
