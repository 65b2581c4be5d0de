/*
 * Manages users' SSH keys through the /rest/ssh service at version 1.0. Single calls go through
 * request, which builds a new RequestHelper on that base path, sets the method and an optional
 * JSON body, and returns the helper so the caller can read the reply. Listing pages through the
 * same per-user path with a PagedRequestHandler. Removing by id or label first lists the user's
 * keys, then deletes the match by its numeric id. Adding a key records the new id in the client's
 * replacement map.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteSshKey;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.bitbucket.cli.requesthelpers.RequestHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * SSH keys of users (REST service /rest/ssh/1.0).
 */
public class SshKeyHelper extends Helper {

    public SshKeyHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * A new helper is built for each call, so nothing set on one request carries into the next; a
     * null json sends no body, as in both DELETE calls below.
     */
    protected DefaultRequestHelper request(DefaultRequestHelper.RequestType type, String request, JSONObject json)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = new RequestHelper(client, "/rest/ssh");
        helper.setRequestType(type);
        if (json != null) {
            helper.setPostData(json);
        }
        helper.makeStandardRequest(request, "1.0");
        return helper;
    }

    /**
     * Add the public key in a file to a user.
     */
    public String addSshKey(String userId, String keyFile) throws ClientException, RemoteRestException {
        // The file is read with the client's encoding setting and then trimmed, so a trailing
        // newline in the key file is not sent in the text element.
        String text = client.getFileAsString(keyFile, client.getString("encoding")).trim();
        RemoteSshKey key = new RemoteSshKey(request(DefaultRequestHelper.RequestType.POST, RemoteSshKey.getRequest(userId),
                JsonUtils.getElementJson("text", text)).getResponseJson());
        // Stored under sshKeyId so later actions in the same run can refer to the key just
        // created.
        client.getReplaceMap().put("sshKeyId", String.valueOf(key.getId()));
        return "SSH key " + key.getId() + " added for user " + CliUtils.quoteString(userId) + ".";
    }

    /**
     * Remove all SSH keys of a user.
     */
    public String removeSshKeys(String userId) throws ClientException, RemoteRestException {
        // One DELETE on the user's key path with no listing first; the reply is not read.
        request(DefaultRequestHelper.RequestType.DELETE, RemoteSshKey.getRequest(userId), null);
        return "SSH keys removed for user " + CliUtils.quoteString(userId) + ".";
    }

    /**
     * Remove an SSH key by id, or by label for a user.
     */
    public String removeSshKey(long id) throws ClientException, RemoteRestException {
        request(DefaultRequestHelper.RequestType.DELETE, RemoteSshKey.getRequest(id), null);
        return "SSH key " + id + " removed.";
    }

    /**
     * Remove the key of a user with this id or label.
     */
    public String removeSshKey(String userId, String idOrLabel) throws ClientException, RemoteRestException {
        // Keys are checked in list order, and the first key whose id, as a decimal string, or
        // whose label equals the text is removed. Any later matches are left in place.
        for (RemoteSshKey key : getSshKeyListInternal(userId)) {
            if (idOrLabel.equals(String.valueOf(key.getId())) || idOrLabel.equals(key.getLabel())) {
                return removeSshKey(key.getId());
            }
        }
        // Reached when nothing matched, including when the user has no keys at all.
        throw new RemoteResourceNotFoundException("SSH key " + CliUtils.quoteString(idOrLabel) + " not found for user "
                + CliUtils.quoteString(userId) + ".");
    }

    protected List<RemoteSshKey> getSshKeyListInternal(String userId) throws ClientException, RemoteRestException {
        List<RemoteSshKey> list = new ArrayList<>();
        // Pages until hasNext is false, with no limit, and collects every key from each page's
        // values array.
        PagedRequestHandler handler = new PagedRequestHandler(client, "/rest/ssh", "1.0", RemoteSshKey.getRequest(userId), null);
        while (handler.hasNext()) {
            for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                list.add(new RemoteSshKey((JSONObject) object));
            }
        }
        return list;
    }

    /**
     * List the SSH keys of a user.
     */
    public String getSshKeyList(String userId) throws ClientException, RemoteRestException {
        List<RemoteSshKey> list = getSshKeyListInternal(userId);
        StringBuilder builder = new StringBuilder();
        // The header is left out when appending to an existing file, so the CSV keeps a single
        // header row.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteSshKey.getCsvHeader()).append('\n');
        }
        for (RemoteSshKey key : list) {
            key.appendCsv(builder, userId);
        }
        // The second argument is true only when at least one key was listed.
        return client.standardFinishNew(list.size() + " SSH keys in list", list.size() > 0, builder);
    }
}
