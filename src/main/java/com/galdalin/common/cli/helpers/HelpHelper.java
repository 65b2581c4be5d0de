/*
 * Builds the help text a client prints. With a blank action or HELP it writes usage, the client
 * and common parameter lists and the action list. With a valid, active action it writes a filtered
 * parameter table followed by a table of that action's attributes. With an unknown, partial or
 * wildcard action it writes a filtered action list. The client's info helper renders each list
 * into a builder, which is finished and then turned into table or text output through the client's
 * CSV finishing. Both list methods set the client's tablenowrap option when it is absent, so the
 * option stays in the shared options map after help is built.
 */
package com.galdalin.common.cli.helpers;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.I18n;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.BanSpaceKey;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.metadata.ActionMetadata;
import com.galdalin.common.cli.metadata.ClientMetadata;
import com.galdalin.common.cli.metadata.ParameterMetadata;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Help formatting
 * 
 */
public class HelpHelper extends Helper  {

  public HelpHelper(AbstractClient client_) {
    super(client_);
  }

  /**
   * Generate a list of actions
   * @param help
   * @return
   */
  protected int appendActionHelpValues(StringBuilder help, Pattern actionFilter, boolean table)  {
    // Stays 0 if listing the actions fails, which getInvalidActionHelp reads as "no actions
    // matched".
    int result = 0;
    try {
      StringBuilder sb = new StringBuilder();
      // The count is assigned before any formatting runs, so a failure later in this block still
      // returns it.
      result = client.getInfoHelper().getClientActionListInternal(sb, "", null, true, client instanceof CliClient, Integer.MAX_VALUE, actionFilter);
      String entry = client.standardFinishForHelp("", sb);
      String columns = "Name,Description,Required,Optional";
      // Only on screens wider than 132 columns does the header list gain the output-format and
      // replacement-variable columns; at exactly 132 it does not.
      if(client.getScreenWidth() > 132)  {
        columns += ",Output<br>Formats,Replacement<br>Variables";
      }
      // The option is set only when the user did not give it, so an explicit value is kept.
      if(!client.hasOption("tablenowrap"))  {
        client.getOptionsMap().put("tablenowrap", "1");
      }
      // getLeft takes the formatted text from the pair that handleCsvFinish returns, and the table
      // argument chooses TABLE or TEXT.
      entry = client.handleCsvFinish(entry, table ? Constants.OUTPUT_TYPE.TABLE : Constants.OUTPUT_TYPE.TEXT, "", columns, false, false).getLeft();
      help.append(entry);
      appendActionHelpLinkText(help);
    } catch(Exceptions.ClientException ce) {
      // The exception is printed only in debug mode, whereas the parameter list prints its
      // failures under verbose.
      if(client.getDebug())
        client.getOut().println("Unexpected exception: " + ce);
    }
    return result;
  }

  /**
   * getInvalidActionHelp also calls this on its own when no actions match, so the documentation
   * line still appears; subclasses can override it.
   */
  protected void appendActionHelpLinkText(StringBuilder help)  {
      help.append("\nDocumentation link: https://cli-docs.example/acli-docs");
  }

  /**
   * Generate a list of key-value parameters
   * @param help
   * @return
   */
  protected int appendParameterHelpValues(StringBuilder help, Pattern paramFilter, boolean logging, String jsonMetadataAttr, boolean table) {

    int result = 0;
    try {
      StringBuilder sb = new StringBuilder();
      // addFullHelpToBuilder passes null here for client parameters and "cli" for the section it
      // titles common parameters.
      result = client.getInfoHelper().getClientParameterListInternal(sb, "", true, logging, jsonMetadataAttr, Integer.MAX_VALUE, paramFilter);
      String entry = client.standardFinishForHelp("", sb);
      // The first Name header is renamed to Parameters and the first <br>Allowed is removed, so
      // the header lines up with the column list below, which begins with Parameters.
      entry = entry.replaceFirst("Name", "Parameters").replaceFirst("<br>Allowed", "");
      String columns = "Parameters,Short,Has<br>Value,Default,Multiple<br>Use,Description";
      if(!client.hasOption("tablenowrap"))  {
        client.getOptionsMap().put("tablenowrap", "1");
      }
      entry = client.handleCsvFinish(entry, table ? Constants.OUTPUT_TYPE.TABLE : Constants.OUTPUT_TYPE.TEXT, "", columns, false, false).getLeft();
      // A null result appends nothing rather than the text null.
      help.append(entry == null ? "" : entry);
    } catch(Exceptions.ClientException ce) {
      if(client.getVerbose())
        client.getOut().println("Unexpected exception: " + ce);
    }
    return result;
  }

  /**
   * Process full help for a single action
   * @param sb
   */
  public void addHelpToBuilder(StringBuilder sb) {
    // The style is chosen once, so both tables for the action share it.
    boolean table = doHelpAsTable();
    String actionName = client.getString("action").toUpperCase();
    if(StringUtils.isNotBlank(actionName) && !actionName.equals("HELP"))  {
      if(client.getParseHelper().isValidAction(actionName))  {
        // A valid action without active status gets only a message naming its status, with no
        // tables.
        if(client.getActionMetadata(actionName).hasActiveStatus())  {
          // The order is parameter table, then attribute table, then a localized pointer to more
          // help built from the client's key and the action name.
          appendParameterFormattedOutputAsTable(sb, actionName, table);
          sb.append("\n");
          sb.append(getActionFormattedOutputAsTable(actionName, table));
          sb.append("\n").append(client.getText(I18n.info_help_more, BanSpaceKey.to(client.getClientName()).getKey(), actionName)).append("\n");
        }
        else  {
          sb.append("Action " + actionName + " is not available for production use. Action has " + client.getActionMetadata(actionName).getStatusString() + " status.\n");
        }
      }
      else  {
        // getInvalidActionHelp may append an action list to sb itself; its message follows that
        // list, and a null return gives the plain not-defined line instead.
        String customHelp = getInvalidActionHelp(actionName, sb);
        sb.append(customHelp == null ? "Action " + actionName + " is not defined.\n" : customHelp);
      }
    }
    else  {
      addFullHelpToBuilder(client, sb, table);
    }
  }

  /**
   * Create formatted output for an action (as text or table)
   * @param actionName
   * @param table
   * @return
   */
  public String getActionFormattedOutputAsTable(String actionName, boolean table) {
    final String PARAMETERS =  "parameters";
    int maxWidth = client.getScreenWidth(80);
    // Below 100 columns the row labels break onto two lines and the header width passed on is 13,
    // which fits the longest part, "Replacement" (11). Otherwise the width is 11 plus 10 = 21,
    // which exactly fits "Replacement variables".
    boolean breakColumn1 = maxWidth < 100;
    String NL = breakColumn1 ? "<br>" : " ";
    int maxColumnHeaderWidth =  breakColumn1 ? 13 : 11 + PARAMETERS.length();
    String result;
    try {
      ActionMetadata actionMetadata = client.getActionMetadata(actionName);
      // Insertion order is kept, and it becomes the row order of the help table.
      Map<String,String> data = new LinkedHashMap<String,String>();
      data.put("Action", actionMetadata.getName());
      data.put("Description", actionMetadata.getDescription());
      data.put("Hosting",  CliUtils.jsonToSeparatedString(actionMetadata.getHosting()));
      data.put("Required" + NL + PARAMETERS, actionMetadata.getRequiredParametersAsString());
      data.put("Optional" + NL + PARAMETERS, actionMetadata.getOptionalParametersAsString());
      data.put("Common" + NL + PARAMETERS, client.getBase().getMetadataManager().getParameterGroupAsString("common"));
      data.put("Logging" + NL + PARAMETERS, client.getBase().getMetadataManager().getParameterGroupAsString("logging"));
      if(actionMetadata.isDatabaseCapable()) {
        data.put("Database" + NL + PARAMETERS, client.getBase().getMetadataManager().getParameterGroupAsString("database"));
      }
      data.put("Access" + NL + PARAMETERS, client.getClientMetadata().getAccessParametersAsString());
      // Best view and one row per output format go between the access parameters and the
      // replacement variables.
      addOutputFormats(data, actionMetadata, NL);
      data.put("Replacement" + NL + "variables", actionMetadata.getReplacementVariablesAsString());
      result = client.getAsciiTableHelper().getHelpTable(data, maxColumnHeaderWidth, table);
    } catch(Exceptions.ClientException ce) {
      // On failure the message is returned in place of the table, so callers still append a
      // string.
      result = "Unexpected error. Action help not available. " + CliUtils.exceptionMessage(ce);
    }
    return result;
  }

  /**
   * Adds a Best view row when the action has default columns, and one row per output format whose
   * value is above 0. For example, a format with value 2 gets the label "Output<br>format 2" on a
   * narrow screen. Entries that are not JSON objects are skipped.
   */
  protected void addOutputFormats(Map<String, String> data, ActionMetadata actionMetadata, String NL) {

    //Best view
    String bestView = actionMetadata.getDefaultColumns();
    if(bestView != null)  {
      // For example, a,b,c is shown as a, b, c.
      data.put("Best view", bestView.replace(",",", "));
    }

    JSONArray outputFormats = actionMetadata.getOutputFormats();
    if(outputFormats != null) {
      Iterator outputIt = outputFormats.iterator();
      while(outputIt.hasNext()) {
        Object of = outputIt.next();
        if(of instanceof JSONObject)  {
          JSONObject outputFormat = (JSONObject)of;
          int val = JsonUtils.getInteger(outputFormat, "value");
          if(val > 0) {
            String description = JsonUtils.getStringOrNull(outputFormat, "description");
            String columns = JsonUtils.getStringOrNull(outputFormat, "columns");
            String value = "";
            // Columns take priority over the description; a format with neither still gets a row,
            // with an empty value.
            if(columns != null) {
              value += columns.replace(",",", ");
            }
            else if(description != null) {
              value += description;
            }
            data.put("Output" + NL +  "format " + val, value);
          }
        }
      }
    }
  }

  public void appendParameterFormattedOutputAsTable(StringBuilder help, String actionName, boolean table)  {
    try {
      Map<String,ParameterMetadata> paramMap = client.getBase().getMetadataManager().getParameterMetadataMap(client.getClientName(), true);
      List<String> paramList = getImportantActionParametersForHelp(client.getActionMetadata(actionName), paramMap);
      // Builds a case-insensitive alternation: the list [user, group] gives (?i)(user)|(group).
      String filter = "(?i)(" + CliUtils.listToSeparatedString(paramList, ")|(") + ")";
      appendParameterHelpValues(help, Pattern.compile(filter), true, null, table);
    } catch(Exceptions.ClientException ce) {
      // Without debug mode the parameter table is left out with no message.
      if(client.getDebug()) {
        client.logMessage("Unexpected error. Parameter help not available. " + CliUtils.exceptionMessage(ce));
      }
    }
  }

  // Get important parameters associated with an action - action specific, parameters specified on the command-line, minus access parameters
  protected List<String> getImportantActionParametersForHelp(ActionMetadata actionMetadata, Map<String, ParameterMetadata> params) throws Exceptions.ClientException {
    // The order is required parameters, then optional ones, then names given on the command line
    // or reported as unknown flags.
    List<String> result = JsonUtils.getJsonArrayAsStringList(actionMetadata.getRequiredParameters());
    result.addAll(JsonUtils.getJsonArrayAsStringList(actionMetadata.getOptionalParameters()));

    // Only includes parameters that are specified on the command-line
    result.addAll(getSpecifiedParameters(client, params.keySet()));

    //Ignore these
    if(client.getClientMetadata().getAccessParameters() != null)  {
      // Access parameters are taken out of this filter, but they still appear in the action
      // table's Access parameters row.
      Iterator it = client.getClientMetadata().getAccessParameters().iterator();
      while(it.hasNext())  {
        Object obj = it.next();
        result.remove(obj);
      }
    }
    return result;

  }

  public List<String> getSpecifiedParameters(AbstractClient client, Set<String> params) {
    List<String> answerList = new ArrayList<String>();
    // Keeps each known parameter name for which client.getFlag returns true.
    for(String entry : params) {
      if(client.getFlag(entry)) {
        answerList.add(entry);
      }
    }

    //Get invalid parameters while parsing
    Pattern invalidParamPattern = Pattern.compile("Unknown flag '(.*?)'");
    // Each parse error is logged as a warning. For an Unknown flag message, such as Unknown flag
    // 'usr', the name usr joins the list; the lazy group stops at the first closing quote.
    Iterator it = client.getParseHelper().getJsapResult().getErrorMessageIterator();
    while(it.hasNext()) {
      String em = (String)it.next();
      client.logMessage("Warning. " + CliUtils.sanitizeJsapParsingMessage(em));
      Matcher matcher = invalidParamPattern.matcher(em);
      if(matcher.find()) {
        // flag name is the first capture group
        answerList.add(matcher.group(1));
      }
    }
    // The action and help names are never added to the parameter filter.
    answerList.remove("action");
    answerList.remove("help");
    return answerList;

  }


  /**
   * Process full help
   * @param client
   * @param sb
   */
  public void addFullHelpToBuilder(AbstractClient client, StringBuilder sb, boolean table)  {
    // When the metadata is null the usage sentence is skipped, but the generated usage still
    // follows.
    ClientMetadata clientMetadata = client.getBase().getMetadataManager().getClientMetadata(client.getClientName());
    sb.append("\nUsage:");
    if(clientMetadata != null)
      sb.append("\n\n  ").append(clientMetadata.getUsage()).append("\n");
    // The client name and the parser's usage string are wrapped to the screen width, and each
    // wrapped line is indented by two spaces.
    List usageLines = com.martiansoftware.util.StringUtils.wrapToList(client.getClientName() + " " + HelpHelper.getJsapUsage(client), client.getScreenWidth());
    for (Iterator i = usageLines.iterator(); i.hasNext(); ) {
      sb.append("\n  ").append(i.next().toString());
    }
    sb.append("\n\n").append("Client Parameters (case sensitive):").append("\n");
    // The full lists use no filter and pass logging as false.
    appendParameterHelpValues(sb, null, false, null, table);
    // Common parameters are listed only for CliClient instances.
    if(client instanceof CliClient) {
      sb.append("\n\n").append("Common Parameters (case sensitive):").append("\n");
      appendParameterHelpValues(sb, null, false, "cli", table);
    }
    sb.append("\n\n").append("Actions (case insensitive):").append("\n");
    appendActionHelpValues(sb, null, table);
    sb.append('\n');
  }



  /**
   * Create custom usage
   * @return
   */
  public static String getJsapUsage(AbstractClient client) {
    return client.getParseHelper().getJsap().getUsage();
  }

  /**
   * Use table help output?
   * @return
   */
  protected boolean doHelpAsTable()  {
    boolean table = true;
    // An environment variable set to TEXT, in any case, forces text help whatever the output
    // option says. Otherwise any output type other than TEXT gives a table, and a parameter error
    // while reading the type keeps the table default.
    String defaultStyle = System.getenv("ACLI_DEFAULT_TABLE_STYLE");
    if("TEXT".equalsIgnoreCase(defaultStyle))  {
      table = false;
    }
    else  {
      try {
        table = client.getOutputType() != Constants.OUTPUT_TYPE.TEXT;
      } catch(Exceptions.ParameterClientException pce) {
        //ignore
      }
    }
    return table;
  }


  /**
   * Process an invalid or partial action request. Also handles action list requests (help, *, a*, ab*)
   * @param actionName
   * @param sb
   * @return text output - message usually
   */
  public String getInvalidActionHelp(String actionName, StringBuilder sb) {
    String result = null;
    // A trailing ? or ~ asks for a list and is replaced by *, so AB? becomes AB*.
    boolean actionListRequested = actionName.endsWith("?") || actionName.endsWith("~");
    if(actionListRequested) {
      actionName = actionName.substring(0, actionName.length()-1) + "*";
    }
    boolean isGeneric = actionName.contains("*");

    // A wildcard or the help flag also makes this a list request. Otherwise the method returns
    // null and appends nothing.
    actionListRequested = actionListRequested || isGeneric || client.getFlag("help");
    if(actionListRequested) {
      result = "Action list help was requested for client " + client.getClientName() + ".";
      Pattern pattern = null;
      // Only names made of letters, digits and * become a filter, with each * turned into .* (AB*
      // becomes the case-insensitive regex AB.*). A name containing - or _ leaves the filter null.
      if(actionName.length() > 0 && actionName.matches("[*a-zA-Z0-9]+")) {
        //Prefix
        String actionRegEx = actionName.replace("*", ".*");
        pattern = Pattern.compile(actionRegEx, Pattern.CASE_INSENSITIVE);
      }
      StringBuilder actionHelp = new StringBuilder();
      int actionCount = appendActionHelpValues(actionHelp, pattern, doHelpAsTable());
      // With no matches, any partial output is thrown away and only the link text is kept.
      // Clearing the filter also stops the filtered-by note below from being added.
      if(actionCount == 0)  {
        actionHelp.setLength(0);
        appendActionHelpLinkText(actionHelp);
        result += " No actions found matching " + actionName + ".";
        pattern = null;
      }
      actionHelp.append('\n');
      // With no builder, the list is printed straight to the client's output.
      if(sb == null)  {
        client.getOut().println(actionHelp.toString());
      }
      else  {
        sb.append(actionHelp.toString());
      }
      if(pattern != null && actionName.contains("*")) {
        result += " List was filtered using this generic expression: " + actionName.toLowerCase() + ".";
      }
    }
    return result;
  }
}
