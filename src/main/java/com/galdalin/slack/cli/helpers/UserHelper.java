package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;

/**
 * Helper for the users of a Slack workspace; the client holds one, no action lists users yet.
 */
public class UserHelper extends Helper {

    public UserHelper(SlackClient client) {

        super(client);
    }
}
