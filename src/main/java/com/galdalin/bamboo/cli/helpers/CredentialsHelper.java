package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared credentials: listed through REST ({id, name, pluginKey}), changed through the shared
 * credentials UI pages. The kind follows from the values: a user and password, an SSH key file
 * (with passphrase) or an AWS access key.
 */
public class CredentialsHelper extends Helper {

    protected static final String PLUGIN = "com.atlassian.bamboo.plugin.sharedCredentials:";

    public CredentialsHelper(BambooClient client) {

        super(client);
    }

    /**
     * Shared credentials by name or id, or null when missing and not required.
     */
    protected JsonEntry getCredentialsInternal(String credentials, boolean throwIfMissing) throws ClientException, RemoteRestException {

        return find(getJsonList("credentials", "/credentials", null, Integer.MAX_VALUE, null), credentials, "Credentials", throwIfMissing);
    }

    /**
     * List the shared credentials.
     */
    public String getCredentialsList(int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return finishList(getJsonList("credentials", "/credentials", null, limit, pattern), new String[] {"Id", "Name", "Type"}, new String[] {
            "id", "name", "pluginKey"}, "credentials");
    }

    /**
     * Add shared credentials, or update them (null values keep theirs); an existing entry is
     * updated on add only with replace.
     */
    public String addOrUpdateCredentials(String credentials, String newName, String userId, String userPassword, String sshKeyFile,
            String sshPassphrase, String accessKeyId, String accessKey, boolean replace, boolean add) throws ClientException, RemoteRestException {

        JsonEntry existing = getCredentialsInternal(credentials, !add);
        if (existing != null && !replace) {
            throw new ClientException("Credentials " + CliUtils.quoteString(credentials) + " already exist. Use replace to replace them.");
        }
        Map<String, String> parameters = new HashMap<>();
        if (existing != null) {
            parameters.put("credentialsId", existing.getIdString());
        }
        parameters.put("name", newName != null ? newName : existing != null ? existing.getName() : credentials);
        String kind = existing != null ? existing.get("pluginKey") : PLUGIN + (StringUtils.isNotBlank(sshKeyFile) ? "sshCredentials"
                : StringUtils.isNotBlank(userId) ? "usernamePasswordCredentials" : "awsCredentials");
        parameters.put("selectedCredentialsType", kind);
        putIfNotNull(parameters, "username", userId);
        putIfNotNull(parameters, "password", userPassword);
        putIfNotNull(parameters, "sshPassphrase", sshPassphrase);
        putIfNotNull(parameters, "accessKey", accessKeyId);
        putIfNotNull(parameters, "secretKey", accessKey);
        String action = "/admin/credentials/" + (existing == null ? "create" : "update") + "SharedCredentials.action";
        if (StringUtils.isNotBlank(sshKeyFile)) {
            String output = addOrUpdateWithFileData(action, new AbstractMap.SimpleEntry<>("sshKey", client.getFileAsString(sshKeyFile, "")),
                    sshKeyFile, parameters);
            String error = checkForError(output);
            if (!error.isEmpty()) {
                throw new ClientException(error);
            }
        } else {
            submit(action, parameters);
        }
        client.getReplaceMap().put("credentials", parameters.get("name"));
        return "Credentials " + CliUtils.quoteString(parameters.get("name")) + (existing == null ? " added." : " updated.");
    }

    /**
     * Put a value that is given (not null).
     */
    protected void putIfNotNull(Map<String, String> parameters, String key, String value) {

        if (value != null) {
            parameters.put(key, value);
        }
    }

    /**
     * Remove shared credentials; missing ones are ignored with continue.
     */
    public String removeCredentials(String credentials, boolean doContinue) throws ClientException, RemoteRestException {

        JsonEntry existing = getCredentialsInternal(credentials, !doContinue);
        if (existing == null) {
            return "Credentials " + CliUtils.quoteString(credentials) + " not found. Ignore.";
        }
        submit("/admin/credentials/deleteSharedCredentials.action", Map.of("credentialsId", existing.getIdString()));
        return "Credentials " + CliUtils.quoteString(existing.getName()) + " removed.";
    }
}
