/*
 * Manages the branch restrictions of a repository through the branch-permissions service, version
 * 2.0. Every operation resolves the repository first. Lookups go through
 * getRestrictionListInternal, which pages all restrictions and filters them client-side by matcher
 * and display-id pattern. find then picks one restriction by id or, without an id, by restriction
 * type. Adding and updating both end in save, which posts the full restriction JSON and reads the
 * stored restriction back; updates merge the user and group lists through change. Removal deletes
 * by restriction id, either one match or every match.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteBranchRestriction;
import com.galdalin.bitbucket.cli.objects.RemoteMatcher;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.bitbucket.cli.requesthelpers.RequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Branch restrictions of a repository (REST service /rest/branch-permissions/2.0). A restriction
 * is found by id, or by its type and branch matcher.
 */
public class BranchRestrictionHelper extends Helper {

    public BranchRestrictionHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * Attaches a body only when one is given, so GET and DELETE calls go without one; the helper
     * is returned so callers can read the response JSON.
     */
    protected DefaultRequestHelper request(DefaultRequestHelper.RequestType type, String request, JSONObject json)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = new RequestHelper(client, "/rest/branch-permissions");
        helper.setRequestType(type);
        if (json != null) {
            helper.setPostData(json);
        }
        helper.makeStandardRequest(request, "2.0");
        return helper;
    }

    protected String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/restrictions";
    }

    protected RemoteRepository getRepository(String project, String repository) throws ClientException, RemoteRestException {
        return client.getRepositoryHelper().getRemoteRepository(project, repository, true);
    }

    /**
     * Restrictions whose matcher is of this type and value (any when type is null), filtered on
     * the matcher's branch.
     */
    protected List<RemoteBranchRestriction> getRestrictionListInternal(RemoteRepository repository, RemoteMatcher.TYPE matchingType,
            String branch, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // With no matching type, every restriction passes the matcher test. Otherwise both the
        // matcher id and its type id must equal those of a matcher built from the given type and
        // branch.
        RemoteMatcher matcher = matchingType == null ? null : new RemoteMatcher(matchingType, branch);
        List<RemoteBranchRestriction> list = new ArrayList<>();
        // No query parameters are sent, so every restriction of the repository is paged and all
        // filtering happens here.
        PagedRequestHandler handler = new PagedRequestHandler(client, "/rest/branch-permissions", "2.0", getRequestBase(repository), null);
        while (handler.hasNext() && list.size() < limit) {
            for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                RemoteBranchRestriction restriction = new RemoteBranchRestriction(repository, (JSONObject) object);
                // The limit is checked per item, so a page never pushes the list past it; the
                // pattern is matched against the whole matcher display id.
                if (list.size() < limit && (matcher == null || (matcher.getId().equals(restriction.getMatcher().getId())
                        && matcher.getTypeId().equals(restriction.getMatcher().getTypeId())))
                        && (pattern == null || pattern.matcher(restriction.getMatcher().getDisplayId()).matches())) {
                    list.add(restriction);
                }
            }
        }
        return list;
    }

    /**
     * The restriction with this id, or of this type on this branch; null when missing.
     */
    protected RemoteBranchRestriction find(RemoteRepository repository, String id, RemoteBranchRestriction.TYPE type,
            RemoteMatcher.TYPE matchingType, String branch) throws ClientException, RemoteRestException {
        // With an id, the matcher filter is dropped by passing a null type, and the id is searched
        // among all restrictions. Without one, the list is narrowed to the matcher and the first
        // restriction of the requested type is returned.
        for (RemoteBranchRestriction restriction : getRestrictionListInternal(repository, StringUtils.isBlank(id) ? matchingType : null,
                branch, Integer.MAX_VALUE, null)) {
            if (StringUtils.isBlank(id) ? restriction.getType() == type : id.equals(restriction.getIdString())) {
                return restriction;
            }
        }
        return null;
    }

    /**
     * Names the restriction by id when one was given; otherwise by type and branch, e.g. "X for
     * main".
     */
    protected String getNotFoundMessage(String id, RemoteBranchRestriction.TYPE type, String branch) {
        return "Branch restriction " + (StringUtils.isBlank(id) ? type + " for " + branch : id) + " not found.";
    }

    public String getRestriction(String project, String repository, String id, RemoteBranchRestriction.TYPE type,
            RemoteMatcher.TYPE matchingType, String branch, boolean doContinue) throws ClientException, RemoteRestException {
        // When nothing is found, doContinue returns the not-found text with " Ignore." instead of
        // throwing.
        RemoteBranchRestriction restriction = find(getRepository(project, repository), id, type, matchingType, branch);
        if (restriction == null) {
            if (doContinue) {
                return getNotFoundMessage(id, type, branch) + " Ignore.";
            }
            throw new RemoteResourceNotFoundException(getNotFoundMessage(id, type, branch));
        }
        restriction.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        restriction.appendFormattedOutput(builder);
        return client.standardFinishNew("Branch restriction " + restriction.getId() + " found.", builder);
    }

    /**
     * Add a restriction; an existing one of the same type on the same branch is replaced when
     * asked, left alone with continue, and otherwise an error.
     */
    public String addRestriction(String project, String repository, RemoteBranchRestriction.TYPE type, RemoteMatcher.TYPE matchingType,
            String branch, String groups, String users, boolean replace, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = getRepository(project, repository);
        // A null id makes find look up the restriction by type and matcher on this branch.
        RemoteBranchRestriction existing = find(remoteRepository, null, type, matchingType, branch);
        if (existing != null && !replace) {
            if (doContinue) {
                return "Branch restriction " + existing.getId() + " already exists. Ignore.";
            }
            throw new ClientException("Branch restriction " + type + " for " + branch + " already exists. Use replace to replace it.");
        }
        // No delete is made here; the same POST is sent whether or not one exists, and only the
        // reported word differs. Users and groups are parsed from CSV that allows single quotes;
        // note the argument order is users, then groups.
        return save(remoteRepository, type, new RemoteMatcher(matchingType, branch), CsvUtilities.csvDataAsListWithSingleQuote(users),
                CsvUtilities.csvDataAsListWithSingleQuote(groups), existing == null ? "added" : "replaced");
    }

    protected String save(RemoteRepository repository, RemoteBranchRestriction.TYPE type, RemoteMatcher matcher, List<String> users,
            List<String> groups, String done) throws ClientException, RemoteRestException {
        // The response is wrapped as a restriction to get the id the server assigned and to
        // publish its replacement variables.
        RemoteBranchRestriction restriction = new RemoteBranchRestriction(repository, request(DefaultRequestHelper.RequestType.POST,
                getRequestBase(repository), RemoteBranchRestriction.getJson(type, matcher, users, groups)).getResponseJson());
        restriction.setReplacementVariables(client.getReplaceMap());
        return "Branch restriction " + restriction.getId() + " " + done + ".";
    }

    /**
     * Change the users and groups of a restriction: add them, or remove them, or replace them
     * (null keeps a list as it is).
     */
    public String updateRestriction(String project, String repository, String id, RemoteBranchRestriction.TYPE type,
            RemoteMatcher.TYPE matchingType, String branch, String groups, String users, boolean replace, boolean remove)
            throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = getRepository(project, repository);
        // The given type and branch only locate the restriction, which may also be found by id.
        RemoteBranchRestriction restriction = find(remoteRepository, id, type, matchingType, branch);
        if (restriction == null) {
            throw new RemoteResourceNotFoundException(getNotFoundMessage(id, type, branch));
        }
        // The type and matcher of the found restriction are sent back unchanged; only the user and
        // group lists can differ.
        return save(remoteRepository, restriction.getType(), restriction.getMatcher(), change(restriction.getUsers(), users, replace, remove),
                change(restriction.getGroups(), groups, replace, remove), "updated");
    }

    /**
     * A null csv keeps the current list. Otherwise the base is the given names with replace, or
     * the current list without it. remove then takes the given names out, and otherwise they are
     * added, with LinkedHashSet dropping duplicates and keeping first-seen order. For example,
     * with current [a,b] and csv "b,c": add gives [a,b,c], remove gives [a], replace gives [b,c],
     * and replace with remove gives [].
     */
    protected List<String> change(List<String> current, String csv, boolean replace, boolean remove) {
        if (csv == null) {
            return current;
        }
        List<String> given = CsvUtilities.csvDataAsListWithSingleQuote(csv);
        Set<String> result = new LinkedHashSet<>(replace ? given : current);
        if (remove) {
            result.removeAll(given);
        } else {
            result.addAll(given);
        }
        return new ArrayList<>(result);
    }

    /**
     * Remove a restriction by id or by type and branch, or every restriction on the branch.
     */
    public String removeRestriction(String project, String repository, String id, boolean allMatching, RemoteBranchRestriction.TYPE type,
            RemoteMatcher.TYPE matchingType, String branch, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = getRepository(project, repository);
        List<RemoteBranchRestriction> list = new ArrayList<>();
        // allMatching ignores id and type and takes every restriction on the matcher; with a null
        // matching type, that is every restriction of the repository.
        if (allMatching) {
            list.addAll(getRestrictionListInternal(remoteRepository, matchingType, branch, Integer.MAX_VALUE, null));
        } else {
            RemoteBranchRestriction restriction = find(remoteRepository, id, type, matchingType, branch);
            if (restriction == null) {
                if (doContinue) {
                    return getNotFoundMessage(id, type, branch) + " Ignore.";
                }
                throw new RemoteResourceNotFoundException(getNotFoundMessage(id, type, branch));
            }
            list.add(restriction);
        }
        for (RemoteBranchRestriction restriction : list) {
            // One DELETE per restriction in list order; if one fails, the ones before it are
            // already gone and the exception propagates.
            request(DefaultRequestHelper.RequestType.DELETE, getRequestBase(remoteRepository) + "/" + restriction.getId(), null);
        }
        // Reports the number of restrictions deleted, which is 0 when allMatching found none.
        return list.size() + " branch restrictions removed.";
    }

    /**
     * List the branch restrictions of a repository.
     */
    public String getBranchRestrictionList(String project, String repository, RemoteMatcher.TYPE matchingType, String branch, int limit,
            Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteBranchRestriction> list = getRestrictionListInternal(getRepository(project, repository), matchingType, branch, limit,
                pattern);
        StringBuilder builder = new StringBuilder();
        // Skips the header when appending to an existing file, so the header is not repeated.
        if (!client.isExistingFileWithAppend()) {
            RemoteBranchRestriction.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteBranchRestriction restriction : list) {
            restriction.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " branch restrictions in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each branch restriction of a repository.
     */
    public String runFromBranchRestrictionList(String project, String repository, RemoteMatcher.TYPE matchingType, String branch,
            int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // The limited, filtered list is passed to RunTrackingHelper to run the actions once per
        // restriction.
        return new RunTrackingHelper(client, true).run(getRestrictionListInternal(getRepository(project, repository), matchingType, branch,
                limit, pattern));
    }
}
