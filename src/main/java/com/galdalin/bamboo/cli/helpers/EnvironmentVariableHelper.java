package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * EnvironmentVariable actions. Their UI pages are not handled yet, so this helper has no actions of its own.
 */
public class EnvironmentVariableHelper extends Helper {

    public EnvironmentVariableHelper(BambooClient client) {
        super(client);
    }
}
