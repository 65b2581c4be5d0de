package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * BranchingOptions actions. Their UI pages are not handled yet, so this helper has no actions of its own.
 */
public class BranchingOptionsHelper extends Helper {

    public BranchingOptionsHelper(BambooClient client) {
        super(client);
    }
}
