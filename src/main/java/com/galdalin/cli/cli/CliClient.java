package com.galdalin.cli.cli;

import com.galdalin.cli.cli.objects.Automation;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.KeenStream;
import com.galdalin.common.cli.metadata.ParameterMetadata;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;
import com.galdalin.system.cli.SystemClient;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Command line interface (CLI) for work that can be done within a command line.
 */
public class CliClient extends AbstractClient
{  
    /**
     * Constructor.
     *
     * @param base  A cli.Base instance. Contains context information.
     */
    public CliClient(Base base)
    {
        super(base);
    }
 
    
    /**
     * Handle the request for an action that is unique to this client. 
     * The name from {@link #getActionMetadata()} identifies the request. 
     * 
     * @return  The result of the action, or null if the action is not handled by this client. 
     */
    @Override
    public ExitResult handleActionRequest() throws ClientException, RemoteRestException
    {
        // Common actions are tried first; the automation actions below are checked only when
        // handleRequest returns null.
        String result = handleRequest(getActionMetadata().getName());

        if (result == null)
        {
            // Handle new actions for the case switch below. 
            Action action = Action.toAction(getActionMetadata().getName());
            
            // Automation actions return their own ExitResult; a name matching neither switch falls
            // through with a null result.
            if (action != null)
            {
                switch (action)
                {
                    case GETAUTOMATION:
                        verifyNotRunApp();
                        verifyRequired(Parameter.NAME, Parameter.DIRECTORY);
                        return getAutomationHelper().
                            getAutomation(getDirectoryParameter("@default"), getString(Parameter.NAME));
                    
                    case GETAUTOMATIONLIST:
                        verifyNotRunApp();
                        return getAutomationHelper().
                            getAutomationList(getDirectoryParameter("@default"),
                                getLimitParameter(), getRegexPattern(), getSelectHelper());
                    
                    case RUNAUTOMATION:
                        verifyNotRunApp();
                        verifyRequired(Parameter.NAME, Parameter.DIRECTORY);
                        return getAutomationHelper().runAutomation(
                            getAutomationFromParameters(), getString(Parameter.NAME));
                    
                    case RUNFROMAUTOMATIONLIST:
                        verifyNotRunApp();
                        // Both arguments are true, so required parameters are checked and select
                        // is accepted here, unlike most run actions.
                        runFromSetUp(true, true);
                        return getAutomationHelper().runFromAutomationList(getString(Parameter.DIRECTORY),
                            getLimitParameter(), getRegexPattern(), getSelectHelper());
                }
            }
        }

        // Null tells the caller this client does not handle the action; any text, even empty,
        // becomes a SUCCESS result.
        return result == null ? null : new ExitResult(ExitCode.SUCCESS, result);
    }
    
    
   /**
    * Return a reference to a map of dynamic parameters (i.e. from a script) based on the command and parameters.
    * Return null if there are no dynamic parameters.
    * 
    * @return A reference to a map of dynamic parameters or null if there are none.
    */
    @Override
    public Map<String, ParameterMetadata> getDynamicParameterMap()
    {
        Map<String, ParameterMetadata> map = null;
        
        try
        {
            // Only runAutomation adds parameters; for every other action the map stays null.
            switch (Action.toAction(getActionMetadata().getName()))
            {
                // Add automation parameter definitions to the parameters in run automation.
                case RUNAUTOMATION:
                    verifyNotRunApp();
                    // The named automation's parameter definitions extend the parameters of the
                    // called action.
                    Automation automation = getAutomationFromParameters();
                    if (automation != null)
                    {
                        map = automation.getParameterMap();
                    }
                    break;
            }
        }
        catch (ClientException | RemoteRestException e)
        {
            // Ignore error messages here and resume processing. An exception here does 
            // not prevent us from getting the base map of the called action.
            if (getVerbose())
            {
                getOut().println("Warning. Unexpected exception in automation processing. " + e.getMessage());
            }
        }

        return map;
    }
 
    
    /**
     * Get the automation from the parameters.
     * 
     * @return The new or existing automation object corresponding to the parameters.
     * @throws ClientException Error getting the automation
     * @throws RemoteRestException Error getting the automation
     */
    protected Automation getAutomationFromParameters() throws ClientException, RemoteRestException
    {
        // Shared by runAutomation and the dynamic parameter map, so both resolve the same
        // automation from directory and name.
        return getAutomationHelper().getAutomationInternal(getDirectoryParameter("@default"), getString(Parameter.NAME));       
    }

  
    /**
     * Handle a request specific to this client.
     * 
     * @param action    The action to process.
     * 
     * @return  Any text returned by the action. Null if the action is not handled here. 
     */
    public String handleRequest(String action) throws ClientException, RemoteRestException
    {
         // Unknown or null names return null here so handleActionRequest can try its own actions.
         Action actionType = Action.toAction(action);
        if (actionType == null)
        {
            return null;
        }
 
        switch (actionType)
        {
            case HELP:
                return getClientHelp();
                
            case GETREPLACEMENTVARIABLELIST:
                return getRunHelper().getReplacementVariableList(getRegexPattern());

            case SETREPLACEMENTVARIABLES:
                preSetReplacementVariables();

                // Replace only when value or regex came from the user; default values for those
                // parameters do not trigger it.
                boolean replace = getParseHelper().getJsapResult().userSpecified(Parameter.VALUE) ||
                    getParseHelper().getJsapResult().userSpecified(Parameter.REGEX);
                return getRunHelper().setReplacementVariables(replace, 
                    getString(Parameter.VALUE), getRegexPattern(), getFileParameter(), getString(Parameter.ENCODING));
            
            case GETCLIENTINFO:
                // The second argument is true for every output type except JSON.
                return getInfoHelper().getClientInfo(getInt(Parameter.OUTPUTFORMAT),
                    getOutputType() != Constants.OUTPUT_TYPE.JSON, true,
                    getLimitParameter(), getRegexPatternSafe());
                
            case PROVIDEFEEDBACK:
                return base.getAnalyticsHelper().addFeedbackEvent(KeenStream.feedback, 
                    getRequiredString(Parameter.COMMENT));

            case RUN:
                runFromSetUp(false);
                return getRunHelper().run(getFileParameter(), 
                    getFlag(Parameter.CONTINUE), getFlag(Parameter.QUIET), getFlag(Parameter.SIMULATE));

            case RUNIF:
                verifyRequired(Parameter.INPUT, Parameter.FILE);
                
                // Checked before runFromSetUp, so a missing regex fails before any set-up work.
                if (!getFlag(Parameter.REGEX))
                {
                    throw new ParameterClientException(getText(I18n.error_parameter_required_blank_ok, Parameter.REGEX));
                }
                
                runFromSetUp(false);
                return getRunHelper().runIf(getString(Parameter.VALUE), getRegexPattern(), 
                    getFileParameter(), getFlag(Parameter.CONTINUE), getFlag(Parameter.QUIET), getFlag(Parameter.SIMULATE));
            
            case RUNFROMSQL:
                // This action doesn't get exposed in run client
                if (!getSettings().isRunAppConfluence())
                {
                    verifyNotRunApp();
                }
                
                runFromSetUp(false);
                
                // The legacy path is chosen by the legacy option or a file value of "+"; it skips
                // the sql checks below.
                if (hasOption(Options.LEGACY) || "+".equals(getString(Parameter.FILE)))
                {
                    runFromSetUp(false);
                    
                    verifyInputParameterUsage(); 
                    return getRunHelper().runFromSqlLegacy(getDatabaseParameters(), 
                        getFlag(Parameter.CONTINUE), getFlag(Parameter.QUIET), getFlag(Parameter.SIMULATE));
                }
                else
                {
                    // Set-up again with required checks; select is accepted only for MondayClient.
                    runFromSetUp();
                    verifyRequired(Parameter.SQL);
                    // Without sql text, common and input are checked as well.
                    if (getStringOrNull(Parameter.SQL) == null)
                    {
                        verifyRequired(Parameter.COMMON, Parameter.INPUT);
                    }
                    
                    return getRunHelper().runFromSql(getDatabaseParameters(),
                        getFlag(Parameter.CONTINUE), getFlag(Parameter.QUIET), getFlag(Parameter.SIMULATE));   
                }

            case RUNFROMCSV:
                runFromSetUp(false);
                
                // Verify that input only used if setReplacementVariables is in options 
                verifyInputParameterUsage(); 
                
                return getRunHelper().runFromCsv(getFlag(Parameter.CONTINUE), 
                    getFlag(Parameter.QUIET), getFlag(Parameter.SIMULATE));
            
            case RUNFROMJSON:
                String data = getString(Parameter.DATA);
                // The required parameters differ by whether data holds a non-blank value.
                if (StringUtils.isBlank(data))
                {
                    // Looking for list if data not available. 
                    verifyRequired(Parameter.DATA, Parameter.FILE);
                    verifyRequired(Parameter.COMMON, Parameter.INPUT);
                }
                else
                {
                    verifyRequired(Parameter.COMMON, Parameter.INPUT, Parameter.FILE);
                }
               
                runFromSetUp();
                return getRunHelper().runFromJson(getStringOrNull(Parameter.DATA),
                    getStringOrNull(Parameter.LIST), getStringOrNull(Parameter.LIST2), getFileParameter(),
                    getFlag(Parameter.CONTINUE), getFlag(Parameter.QUIET), getFlag(Parameter.SIMULATE));            
            
            case RUNFROMLIST:
                runFromSetUp();
                 return getRunHelper().runFromList(getRequiredString(Parameter.LIST), 
                     getString(Parameter.LIST2), getFileParameter(), getFlag(Parameter.CONTINUE), 
                     getFlag(Parameter.QUIET), getFlag(Parameter.SIMULATE));
                    
            case RUNFROMPROPERTYFILE:
                runFromSetUp();
                return getRunHelper().runFromPropertyFile(getRequiredPropertyFileParameter(),
                    getFileParameter(),  getFlag(Parameter.CONTINUE), getFlag(Parameter.QUIET), getFlag(Parameter.SIMULATE));

            case RENDERREQUEST:
                verifyNotRunApp();

                // Workaround is to use webRequest from the web client.  
                if (!(this instanceof DefaultRemoteClient))
                {
                    throw new ClientException("Action not available from this client. " + 
                        "Recommend using the webRequest action from the web client instead.");
                }
                
                verifyRequiredForRenderRequest();
                
                String url = getString(Parameter.URL);
                    
                // Remove duplicate type parameter usage. 
                String contentTypeDuplicate = getFlag(Parameter.CONTENTTYPE) ? 
                    null : getString("type");
                    
                if (StringUtils.isBlank(contentTypeDuplicate))
                {
                    contentTypeDuplicate = getString(Parameter.CONTENTTYPE);
                }
                
                return renderRequest(url, getStringOrNull(Parameter.DATA), CliUtils.getRequestType(
                    getString(Parameter.REQUESTTYPE)), contentTypeDuplicate, 
                    getStringOrNull(Parameter.ACCEPTTYPE), getString(Parameter.REQUESTPARAMETERS));
                
            case GETSQLRESULTLIST:
                // This action doesn't get exposed in run client
                
                if (!getSettings().isRunAppConfluence())
                {
                    verifyNotRunApp();
                }
                // Initialize replacement variables before running the query.
                getRunHelper().setReplacementVariables(null, "");

                return getRunHelper().getSqlResultList(getDatabaseParameters(), getLimitParameter());      
            
            case SLEEP:
                return sleep(getStringOrNull(Parameter.VALUE)); 
        }
        
        return null;
    }
    
    
    /**
     * Sleep
     *
     * @param    value  The sleep value in seconds.
     * 
     * @return  status message, or empty if quiet parameter specified
     */
    protected String sleep(String value)
    {
        // Seconds from the value parameter, with 1 passed to getInteger as the default.
        int seconds = CliUtils.getInteger(value, 1);
        // Limit sleep value to two minutes when running as an app. 
        if (seconds > 2 * 60 && getSettings().isRunApp())
        {
            // The cap applies only when running as an app: a value of 300 sleeps 120 seconds there
            // but 300 elsewhere.
            seconds = 2 * 60;
        }
        
        // Multiplying by 1000L keeps milliseconds in a long; 3,000,000 seconds gives 3,000,000,000
        // ms, past the int maximum.
        CliUtils.sleep(seconds * 1000L);
        
        // Quiet gives an empty string, not null, so handleActionRequest still reports the action
        // as handled.
        return getFlag(Parameter.QUIET) ? "" : "Continue after sleeping for " + seconds + " seconds.";
    }


    /**
     * Return the name of this client.
     *
     * @return name of this client
     */
    @Override
    public String getClientName()
    {
        return "cli"; //$NON-NLS-1$
    }

    
    /**
     * Verify required parameters for render request.
     */
    protected void verifyRequiredForRenderRequest() throws ClientException
    {
        verifyRequired(Parameter.URL);
    }
    
    
    /**
     * Verify that the input parameter only specified in certain cases.
     */
    protected void verifyInputParameterUsage() throws ClientException
    {
        // Input is accepted when the user did not give it, with the setreplacementvariables
        // option, or when file is "+".
        if (getParseHelper().getJsapResult().userSpecified(Parameter.INPUT) && 
            !hasOption(Options.SET_REPLACEMENT_VARIABLES) && !getFileParameter().equals("+"))
        {
            throw new ClientException("input parameter is not allowed unless '--options " + 
                "setReplacementVariables' is specified.");
        } 
    }

    
    /**
     * Render request method. Render a REST request and return results without adding the request info.
     * 
     * @param url                   The URL of the request to render.
     * 
     * @param content               The content of the request.
     * 
     * @param type                  The type of request, such as get or post.
     * 
     * @param contentType     The content type of the content.
     * 
     * @param acceptType            The type of response to be returned.
     * 
     * @param requestParameters     Optional request parameters in JSON format, such as replacement variables. 
     * 
     * @return                      The results of the request.
     */
    protected String renderRequest(String url, String content, RequestType type, String contentType, 
            String acceptType, String requestParameters) throws ClientException, RemoteRestException
    {
        // Clients that are not DefaultRemoteClient render through a new SystemClient built from
        // the same base.
        DefaultRemoteClient remoteClient = this instanceof DefaultRemoteClient ? (DefaultRemoteClient)this :
            new SystemClient(getBase()); 
        
        DefaultRequestHelper requestHelper = remoteClient.getRequestHelper(); 
        
        return requestHelper.renderRequest(url, content, type, contentType, acceptType, requestParameters);
    }
    
    
    /**
     * Hook for subclasses to run before replacement variables are set.
     */
    protected void preSetReplacementVariables() throws ClientException, RemoteRestException
    {
    }

    
    /**
     * If true, then append to an existing file.
     * 
     * @return      True if appending to an existing file.
     * @throws ClientException      Exception in processing.
     */
    @Override
    public boolean isExistingFileWithAppend() throws ClientException
    {
        // True only with append set, the header already added and no output type; a named file
        // must also pre-exist and need no clearing.
        boolean result = getFlag(Parameter.APPEND);
        
        if (result)
        {
            result = isRunFromHeaderAlreadyAdded();
            if (result)
            {
                // Read before getFileParameter so that a temp file created by that call shows up
                // as a change.
                boolean doesTempFileExist = getSettings().doesTempFileExist();
                
                String fileString = getFileParameter();
                
                // If the file did not exist but now does then the file will be added as a temp file.
                boolean firstUseOfTempFile = !doesTempFileExist && getSettings().doesTempFileExist();
                
                /*
                 *  First time append created a file => use as an indicator that header not in file.
                 *  Done to avoid a specific parameter for the common use case of starting fresh 
                 *  each time. 
                 */
                if (StringUtils.isNotBlank(fileString)) 
                {
                    File file = FileUtilities.getFile(fileString);
                    result = file.exists() && !firstUseOfTempFile;
                    
                    // Clear the file once before the first append.
                    if (fileNeedsToBeCleared())
                    {
                        // Only an existing file is cleared; a missing one is left untouched.
                        if (result)
                        {
                            FileUtilities.clearFile(file);
                            
                            if (!getFlag(Parameter.QUIET))
                            {
                                getOut().println("File " + CliUtils.quoteString(
                                    file.getAbsolutePath()) + " cleared before first append.");
                            }
                        }
                        // Reset so later appends in the run keep the content; result is false
                        // either way, since a cleared file has no header.
                        resetClearFileBeforeAppend();
                        result = false;
                    }
                }
            }
        }

        // Appending to an existing file only applies when no output type is specified.
        return result && getOutputType() == null;
    }

    
    /**
     * Determine various settings for run from input processing. 
     * The select parameter is only allowed for the Monday client.
     */
    public void runFromSetUp() throws ClientException, RemoteRestException
    {       
        runFromSetUp(true, this instanceof MondayClient);
    }

    
    /**
     * Determine various settings for run from input processing. 
     * Verify that cannot use select option.
     */
    public void runFromSetUp(boolean verifyRequired) throws ClientException, RemoteRestException
    {
        runFromSetUp(verifyRequired, false);
    }
    
    
    /**
     * Determine various settings for run from input processing. 
     * Verify that cannot use select option unless allowed.
     */
    public void runFromSetUp(boolean verifyRequired, boolean allowSelect) throws ClientException, RemoteRestException
    {
        if (!allowSelect && getFlag(Parameter.SELECT))
        {
            throw new ParameterClientException("The select parameter is not available for run actions. " + 
                "An alternative is to use the select parameter on a get...List action and then runFromCsv to process the file.");
        }
        
        if (verifyRequired)
        {
            verifyRequired(Parameter.INPUT, Parameter.COMMON, Parameter.FILE);
        }
        
        // Open the database connection up front when afterSql is requested. 
        if (getFlag(Parameter.AFTERSQL))
        {
            getDatabaseHelper().getConnection();
        }
        
        clearFileBeforeAppend = getFlag(Parameter.CLEARFILEBEFOREAPPEND);
        
        // Combined with OR, so a true existing setting stays true when the flag is absent.
        runFromDbCreateTable = isRunFromDbCreateTable() || getFlag(Parameter.DBCREATETABLE);
        runFromReplace = isRunFromReplace() || getFlag(Parameter.REPLACE);    
        
        // Initialize replacement variables
        getRunHelper().setReplacementVariables(null, null);
    }
}
