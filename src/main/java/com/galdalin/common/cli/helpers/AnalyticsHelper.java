package com.galdalin.common.cli.helpers;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.KeenStream;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.keen.cli.KeenClient;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Builds the analytics events that are shared when the service configuration allows it.
 */
public class AnalyticsHelper {

  protected Base base;

  public AnalyticsHelper(Base base_) {
    this.base = base_;
  }

  /**
   * Get the information about this program that every event carries.
   *
   * @return a new object with version, build date, java, os and locale
   */
  public static JSONObject getClientInfoInternal() {
    JSONObject json = new JSONObject();
    Map<String, String> jarInfo = CliUtils.getJarInfo();
    json.put("version", jarInfo.get("version"));
    json.put("buildDate", jarInfo.get("buildDate"));
    json.put("java", System.getProperty("java.version"));
    json.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
    json.put("locale", Locale.getDefault().toString());
    return json;
  }

  /**
   * Add the installation id, client information and time to an event.
   *
   * @param event the event, changed in place
   * @return the event
   */
  public JSONObject getStandardJson(JSONObject event) {
    event.put("installationId", base.getService().getInstallationId());
    event.put("clientInfo", getClientInfoInternal());
    event.put("timestamp", Instant.now().toString());
    return event;
  }

  /**
   * Send the user's feedback.
   *
   * @param stream the stream
   * @param comment the feedback
   * @return the result message
   * @throws Exceptions.ClientException when sharing is off or the analytics service did not take it
   */
  public String addFeedbackEvent(KeenStream stream, String comment) throws Exceptions.ClientException {
    if (!base.getService().getShareAnalytics()) {
      throw new Exceptions.ClientException("Feedback not sent because sharing analytics is not enabled in "
          + CliUtils.quoteString(base.getService().getPropertyFile().getPath()) + ".");
    }
    JSONObject event = new JSONObject();
    event.put("comment", comment);
    if (!KeenClient.addEvent(base, stream, getStandardJson(event))) {
      throw new Exceptions.ClientException("Feedback could not be sent.");
    }
    return "Feedback sent. Thank you.";
  }
}
