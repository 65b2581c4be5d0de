package com.galdalin.bitbucket.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Webhook of the post webhook add-on: title, url, enabled and an object of event flags.
 */
public class RemoteBitbucketPostWebhook extends RemoteBitbucketWebhook {

    /**
     * Events the add-on can send; the names are its JSON keys.
     */
    public enum Event {
        BRANCH_CREATED, BRANCH_DELETED, TAG_CREATED, REPO_PUSH, PR_OPENED, PR_UPDATED, PR_MERGED, PR_DECLINED,
        PR_COMMENTED, BUILD_STATUS;

        public static Event toEvent(String event) {
            return RemoteMatcher.toEnum(Event.class, event);
        }

        public static List<String> getNameList() {
            List<String> list = new ArrayList<>();
            for (Event event : values()) {
                list.add(event.name());
            }
            return list;
        }
    }

    /**
     * The name is the title; the events are those set to true.
     */
    public RemoteBitbucketPostWebhook(AbstractEntity parent, JSONObject json) {
        super(parent, json);
        setName(JsonUtils.getString(json, "title"));
        List<String> list = new ArrayList<>();
        JSONObject flags = JsonUtils.getJson(json, "events");
        if (flags != null) {
            for (Object key : flags.keySet()) {
                if (Boolean.TRUE.equals(flags.get(key))) {
                    list.add(String.valueOf(key));
                }
            }
        }
        events = CliUtils.listToSeparatedString(list);
    }
}
