package com.galdalin.web.cli;

import com.galdalin.common.cli.utils.JsonUtils;

import java.time.Instant;

import org.json.simple.JSONObject;
import org.slf4j.Logger;

/**
 * One request served for a session, sent to the session's log stream when it ends.
 */
public class Activity {

    /**
     * The kinds of activity: the server's routes, and what an agent reports.
     */
    public enum TYPE {
        END, CONFIG_GET, CONFIG, RUN, GET, WEBHOOK
    }

    protected final TYPE type;
    protected final Session session;
    protected final long startTime = System.currentTimeMillis();

    /**
     * Initialiser: records the activity on the session.
     *
     * @param type The type.
     * @param session The session.
     */
    public Activity(TYPE type, Session session) {

        this.type = type;
        this.session = session;
        session.touch();

    }

    /**
     * Get the type of activity that an agent reports in the "type" field of its JSON, ignoring case.
     *
     * @param body The JSON text.
     * @return The type, or null when missing or not known.
     */
    public static TYPE getAgentType(String body) {

        String name = JsonUtils.getStringOrNull(JsonUtils.getJsonOrNull(body), "type");
        for (TYPE type : TYPE.values()) {

            if (type.name().equalsIgnoreCase(name)) {

                return type;

            }

        }
        return null;

    }

    public Session getSession() {

        return session;

    }

    /**
     * Get the activity as JSON: type, session id, start and duration so far (milliseconds).
     *
     * @return A new JSON object.
     */
    public JSONObject getJson() {

        JSONObject json = new JSONObject();
        json.put("activity", type.name());
        json.put("sessionId", session.getId());
        json.put("start", Instant.ofEpochMilli(startTime).toString());
        json.put("duration", System.currentTimeMillis() - startTime);
        return json;

    }

    /**
     * Log the activity.
     *
     * @param log The logger.
     */
    public void debug(Logger log) {

        log.debug("Activity {}", getJson());

    }
}
