package com.galdalin.web.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.web.cli.Session;
import com.galdalin.web.cli.WebClient;

import org.json.simple.JSONObject;

/**
 * Answers the shell agent's request for its configuration.
 */
public class ShellHelper extends Helper {

    /**
     * Initialiser.
     *
     * @param client The web client.
     */
    public ShellHelper(WebClient client) {

        super(client);

    }

    /**
     * Get the shell configuration (shell.json) with the build dates of this server and of the agent, so that the
     * service level can be compared.
     *
     * @param session The agent's session.
     * @return The response: shell, serverBuildDate, shellBuildDate (null when the agent gave none) and sessionId.
     * @throws ClientException When the shell configuration can't be read.
     */
    public JSONObject getShellResponse(Session session) throws ClientException {

        JSONObject response = new JSONObject();
        response.put("shell", client.getBase().getMetadataManager().getShellJson());
        response.put("serverBuildDate", CliUtils.getJarInfo().get("buildDate"));
        response.put("shellBuildDate", session.getJson().get("agentBuildDate"));
        response.put("sessionId", session.getId());
        return response;

    }
}
