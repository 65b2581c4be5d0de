package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * Capability actions. Their UI pages are not handled yet, so this helper has no actions of its own.
 */
public class CapabilityHelper extends Helper {

    public CapabilityHelper(BambooClient client) {
        super(client);
    }
}
