/*
 * Grants, revokes and lists repository permissions for users and groups, first resolving the
 * repository through the client's RepositoryHelper. Grant and revoke send one PUT or DELETE per
 * name from a CSV list to the user or group permission endpoint, while listing pages both
 * endpoints and writes CSV rows.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.objects.RemoteRepositoryPermission;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RepositoryPermissionHelper extends Helper {
    public RepositoryPermissionHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * A non-null permissionText means grant, a PUT with a validated permission; null means revoke,
     * a DELETE. With one name, the result names it and a failure throws at once. With several, one
     * line is printed per name and the loop keeps going. Example: three names with one unknown
     * print two success lines and one "Permission not changed" line. Then "2 permissions granted
     * successfully." is printed and a ClientException reports 1 error.
     */
    public String grantOrRevokeRepositoryPermissions(String projectId, String repositoryId, String permissionText, String nameString, boolean isGroup) throws ClientException, RemoteRestException {
        // The project key is upper-cased before lookup, so "proj" is looked up as "PROJ".
        projectId = projectId.toUpperCase();
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(projectId, repositoryId, true);
        boolean requestIsGrant = permissionText != null;
        String message = requestIsGrant ? permissionText + " permission granted for " : "Repository permission revoked for ";
        String action = requestIsGrant ? "granted" : "revoked";
        if (requestIsGrant) {
            RemoteRepositoryPermission.validate(permissionText);
        }

        // One parameter map is reused for all names: "name" is overwritten on each pass and
        // "permission" is put again with the same value.
        Map<String, String> requestParameters = new HashMap<>();
        List<String> nameList = CsvUtilities.csvDataAsListWithSingleQuote(nameString);
        boolean isSingle = nameList.size() == 1;
        int successCount = 0;
        int errorCount = 0;

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(requestIsGrant ? DefaultRequestHelper.RequestType.PUT : DefaultRequestHelper.RequestType.DELETE);
        for (String name : nameList) {
            if (requestIsGrant) {
                requestParameters.put("permission", permissionText.toString());
            }
            requestParameters.put("name", name);
            try {
                requestHelper.setParameters(requestParameters);
                requestHelper.makeStandardRequest(RemoteRepositoryPermission.getRequestBase(remoteRepository, isGroup));
                successCount++;
                if (!isSingle) {
                    client.getOut().println(message + (isGroup ? "group" : "user") + (isSingle ? " '" : "s '") + name + "' for " + repositoryId + " in project " + projectId);
                }
            } catch (RemoteResourceNotFoundException e) {
                errorCount++;
                if (isGroup) {
                    client.getUserHelper().getRemoteGroup(name, isSingle);
                } else {
                    client.getUserHelper().getUserInternal(name, isSingle);
                }
                if (isSingle) {
                    throw e;
                } else {
                    client.getOut().println("Permission not changed for " + (isGroup ? "group '" : "user '") + name + "'");
                }
            }
        }

        String result = isSingle ? (message + (isGroup ? "group" : "user") + (isSingle ? " '" : "s '") + nameString + "' for " + repositoryId + " in project " + projectId) : (successCount + " permissions " + action + " successfully.");

        // Errors reach this point only when there are several names, since a single name rethrows
        // inside the loop.
        if (errorCount > 0) {
            client.getOut().println(result);
            throw new ClientException(errorCount + " errors occurred adding permission.");
        }
        return result;
    }

    public String getRepositoryPermissionList(String projectId, String repositoryKey, Pattern filter) throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(projectId, repositoryKey, true);

        StringBuilder result = new StringBuilder();
        // The header is written only when output is not appended to an existing file, so appended
        // output does not repeat it.
        if (!client.isExistingFileWithAppend()) {
            RemoteRepositoryPermission.appendCsvHeader(result);
            result.append("\n");
        }
        List<RemoteRepositoryPermission> permissions = getRepositoryPermissionList(remoteRepository, filter);
        for (RemoteRepositoryPermission permission : permissions) {
            permission.appendCsv(result);
        }
        String message = permissions.size() + " repository permissions in list " + remoteRepository.getMessageSegment();
        return client.standardFinishNew(message, permissions.size() > 0, result);
    }

    /**
     * Group permissions are paged first, then user permissions, so all groups come before all
     * users. The filter must fully match the group name or the user's name respectively.
     */
    protected List<RemoteRepositoryPermission> getRepositoryPermissionList(RemoteRepository remoteRepository, Pattern filter) throws ClientException, RemoteRestException {
        List<RemoteRepositoryPermission> results = new ArrayList<>();
        Map<String, String> requestParameters = null;

        for (boolean doGroup : new Boolean[]{true, false}) {
            PagedRequestHandler pagedRequestHandler = new PagedRequestHandler(this, RemoteRepositoryPermission.getRequestBase(remoteRepository, doGroup), requestParameters);
            while (pagedRequestHandler.hasNext()) {
                JSONObject jsonObject = pagedRequestHandler.getNext();
                JSONArray jsonArray = JsonUtils.getJsonArray(jsonObject, "values");
                for (Object object : jsonArray) {
                    if (object instanceof JSONObject) {
                        RemoteRepositoryPermission remoteRepositoryPermission = new RemoteRepositoryPermission(remoteRepository, (JSONObject) object);
                        if (filter != null && !filter.matcher(doGroup ? remoteRepositoryPermission.getGroup() : remoteRepositoryPermission.getUser().getName()).matches()) {
                            continue;
                        }
                        results.add(remoteRepositoryPermission);
                    }
                }
            }
        }
        return results;
    }
}
