package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * Notification actions. Their UI pages are not handled yet, so this helper has no actions of its own.
 */
public class NotificationHelper extends Helper {

    public NotificationHelper(BambooClient client) {
        super(client);
    }
}
