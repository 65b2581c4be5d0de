/*
 * Builds the server-info report from the current user's profile, which is fetched through a
 * users_me query and cached in infoJson. getInfoJson performs and keeps that request, and
 * getMeInfo reads its data.me object. getServerInfo, getServerUrl and getServerTimezone take the
 * URL, user fields and time zone from that object. getServerInfo also stores the user id, name and
 * email in the client's replace map before returning either a short legacy line or a detailed
 * key/value result. renderRequest hands raw requests to the client's request helper, turning a GET
 * on the bare v2 resource into a POST.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.SimpleJsonPath;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Base helper.
 */
public class BaseHelper extends Helper {
  /**
   * Raw users_me response, null until getInfoJson first fills it; later lookups reuse it instead
   * of querying again.
   */
  protected JSONObject infoJson;

  public BaseHelper(MondayClient client) {
    super(client);
  }

  /**
   * Get the JSON details of the server instance and the client user. Add replace variables.
   * Specific implementation.
   *
   * @param outputFormat the output format (1 for the short legacy form, otherwise detailed)
   *
   * @return the result object
   */
  public ExitResult getServerInfo(final int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    long responseTime = System.currentTimeMillis();
    responseTime = System.currentTimeMillis() - responseTime;

    final JSONObject me = getMeInfo();
    final String url = getServerUrlFromMeJson(me);
    final String userName = JsonUtils.getString(me, "name");
    final String user = JsonUtils.getString(me, "id");
    final String email = JsonUtils.getString(me, "email");

    // Stores the user's id, name and email as the replacement variables user, userName and
    // userEmail, whichever output format is chosen.
    client.getReplaceMap().put("user", user);
    client.getReplaceMap().put("userName", userName);
    client.getReplaceMap().put("userEmail", email);

    final Map<String, String> map = new LinkedHashMap<>();

    // Format 1 gives the short legacy line with URL, user id and name; any other value gives the
    // detailed map.
    if (outputFormat == 1) {
      map.put("monday.com URL", url);
      map.put("User", user);
      map.put("User name", userName);

      final StringBuilder builder = new StringBuilder();

      for (Map.Entry<String, String> entry : map.entrySet()) {
        // Each entry is written as "key: value, ", so the text always ends with a two-character
        // separator.
        builder.append(entry.getKey()).append(":").append(" ").append(entry.getValue()).append(',').append(' ');
      }

      // Trims the trailing ", ", so with the three entries above the text ends "User name: <name>"
      // rather than "User name: <name>, ".
      builder.setLength(builder.length() - 2);

      return client.getResultHelper().getResultLegacy(client.getServerInfoCompletionMessage(), builder);
    } else {
      map.put("Product", "monday.com");
      map.put("Hosting", "cloud");
      // getAccountId reads account_id from the cached top-level response, not from data.me, so no
      // extra request is made here.
      map.put("Cloud id", Long.toString(getAccountId()));
      map.put("Base URL", url);
      map.put("Time zone", JsonUtils.getString(me, "time_zone_identifier"));

      map.put("Client", client.getClientName());
      map.put("User", user);
      map.put("User name", userName);
      map.put("User email", email);
      map.put("Created", JsonUtils.getDateString(me, "created_at", client.getDateFormatHelper()));

      // Plan fields are added only when me.account.plan is present as an object; otherwise the map
      // has no Plan entries.
      new SimpleJsonPath("account", "plan")
          .get(me, JSONObject.class).ifPresent(plan -> {
        map.put("Plan Max Users", JsonUtils.getString(plan, "max_users"));
        map.put("Plan Period", JsonUtils.getString(plan, "period"));
        map.put("Plan Tier", JsonUtils.getString(plan, "tier"));
        map.put("Plan Version", JsonUtils.getString(plan, "version"));
      });

      map.put("Response time", Long.toString(responseTime));

      return client.getResultHelper().getResult(client.getServerInfoCompletionMessage(), map);
    }
  }

  public long getAccountId() throws Exceptions.ClientException, Exceptions.RemoteRestException {
    return JsonUtils.getLong(getInfoJson(), "account_id");
  }

  /**
   * Runs users_me on the first call and caches the response, so every later profile lookup reuses
   * the same object.
   */
  public JSONObject getInfoJson() throws Exceptions.ClientException, Exceptions.RemoteRestException {
    if (infoJson == null) {
      infoJson = requestBuilder()
          .queryId(Query.users_me)
          .execute();
    }

    return infoJson;
  }

  protected JSONObject getMeInfo() throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // Returns the data.me object of the cached response, the source of all user fields.
    return JsonUtils.getJson(getInfoJson(), "data", "me");
  }

  public String getServerUrl() {
    try {
      // Any client or remote failure while loading the profile yields an empty string instead of
      // an exception.
      return getServerUrlFromMeJson(getMeInfo());
    } catch (Exceptions.ClientException | Exceptions.RemoteRestException e) {
      return "";
    }
  }

  public ZoneId getServerTimezone() {
    try {
      final JSONObject json = getMeInfo();
      final String tzId = JsonUtils.getString(json, "time_zone_identifier");
      // An invalid zone id makes ZoneId.of throw DateTimeException, which is caught with request
      // failures; the fallback is the JVM default zone, announced on the output.
      return ZoneId.of(tzId);
    } catch (Exceptions.ClientException | Exceptions.RemoteRestException | DateTimeException e) {
      getOut().println("Warning. Could not determine server timezone. Using: " + ZoneId.systemDefault());
      return ZoneId.systemDefault();
    }
  }

  protected String getServerUrlFromMeJson(final JSONObject json) {
    // Keeps the text before the first "/users" in the profile URL, so a value ending "/users/42"
    // loses that suffix; a URL without "/users" is returned whole.
    return StringUtils.substringBefore(JsonUtils.getString(json, "url"), "/users");
  }

  /**
   * Fetches the client's request helper and lets it render the request after the method adjustment
   * below.
   */
  public String renderRequest(final String url, final String data, DefaultRequestHelper.RequestType requestType, final String type, final String acceptType, final String requestParameters)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    DefaultRequestHelper helper = client.getRequestHelper();

    // A GET on the bare v2 resource is sent as POST
    if (DefaultRequestHelper.RequestType.GET.equals(requestType) && "v2".equals(url)) {
      requestType = DefaultRequestHelper.RequestType.POST;
    }

    return helper.renderRequest(url, data, requestType, type, acceptType, requestParameters);
  }
}
