package com.galdalin.remote.cli;

import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.CliUtils;

import standin.StandIn;

/**
 * A remote client that the program set up (base.getClientByName and the parsed arguments of a user), pointed at the
 * stand-in's data of a host; for calling remote helpers as their clients do. It is the system client, the remote
 * client that loads today.
 */
public final class RemoteClients {

    private RemoteClients() {
    }

    /**
     * @param host The stand-in's host data, for example jira.
     * @return The client, with user and password, its server at the stand-in and its output in a Run.
     */
    public static DefaultRemoteClient of(String host) throws Exception {
        Run run = new Run();
        DefaultRemoteClient client = (DefaultRemoteClient) run.base.getClientByName("system");
        client.getParseHelper().doParseOnly(CliUtils.argStringToList("-a renderRequest --url / --user admin --password secret"));
        client.setActionMetadata(run.base.getMetadataManager().getActionMetadata("system", "renderRequest"));
        client.setServer(StandIn.shared().getUrl() + "/" + host);
        return client;
    }
}
