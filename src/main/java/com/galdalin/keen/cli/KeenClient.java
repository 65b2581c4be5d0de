package com.galdalin.keen.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.KeenStream;
import com.galdalin.common.cli.Service;
import com.galdalin.common.cli.helpers.LogSendHelper;
import com.galdalin.common.cli.utils.LogCleanerUtils;

import org.json.simple.JSONObject;

/**
 * Client for the analytics service. Other clients send their analytics events through {@link #addEvent}.
 */
public class KeenClient extends CliClient
{
    public static final String ENDPOINT_PATTERN = "https://api.keen.io/3.0/projects/%s/events/%s";
    protected static final int TIMEOUT = 10000;

    /**
     * Constructor.
     *
     * @param base  A cli.Base instance. Contains context information.
     */
    public KeenClient(Base base)
    {
        super(base);
    }


    @Override
    public String getClientName()
    {
        return "keen";
    }


    /**
     * Send an event to the analytics project of the service configuration, only when sharing analytics is on.
     * Failures are only logged when debugging.
     *
     * @param base  The base with the service configuration.
     * @param stream  The event stream.
     * @param event  The event.
     * @return  True when the service accepted the event.
     */
    public static boolean addEvent(Base base, KeenStream stream, JSONObject event)
    {
        Service service = base.getService();
        if (!service.getShareAnalytics())
        {
            return false;
        }
        try
        {
            LogSendHelper helper = new LogSendHelper(
                String.format(ENDPOINT_PATTERN, service.getAnalyticsProject(), stream), TIMEOUT, TIMEOUT, base.getSettings().debug);
            helper.open();
            helper.addHeader("Authorization", service.getAnalyticsKey());
            helper.addHeader("Content-Type", "application/json");
            // Action logs lose the user's data first.
            JSONObject json = stream == KeenStream.action
                ? LogCleanerUtils.prepareActionLogJsonForAnalytics(LogCleanerUtils.clean(event)) : event;
            int responseCode = helper.write(json.toJSONString());
            return responseCode >= 200 && responseCode < 300;
        }
        catch (Exception exception)
        {
            base.getSettings().debugLog("Unable to send analytics data. " + exception.getMessage());
            return false;
        }
    }
}
