package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * EnvironmentNotification actions. Their UI pages are not handled yet, so this helper has no actions of its own.
 */
public class EnvironmentNotificationHelper extends Helper {

    public EnvironmentNotificationHelper(BambooClient client) {
        super(client);
    }
}
