package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * Trigger actions. Their UI pages are not handled yet, so this helper has no actions of its own.
 */
public class TriggerHelper extends Helper {

    public TriggerHelper(BambooClient client) {
        super(client);
    }
}
