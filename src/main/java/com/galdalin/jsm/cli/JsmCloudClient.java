/*
 * A client that always reports a cloud address and cloud hosting, so JsmClient's isCloud checks
 * never have to fetch server info.
 */
package com.galdalin.jsm.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;

public class JsmCloudClient extends JsmClient {
    public JsmCloudClient(Base base) {
        super(base);
    }

    public String getClientName() {
        return "jsmcloud";
    }

    public boolean isCloud()
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return true;
    }

    public boolean isCloudAddress() {
        return true;
    }

}
