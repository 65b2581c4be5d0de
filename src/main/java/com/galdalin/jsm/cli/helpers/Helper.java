package com.galdalin.jsm.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.jsm.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Shared parts of the Service Management helpers: requests, paged lists, user lists and list output.
 */
public class Helper extends com.galdalin.remote.cli.helpers.Helper {

    /**
     * Page size asked for by the paged lists.
     */
    protected static final int PAGE_SIZE = 50;

    protected JsmClient client = (JsmClient) super.client;

    /**
     * Constructor
     */
    public Helper(JsmClient client) {

        super(client);
    }

    /**
     * Make a request and return the response JSON (empty for no content).
     */
    protected JSONObject request(RequestType type, String api, JSONObject data) throws ClientException, RemoteRestException {

        return request(client.getRequestHelper(), type, api, null, data);
    }

    /**
     * Get the entries of a paged list (values, isLastPage), up to the limit, that the filter keeps.
     *
     * @param api path, with or without query parameters
     * @param limit maximum number of entries
     * @param make entry from its JSON
     * @param keep filter, or null for all
     * @return entries
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected <T> List<T> getValues(String api, int limit, Function<JSONObject, T> make, Function<T, Boolean> keep)
            throws ClientException, RemoteRestException {

        List<T> list = new ArrayList<>();
        int start = 0;
        while (list.size() < limit) {
            JSONObject json = request(RequestType.GET, api + (api.contains("?") ? "&" : "?")
                    + "start=" + start + "&limit=" + PAGE_SIZE, null);
            JSONArray values = JsonUtils.getJsonArray(json, "values");
            for (Object value : values == null ? new JSONArray() : values) {
                T entry = make.apply((JSONObject) value);
                if (list.size() < limit && (keep == null || keep.apply(entry))) {
                    list.add(entry);
                }
            }
            // A page without the isLastPage flag, or a short one, is the last.
            if (values == null || values.size() < PAGE_SIZE || JsonUtils.getBoolean(json, "isLastPage", true)) {
                break;
            }
            start += values.size();
        }
        return list;
    }

    /**
     * Get the users of a paged user list whose display name, e-mail or id the regex matches.
     */
    protected List<RemoteUser> getUsers(String api, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return getValues(api, limit, RemoteUser::new, user -> regex == null || regex.matcher(user.getDisplayName()).matches()
                || regex.matcher(StringUtils.defaultString(user.getEmailAddress())).matches());
    }

    /**
     * Output a user list: key (account id on Cloud, user name on Server), name, e-mail and active.
     */
    protected String finishUserList(String what, List<RemoteUser> list) throws ClientException {

        return finishList(what, "\"Key\",\"Name\",\"Email\",\"Active\"", list, (builder, user) -> {
            CliUtils.appendDoubleQuoteStringWithComma(builder, user.getUserKey() != null ? user.getUserKey() : user.getUserId());
            CliUtils.appendDoubleQuoteStringWithComma(builder, user.getDisplayName());
            CliUtils.appendDoubleQuoteStringWithComma(builder, user.getEmailAddress());
            CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(user.isActive()));
        });
    }

    /**
     * The users of a comma separated list: account ids on Cloud, user names on Server.
     *
     * @param users comma separated users, single quotes allowed
     * @return user ids
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected JSONArray getUserIds(String users) throws ClientException, RemoteRestException {

        JSONArray array = new JSONArray();
        // The Cloud list ends with a comma, so blanks are dropped.
        for (String user : client.isCloud() ? client.getParticipantsForCloud(users).split(",") : CsvUtilities.csvDataAsListWithSingleQuote(users).toArray(new String[0])) {
            if (StringUtils.isNotBlank(user)) {
                array.add(user.trim());
            }
        }
        return array;
    }

    /**
     * The users of a comma separated list as a JSON body: accountIds on Cloud, usernames on Server.
     */
    protected JSONObject getUserBody(String users) throws ClientException, RemoteRestException {

        return JsonUtils.getElementJson(client.isCloud() ? "accountIds" : "usernames", getUserIds(users));
    }

    /**
     * The service desk of a project.
     */
    protected RemoteProject getProject(String project) throws ClientException, RemoteRestException {

        return client.getProjectHelper().getRemoteProject(project);
    }
}
