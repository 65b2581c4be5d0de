/*
 * Adds, removes and lists the participants of a customer request through the inherited Helper
 * calls on the request's participant endpoint. Adding and removing share one endpoint and one body
 * built from the participants text; only the HTTP method differs.
 */
package com.galdalin.jsm.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.regex.Pattern;

/**
 * Participants of a request.
 */
public class ParticipantHelper extends Helper {

    /**
     * Constructor
     */
    public ParticipantHelper(JsmClient client) {

        super(client);
    }

    /**
     * Add or remove participants (comma separated users) of a request.
     */
    public String addOrRemoveParticipants(String request, String participants, boolean add) throws ClientException, RemoteRestException {

        // The add flag alone picks POST or DELETE, so one call serves both directions with the
        // same user body.
        request(add ? RequestType.POST : RequestType.DELETE, "/request/" + request + "/participant", getUserBody(participants));
        return "Participants " + (add ? "added to" : "removed from") + " request " + request + ".";
    }

    /**
     * List the participants of a request.
     */
    public String getParticipantList(String request, int limit, Pattern regex) throws ClientException, RemoteRestException {

        // Limit and regex are handed to getUsers unchanged, so any filtering happens there.
        return finishUserList("participants", getUsers("/request/" + request + "/participant", limit, regex));
    }
}
