package com.galdalin.remote.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.List;
import java.util.function.BiConsumer;

import org.json.simple.JSONObject;

/**
 * Base of the helpers of remote clients, with typed access to the client.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    protected DefaultRemoteClient client;

    /**
     * Initialiser.
     *
     * @param client The client.
     */
    public Helper(DefaultRemoteClient client) {

        super(client);
        this.client = client;

    }

    /**
     * Make a standard request and return the response JSON, empty for no content.
     *
     * @param helper request helper of the service
     * @param type request type
     * @param api path below the service and version
     * @param apiVersion version segment, or null for the helper's own
     * @param data body, or null
     * @return response JSON
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected JSONObject request(DefaultRequestHelper helper, DefaultRequestHelper.RequestType type, String api, String apiVersion, JSONObject data)
            throws ClientException, RemoteRestException {

        helper.setRequestType(type);
        if (data != null) {
            helper.setPostData(data);
        }
        helper.makeStandardRequest(api, apiVersion);
        JSONObject json = helper.getResponseJsonOrNull();
        return json == null ? new JSONObject() : json;
    }

    /**
     * Output a list as CSV with the standard finish: the header (left out when appending to an existing file) and
     * one row per entry.
     *
     * @param what plural entity name for the message, like "boards"
     * @param header CSV header line
     * @param list entries
     * @param row appends the CSV values of an entry
     * @return message
     * @throws ClientException
     */
    protected <T> String finishList(String what, String header, List<T> list, BiConsumer<StringBuilder, T> row) throws ClientException {

        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(header).append('\n');
        }
        for (T entry : list) {
            row.accept(builder, entry);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " " + what + " in list", !list.isEmpty(), builder);
    }
}
