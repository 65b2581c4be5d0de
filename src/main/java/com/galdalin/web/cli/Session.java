package com.galdalin.web.cli;

import com.galdalin.common.cli.KeenStream;
import com.galdalin.common.cli.utils.JsonUtils;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;

/**
 * A session of the web server: the server's own run, or the run of an agent (shell or editor extension) that uses it.
 * Its JSON goes to the log stream of the session when it starts and when it ends.
 */
public class Session {

    protected final String id;
    protected final KeenStream stream;
    protected final long startTime;
    protected long endTime;
    protected long lastActivityTime;
    protected int activityCount;
    protected Map<String, Object> sessionInfo = new LinkedHashMap<>();

    /**
     * A new session of the web server with an id of its own.
     */
    public Session() {

        this(UUID.randomUUID().toString(), KeenStream.web);

    }

    /**
     * Initialiser.
     *
     * @param id The id, for an agent the correlation id it sends.
     * @param stream The log stream of the session.
     */
    public Session(String id, KeenStream stream) {

        this.id = id;
        this.stream = stream;
        this.startTime = System.currentTimeMillis();
        this.lastActivityTime = startTime;

    }

    public String getId() {

        return id;

    }

    public long getStartTime() {

        return startTime;

    }

    public KeenStream getStream() {

        return stream;

    }

    /**
     * Has no activity been recorded yet.
     *
     * @return True before the first activity.
     */
    public synchronized boolean isFirst() {

        return activityCount == 0;

    }

    /**
     * Record an activity now.
     */
    protected synchronized void touch() {

        activityCount++;
        lastActivityTime = System.currentTimeMillis();

    }

    /**
     * Get the session as JSON: id, stream, start, activity count, the session information, and end and duration
     * (milliseconds) once finished.
     *
     * @return A new JSON object.
     */
    public synchronized JSONObject getJson() {

        JSONObject json = new JSONObject();
        json.put("sessionId", id);
        json.put("stream", stream.name());
        json.put("start", Instant.ofEpochMilli(startTime).toString());
        json.put("activityCount", activityCount);
        if (endTime > 0) {

            json.put("end", Instant.ofEpochMilli(endTime).toString());
            json.put("duration", endTime - startTime);

        }
        json.putAll(sessionInfo);
        return json;

    }

    /**
     * End the session.
     *
     * @param ended True when ended by its owner, false when dropped (for example after no activity).
     * @param body The JSON that the agent sent with its end, merged into the session information; may be null.
     */
    public synchronized void finish(boolean ended, String body) {

        endTime = System.currentTimeMillis();
        sessionInfo.put("ended", ended);
        JSONObject json = JsonUtils.getJsonOrNull(body);
        if (json != null) {

            sessionInfo.putAll(json);

        }

    }
}
