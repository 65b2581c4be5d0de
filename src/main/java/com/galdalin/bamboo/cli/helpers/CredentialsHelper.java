package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * Credentials actions. Their UI pages are not handled yet, so this helper has no actions of its own.
 */
public class CredentialsHelper extends Helper {

    public CredentialsHelper(BambooClient client) {
        super(client);
    }
}
