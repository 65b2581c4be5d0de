/*
 * Takes log messages from request handlers and processes them off the request thread on a
 * single-thread executor, so tasks run one at a time in submission order. An action message is
 * appended as one JSON line to a per-day file when action logging is on and a logging directory is
 * set, then posted to the analytics service if sharing is enabled. Error streams are posted under
 * their base stream only when error sharing is on, and other streams when sharing is on. stop
 * refuses new messages and lets queued ones finish for up to five seconds before interrupting.
 */
package com.galdalin.web.cli.helpers;

import com.galdalin.common.cli.KeenStream;
import com.galdalin.common.cli.Service;
import com.galdalin.common.cli.helpers.LogSendHelper;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.LogCleanerUtils;
import com.galdalin.web.cli.WebClient;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all incoming log messages, writing them to
 * local log files and sending analytics to Keen IO
 */
public class LogMessageHandler extends Helper {
    private static final Logger log = LoggerFactory.getLogger(LogMessageHandler.class);
    /**
     * Passed as both timeout values of LogSendHelper for each analytics post.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Gives one file per calendar day: "action-", then year-month-day, then ".log".
     * SimpleDateFormat is not thread-safe, but it is used only inside tasks on the single executor
     * thread.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("'action-'yyyy-MM-dd'.log'");
    /**
     * Filled with the analytics project and the stream name.
     */
    private static final String KEEN_ENDPOINT_PATTERN = "https://api.keen.io/3.0/projects/%s/events/%s";

    private Service service;
    /**
     * Volatile so that a stop() on one thread is seen by handleMessage on request threads; once it
     * is set, new messages are dropped without logging.
     */
    private volatile boolean stopRequested = false;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public LogMessageHandler(WebClient client) {
        super(client);
        service = client.getBase().getService();
    }

    public void handleMessage(String body, KeenStream stream) {
        // A body that fails to parse still produces a message, one that carries only
        // bodyDataException.
        handleMessage(getJsonFromBody(body), stream);
    }

    public void handleMessage(JSONObject json, KeenStream stream) {
        if (!stopRequested) {
            executorService.submit(() -> {
                switch (stream) {
                    case action:
                        if (service.getActionLogging() && service.getLoggingDirectory() != null) {
                            try {
                                File file = new File(service.getLoggingDirectory(), DATE_FORMAT.format(new Date()));
                                // Appends in UTF-8 with a trailing newline, so the file holds one
                                // JSON object per line and is created if absent.
                                FileUtils.write(file, json.toString() + '\n', "UTF-8", true);
                                if (client.getDebug()) {
                                    log.info("Log entry added: \n{}\n", json.toString());
                                }
                            } catch (IOException e) {
                                log.error("Unable to append to log file!", e);
                            }
                        }

                        if (service.getShareAnalytics()) {
                            sendAnalytics(json, stream);
                        }
                        break;
                    // Error streams are posted to the shell or vscode stream, gated by the
                    // error-sharing flag rather than the general one.
                    case shell_error:
                        if (service.getShareErrorAnalytics()) {
                            sendAnalytics(json, KeenStream.shell);
                        }
                        break;
                    case vscode_error:
                        if (service.getShareErrorAnalytics()) {
                            sendAnalytics(json, KeenStream.vscode);
                        }
                        break;
                    default:
                        if (service.getShareAnalytics()) {
                            sendAnalytics(json, stream);
                        }
                        break;
                }
            });
        }
    }

    /**
     * Returns an object with a single bodyDataException entry when parsing fails, when the JSON is
     * not an object (an array fails the cast) or when it is the literal null.
     */
    public JSONObject getJsonFromBody(String body) {
        JSONObject json = new JSONObject();

        try {
            json = (JSONObject) new JSONParser().parse(body);
            if (json == null) {
                throw new ClassCastException("JSON body is null, not an object");
            }
        } catch (Exception exception) {
            log.error("Exception: {}\n sending:\n{}", exception, body);
            json = new JSONObject();
            json.put("bodyDataException", exception.toString());
        }

        return json;
    }

    /**
     * Any failure while building, opening or writing the request is logged and swallowed, so a
     * failed post does not escape the executor task.
     */
    private void sendAnalytics(JSONObject json, KeenStream stream) {
        try {
            final String url = String.format(KEEN_ENDPOINT_PATTERN, service.getAnalyticsProject(), stream);
            final LogSendHelper helper = new LogSendHelper(url, TIMEOUT, TIMEOUT, false);
            helper.open();
            helper.addHeader("Authorization", service.getAnalyticsKey());
            helper.addHeader("Content-Type", "application/json");
            // Only action messages are cleaned and reshaped before sending.
            if (stream == KeenStream.action) {
                json = LogCleanerUtils.clean(json);
                json = LogCleanerUtils.prepareActionLogJsonForAnalytics(json);
            }
            helper.write(json.toJSONString());

            if (client.getDebug()) {
                log.info("Analytics sent to {}:\n{}\n", stream, JsonUtils.prettyPrint(json));
            }
        } catch (Exception ex) {
            log.error("Unable to write analytics data.", ex);
        }
    }

    /**
     * Refuses new messages first, then waits up to 5000 ms for queued tasks. If they do not finish
     * in time, or the wait is interrupted, shutdownNow interrupts the running tasks, and the
     * interrupt flag is restored so callers still see the interruption.
     */
    public void stop() {
        stopRequested = true;
        executorService.shutdown();
        log.info("Stopping log message handler ...");
        try {
            if (executorService.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                log.info("Log message handler stopped normally.");
            } else {
                executorShutdownNow();
            }
        } catch (InterruptedException e) {
            executorShutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    protected void executorShutdownNow() {
        executorService.shutdownNow();
        log.info("Log message handler ended.");
    }
}
