/*
 * Builds the text reports a command-line client prints about itself: a system and configuration
 * summary, CSV-style listings of clients, actions, parameters and categories taken from the
 * metadata manager, and a stderr dump of parsed command-line parameters. getClientInfo dispatches
 * on an integer output format. It either delegates to one of the list builders or appends lines
 * itself, then hands the text to the client to finish unless the format asks for the raw header
 * and body. Each list builder has a public wrapper that turns the row count into a summary header,
 * and an internal method that writes a quoted header row when the client is not appending to an
 * existing file, then one quoted row per matching item until the limit is reached. All methods
 * append into a caller-supplied StringBuilder through the inherited client, and
 * printJsapParameters reuses getClientInfo to head its dump while masking values of parameters
 * whose ids look sensitive.
 */
package com.galdalin.common.cli.helpers;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Config;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.SecureProperties;
import com.galdalin.common.cli.Service;
import com.galdalin.common.cli.metadata.ActionMetadata;
import com.galdalin.common.cli.metadata.ClientMetadata;
import com.galdalin.common.cli.metadata.ParameterMetadata;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.tempo.cli.Action;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.martiansoftware.jsap.IDMap;
import com.martiansoftware.jsap.JSAPResult;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Declares no instance fields besides the constant; every method works through the inherited
 * client.
 */
public class InfoHelper extends Helper {

  /**
   * Header returned for the metadata JSON formats 21 and 22 and for the default multi-line report;
   * the list formats replace it with a count summary and format 1 with an empty string.
   */
  protected static final String CLIENT_INFO = "Client information";

  public InfoHelper(AbstractClient client) {
    super(client);
  }

  /**
   * Get client information in output format.
   *
   * @param outputFormat - output format to use
   * @param expandFileName - true to expand file name information, false for just filename
   * @param delegated - true to include common actions and parameters, false otherwise
   * @param limit - limit for report generation
   * @param regex - optional filter
   * @return client information
   * @throws ClientException on error
   */
  public String getClientInfo(int outputFormat, boolean expandFileName, boolean delegated,
      int limit, Pattern regex) throws Exceptions.ClientException {
    // Every branch of the format dispatch below assigns this; for list formats it becomes a
    // summary such as "12 actions in list".
    String returnHeader = null;
    StringBuilder output = new StringBuilder();
    ClientMetadata clientMetadata = client.getClientMetadata();
    String clientName = clientMetadata.getDisplayName();
    // Build metadata read from the jar; any key may be missing, which is why the version falls
    // back to "Not available".
    Map<String, String> jarInfo = CliUtils.getJarInfo();
    String clientVersion = jarInfo.get("version");
    // Keeps at most the first 19 characters, the length of the pattern text, so a 23-character
    // value loses its last 4; a shorter value is kept whole and a null value stays null.
    String buildDate =
        org.apache.commons.lang3.StringUtils.substring(jarInfo.get("buildDate"), 0,
            "yyyy-MM-dd HH:mm:ss".length());
    clientVersion = clientVersion == null ? "Not available" : clientVersion;

    // Formats 11 to 14 write CSV-style lists into output and use the list method's count summary
    // as header; limit and regex are only used by these four.
    if (outputFormat == 11) {
      // The action and category lists take the client name from the "name" option, which may be
      // "@all" or blank; see getClientMetadataListForNameOrAll.
      String name = client.getString("name");
      returnHeader =
          getClientActionList(output, clientVersion, name, false, delegated, limit, regex);
    } else if (outputFormat == 12) {
      // Passing null as client name makes the parameter list use the running client's own name.
      returnHeader =
          getClientParameterList(output, clientVersion, false, delegated, null, limit, regex);
    } else if (outputFormat == 13) {
      returnHeader = getClientList(output, clientVersion, false, limit, regex);
    } else if (outputFormat == 14) {
      String name = client.getString("name");
      returnHeader = getClientCategoryList(output, clientVersion, name, delegated, limit, regex);
    } else if (outputFormat == 21) {
      returnHeader = CLIENT_INFO;
      // Formats 21 and 22 emit JSON straight from the metadata manager with no header row, limit
      // or filtering.
      output.append(client.getBase().getMetadataManager().getAllClientMetadataJson().toString());
    } else if (outputFormat == 22) {
      returnHeader = CLIENT_INFO;
      output.append(client.getBase().getMetadataManager().getShellJson().toString());
    } else if (outputFormat == 1) {
      // Format 1 is a single comma-separated line with an empty header, e.g. "Client name: x,
      // Client version: y, Build date: ...".
      output.append("Client name: ").append(clientName);
      output.append(", ");
      output.append("Client version: ").append(clientVersion);
      output.append(", ");
      output.append("Build date: ").append(buildDate);
      output.append(", ");
      output.append("Java: ").append(System.getProperty("java.vm.name")).append(" ")
          .append(System.getProperty("java.version"));
      output.append(", ");
      output.append("OS: ").append(System.getProperty("os.name")).append(" ")
          .append(System.getProperty("os.version"));
      returnHeader = "";
    } else {
      // Any other format, including the -1 used by printJsapParameters, gets the full multi-line
      // report.
      PrettyUtils.appendLine(output, "Client name", clientName);
      PrettyUtils.appendLine(output, "Client version", clientVersion);
      PrettyUtils.appendLineNotBlank(output, "Client description", clientMetadata.getDescription());
      PrettyUtils.appendLineNotBlank(output, "Client usage", clientMetadata.getUsage());
      PrettyUtils.appendLineNotBlank(output, "Delegated clients",
          clientMetadata.getDelegatedClientsAsString());
      PrettyUtils.appendLineNotBlank(output, "Build date", buildDate);
      PrettyUtils.appendLineNotBlank(output, "Build revision", jarInfo.get("buildRevision"));
      PrettyUtils.appendLineNotBlank(output, "Build JDK", jarInfo.get("buildJdk"));
      PrettyUtils.appendLineNotBlank(output, "Build Java compatibility",
          jarInfo.get("javaCompatibility"));
      PrettyUtils.appendLine(output, "OS name", System.getProperty("os.name"));
      PrettyUtils.appendLine(output, "OS version", System.getProperty("os.version"));
      PrettyUtils.appendLine(output, "OS architecture", System.getProperty("os.arch"));
      PrettyUtils.appendLine(output, "Java name", System.getProperty("java.vm.name"));
      PrettyUtils.appendLine(output, "Java version", System.getProperty("java.version"));
      // Failures from here on are swallowed, with a stack trace only in verbose mode, so rows
      // appended before the failure stay and the report still ends with a newline and the standard
      // header.
      try {
        // Byte counts are divided by 1,048,576 using integer division, so 1,572,864 bytes shows as
        // 1.
        final int mb = 1024 * 1024;
        Runtime runtime = Runtime.getRuntime();
        PrettyUtils.appendLine(output, "Java locale", client.getBase().getLocale());
        PrettyUtils.appendLine(output, "Java arguments",
            CliUtils.listToSeparatedString(ManagementFactory.getRuntimeMXBean().getInputArguments()));
        // Used memory is derived as total minus free of the current heap, not measured against
        // maxMemory.
        PrettyUtils.appendLine(output, "Used memory (MB)",
            (runtime.totalMemory() - runtime.freeMemory()) / mb);
        PrettyUtils.appendLine(output, "Free memory (MB)", runtime.freeMemory() / mb);
        PrettyUtils.appendLine(output, "Total memory (MB)", runtime.totalMemory() / mb);
        PrettyUtils.appendLine(output, "Max memory (MB)", runtime.maxMemory() / mb);
        PrettyUtils.appendLine(output, "Default encoding", Charset.defaultCharset());
        // Appends the site, service and secure-properties sections; this may sleep up to about a
        // second polling a local service, or wait on a network probe.
        appendConfigurationInfo(output, expandFileName);
      } catch (Exception e) {
        if (client.getVerbose()) {
          e.printStackTrace();
        }
      }
      output.append('\n');
      returnHeader = CLIENT_INFO;
    }
    client.isExistingFileWithAppend();
    // Format -1 indents the header two spaces, follows it with a colon and newline, and bypasses
    // the client's standard finishing.
    if (outputFormat == -1) {
      return "  " + returnHeader + ":\n" + output.toString();
    }

    // The data format returns header and body joined with no separator, also bypassing
    // standardFinishNew.
    if (outputFormat == Constants.CLIENT_INFO_OUTPUT_FORMAT_DATA) {
      return returnHeader + output.toString();
    }
    // All other formats hand header and buffer to the client's standardFinishNew, whose result is
    // returned.
    return client.standardFinishNew(returnHeader, output);
  }

  /**
   * Append configuration information.
   * @param output output string builder
   * @param augmentFileNames after file name add "(not found)" if it doesn't exist
   */
  protected void appendConfigurationInfo(StringBuilder output, boolean augmentFileNames) {
    Config config = client.getBase().getConfig();
    // Nothing is appended when the client runs as an app; otherwise section titles use indent
    // level 0 and their rows 1 or 2.
    if (!client.getSettings().isRunApp()) {
      PrettyUtils.appendLine(output, "Site configuration", "", 0);
      PrettyUtils.appendLineNotBlank(output, "File",
          getAugmentedFileNameString(config.getConfigFile(), augmentFileNames), 1);

      // The loop below skips the first processed file, so an Includes block appears only when the
      // map holds at least two entries; a null map means no includes.
      if (config.getProcessedFileMap() != null && config.getProcessedFileMap().size() > 1) {
        PrettyUtils.appendLine(output, "Includes", "", 1);
        boolean first = true;
        for (Entry<String, Boolean> entry : config.getProcessedFileMap().entrySet()) {
          if (first) {
            first = false;
            continue;
          }
          // A FALSE value marks an include that was not found; TRUE or null values print the bare
          // path.
          PrettyUtils.appendLineNotBlank(output, "Include",
              entry.getKey() + (Boolean.FALSE.equals(entry.getValue()) ? " (not found)" : ""),
              2);
        }
      }

      Service service = client.getBase().getService();
      PrettyUtils.appendLine(output, "Service configuration", "", 0);
      PrettyUtils.appendLine(output, "File",
          getAugmentedFileNameString(service.getPropertyFile(), augmentFileNames), 1);
      PrettyUtils.appendLine(output, "Action logging", service.getActionLogging(), 1);
      PrettyUtils.appendLine(output, "Share analytics", service.getShareAnalytics(), 1);
      PrettyUtils.appendLine(output, "Installation id", service.getInstallationId(), 1);
      PrettyUtils.appendLine(output, "Log service URL", service.getServiceUrl(), 1);
      PrettyUtils.appendLine(output, "IP allow regex", service.getIpAllowRegexPropertyOrDefault(),
          1);
      PrettyUtils.appendLine(output, "Port", service.getPort(), 1);
      PrettyUtils.appendLineNotBlank(output, "Path", service.getPath(), 1);
      // responseCode stays 0 unless the remote probe's write returns a code.
      boolean serviceUp = false;
      int responseCode = 0;
      if (service.isLocalService()) {
        PrettyUtils.appendLineNotBlank(output, "Log directory", service.getLoggingDirectory(), 1);
        // Waits on the service thread before polling; the loop checks up to five times, sleeping
        // 200 ms after each miss, so a service that never reports running costs about one second.
        service.joinThread();
        for (int i = 0; i < 5; i++) {
          if (service.isLocalServiceRunning()) {
            serviceUp = true;
            break;
          }
          CliUtils.sleep(200L);
        }
      } else {
        // With no service URL configured the probe is skipped and serviceUp stays false.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(service.getServiceUrl())) {
          int millisecondTimeout = 500;
          // The probe sends a single-space body with the configured bearer token; any status from
          // 200 to 399 counts as up, so a 302 is up and a 404 is down.
          LogSendHelper logSendHelper =
              new LogSendHelper(service.getServiceUrl(), 0, millisecondTimeout, false);
          // Exceptions from open, token or write are dropped, leaving serviceUp false and
          // responseCode at whatever was last assigned.
          try {
            long startTime = System.currentTimeMillis();
            logSendHelper.open();
            logSendHelper.addBearerToken(service.getTokenProperty());
            responseCode = logSendHelper.write(" ");
            serviceUp = responseCode >= 200 && responseCode < 400;
            // In debug mode the raw code and elapsed milliseconds go to the client's output
            // stream, not into the report.
            if (client.getDebug()) {
              client.getOut().println("service response code: " + responseCode);
              client.getOut().println(
                  "service response time: " + (System.currentTimeMillis() - startTime));
            }
          } catch (Exception e) {
            // Do nothing for now.
          }
        }
      }
      // A response code equal to LogSendHelper's timeout marker prints "Timed out" instead of Yes
      // or No.
      PrettyUtils.appendLine(output, "Active", responseCode == LogSendHelper.RESPONSE_CODE_TIMEOUT ? "Timed out" : CliUtils.getYesNo(serviceUp), 1);

      SecureProperties secureProperties = client.getBase().getSecureProperties();
      // The secure properties section is written only when the secure properties report that they
      // exist.
      if (secureProperties.exists()) {
        PrettyUtils.appendLine(output, "Secure properties", "", 0);
        PrettyUtils.appendLine(output, "File",
            getAugmentedFileNameString(secureProperties.getFile(), augmentFileNames), 1);
      }
    }
  }

  /**
   * Get client information for client started by a caller.
   *
   * @param cliClient - client to supply client information for
   * @return JSONObject with minimal client information
   */
  public static JSONObject getClientInfo(CliClient cliClient) {
    // Starts from the analytics info object and adds name and configurationFile; if a lookup
    // throws, the object is returned with whatever was added before the failure, and the trace is
    // printed only when verbose.
    JSONObject jsonObject = AnalyticsHelper.getClientInfoInternal();
    try {
      jsonObject.put("name", cliClient.getClientName());
      jsonObject.put("configurationFile", cliClient.getBase().getConfig().getConfigFile().getPath());
    } catch (Exception e) {
      if (cliClient.getVerbose()) {
        e.printStackTrace();
      }
    }
    return jsonObject;
  }

  /**
   * Get text for file that includes not found indicator.
   *
   * @param fileName file name
   * @param augmentFileNames after file name add "(not found)" if it doesn't exist
   * @return augmented file name
   */
  protected String getAugmentedFileNameString(File fileName, boolean augmentFileNames) {
    // fileName must be non-null; with augmentation off the existence check is skipped, e.g. a
    // missing "a.cfg" prints as "a.cfg" rather than "a.cfg (not found)".
    return fileName.getPath() + (augmentFileNames && !fileName.exists() ? " (not found)" : "");
  }

  /**
   * Get text for file that includes not found indicator.
   *
   * @param filenameText file text
   * @return file text with not found append
   */
  protected String getFileTextWithNotFoundIndicator(String filenameText) {
    // Unlike getAugmentedFileNameString this always checks the file, resolving relative text
    // against the working directory as java.io.File does.
    File file = new File(filenameText);
    return filenameText + (file.exists() ? "" : " (not found)");
  }

  /**
   * Debug constraints.
   *
   * @param constraints - properties to debug
   */
  @SuppressWarnings("unused")
  protected void debug(Properties constraints) {
    StringBuilder output = new StringBuilder();
    // Properties keys come in hash-table order, so lines are not sorted; the result goes straight
    // to System.out.
    for (Object key : constraints.keySet()) {
      PrettyUtils.appendLine(output, key.toString(), constraints.get(key));
    }
    System.out.println(output.toString());
  }

  /**
   * Get client action list.
   *
   * @param output pre-built StringBuilder object
   * @param clientVersion string version
   * @param clientName client name
   * @param commandLineHelp for command line help
   * @param delegated include common actions
   * @param limit limit for report generation
   * @param regex optional filter
   * @return information string
   * @throws ClientException on error
   */
  @SuppressWarnings("UnusedReturnValue")
  public String getClientActionList(StringBuilder output, String clientVersion, String clientName,
      boolean commandLineHelp, boolean delegated, int limit, Pattern regex)
      throws Exceptions.ClientException {
    // Returns only a summary; the rows themselves are appended to output by the internal method.
    int count =
        getClientActionListInternal(output, clientVersion, clientName, commandLineHelp, delegated,
            limit, regex);
    return count + " actions in list";
  }

  public int getClientActionListInternal(StringBuilder output, String clientVersion,
      String clientName, boolean commandLineHelp, boolean delegated, int limit, Pattern regex)
      throws Exceptions.ClientException {
    // The header row is skipped when appending to an existing file so appended rows do not repeat
    // it, but command-line help always gets one.
    if (!client.isExistingFileWithAppend() || commandLineHelp) {
      // This changes the client's action metadata before the header is built for format 11; the
      // change is not undone here.
      client.setActionMetadata(
          client.getBase().getActionMetadata("cli", Action.GETCLIENTINFO.toString()));
      String headerString = client.getOutputFormatHeaderString(11, null);
      if (commandLineHelp) {
        // In help output every space becomes <br>, e.g. a column title "Since Version" becomes
        // "Since<br>Version".
        headerString = headerString.replace(" ", "<br>");
      }
      output.append(headerString);
      output.append("\n");
    }
    // includeCommon is always false here; delegated instead widens each client's own action map
    // below.
    List<ClientMetadata> clientMetadataList =
        getClientMetadataListForNameOrAll(clientName, false, client.hasOption("includeDelegated"));
    int count = 0;
    for (ClientMetadata clientMetadata : clientMetadataList) {
      Map<String, ActionMetadata> actionMetadataMap =
          client.getBase().getMetadataManager()
              .getActionMetadataMap(clientMetadata.getName(), delegated);
      for (Entry<String, ActionMetadata> actionMetadataEntry : actionMetadataMap.entrySet()) {
        ActionMetadata actionMetadata = actionMetadataEntry.getValue();
        // Help output shows only active actions; regex uses matches(), so it must cover the whole
        // name, e.g. "get.*" keeps "getClientInfo" but "Client" does not.
        if ((!commandLineHelp || actionMetadata.hasActiveStatus())
            && (regex == null || regex.matcher(actionMetadata.getName()).matches())) {
          count++;
          String requiredParameters = actionMetadata.getRequiredParametersAsString();
          String outputFormats = actionMetadata.getOutputFormatsAsString();
          String replacementVariables = actionMetadata.getReplacementVariablesAsString();
          // Columns must stay in the header's order; every column but the last is written with a
          // trailing comma.
          CliUtils.appendDoubleQuoteStringWithComma(output, clientMetadata.getName());
          CliUtils.appendDoubleQuoteStringWithComma(output, clientVersion);
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getName());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getDescription());
          // Only in help mode are ", " separators turned into <br> for the required parameters,
          // output formats and replacement variables; optional parameters are left as they are.
          CliUtils.appendDoubleQuoteStringWithComma(output,
              commandLineHelp ? convertCommaSeparatedToBreak(requiredParameters)
                  : requiredParameters);
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getOptionalParametersAsString());
          CliUtils.appendDoubleQuoteStringWithComma(output,
              commandLineHelp ? convertCommaSeparatedToBreak(outputFormats) : outputFormats);
          CliUtils.appendDoubleQuoteStringWithComma(output,
              commandLineHelp ? convertCommaSeparatedToBreak(replacementVariables)
                  : replacementVariables);
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getUsage());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getConcept());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getExplainer());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getType());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getCategory());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getTagsAsString());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getSinceVersion());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getHostingAsString());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getStatusString());
          CliUtils.appendDoubleQuoteStringWithComma(output, actionMetadata.getDbTableKeysAsString());
          CliUtils.appendDoubleQuoteString(output, actionMetadata.getDenyOriginsAsString());
          output.append('\n');
          // The limit is checked after a row is written, so a limit of 0 or less still yields one
          // row when anything matches; the outer check then stops the remaining clients.
          if (count >= limit) {
            break;
          }
        }
      }
      if (count >= limit) {
        break;
      }
    }
    return count;
  }

  /**
   * Get client parameter list.
   *
   * @param output pre-built StringBuilder object
   * @param clientVersion string version
   * @param commandLineHelp for command line help
   * @param delegated include common parameters
   * @param clientName client name
   * @param limit limit for report generation
   * @param regex optional filter
   * @return information string
   * @throws ClientException on error
   */
  public String getClientParameterList(StringBuilder output, String clientVersion,
      boolean commandLineHelp, boolean delegated, String clientName, int limit, Pattern regex)
      throws Exceptions.ClientException {
    // Same pattern as the action list: rows go to output and "N parameters in list" is returned.
    int count =
        getClientParameterListInternal(output, clientVersion, commandLineHelp, delegated, clientName,
            limit, regex);
    return count + " parameters in list";
  }

  protected int getClientParameterListInternal(StringBuilder output, String clientVersion,
      boolean commandLineHelp, boolean delegated, String clientName, int limit, Pattern regex)
      throws Exceptions.ClientException {
    // Unlike the action list, help mode does not force this header when appending to an existing
    // file.
    if (!client.isExistingFileWithAppend()) {
      String headerString =
          "\"Client\",\"Version\",\"Name\",\"Short\",\"Has Value\",\"Multiple Use Allowed\",\"Default\","
              + "\"Type\",\"Extended Type\",\"Strict\",\"Status\",\"Description\",\"Values\"";
      if (commandLineHelp) {
        headerString = headerString.replace(" ", "<br>");
      }
      output.append(headerString);
      output.append("\n");
    }
    if (clientName == null) {
      clientName = client.getClientName();
    }
    int count = 0;
    // Copying into a TreeMap sorts rows by parameter key whatever order the metadata manager
    // returns.
    Map<String, ParameterMetadata> parameterMetadataMap =
        new TreeMap<>(
            client.getBase().getMetadataManager().getParameterMetadataMap(clientName, delegated));
    for (Entry<String, ParameterMetadata> parameterMetadataEntry : parameterMetadataMap.entrySet()) {
      ParameterMetadata parameterMetadata = parameterMetadataEntry.getValue();
      // Help mode keeps only active parameters, and the regex must match the whole parameter name.
      if ((!commandLineHelp || parameterMetadata.hasActiveStatus())
          && (regex == null || regex.matcher(parameterMetadata.getName()).matches())) {
        count++;
        CliUtils.appendDoubleQuoteStringWithComma(output, clientName);
        CliUtils.appendDoubleQuoteStringWithComma(output, clientVersion);
        CliUtils.appendDoubleQuoteStringWithComma(output, parameterMetadata.getName());
        CliUtils.appendDoubleQuoteStringWithComma(output, parameterMetadata.getShort());
        CliUtils.appendDoubleQuoteStringWithComma(output,
            CliUtils.getYesNo(parameterMetadata.hasValue()));
        CliUtils.appendDoubleQuoteStringWithComma(output,
            CliUtils.getYesNo(parameterMetadata.multipleUseAllowed()));
        // A missing default is written as an empty quoted field rather than the text null.
        String defaultValue = parameterMetadata.getDefault();
        CliUtils.appendDoubleQuoteStringWithComma(output,
            defaultValue == null ? "" : defaultValue);
        CliUtils.appendDoubleQuoteStringWithComma(output, parameterMetadata.getType());
        CliUtils.appendDoubleQuoteStringWithComma(output, parameterMetadata.getExtendedType());
        CliUtils.appendDoubleQuoteStringWithComma(output, parameterMetadata.getStrict());
        CliUtils.appendDoubleQuoteStringWithComma(output, parameterMetadata.getStatusString());
        CliUtils.appendDoubleQuoteStringWithComma(output, parameterMetadata.getDescription());
        // The values list is rendered as a text table inside the last quoted column.
        CliUtils.appendDoubleQuoteString(output,
            client.getAsciiTableHelper().convertJsonToTextTable(parameterMetadata.getValuesList(),
                ParameterMetadata.getValuesHeaderMap(), false));
        output.append('\n');
        if (count >= limit) {
          break;
        }
      }
    }
    return count;
  }

  /**
   * Get client list.
   *
   * @param output pre-built StringBuilder object
   * @param clientVersion string version
   * @param commandLineHelp for command line help
   * @param limit limit for report generation
   * @param regex optional filter
   * @return information string
   * @throws ClientException on error
   */
  public String getClientList(StringBuilder output, String clientVersion, boolean commandLineHelp,
      int limit, Pattern regex) throws Exceptions.ClientException {
    int count = getClientListInternal(output, clientVersion, commandLineHelp, limit, regex);
    return count + " clients in list";
  }

  protected int getClientListInternal(StringBuilder output, String clientVersion,
      boolean commandLineHelp, int limit, Pattern regex) throws Exceptions.ClientException {
    // Without the includeInternal option, only clients with active status are listed.
    boolean includeInternal = client.hasOption("includeInternal");
    if (!client.isExistingFileWithAppend()) {
      String headerString =
          "\"Client\",\"Version\",\"Description\",\"Usage\",\"Access Parameters\",\"Delegated Clients\","
              + "\"Status\",\"Since Version\"";
      if (commandLineHelp) {
        headerString = headerString.replace(" ", "<br>");
      }
      output.append(headerString);
      output.append("\n");
    }
    int count = 0;
    List<String> clientList = client.getBase().getMetadataManager().getClientList();
    for (String currentClientName : clientList) {
      // Metadata is loaded for every client, including ones the regex then rejects.
      ClientMetadata clientMetadata = client.getClientMetadata(currentClientName);
      if ((regex == null || regex.matcher(currentClientName).matches())
          && (includeInternal || clientMetadata.hasActiveStatus())) {
        count++;
        CliUtils.appendDoubleQuoteStringWithComma(output, currentClientName);
        CliUtils.appendDoubleQuoteStringWithComma(output, clientVersion);
        CliUtils.appendDoubleQuoteStringWithComma(output, clientMetadata.getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(output, clientMetadata.getUsage());
        // Both list columns are joined with a bare comma inside one quoted field.
        CliUtils.appendDoubleQuoteStringWithComma(output,
            clientMetadata.getAccessParametersAsString(","));
        CliUtils.appendDoubleQuoteStringWithComma(output,
            clientMetadata.getDelegatedClientsAsString(","));
        CliUtils.appendDoubleQuoteStringWithComma(output, clientMetadata.getStatusString());
        CliUtils.appendDoubleQuoteString(output, clientMetadata.getSinceVersion());
        output.append('\n');
        if (count >= limit) {
          break;
        }
      }
    }
    return count;
  }

  /**
   * Get client category list.
   *
   * @param output pre-built StringBuilder object
   * @param clientVersion string version
   * @param clientName client name
   * @param delegated include the common cli client
   * @param limit limit for report generation
   * @param regex optional filter
   * @return information string
   * @throws ClientException on error
   */
  public String getClientCategoryList(StringBuilder output, String clientVersion, String clientName,
      boolean delegated, int limit, Pattern regex)
      throws Exceptions.ClientException {
    int count =
        getClientCategoryListInternal(output, clientVersion, clientName, delegated, limit, regex);
    return count + " categories in list";
  }

  protected int getClientCategoryListInternal(StringBuilder output, String clientVersion,
      String clientName, boolean delegated, int limit, Pattern regex) throws Exceptions.ClientException {
    // This header has no help-mode variant since the method takes no commandLineHelp flag.
    if (!client.isExistingFileWithAppend()) {
      String headerString =
          "\"Client\",\"Version\",\"Name\",\"Description\"";
      output.append(headerString);
      output.append("\n");
    }
    // Here delegated is passed as includeCommon, so the cli client's categories are added when the
    // target is another client.
    List<ClientMetadata> clientMetadataList =
        getClientMetadataListForNameOrAll(clientName, delegated, client.hasOption("includeDelegated"));
    int count = 0;
    for (ClientMetadata clientMetadata : clientMetadataList) {
      JSONArray categories = clientMetadata.getCategories();
      // Clients with no categories array contribute no rows; each element must be a JSON object or
      // the cast fails.
      if (categories != null) {
        for (Object categoryObject : categories) {
          JSONObject categoryJsonObject = (JSONObject) categoryObject;
          String category = JsonUtils.getString(categoryJsonObject, "name");
          // Filtering is on the category name, not the client name, and must match it whole.
          if (regex == null || regex.matcher(category).matches()) {
            count++;
            CliUtils.appendDoubleQuoteStringWithComma(output, clientMetadata.getName());
            CliUtils.appendDoubleQuoteStringWithComma(output, clientVersion);
            CliUtils.appendDoubleQuoteStringWithComma(output, category);
            CliUtils.appendDoubleQuoteString(output,
                JsonUtils.getString(categoryJsonObject, "description"));
            output.append('\n');
            // Leaves the category loop once the limit is hit; the check after it stops the
            // remaining clients.
            if (count >= limit) {
              break;
            }
          }
        }
      }
      if (count >= limit) {
        break;
      }
    }
    return count;
  }

  /**
   * Get client metadata list for a name or all.
   *
   * @param clientName client name
   * @param includeCommon include the common cli client
   * @param includeDelegated include each delegated client
   * @return list of client metadata
   * @throws ClientException on error
   */
  protected List<ClientMetadata> getClientMetadataListForNameOrAll(String clientName,
      boolean includeCommon, boolean includeDelegated) throws Exceptions.ClientException {
    List<ClientMetadata> clientMetadataList = new ArrayList<>();
    // The "@all" keyword, in any case, lists every client with a blank superclass and ignores both
    // include flags.
    if ("@all".equalsIgnoreCase(clientName)) {
      for (String currentClientName : client.getBase().getMetadataManager().getClientList()) {
        ClientMetadata clientMetadata = client.getClientMetadata(currentClientName);
        if (StringUtils.isBlank(clientMetadata.getSuperClass())) {
          clientMetadataList.add(client.getClientMetadata(currentClientName));
        }
      }
    } else {
      // A blank name falls back to the running client; a client with a superclass is replaced by
      // that superclass's metadata, one level only.
      ClientMetadata clientMetadata =
          client.getClientMetadata(StringUtils.isBlank(clientName) ? client.getClientName() : clientName);
      if (StringUtils.isNotBlank(clientMetadata.getSuperClass())) {
        clientMetadata = client.getClientMetadata(clientMetadata.getSuperClass());
      }
      clientMetadataList.add(clientMetadata);
      // cli is added at most once by this check, but delegated clients are appended without a
      // duplicate check, so a client can appear twice in the list.
      if (includeCommon && !clientMetadata.getName().equals("cli")) {
        clientMetadataList.add(client.getClientMetadata("cli"));
      }
      if (includeDelegated) {
        for (Object name : clientMetadata.getDelegatedClients()) {
          clientMetadataList.add(client.getClientMetadata((String) name));
        }
      }
    }
    return clientMetadataList;
  }

  /**
   * Convert comma separated line to comma-break.
   *
   * @param line - string to convert
   * @return the same string with break, empty string for null
   */
  protected String convertCommaSeparatedToBreak(String line) {
    // Only a comma followed by a space is replaced: "a, b" becomes "a<br>b" while "a,b" is
    // unchanged.
    return line == null ? "" : line.replace(", ", "<br>");
  }

  /**
   * Get parameter short value.
   *
   * @param compile - previously compiled patter to process
   * @param input input to process
   * @return short value
   */
  protected String getParameterShortValue(Pattern compile, String input) {
    // compile needs at least one capturing group; only the first find is used, and no match gives
    // an empty string.
    Matcher matcher = compile.matcher(input);
    if (matcher.find()) {
      return matcher.group(1);
    }
    return "";
  }

  /**
   * Print user and default JSAP parameters.
   *
   * @param iterator IDMap of parameter ids
   * @param jsapResult JSAPResult object
   */
  public void printJsapParameters(IDMap iterator, JSAPResult jsapResult) {
    // Pass 0 prints the client info report and user-specified parameters, pass 1 prints defaults;
    // a fresh id iterator is taken each pass because an iterator is single-use.
    for (int i = 0; i < 2; i++) {
      Iterator<String> idIterator = iterator.idIterator();
      if (i == 0) {
        try {
          // Format -1 with file names expanded and no limit; a ClientException just omits the
          // report.
          client.getErr().print(getClientInfo(-1, true, false, Integer.MAX_VALUE, null));
        } catch (Exceptions.ClientException ex) {
          // do nothing
        }
        client.getErr().println("  User parameters (non-blank):");
      } else {
        client.getErr().println("  Default parameters (non-blank):");
      }
      while (idIterator.hasNext()) {
        String id = idIterator.next().trim();
        // Each id lands in one pass only: user-specified ids in pass 0, the rest in pass 1; ids
        // absent from the result or holding null are skipped.
        boolean outputParameter =
            (i == 0 && jsapResult.userSpecified(id)) || (i != 0 && !jsapResult.userSpecified(id));
        if ((outputParameter && (jsapResult.contains(id)) && jsapResult.getObject(id) != null)) {
          String outputText;
          try {
            // getString may throw for non-string parameters, in which case the object's toString
            // is used, untrimmed.
            outputText = jsapResult.getString(id).trim();
          } catch (Exception ex) {
            outputText = jsapResult.getObject(id).toString();
          }
          // A value that is empty after trimming is not printed.
          if (!"".equals(outputText)) {
            String lowerId = id.toLowerCase();
            // Ids containing password or token, or equal to login or secret, are masked: outside
            // app mode a value of 16 or more characters keeps its first two, e.g.
            // "abcdefghijklmnop" prints "ab***"; anything else prints just "***".
            if (lowerId.contains("password") || lowerId.contains("token") || lowerId.equals("login")
                || lowerId.equals("secret")) {
              outputText =
                  (outputText.length() >= 16 && !client.getSettings().isRunApp() ? outputText.substring(0, 2) : "")
                      + "***";
            }
            // For the special option the six special characters are printed from the CliClient
            // instead of the raw value.
            if (id.equals("special") && client instanceof CliClient) {
              client.getErr().println(PrettyUtils.output("comma", ((CliClient) client).getSpecialComma()));
              client.getErr().println(PrettyUtils.output("colon", ((CliClient) client).getSpecialColon()));
              client.getErr().println(PrettyUtils.output("at", ((CliClient) client).getSpecialAt()));
              client.getErr().println(PrettyUtils.output("quote", ((CliClient) client).getSpecialQuote()));
              client.getErr().println(PrettyUtils.output("double quote", ((CliClient) client).getSpecialDoubleQuote()));
              client.getErr().println(PrettyUtils.output("caret", ((CliClient) client).getSpecialCaret()));
            } else if (id.equals("header")) {
              // Header values are read again as an array and each prints only its name, e.g.
              // "Accept = json" prints "Accept=***"; a line with no "=" is kept whole before
              // "=***".
              for (String headerLine : client.getStringArray(id)) {
                client.getErr()
                    .println(PrettyUtils.output(id,
                        org.apache.commons.lang3.StringUtils.substringBefore(headerLine, "=").trim() + "=***"));
              }
            } else if (id.equals("common") || id.equals("input")) {
              // common and input strings are masked by CliUtils before printing.
              client.getErr().println(PrettyUtils.output(id,
                  CliUtils.maskSensitiveParametersInActionString(outputText)));
            } else {
              client.getErr().println(PrettyUtils.output(id, outputText));
            }
          }
        }
      }
    }
  }
}
