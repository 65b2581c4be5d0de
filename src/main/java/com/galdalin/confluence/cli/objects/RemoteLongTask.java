/*
 * Holds a snapshot of a long-running server task, built from either a JSON response or a jsoup
 * Document, and prints it as labelled lines. The JSON constructor accepts alternative fields for
 * the message, the completion flag, the progress and the links. The Document constructor reads
 * fixed element names and records no elapsed time. baseUrl, context and field1 to field3 are open
 * slots that callers can set. sortListByFields23 orders task lists by field2 and field3.
 */
package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.StringIdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.nodes.Document;

/**
 * Stores long running tasks
 */
public class RemoteLongTask extends StringIdEntity {
    protected final String key;
    /**
     * Both constructors overwrite this empty default. In the JSON path it ends up null when there
     * is neither a "message" nor a usable translation.
     */
    protected String message = "";
    protected final boolean success;
    protected final int percentComplete;
    protected final long elapsedTime;
    protected final boolean complete;
    protected String baseUrl;
    protected String context;
    protected String field1;
    protected String field2;
    protected String field3;
    /**
     * The raw response returned by getJson; it stays null for tasks built from a Document.
     */
    protected JSONObject json;

    public RemoteLongTask(JSONObject obj) throws Exceptions.RemoteRestException {
        // The task id is taken from the object's own "id" field.
        this(JsonUtils.getString(obj, "id"), obj);
        json = obj;
    }

    public RemoteLongTask(String id, JSONObject obj) throws Exceptions.RemoteRestException {
        this.id = id;
        json = obj;

        key = JsonUtils.getString(obj, "name", "key");

        // Try to get the message
        message = JsonUtils.getStringOrNull(obj, "message");
        // The fallback reads "messages" as a string and parses it as a JSON array. Only the first
        // element's "translation" is used, and only when that element is an object.
        if (message == null) {
            JSONArray arr = JsonUtils.getJsonArray(JsonUtils.getString(obj, "messages"));
            if (arr.size() > 0) {
                Object test = arr.get(0);
                if (test instanceof JSONObject) {
                    message = JsonUtils.getString((JSONObject) arr.get(0), "translation");
                }
            }
        }

        success = JsonUtils.getBoolean(obj, "successful");
        // Either flag marks the task done, so a response that reports "finished" instead of
        // "complete" still counts as complete.
        complete = JsonUtils.getBoolean(obj, "complete") || JsonUtils.getBoolean(obj, "finished");
        elapsedTime = JsonUtils.getLong(obj, "elapsedTime");

        // Use the links if present, otherwise fall back to the result url
        JSONObject _links = JsonUtils.getJson(obj, "_links");
        String result = JsonUtils.getStringOrNull(obj, "result");
        // "_links" takes precedence: when it is present, "result" is ignored even if set. When
        // only "result" is present, it becomes the context and baseUrl stays null.
        if (_links != null) {
            baseUrl = JsonUtils.getString(_links, "base");
            context = JsonUtils.getString(_links, "context");
        } else if (StringUtils.isNotBlank(result)) {
            context = result;
        }

        // Prefer progress, fall back to percentageComplete
        Integer progress = JsonUtils.getIntegerOrNull(obj, "progress");
        // For example, {"progress": 40, "percentageComplete": 90} gives 40, and without "progress"
        // it gives 90.
        if (progress == null) {
            percentComplete = JsonUtils.getInteger(obj, "percentageComplete");
        } else {
            percentComplete = progress;
        }
    }

    /**
     * The markup form reads fixed element names; baseUrl, context and json stay null.
     */
    public RemoteLongTask(String id, Document doc) throws Exceptions.RemoteRestException {
        super(id);

        key = doc.select("name").first().text();
        message = doc.select("currentStatus").text();
        // Only the exact text "true" counts, so "True" or empty text gives false.
        success = "true".equals(doc.select("isSuccessful").text());
        complete = "true".equals(doc.select("isComplete").text());
        // The second argument, 0, is the fallback value for the percentage.
        percentComplete = CliUtils.getInteger(doc.select("percentComplete").text(), 0);
        // This format carries no elapsed time, so 0 is reported.
        elapsedTime = 0L;
    }


    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Id", id);
        PrettyUtils.appendLine(sb, "Key", key);
        PrettyUtils.appendLine(sb, "Message", message);
        PrettyUtils.appendLine(sb, "Elapsed time", elapsedTime);
        PrettyUtils.appendLine(sb, "Percent complete", percentComplete);
        PrettyUtils.appendLine(sb, "Complete", complete);
        PrettyUtils.appendLine(sb, "Base URL", baseUrl);
        PrettyUtils.appendLine(sb, "Context", context);
        PrettyUtils.appendLine(sb, "Field 1", field1);
        PrettyUtils.appendLine(sb, "Field 2", field2);
        PrettyUtils.appendLine(sb, "Field 3", field3);
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public boolean isComplete() {
        return complete;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    /**
     * Utility method to sort a list of tasks by field 2 in descending order, then by field 3 in descending order
     *
     * @param taskList The list of tasks
     */
    public static void sortListByFields23(List<RemoteLongTask> taskList) {
        // Sorts the given list in place; tasks must have field2 set before calling.
        Collections.sort(taskList, new Comparator<RemoteLongTask>() {
            @Override
            public int compare(RemoteLongTask obj1, RemoteLongTask obj2) {
                // The swapped operands give descending order. field2 must be non-null on every
                // task, because compareTo is called on it.
                int retval = obj2.getField2().compareTo(obj1.getField2());
                // field3 breaks ties only when both tasks have it. Otherwise tied tasks compare
                // equal and keep their relative order, since Collections.sort is stable.
                if (retval == 0 && obj2.getField3() != null && obj1.getField3() != null) {
                    retval = obj2.getField3().compareTo(obj1.getField3());
                }
                return retval;
            }
        });
    }
}
