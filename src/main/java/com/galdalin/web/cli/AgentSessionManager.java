package com.galdalin.web.cli;

import com.galdalin.common.cli.KeenStream;
import com.galdalin.web.cli.helpers.WebHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Keeps the open sessions of the agents (shell, editor extension) that call the server, by correlation id. A session
 * ends when its agent says so, when it had no activity for the activity timeout, or when the server stops.
 */
public class AgentSessionManager {

    protected final WebHelper webHelper;
    protected final Logger log;
    protected final Map<String, Session> sessions = new HashMap<>();

    /**
     * Initialiser.
     *
     * @param webHelper The helper that sends the session analytics.
     * @param log The server's logger.
     */
    public AgentSessionManager(WebHelper webHelper, Logger log) {

        this.webHelper = webHelper;
        this.log = log;

    }

    /**
     * Get the open session of an agent, or start one. Sessions idle for longer than the activity timeout are ended
     * first.
     *
     * @param correlationId The id the agent sends.
     * @param userAgent The agent's User-Agent, which starts with ACLI Shell or ACLI VSCode Extension; the text after
     *            a slash, if any, is the agent's build date.
     * @return The session.
     */
    public synchronized Session getSession(String correlationId, String userAgent) {

        long now = System.currentTimeMillis();
        for (Session session : new ArrayList<>(sessions.values())) {

            if (now - session.lastActivityTime > WebServerSession.ACTIVITY_TIMEOUT) {

                finish(session, null, false);

            }

        }
        Session session = sessions.get(correlationId);
        if (session == null) {

            KeenStream stream = StringUtils.startsWithIgnoreCase(userAgent, "ACLI Shell") ? KeenStream.shell : KeenStream.vscode;
            session = new Session(correlationId, stream);
            session.sessionInfo.put("agent", StringUtils.substringBefore(userAgent, "/").trim());
            String buildDate = StringUtils.trimToNull(StringUtils.substringAfter(userAgent, "/"));
            if (buildDate != null) {

                session.sessionInfo.put("agentBuildDate", buildDate);

            }
            sessions.put(correlationId, session);
            log.info("Agent session {} started for {}.", correlationId, userAgent);

        }
        return session;

    }

    /**
     * End a session, send its analytics and forget it.
     *
     * @param session The session.
     * @param body The JSON that the agent sent with its end; may be null.
     * @param ended True when the agent ended it, false when it was dropped.
     */
    public synchronized void finish(Session session, String body, boolean ended) {

        session.finish(ended, body);
        webHelper.sendSessionAnalytics(session);
        sessions.remove(session.getId());

    }

    /**
     * End every open session, as the server stops.
     */
    public synchronized void finish() {

        for (Session session : new ArrayList<>(sessions.values())) {

            finish(session, null, false);

        }

    }
}
