/*
 * Creates, updates, acts on, shows and lists pull requests of one repository. Most public methods
 * first resolve the repository, then resolve the pull request through getRemotePullRequest, either
 * by numeric id or by exact name, and then send one request through the client's shared request
 * helper. Listing pages through the server results, filters by full-name pattern and stops once
 * the limit is reached. The CSV output and runFromPullRequestList both build on that same list
 * method.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemotePullRequest;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PullRequestHelper extends Helper {

    public PullRequestHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * Sends the JSON built from the arguments with POST, then parses the response into a
     * RemotePullRequest. Its name, id and URL are stored in the client's replace map under the
     * keys pullRequest, pullRequestId and pullRequestUrl.
     */
    public String createPullRequest(String project, String repository, String name, String description,
                                    String from, String to, String reviewers)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        JSONObject json = RemotePullRequest.getAddJson(remoteRepository, name, description, from, to, reviewers);

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest(RemotePullRequest.getRequestBase(remoteRepository));

        RemotePullRequest remotePullRequest = new RemotePullRequest(remoteRepository, helper.getResponseJsonLegacy());
        client.getReplaceMap().put("pullRequest", remotePullRequest.getName());
        client.getReplaceMap().put("pullRequestId", Long.toString(remotePullRequest.getId()));
        client.getReplaceMap().put("pullRequestUrl", remotePullRequest.getUrl());
        return "Pull request created with id: " + remotePullRequest.getId() + ", name: " + remotePullRequest.getName() + ", URL: " + remotePullRequest.getUrl();
    }

    /**
     * Fetches the current pull request first so that null arguments keep their current values. The
     * full update JSON is then sent with PUT. The returned message is built from the server's
     * response, not from the arguments.
     */
    public String updatePullRequest(String project, String repository, String pullRequest, String name,
                                    String description, String reviewers)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        RemotePullRequest remotePullRequest = getRemotePullRequest(remoteRepository, pullRequest, true);
        if (name != null) {
            remotePullRequest.setName(name);
        }
        if (description != null) {
            remotePullRequest.setDescription(description);
        }
        if (reviewers != null) {
            remotePullRequest.setReviewers(reviewers);
        }
        JSONObject json = remotePullRequest.getUpdateJson();

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest(remotePullRequest.getRequest());

        helper.getResponseJsonLegacy();
        remotePullRequest = new RemotePullRequest(remoteRepository, helper.getResponseJsonLegacy());
        return "Pull request: " + remotePullRequest.getId() + " updated with name: " + remotePullRequest.getName();
    }

    /**
     * The action text is used both to build the request and to form the message by appending "d".
     * For example, action "decline" on id 5 yields "Pull request 5 declined. Name was: ...". The
     * version passed is always null.
     */
    public String action(String project, String repository, String pullRequest, String action)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePullRequest remotePullRequest = getRemotePullRequest(project, repository, pullRequest, true);
        Integer version = null;

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.makeStandardRequest(remotePullRequest.getRequest(action, version));
        return "Pull request " + remotePullRequest.getId() + " " + action + "d. Name was: " + remotePullRequest.getName() + ".";
    }

    public String getPullRequest(String project, String repository, String pullRequest, String encoding)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemotePullRequest remotePullRequest = getRemotePullRequest(project, repository, pullRequest, true);
        String message = "Data for pull request: " + remotePullRequest.getName();
        // Dates in the output use the client's dateFormat setting.
        return client.standardFinishNew(message, remotePullRequest.getFormattedOutput(client.getString("dateFormat")));
    }

    // Get a pull request, return null if not found
    public RemotePullRequest getRemotePullRequest(String project, String repository, String pullRequest, boolean throwException)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Resolves the repository, then delegates the id-or-name resolution below.
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        return getRemotePullRequest(remoteRepository, pullRequest, throwException);
    }

    /**
     * Numeric text is looked up only as an id and other text only as a name. A numeric id that is
     * not found therefore does not fall back to a name search. Returns null when nothing is found
     * and throwException is false.
     */
    public RemotePullRequest getRemotePullRequest(RemoteRepository remoteRepository, String pullRequest, boolean throwException)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {

        RemotePullRequest remotePullRequest = null;
        boolean isId = CliUtils.isNumeric(pullRequest);
        if (isId) {
            // Lookup as an id but only warn
            DefaultRequestHelper helper = client.getRequestHelper();
            try {
                // Error printing is turned off for the id request so that a not-found result stays
                // silent. The finally block turns it back on even when an exception escapes.
                helper.setShouldPrintErrorMessages(false);
                helper.makeStandardRequest(RemotePullRequest.getRequest(remoteRepository, Long.parseLong(pullRequest)));
                remotePullRequest = new RemotePullRequest(remoteRepository, helper.getResponseJsonLegacy());
            } catch (Exceptions.RemoteResourceNotFoundException ignore) {
            } catch (Exceptions.RemoteRestException exception){
                // Not-found is swallowed above, so only other REST failures reach here. They are
                // passed to printErrorMessages with the caller's throwException flag.
                helper.printErrorMessages(throwException);
            } finally {
                helper.setShouldPrintErrorMessages(true);
            }
        }
        if (remotePullRequest == null && !isId) {
            remotePullRequest = getRemotePullRequestLookup(remoteRepository, pullRequest, throwException);
        }
        if (throwException && remotePullRequest == null) {
            // If it still hasn't been found, something is wrong, throw an exception
            String message = "Remote pull request: " + pullRequest + " not found.";
            throw new Exceptions.RemoteRestException(message);
        }
        return remotePullRequest;
    }

    // Pull request lookup by exact name, case insensitive
    public RemotePullRequest getRemotePullRequestLookup(RemoteRepository remoteRepository, String pullRequest, boolean throwException)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {

        // Asks for at most one match. The pattern is literal and case-insensitive, and matches()
        // compares the whole name, so "fix bug" finds "Fix Bug" but not "Fix bug 2". No direction
        // or state filter is sent.
        List<RemotePullRequest> list =
                getPullRequestList(remoteRepository, null, null, 1, Pattern.compile(pullRequest, Pattern.CASE_INSENSITIVE | Pattern.LITERAL));
        if (list.size() == 0) {
            if (throwException) {
                throw new Exceptions.RemoteRestException("Pull request: " + pullRequest + " not found.");
            }
            return null;
        } else {
            return list.get(0);
        }
    }

    public String getPullRequestList(String project, String repository, String direction, String state, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        List<RemotePullRequest> list;
        // Empty direction and state strings pass validation. Any other unknown value throws before
        // any list request is made.
        validateDirection(direction);
        validateState(state);

        // Get the pull request list from the remote host.
        list = getPullRequestList(remoteRepository, RemotePullRequest.DIRECTION.toDirection(direction),
                RemotePullRequest.STATE.toState(state), limit, pattern);

        // Transform into the output format.
        StringBuilder builder = new StringBuilder();
        // The header is left out when appending to an output file that already existed at the
        // start of the run.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemotePullRequest.getCsvHeader());
            builder.append('\n');
        }
        for (RemotePullRequest remotePullRequest : list) {
            remotePullRequest.appendCsv(builder, client.getString("dateFormat"));
        }

        String message = list.size() + " pull requests in list " + remoteRepository.getMessageSegment();
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Direction and state become query parameters only when non-null. The count includes only
     * entries that pass the pattern. Because count is incremented before the comparison, a limit
     * of zero or less still returns at most one entry.
     */
    public List<RemotePullRequest> getPullRequestList(RemoteRepository remoteRepository,
                                                      RemotePullRequest.DIRECTION direction, RemotePullRequest.STATE state,
                                                      int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemotePullRequest> pullRequestList = new ArrayList<>();

        final Map<String, String> parameters = new HashMap<>();
        if (direction != null) {
            parameters.put("direction", direction.toString());
        }

        if (state != null) {
            parameters.put("state", state.toString());
        }

        int count = 0;
        PagedRequestHandler handler = new PagedRequestHandler(this, RemotePullRequest.getRequestBase(remoteRepository), parameters);

        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            JSONArray array = JsonUtils.getJsonArray(jsonResponse, "values");

            for (Object object : array) {
                // Entries in "values" that are not JSON objects are skipped.
                if (object instanceof JSONObject == false) {
                    continue;
                }
                RemotePullRequest entry = new RemotePullRequest(remoteRepository, (JSONObject) object);
                if (pattern == null || pattern.matcher(entry.getName()).matches()) {
                    pullRequestList.add(entry);
                    if (++count >= limit) {
                        break;
                    }
                }
            }
            // The inner break only leaves the current page, so this second check is needed to stop
            // fetching further pages.
            if (count >= limit) {
                break;
            }
        }
        return pullRequestList;
    }

    /**
     * Validates and fetches exactly as the CSV listing does, then passes the resulting list to a
     * RunTrackingHelper created with true.
     */
    public String runFromPullRequestList(String project, String repository, String direction,
                                         String state, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        List<RemotePullRequest> list;
        validateDirection(direction);
        validateState(state);

        // Get the pull request list from the remote host.
        list = getPullRequestList(remoteRepository, RemotePullRequest.DIRECTION.toDirection(direction),
                RemotePullRequest.STATE.toState(state), limit, pattern);

        return new RunTrackingHelper(client, true).run(list);
    }

    /**
     * An empty string means no direction filter. Any other value must convert to a known
     * direction, or the error lists the valid values.
     */
    protected void validateDirection(String direction) throws Exceptions.ParameterClientException {
        if (!direction.equals("") && RemotePullRequest.DIRECTION.toDirection(direction) == null) {
            throw new Exceptions.ParameterClientException("Direction parameter '" + direction + "' is invalid. Valid values are: " +
                    RemotePullRequest.DIRECTION.getListOfValues());
        }
    }

    /**
     * An empty string means no state filter. Any other value must convert to a known state, or the
     * error lists the valid values.
     */
    protected void validateState(String state) throws Exceptions.ParameterClientException {
        if (!state.equals("") && RemotePullRequest.STATE.toState(state) == null) {
            throw new Exceptions.ParameterClientException("State parameter '" + state + "' is invalid. Valid values are: " +
                    RemotePullRequest.STATE.getListOfValues());
        }
    }
}
