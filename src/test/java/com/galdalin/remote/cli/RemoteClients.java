package com.galdalin.remote.cli;

import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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

    /**
     * @param clientName The client, for example jsmcloud.
     * @param host The stand-in's host data, for example jsm.
     * @param args The arguments of a user's action, without the server, for example "-a getProjectList -u u --token t".
     * @return The client, parsed with the arguments and its server at the stand-in, with the action's metadata.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DefaultRemoteClient> T of(String clientName, String host, String args) throws Exception {
        Run run = new Run();
        T client = (T) run.base.getClientByName(clientName);
        client.getParseHelper().doParseOnly(CliUtils.argStringToList(args + " -s " + StandIn.shared().getUrl() + "/" + host));
        client.setActionMetadata(run.base.getMetadataManager().getActionMetadata(clientName, args.replaceFirst("-a (\\w+).*", "$1")));
        return client;
    }

    /**
     * @param path A path of the stand-in, for example /jsm/rest/servicedeskapi/request.
     * @return What the stand-in holds there, as JSON text.
     */
    public static String standIn(String path) throws Exception {
        try (InputStream in = new URL(StandIn.shared().getUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
