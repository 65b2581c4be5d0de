/*
 * Manages topics of the questions app through QuestionHelper requests on the "topic" resource.
 * getTopics fetches the topic entries in one request and filters them by name. findTopic scans
 * that list for an id or a name, and the update, remove, get and watch methods all start from it,
 * so a missing topic fails before any change is sent. getTopicJson builds the request body for
 * both add and update, dropping null values, while the CSV list and the run share getTopics so the
 * regex and limit act the same in both.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Topics of the server's questions app.
 */
public class TopicHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public TopicHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The topics whose names match the regex.
     */
    protected List<JsonIdNameEntity> getTopics(String regex, int limit) throws ClientException, RemoteRestException {

        // A blank regex gives a null pattern, which is handed to matches unchanged.
        Pattern pattern = StringUtils.isBlank(regex) ? null : Pattern.compile(regex);
        List<JsonIdNameEntity> list = new ArrayList<>();
        // The request asks for up to 1000 topics in one call; the limit argument of this method is
        // applied afterwards, on the client side.
        for (Object entry : QuestionHelper.getEntries(QuestionHelper.questionRequest(client, RequestType.GET, "topic", params("limit", "1000"), null))) {
            JsonIdNameEntity topic = new JsonIdNameEntity((JSONObject) entry);
            // Entries past the limit are still read but not added, so with limit 2 and five
            // matching topics the list holds the first two in server order.
            if (list.size() < limit && matches(topic.getName(), pattern, null)) {
                list.add(topic);
            }
        }
        return list;
    }

    /**
     * The topic with this id, or else this name; null (or an error when asked) when there is none.
     */
    protected JsonIdNameEntity findTopic(String name, Long id, boolean throwIfNotFound) throws ClientException, RemoteRestException {

        // Every topic is fetched and scanned in order, and the first hit wins.
        for (JsonIdNameEntity topic : getTopics(null, Integer.MAX_VALUE)) {
            // An id, when given, decides alone and the name is ignored; otherwise names compare
            // case-insensitively, so "java" finds "Java". A null name with no id matches nothing.
            if (id != null ? id.equals(topic.getId()) : topic.getName().equalsIgnoreCase(name)) {
                return topic;
            }
        }
        // Callers that go on to change or show the topic pass true, so they fail here with a
        // message naming the id or the quoted name.
        if (throwIfNotFound) {
            throw new ClientException("Topic " + (id != null ? id : CliUtils.quoteString(name)) + " not found.");
        }
        return null;
    }

    /**
     * The JSON of a topic's values; nulls are left out.
     */
    @SuppressWarnings("unchecked")
    protected static JSONObject getTopicJson(String name, String description, Boolean featured, String avatar) {

        // Pairs with null values are skipped, so name "Java", description null, featured true and
        // avatar null give {"name":"Java","featured":true}.
        JSONObject json = new JSONObject();
        for (Object[] pair : new Object[][] {{"name", name}, {"description", description}, {"featured", featured}, {"avatar", avatar}}) {
            if (pair[1] != null) {
                json.put(pair[0], pair[1]);
            }
        }
        return json;
    }

    /**
     * Add a topic, or with replace update the existing one.
     */
    public String addTopic(String name, String description, boolean featured, String avatar, boolean replace) throws ClientException, RemoteRestException {

        // The existing-name check is case-insensitive, as findTopic is.
        JsonIdNameEntity existing = findTopic(name, null, false);
        if (existing != null) {
            if (!replace) {
                throw new ClientException("Topic " + CliUtils.quoteString(name) + " already exists. Use --replace to update it.");
            }
            // With replace, the found id is passed and name and newName are null, so updateTopic
            // keeps the existing name; featured is boxed from the primitive and so is always sent.
            return updateTopic(null, null, existing.getId(), description, featured, StringUtils.trimToNull(avatar));
        }
        // A blank avatar becomes null and is left out of the body.
        JsonIdNameEntity topic = new JsonIdNameEntity((JSONObject) QuestionHelper.questionRequest(client, RequestType.POST, "topic", null,
            getTopicJson(name, description, featured, StringUtils.trimToNull(avatar))));
        // The new id is stored under "topicId" in the client's replace map.
        client.getReplaceMap().put("topicId", topic.getIdString());
        return "Topic " + CliUtils.quoteString(name) + " added with id " + topic.getIdString() + ".";
    }

    /**
     * Change a topic's name, description, featured flag or avatar; nulls keep the values.
     */
    public String updateTopic(String name, String newName, Long id, String description, Boolean featured, String avatar)
            throws ClientException, RemoteRestException {

        JsonIdNameEntity topic = findTopic(name, id, true);
        // The name is always sent, either the new one or the current one, while other null values
        // are left out of the body.
        QuestionHelper.questionRequest(client, RequestType.PUT, "topic/" + topic.getIdString(), null,
            getTopicJson(newName != null ? newName : topic.getName(), description, featured, avatar));
        return "Topic " + CliUtils.quoteString(topic.getName()) + " updated.";
    }

    /**
     * Remove a topic.
     */
    public String removeTopic(String name, Long id) throws ClientException, RemoteRestException {

        JsonIdNameEntity topic = findTopic(name, id, true);
        QuestionHelper.questionRequest(client, RequestType.DELETE, "topic/" + topic.getIdString(), null, null);
        return "Topic " + CliUtils.quoteString(topic.getName()) + " removed.";
    }

    /**
     * Formatted output of a topic.
     */
    public String getTopic(String name, Long id) throws ClientException, RemoteRestException {

        JsonIdNameEntity topic = findTopic(name, id, true);
        StringBuilder sb = new StringBuilder();
        PrettyUtils.appendLine(sb, "Id", topic.getIdString());
        PrettyUtils.appendLine(sb, "Name", topic.getName());
        PrettyUtils.appendLine(sb, "Description", JsonUtils.getString(topic.getJson(), "description"));
        PrettyUtils.appendLine(sb, "Featured", JsonUtils.getString(topic.getJson(), "featured"));
        return client.standardFinishNew("Topic " + CliUtils.quoteString(topic.getName()), sb.toString());
    }

    /**
     * Watch or stop watching a topic.
     */
    public String addOrRemoveTopicWatch(String name, Long id, boolean add) throws ClientException, RemoteRestException {

        JsonIdNameEntity topic = findTopic(name, id, true);
        QuestionHelper.questionRequest(client, add ? RequestType.POST : RequestType.DELETE, "topic/" + topic.getIdString() + "/watch", null, null);
        return "Watch " + (add ? "added to" : "removed from") + " topic " + CliUtils.quoteString(topic.getName()) + ".";
    }

    /**
     * CSV list of topics.
     */
    public String getTopicList(String regex, int limit) throws ClientException, RemoteRestException {

        List<JsonIdNameEntity> list = getTopics(regex, limit);
        StringBuilder sb = new StringBuilder();
        // The header row is written only when not appending to an existing file, so repeated runs
        // into one file keep a single header.
        if (!client.isExistingFileWithAppend()) {
            sb.append("\"Id\",\"Name\",\"Description\",\"Featured\"\n");
        }
        for (JsonIdNameEntity topic : list) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, topic.getIdString());
            CliUtils.appendDoubleQuoteStringWithComma(sb, topic.getName());
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(topic.getJson(), "description"));
            // The last column has no trailing comma before the line ends.
            CliUtils.appendDoubleQuoteString(sb, JsonUtils.getString(topic.getJson(), "featured"));
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " topics in list", list.size() > 0, sb);
    }

    /**
     * Run the action of the run parameters for each topic.
     */
    public String runFromTopicList(String regex, int limit) throws ClientException, RemoteRestException {

        // The run uses the same regex and limit filtering as the CSV list.
        return new RunTrackingHelper(client, true).run(getTopics(regex, limit));
    }
}
