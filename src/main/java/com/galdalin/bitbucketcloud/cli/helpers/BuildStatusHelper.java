/*
 * Lists the build statuses recorded on the latest commit of one branch as CSV. The branch is
 * resolved first, so a missing branch stops with NotDefinedException before any status request.
 * The branch's workspace key, repository key and latest commit then form the statuses endpoint.
 * That endpoint is paged through with the same full-name filter and limit rules used for branch
 * lists.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteBranch;
import com.galdalin.bitbucketcloud.cli.objects.RemoteBuildStatus;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.common.cli.Exceptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class BuildStatusHelper extends Helper {
    public static final String DEFAULT_SERVICE = "/rest/build-status";

    public BuildStatusHelper(BitbucketCloudClient client) {
        super(client);
    }

    public String getBuildStatusList(RemoteRepository repository, String branchName, int limit, Pattern filterPattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteBranch branch = client.getBranchHelper().getBranch(repository, branchName, true);
        List<RemoteBuildStatus> objectList = getBuildStatusList(branch, limit, filterPattern);

        StringBuilder output = new StringBuilder();
        // The header row comes from the client's output format and is left out when appending to
        // an existing file.
        if (!client.isExistingFileWithAppend()) {
            output.append(client.getOutputFormatHeaderString(1, null));
            output.append("\n");
        }
        for (RemoteBuildStatus object : objectList) {
            object.appendCsv(output, client.getDateFormatHelper());
        }
        String title = objectList.size() + " build status entries in list";
        return client.standardFinishNew(title, objectList.size() > 0, output);
    }

    /**
     * Stops after limit kept entries, even partway through a page. Entries that are not JSON
     * objects, or whose names do not fully match the filter, are skipped and not counted. Because
     * the check follows the add, a limit of 0 or less still keeps the first matching entry.
     */
    protected List<RemoteBuildStatus> getBuildStatusList(RemoteBranch branch, int limit, Pattern filterPattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteBuildStatus> objectList = new ArrayList<>();
        Map<String, String> parameters = null;
        // With workspace key "ws", repository key "repo" and latest commit "abc1", this gives
        // "/repositories/ws/repo/commit/abc1/statuses".
        PagedRequestHelper requestHelper = new PagedRequestHelper(this, "/repositories/" +
                branch.getRepository().getWorkspace().getKey() + "/" + branch.getRepository().getKey() +
                "/commit/" + branch.getLatestCommit() + "/statuses", parameters);
        while (requestHelper.hasNext()) {
            for (Object entry : requestHelper.getNextValueArray()) {
                if (!(entry instanceof JSONObject)) {
                    continue; // this should not really happen
                }
                RemoteBuildStatus object = new RemoteBuildStatus(branch, (JSONObject)entry);
                if (filterPattern != null) {
                    if (!filterPattern.matcher(object.getName()).matches()) {
                        continue;
                    }
                }
                objectList.add(object);
                if (objectList.size() >= limit) {
                    break;
                }
            }
            if (objectList.size() >= limit) {
                break;
            }
        }
        return objectList;
    }
}
