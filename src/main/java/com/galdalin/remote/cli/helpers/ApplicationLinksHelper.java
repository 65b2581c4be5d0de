package com.galdalin.remote.cli.helpers;

import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.objects.RemoteApplicationLink;
import com.galdalin.remote.cli.requesthelpers.ApplicationLinksRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Application links of a server to other applications, through the application link resource
 * (/rest/applinks/latest/applicationlink), with web sudo before each request.
 */
public class ApplicationLinksHelper extends Helper {

    /**
     * Initialiser.
     *
     * @param client The client.
     */
    public ApplicationLinksHelper(DefaultRemoteClient client) {

        super(client);

    }

    /**
     * The links of the server.
     *
     * @param type Link type id to keep (jira, confluence, ...), blank for all.
     * @param outputFormat The output format (the list holds the same links for every format).
     * @param limit At most this many links.
     * @param pattern Names to keep (whole match), null for all.
     * @return The links.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public List<RemoteApplicationLink> getApplicationLinkListInternal(String type, int outputFormat, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        ApplicationLinksRequestHelper helper = new ApplicationLinksRequestHelper(client);
        helper.makeStandardRequest("applicationlink");
        List<RemoteApplicationLink> list = new ArrayList<>();
        JSONArray links = JsonUtils.getJsonArray(helper.getResponseJson(), "applicationLinks");
        for (Object entry : links == null ? new JSONArray() : links) {
            if (list.size() < limit && entry instanceof JSONObject) {
                RemoteApplicationLink link = new RemoteApplicationLink((JSONObject) entry);
                if ((StringUtils.isBlank(type) || type.equalsIgnoreCase(link.getType()))
                        && (pattern == null || pattern.matcher(link.getName()).matches())) {
                    list.add(link);
                }
            }
        }
        return list;

    }

    /**
     * The links as CSV.
     *
     * @param type Link type id to keep, blank for all.
     * @param outputFormat Above 1 adds the primary column.
     * @param limit At most this many links.
     * @param pattern Names to keep, null for all.
     * @return The finished output.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public String getApplicationLinkList(String type, int outputFormat, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        List<RemoteApplicationLink> list = getApplicationLinkListInternal(type, outputFormat, limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteApplicationLink.appendCsvHeader(builder, outputFormat);
            builder.append('\n');
        }
        for (RemoteApplicationLink link : list) {
            link.appendCsv(builder, outputFormat);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " application links in list", !list.isEmpty(), builder);

    }

    /**
     * Run the action lines for each link, with the link's replacement variables.
     *
     * @param type Link type id to keep, blank for all.
     * @param limit At most this many links.
     * @param pattern Names to keep, null for all.
     * @return The run summary.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public String runFromApplicationLinkList(String type, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getApplicationLinkListInternal(type, 1, limit, pattern));

    }

    /**
     * Find a link by name or address.
     *
     * @param nameOrUrl The name or address.
     * @param type Link type id to look in, blank for all.
     * @param throwIfNotFound Throw rather than return null when there is no such link.
     * @return The link, or null.
     * @throws ClientException When not found and asked to throw, or on a client error.
     * @throws RemoteRestException On a server error.
     */
    public RemoteApplicationLink getApplicationLink(String nameOrUrl, String type, boolean throwIfNotFound)
            throws ClientException, RemoteRestException {

        RemoteApplicationLink link = RemoteApplicationLink.findByNameOrUrl(nameOrUrl,
                getApplicationLinkListInternal(type, 1, Integer.MAX_VALUE, null));
        if (link == null && throwIfNotFound) {
            throw new NotDefinedException("Application link " + CliUtils.quoteString(nameOrUrl) + " not found.");
        }
        return link;

    }

    /**
     * The link's details, which also become replacement variables.
     *
     * @param nameOrUrl The name or address.
     * @return The finished output.
     * @throws ClientException When not found, or on a client error.
     * @throws RemoteRestException On a server error.
     */
    public String getApplicationLink(String nameOrUrl) throws ClientException, RemoteRestException {

        RemoteApplicationLink link = getApplicationLink(nameOrUrl, null, true);
        StringBuilder builder = new StringBuilder();
        link.appendFormattedOutput(builder);
        link.setReplacementVariables(client.getReplaceMap());
        return client.standardFinishNew("Application link information", builder);

    }

    /**
     * Link the server to an application. A link with that name or address already there is an error, or with
     * continue an ignored request.
     *
     * @param url The application's address.
     * @param name The link name, blank for the application's own.
     * @param doContinue Ignore an existing link.
     * @return The message.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public String addApplicationLink(String url, String name, boolean doContinue) throws ClientException, RemoteRestException {

        List<RemoteApplicationLink> list = getApplicationLinkListInternal(null, 1, Integer.MAX_VALUE, null);
        RemoteApplicationLink existing = RemoteApplicationLink.findByNameOrUrl(url, list);
        if (existing == null && StringUtils.isNotBlank(name)) {
            existing = RemoteApplicationLink.findByNameOrUrl(name, list);
        }
        if (existing != null) {
            String message = "Application link " + CliUtils.quoteString(existing.getName()) + " already exists.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            return message + client.getText(I18n.segment_misc_ignore);
        }
        JSONObject json = JsonUtils.getElementJson("rpcUrl", url);
        json.put("displayUrl", url);
        if (StringUtils.isNotBlank(name)) {
            json.put("name", name);
        }
        ApplicationLinksRequestHelper helper = new ApplicationLinksRequestHelper(client);
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("applicationlink");
        RemoteApplicationLink link = new RemoteApplicationLink(helper.getResponseJson());
        link.setReplacementVariables(client.getReplaceMap());
        return "Application link " + CliUtils.quoteString(link.getName()) + " with id " + link.getId() + " added.";

    }

    /**
     * Remove a link. A link that is not there is an error, or with continue an ignored request.
     *
     * @param nameOrUrl The name or address.
     * @param doContinue Ignore a missing link.
     * @return The message.
     * @throws ClientException On a client error.
     * @throws RemoteRestException On a server error.
     */
    public String removeApplicationLink(String nameOrUrl, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteApplicationLink link = getApplicationLink(nameOrUrl, null, !doContinue);
        if (link == null) {
            return "Application link " + CliUtils.quoteString(nameOrUrl) + " not found." + client.getText(I18n.segment_misc_ignore);
        }
        ApplicationLinksRequestHelper helper = new ApplicationLinksRequestHelper(client);
        helper.setRequestType(RequestType.DELETE);
        helper.makeStandardRequest("applicationlink/" + link.getId());
        return "Application link " + CliUtils.quoteString(link.getName()) + " with id " + link.getId() + " removed.";

    }
}
