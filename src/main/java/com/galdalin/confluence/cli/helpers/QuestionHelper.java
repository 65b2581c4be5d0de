/*
 * Finds, lists, adds, removes and watches questions of the questions app over its REST API,
 * version 1.0. questionRequest configures the client's shared QuestionRequestHelper for each call
 * and parses the answer. getEntries and toEntity turn the answers into entities named by the
 * question title. findQuestion resolves one question by id or title for removal, display and
 * watching. getQuestions filters questions by date range, title regex and limit, and serves both
 * the CSV list and the run action.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.requesthelpers.QuestionRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Questions of the server's questions app.
 */
public class QuestionHelper extends ConfluenceHelper {

    /**
     * The list filters of the questions app.
     */
    public enum QuestionsFilter {
        /**
         * getQuestions sends the constant's name in lower case as the filter parameter.
         */
        RECENT, POPULAR, UNANSWERED, ANSWERED;

        /**
         * The filter named by the text, ignoring case; RECENT when blank.
         */
        public static QuestionsFilter getQuestionFilter(String text) {

            // Surrounding spaces and case are ignored, so " popular " gives POPULAR. An unknown
            // name makes valueOf throw IllegalArgumentException.
            return StringUtils.isBlank(text) ? RECENT : valueOf(text.trim().toUpperCase());
        }
    }

    /**
     * Helper for the client.
     */
    public QuestionHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Make a questions app request and give the JSON answer (an object or an array).
     */
    protected static Object questionRequest(ConfluenceClient client, RequestType type, String api, Map<String, String> params, JSONAware body)
            throws ClientException, RemoteRestException {

        // The helper comes from the client and is shared, so the request type and parameters are
        // set again on every call. Post data is set only when a body is given.
        QuestionRequestHelper helper = client.getQuestionRequestHelper();
        helper.setRequestType(type);
        helper.setParameters(params);
        if (body != null) {
            helper.setPostData(body.toJSONString());
        }
        helper.makeStandardRequest(api, "1.0");
        Object json = JsonUtils.getJsonObjectOrJsonArray(helper.getResponseData());
        // A null parse result becomes an empty object, so callers can cast and read it without a
        // null check.
        return json == null ? new JSONObject() : json;
    }

    /**
     * The entries of a list answer: the array, or its results.
     */
    protected static JSONArray getEntries(Object answer) {

        // A list answer may be a bare array or an object holding a results array. A missing array
        // gives an empty one.
        JSONArray array = answer instanceof JSONArray ? (JSONArray) answer : JsonUtils.getJsonArray((JSONObject) answer, "results");
        return array == null ? new JSONArray() : array;
    }

    /**
     * An entity of question JSON, named by its title.
     */
    @SuppressWarnings("unchecked")
    protected static JsonIdNameEntity toEntity(JSONObject json) {

        // Copies the title into name in place, changing the given JSON, so getName of the entity
        // returns the question title.
        json.put("name", JsonUtils.getString(json, "title"));
        return new JsonIdNameEntity(json);
    }

    /**
     * The question with this id, or else this title; an error when there is none.
     */
    protected JsonIdNameEntity findQuestion(String title, Long id) throws ClientException, RemoteRestException {

        // An id takes priority and costs one request. A title lookup fetches at most 1000
        // questions and returns the first whose title matches ignoring case, so a question beyond
        // those 1000 is reported as not found.
        if (id != null) {
            return toEntity((JSONObject) questionRequest(client, RequestType.GET, "question/" + id, null, null));
        }
        for (Object entry : getEntries(questionRequest(client, RequestType.GET, "question", params("limit", "1000"), null))) {
            if (title.equalsIgnoreCase(JsonUtils.getString((JSONObject) entry, "title"))) {
                return toEntity((JSONObject) entry);
            }
        }
        throw new ClientException("Question " + CliUtils.quoteString(title) + " not found.");
    }

    /**
     * Ask a question in a topic.
     */
    @SuppressWarnings("unchecked")
    public String addQuestion(String title, String content, String topic) throws ClientException, RemoteRestException {

        JSONObject body = new JSONObject();
        body.put("title", title);
        body.put("body", JsonUtils.getElementJson("content", content));
        body.put("topics", JsonUtils.getElementJsonArray(JsonUtils.getElementJson("name", topic)));
        JsonIdNameEntity question = toEntity((JSONObject) questionRequest(client, RequestType.POST, "question", null, body));
        // Stores the new id under questionId in the client's replace map, where later replacement
        // can use it.
        client.getReplaceMap().put("questionId", question.getIdString());
        return "Question " + CliUtils.quoteString(title) + " added with id " + question.getIdString() + ".";
    }

    /**
     * Remove a question.
     */
    public String removeQuestion(String title, Long id) throws ClientException, RemoteRestException {

        JsonIdNameEntity question = findQuestion(title, id);
        questionRequest(client, RequestType.DELETE, "question/" + question.getIdString(), null, null);
        return "Question " + CliUtils.quoteString(question.getName()) + " removed.";
    }

    /**
     * Formatted output of a question.
     */
    public String getQuestion(String title, Long id, DateFormatHelper dfh) throws ClientException, RemoteRestException {

        JsonIdNameEntity question = findQuestion(title, id);
        JSONObject json = question.getJson();
        StringBuilder sb = new StringBuilder();
        PrettyUtils.appendLine(sb, "Id", question.getIdString());
        PrettyUtils.appendLine(sb, "Title", question.getName());
        PrettyUtils.appendLine(sb, "Author", JsonUtils.getString(json, "author", "name"));
        PrettyUtils.appendLine(sb, "Date asked", dfh.getLongDateAsString(JsonUtils.getLongOrNull(json, "dateAsked")));
        PrettyUtils.appendLine(sb, "Answers", JsonUtils.getString(json, "answersCount"));
        PrettyUtils.appendLine(sb, "Content", JsonUtils.getString(json, "body", "content"));
        return client.standardFinishNew("Question " + CliUtils.quoteString(question.getName()), sb.toString());
    }

    /**
     * Watch or stop watching a question.
     */
    public String addOrRemoveQuestionWatch(String title, Long id, boolean add) throws ClientException, RemoteRestException {

        JsonIdNameEntity question = findQuestion(title, id);
        questionRequest(client, add ? RequestType.POST : RequestType.DELETE, "question/" + question.getIdString() + "/watch", null, null);
        return "Watch " + (add ? "added to" : "removed from") + " question " + CliUtils.quoteString(question.getName()) + ".";
    }

    /**
     * The questions of a filter, topic and author, asked between the dates, with titles matching the regex.
     */
    protected List<JsonIdNameEntity> getQuestions(QuestionsFilter filter, String topic, String userId, DateFormatHelper dfh, String regex,
            int limit, String startDate, String endDate) throws ClientException, RemoteRestException {

        // The start date is compared in milliseconds. The end date is kept as a Calendar and
        // converted at each comparison.
        Long start = StringUtils.isBlank(startDate) ? null : dfh.getCalendar(startDate).getTimeInMillis();
        Calendar end = StringUtils.isBlank(endDate) ? null : dfh.getCalendar(endDate);
        Pattern pattern = StringUtils.isBlank(regex) ? null : Pattern.compile(regex);
        List<JsonIdNameEntity> list = new ArrayList<>();
        // A topic selects its own question list, with the topic name URL-encoded. A blank user id
        // is sent as null, and the limit goes to the server.
        Object answer = questionRequest(client, RequestType.GET, StringUtils.isBlank(topic) ? "question" : "topic/" + CliUtils.encode(topic) + "/questions",
            params("filter", filter.name().toLowerCase(), "username", StringUtils.trimToNull(userId), "limit", Integer.toString(limit)), null);
        for (Object entry : getEntries(answer)) {
            JSONObject json = (JSONObject) entry;
            Long asked = JsonUtils.getLongOrNull(json, "dateAsked");
            // Bounds are inclusive, and a question without dateAsked is always in range. For
            // example, with start 1000 and end 2000, asked 2000 is kept and asked 2001 is not.
            boolean inRange = asked == null || (start == null || asked >= start) && (end == null || asked <= end.getTimeInMillis());
            // The limit is also enforced here, so at most limit questions are kept even if the
            // answer holds more. A blank regex passes a null pattern to matches.
            if (list.size() < limit && inRange && matches(JsonUtils.getString(json, "title"), pattern, null)) {
                list.add(toEntity(json));
            }
        }
        return list;
    }

    /**
     * CSV list of questions.
     */
    public String getQuestionList(QuestionsFilter filter, String topic, String userId, DateFormatHelper dfh, String regex, int limit,
            String startDate, String endDate, int outputFormat) throws ClientException, RemoteRestException {

        List<JsonIdNameEntity> list = getQuestions(filter, topic, userId, dfh, regex, limit, startDate, endDate);
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            // The header is left out when appending to an existing file, so the file keeps a
            // single header.
            sb.append("\"Id\",\"Title\",\"Author\",\"Date asked\",\"Answers\"\n");
        }
        for (JsonIdNameEntity question : list) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, question.getIdString());
            CliUtils.appendDoubleQuoteStringWithComma(sb, question.getName());
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(question.getJson(), "author", "name"));
            CliUtils.appendDoubleQuoteStringWithComma(sb, dfh.getLongDateAsString(JsonUtils.getLongOrNull(question.getJson(), "dateAsked")));
            // The last column is written without a trailing comma, so each row ends cleanly before
            // the newline.
            CliUtils.appendDoubleQuoteString(sb, JsonUtils.getString(question.getJson(), "answersCount"));
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " questions in list", list.size() > 0, sb);
    }

    /**
     * Run the action of the run parameters for each question.
     */
    public String runFromQuestionList(QuestionsFilter filter, String topic, String userId, DateFormatHelper dfh, String regex, int limit,
            String startDate, String endDate) throws ClientException, RemoteRestException {

        // Uses the same filtered list as getQuestionList, so both see the same questions for the
        // same arguments.
        return new RunTrackingHelper(client, true).run(getQuestions(filter, topic, userId, dfh, regex, limit, startDate, endDate));
    }
}
