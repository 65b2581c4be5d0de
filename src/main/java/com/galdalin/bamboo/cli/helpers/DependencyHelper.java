package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * Dependency actions. Their UI pages are not handled yet, so this helper has no actions of its own.
 */
public class DependencyHelper extends Helper {

    public DependencyHelper(BambooClient client) {
        super(client);
    }
}
