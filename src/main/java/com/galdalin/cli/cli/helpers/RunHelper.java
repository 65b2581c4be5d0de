/*
 * Runs batches of command-line actions whose text comes from a script file or standard input, SQL
 * query rows, CSV records, JSON paths, comma lists or property files, and manages the
 * replacement-variable map those actions share. Each source is turned into action lines or list
 * entries, which are expanded with replacement variables, environment variables and client
 * substitutions, then run one at a time through doSingleRunLine2 and processRunLine or handed to
 * RunTrackingHelper. Results are counted in a TrackingCounts so a failure can stop the batch
 * unless continueOnError is set. The client's replace map is shared state: conditions, SQL rows,
 * CSV records and exit codes write into it, and the list and SQL runners save it before a run and
 * restore it afterwards.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.cli.cli.Action;
import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.objects.DatabaseParameters;
import com.galdalin.cli.cli.objects.RunFromListEntity;
import com.galdalin.cli.cli.objects.RunFromSqlEntity;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.ActionManager;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.JsonFlattener;
import com.galdalin.common.cli.LineFeeder;
import com.galdalin.common.cli.Origin;
import com.galdalin.common.cli.helpers.CsvHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsapUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Helpers for running commands from text file, SQL, CSV, JSON, and lists.
 */
public class RunHelper
    extends Helper
{
    /**
     * Names of the replacement variables that hold the current position in the first and second
     * list; applyReplaceMap replaces these two before any other variable.
     */
    public static final String  VARIABLE_INDEX = "index";
    public static final String  VARIABLE_INDEX2 = "index2";

    /**
     * Constructor
     */
    public RunHelper(AbstractClient client)
    {
        super(client);
    }

    /**
     * Get the replacement variables list.
     */
    public String getReplacementVariableList(Pattern pattern)
        throws ClientException, RemoteRestException
    {
        // Builds a two-column CSV with a quoted Name,Value header row and one row per variable, in
        // the sorted order produced by getReplaceMap.
        StringBuilder  sb = new StringBuilder();
        sb.append("\"Name\",\"Value\"");
        sb.append("\n");
        Map<String,String>  map = getReplaceMap(pattern);
        for (Map.Entry<String,String> entry : map.entrySet())
        {
            CliUtils.appendDoubleQuoteStringWithComma(sb, entry.getKey());
            // The value is expanded against the client's full replace map, so a variable whose
            // value mentions other variables is listed with those variables already resolved.
            CliUtils.appendDoubleQuoteString(sb, applyReplaceMap(entry.getValue(), client.getReplaceMap()));
            sb.append("\n");
        }

        String  message;
        message = client.getText(I18n.completion_variables_list, map.size());
        // The boolean tells standardFinishNew whether any variable was listed.
        return client.standardFinishNew(message, map.size() > 0, sb);
    }

    /**
     * Get the replace map, sorted and filtered by pattern.
     */
    public Map<String,String> getReplaceMap(Pattern pattern)
    {
        Map<String,String>  map;
        // With no pattern every variable is returned; either way the result is a new TreeMap, so
        // keys come out in natural string order (upper case before lower case) and changes to it
        // do not reach the client's map.
        if (pattern == null)
        {
            map = new TreeMap<String,String>(client.getReplaceMap());
        }
        else
        {
            map = new TreeMap<String,String>();
            for (Map.Entry<String,String> entry : client.getReplaceMap().entrySet())
            {
                // The pattern must match the whole variable name, not just part of it, because
                // matches() is used rather than find().
                if (pattern.matcher(entry.getKey()).matches())
                {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return map;
    }

    /**
     * Set the replacement variables from name value pairs. If a condition is provided, the value
     * must match or not match the condition.
     */
    public String setReplacementVariables(boolean hasCondition, String condition, Pattern pattern, String file, String encoding)
        throws ClientException, RemoteRestException
    {
        if (hasCondition)
        {
            // The second pass resolves any substitution text produced by the first, so a condition
            // can name a substitution whose result is itself a substitution.
            condition = client.substitutionReplace(condition);
            condition = client.substitutionReplace(condition);
        }
        
        String  message;
        // Suffix for the status message; a null pattern means the condition passes only when its
        // value is blank, as decided in verifyCondition.
        String  pat = pattern == null ? " matching an empty string." : " with pattern " + CliUtils.quoteString(pattern.toString()) + ".";
        if (hasCondition && !verifyCondition(condition, pattern))
        {
            message = "Condition not met for setting variables. Condition evaluated for value " + CliUtils.quoteString(condition) + pat;
        }
        else
        {
            // The "condition met" notice is printed rather than returned, because the returned
            // message is replaced by the result of setting the variables.
            if (hasCondition && !client.getQuiet())
            {
                message = "Condition met for setting variables. Condition evaluated for value " + CliUtils.quoteString(condition) + pat;
                client.getOut().println(message);
            }

            message = setReplacementVariables(file, encoding);
        }

        return message;
    }
    
    /**
     * Set the replacement variables from name value pairs.
     */
    public String setReplacementVariables(String file, String encoding)
        throws ClientException, RemoteRestException
    {
        // Name/value pairs come from the field parameters on the command line; each name must pass
        // the identifier rule below before it is stored.
        Map<String,String> params = client.convertFieldParameters("", false);

        // With clearvariables the client map is reset before anything is set, so only the
        // variables from this call remain.
        if (client.hasOption("clearvariables"))
        {
            client.setReplaceMap(null);
        }

        Map<String,String>  map = client.getReplaceMap();
        // Starts at minus the current size and has the final size added at the end, leaving the
        // number of names that were new; for example 3 existing variables, 2 set of which 1
        // already existed, gives 4 minus 3 = 1 new entry.
        int     totalBefore = 0 - map.size();
        int     totalSet = params.size();
        // A name must start with a letter or underbar and continue with letters, digits or
        // underbars, in either case; "_a1" passes, "1a" and "a-b" throw.
        Pattern p = Pattern.compile("[_a-z][_a-z0-9]*", Pattern.CASE_INSENSITIVE);

        for (Map.Entry<String,String> entry : params.entrySet())
        {
            if (!p.matcher(entry.getKey()).matches())
            {
                throw new ClientException("Invalid replacement variable name " + CliUtils.quoteString(entry.getKey()) + ". Names must contain letters (a-z, A-Z), numbers (0-9), or underbar and not start with a number.");
            }

            // A value of "@file" (any case) puts the whole content of the given file into that
            // variable, read with the client's default encoding rather than the encoding argument.
            if (StringUtils.isNotBlank(file) && "@file".equalsIgnoreCase(entry.getValue()))
            {
                map.put(entry.getKey(), client.getFileAsString(FileUtilities.getFile(file), client.getEncodingParameterWithDefault()));
                // Clearing the file name keeps the same file from also being loaded as a property
                // file below, and makes only the first "@file" entry read it; later ones store the
                // literal text.
                file = null;
            }
            else
            {
                // Other values are expanded against the map being built, then given client
                // substitutions, so a variable set earlier in the same call can be referenced.
                map.put(entry.getKey(), client.substitutionReplace(applyReplaceMap(entry.getValue(), map)));
            }
        }

        if (StringUtils.isNotBlank(file))
        {
            // Every string key and value pair from the property file becomes a variable; these
            // names are not checked against the identifier rule, only substitutions are applied,
            // and each one adds to the count of variables set.
            Properties  props = FileUtilities.getProperties(file, encoding);
            for (Map.Entry<Object,Object> entry : props.entrySet())
            {
                if ((entry.getKey() instanceof String) &&
                        (entry.getValue() instanceof String))
                {
                    map.put((String)entry.getKey(), client.substitutionReplace((String)entry.getValue()));
                    totalSet++;
                }
            }
        }

        totalBefore += map.size();

        return totalSet + " replacement variables set. " + totalBefore + " entries were new.";
    }

    /**
     * Run actions if the condition is met, based on replaceMap
     */
    public String runIf(String condition, Pattern pattern, String file, boolean continueOnError, boolean quiet, boolean simulate)
        throws ClientException, RemoteRestException
    {
        // Substitutions are applied twice so that text produced by the first pass is also resolved
        // before the condition is tested.
        condition = client.substitutionReplace(condition);
        condition = client.substitutionReplace(condition);
        
        String  message;
        String  pat = pattern == null ? " matching an empty string." : " with pattern " + CliUtils.quoteString(pattern.toString()) + ".";
        if (verifyCondition(condition, pattern))
        {
            // The "condition met" notice goes straight to output because the returned message is
            // replaced by the result of running the file.
            if (!quiet)
            {
                message = "Condition met for running actions. Condition evaluated for value " + CliUtils.quoteString(condition) + pat;
                client.getOut().println(message);
            }

            message = run(file, continueOnError, quiet, simulate);
        }
        else
        {
            message = "Condition not met for running actions. Condition evaluated for value " + CliUtils.quoteString(condition) + pat;
        }

        return message;
    }

    /**
     * Verify the condition by matching the value provided by condition against the pattern.
     */
    public boolean verifyCondition(String condition, Pattern pattern)
    {
        // exact chooses whole-string matching over searching for a match anywhere, and negative
        // reverses the outcome.
        boolean  exact = client.hasOption("exact");
        boolean  negative = client.hasOption("negative");
        boolean  result;
        
        if (pattern == null)
        {
            result = StringUtils.isBlank(condition);
            // An exclusive-or of blank and negative: a blank value with no negative option gives
            // true, and a non-blank value with the negative option also gives true.
            result = result && !negative || !result && negative;
        }
        else
        {
            Matcher m = pattern.matcher(condition);
            // For example pattern "ab" against value "xaby" is found when exact is off but does
            // not match when exact is on.
            boolean  found = exact && m.matches() || !exact && m.find();
            result = found && !negative || !found && negative;
            if (client.getDebug())
            {
                client.getOut().println("Condition value " + CliUtils.quoteString(condition) +
                        (found ? exact ? " matches" : " found" : exact ? " does not match" : " not found") +
                        " for condition pattern " + CliUtils.quoteString(pattern.toString()) + "." +
                        (client.hasOption("literal") ? " Literal condition." : "") +
                        (negative ? " Reverse condition." : "") +
                        (result ? " Continue." : " Do not continue."));
                if (m.groupCount() > 0)
                {
                    client.getOut().println("Matcher group count: " + m.groupCount());
                }
            }

            // On a match each capturing group is stored in the shared replace map as pattern_1,
            // pattern_2 and so on, so the actions that follow can use the captured text; this
            // happens even when the negative option makes the result false.
            if (found)
            {
                for (int index = 1; index <= m.groupCount(); index++)
                {
                    client.getReplaceMap().put("pattern_" + index, m.group(index));
                }
            }
        }

        return result;
    }
    
    /**
     * Run actions from file
     */
    public String run(String file, boolean continueOnError, boolean quiet, boolean simulate)
        throws ClientException, RemoteRestException
    {
        String              message = "";

        // Input can come from the input parameter or an input array already set on the client;
        // file must not be null, and "-" counts as no file.
        boolean hasInput = client.getParseHelper().getJsapResult().userSpecified("input") ||
                client.getInputArray() != null;
        boolean hasFile = !file.equals("") && !file.equals("-");

        if (hasFile || hasInput)
        {
            // With input but no usable file name, the name "+" is passed to LineFeeder along with
            // the client's input array.
            if (!hasFile)
            {
                file = "+";
            }
            LineFeeder  lineFeeder =
                    new LineFeeder(client,
                            file,
                            client.getInputArray(),
                            client.getEncodingParameterWithDefault());
            // The line feeder is always closed, even when initialization or a run fails.
            try
            {
                lineFeeder.initialize();
                RunTrackingHelper   runTrackingHelper =
                        new RunTrackingHelper(client);
                runTrackingHelper.setFileMessage(lineFeeder.getFileMessage());
                message = runTrackingHelper.run(lineFeeder);
            }
            finally
            {
                lineFeeder.close();
            }
        }
        else
        {
        	// Fallback when there is neither a file nor input: action lines are read byte by byte
        	// from the client's input stream until it ends.
        	TrackingCounts  tracking = new TrackingCounts();

        	// Bytes are collected in this 1024-byte buffer and turned into text with the platform
        	// default charset each time it fills, and again at the end of each physical line.
        	byte[]  buffer = new byte[1024];

    		try
    		{
    			int		inValue = 0;
    			
    			// The outer loop handles one logical line per pass and ends once a read returns
    			// -1.
    			while (inValue >= 0)
    			{
    				StringBuilder	sb = new StringBuilder();
    				boolean	cont = true;
    				// A physical line ends at a line feed, a carriage return or the end of input;
    				// a logical line goes on while the text so far ends with a backslash or is
    				// still empty, so blank lines and the second half of a CR LF pair never form a
    				// line of their own.
    				while (cont && inValue != -1)
    				{
    					int	i = 0;
    					while ((inValue = client.getIn().read()) != -1 && inValue != '\n' && inValue != '\r')
    					{
    						buffer[i] = (byte)(inValue & 0xFF);
    						i++;
    						if (i >= buffer.length)
    						{
    							sb.append(new String(buffer, 0, i, Charset.defaultCharset()));
    							i = 0;
    						}
    					}
    					if (i > 0)
    					{
    						sb.append(new String(buffer, 0, i, Charset.defaultCharset()));
    					}

    					if (sb.length() > 0)
    					{
    						// A trailing backslash is dropped and the next physical line is
    						// appended directly, so "run a \" followed by "b" becomes "run a b".
    						cont = sb.charAt(sb.length() - 1) == '\\';
    						if (cont)
    						{
    							sb.deleteCharAt(sb.length() - 1);
    						}
    					}
    				}

    				if (sb.length() > 0)
    				{
    					List<String>  lines = new ArrayList<String>();
    					CliUtils.addLinesToListRespectingMultiline(sb.toString().trim(), lines);
    				
    					for (String line : lines)
    					{
    						// Each line gets find/replace processing before the check for comment
    						// and blank lines, then the common parameters are added before it
    						// runs.
    						line = findReplace(line);
	    					if (isActionLine(line, quiet))
	    					{
	    						line = client.updateLineWithCommon(line);
	    		            	ExitResult	result = doSingleRunLine2(tracking, line, quiet, simulate);;
	    		            	// A failure without continueOnError, or an action asking to
	    		            	// return, leaves the loop over the current lines.
	    		            	if ((!result.isSuccess() && !continueOnError) ||
	    		            			result.wasReturnRequested())
	    		            	{
	    		            		break;
	    		            	}
	    					}
    					}
    				}

    				// Reading of further input stops once any action has been counted as bad,
    				// unless continueOnError is set.
    				if (tracking.hasBad() && !continueOnError)
    				{
    					break;
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			if (client.getDebug())
    			{
    				client.getOut().println("Unexpected exception: " + e);
    			}
    		}
    		
    		message = tracking.getRunActionCompletionMessage(client, message, quiet);
        }
        return message;
    }

    /**
     * If a line seems to represent an action, return true.
     */
    public boolean isActionLine(String line, boolean quiet)
    {
    	return isActionLine(line, quiet, false);
    }

    /**
     * If a line seems to represent an action, return true.
     */
    @Deprecated
    public boolean isActionLine(String line, boolean quiet, boolean blankIsOk)
    {
        // Lines starting with # are comments and an empty line is skipped unless blankIsOk; a
        // skipped line is echoed to output unless quiet, so comments in a script appear in its
        // output.
        boolean result = !line.startsWith("#") &&
                (blankIsOk || !line.equals(""));
        if (!result && !quiet)
        {
        	getOut().println(line);
        }
        return result;
    }
    
    /**
     * Do a single action from a run line.
     */
    public boolean doSingleRunLine(TrackingCounts tracking, String line, boolean quiet, boolean simulate)
    	throws ClientException, RemoteRestException
    {
    	// Reduces the exit result to a continue flag: false when the action failed or asked to
    	// return, which is how the SQL runner knows to stop.
    	ExitResult	exitResult = doSingleRunLine2(tracking, line, quiet, simulate);
    	return exitResult.isSuccess() && !exitResult.wasReturnRequested();
    }
    
    /**
     * Do a single action from a run line and return its exit result.
     */
    public ExitResult doSingleRunLine2(TrackingCounts tracking, String line, boolean quiet, boolean simulate)
    	throws ClientException, RemoteRestException
    {
        // Order matters: replacement variables, then environment variables, then client
        // substitutions, then the run with any retries, then recording exitCode, counting,
        // finalizing the action log and the afterSql step.
        ExitResult  exitResult;
        
        if (getDebug())
        {
            getOut().println("replaceMap: " + client.getReplaceMap());
            getOut().println(PrettyUtils.output(client.getReplaceMap()));
        }

        // Replacement variables are applied before client substitutions; any SQL text after
        // afterSql is left untouched.
        line = applyReplaceMapHandleSkipParameter(line, client.getReplaceMap());
        
        if (client.hasOption("environmentVariables"))
        {
            line = applyEnvironmentVariableReplace(line);
        }
            
        // A line that becomes blank after replacement is an error rather than a no-op, since an
        // action line was expected.
        if (StringUtils.isBlank(line))
        {
            throw new ClientException("Line to run is blank. Check parameters and variable replacements. Add '-v' for more verbose information.");
        }
        
        // Apply the client substitutions
        line = client.substitutionReplace(line).trim();
        // Simulation counts the line as good and only reports the line with sensitive parameters
        // masked; nothing is run and no exit code variable is set.
        if (simulate)
        {
        	tracking.addGood();
        	exitResult = new ExitResult(ExitCode.SUCCESS, "\nSimulate: " +
        	        CliUtils.maskSensitiveParametersInActionString(line));
        }
        else
        {
            if (!quiet)
            {
            	getOut().println("\nRun: " +
                        CliUtils.maskSensitiveParametersInActionString(line));
            }

            exitResult = processRunLine(line);
            if (exitResult.getExitCode() != ExitCode.SUCCESS &&
            		client.hasOption("retry"))
            {
            	// Retries are tried only after a non-success exit code and only while the retry
            	// option is present; for example retry 3 and retrySleep 2 allow up to four runs
            	// with a two-second pause before each retry.
            	int		retry  = CliUtils.getInteger(client.getOptionValue("retry"), 1);
            	String	regex = client.getOptionValue("retryRegex");
            	Pattern	pattern = StringUtils.isBlank(regex) ? null : Pattern.compile(regex);
            	for (int i = 0; i < retry; i++)
            	{
            		// With retryRegex set, retrying goes on only while the whole exit message
            		// matches the expression; any other message stops the attempts at once.
            		if (pattern != null && !pattern.matcher(exitResult.getMessage()).matches())
            		{
            			if (pattern != null && !quiet)
            			{
            				getOut().println("Retry attempts stopped as there was no match on exit message: " + exitResult.getMessage());
            			}
            			break;
            		}

            		int	sleep = CliUtils.getInteger(client.getOptionValue("retrySleep"), 1);
                	// The sleep is given in seconds and multiplied by a long 1000 to get
                	// milliseconds, so large values do not overflow an int.
                	CliUtils.sleep(sleep * 1000L);

                	if (!quiet)
                	{
                		getOut().println("\nRetry: " +
                				CliUtils.maskSensitiveParametersInActionString(line));
                	}
                	exitResult = processRunLine(line);
                	if (exitResult.isSuccess())
                	{
                		break;
                	}
            	}
            }
            if (exitResult.getExitCode() != null)
            {
            	// The numeric exit code of the last attempt is stored as the exitCode variable so
            	// later lines can test or use it.
            	client.getReplaceMap().put("exitCode",
            			Integer.toString(exitResult.getExitCode().value()));
            }
        	if (exitResult.isSuccess())
        	{
        		tracking.addGood();
        	}
        	else if (client.hasOption("ignoreErrors"))
        	{
        		// With ignoreErrors a failure is turned into success and counted as other, so it
        		// neither stops the batch nor counts as bad.
        		exitResult.setExitCode(ExitCode.SUCCESS);
        		tracking.addOther();
        	}
        	else
        	{
        		tracking.addBad();
        	}
        }
        
        // If we are logging, finalize the action log entry
        if (client.getBase().getActionLog() != null)
        {
            client.getBase().getActionLog().finalize(exitResult, null, null, Instant.now().toString(), null, null);
        }

        // Only handle with afterSql when it was a successful action
        if (exitResult.isSuccess())
        {
           exitResult.setMessage(client.handleAfterSql(exitResult.getMessage()));
        }
        
        // Runs for every line, successful or not, after the afterSql step has had a chance to
        // rewrite the message.
        client.getBase().getSettings().sendExitResultMessage(exitResult);
        
        return exitResult;
    }

    /**
     * Apply replacements to the line, where the replacements come from the replace map.
     */
    public String applyReplaceMap(String line, Map<String,String> map)
    {
        // Nothing is done unless the line contains the special marker; a null line is returned as
        // null.
        if (line != null && line.indexOf(client.getSpecialAt()) >= 0)
        {
            // index and index2 are replaced before the general loop so they take effect even when
            // a value in the map contains their tokens.
            if (map.containsKey(VARIABLE_INDEX))
            {
                line = StringUtils.replace(
                        line,
                        client.getSpecialAt() + VARIABLE_INDEX + client.getSpecialAt(),
                        map.get(VARIABLE_INDEX));
            }
            if (map.containsKey(VARIABLE_INDEX2))
            {
                line = StringUtils.replace(
                        line,
                        client.getSpecialAt() + VARIABLE_INDEX2 + client.getSpecialAt(),
                        map.get(VARIABLE_INDEX2));
            }

            // Each key is replaced as marker, key, marker; keys are processed in the map's
            // iteration order, and a null value leaves its token unchanged because
            // StringUtils.replace returns the text as is when the replacement is null.
            for (String find : map.keySet())
            {
                line = StringUtils.replace(
                        line,
                        client.getSpecialAt() + find + client.getSpecialAt(),
                        map.get(find));
            }

            // Replace the server information
            if (client instanceof DefaultRemoteClient)
            {
                line = StringUtils.replace(
                        line,
                        client.getSpecialAt() + "server" + client.getSpecialAt(),
                        ((DefaultRemoteClient)client).getServer());
            }

            // Replace the run date
            try
            {
                line = StringUtils.replace(line,
                        client.getSpecialAt() + "runDate" + client.getSpecialAt(),
                        client.getDateFormatHelper().getCalendarAsString(client.getRunDate()));
            }
            catch (ClientException e)
            {
                // Ignore
            }
        }
        return line;
    }

    /**
     * Apply replacements to the line when it may contain SQL statements, where the replacements come from the replace map.
     */
    public String applyReplaceMapHandleSkipParameter(String line, Map<String,String> map)
    {
        // The line must not be null; without "afterSql " the whole line is replaced normally.
        int index = line.indexOf("afterSql ");
        
        return index < 0 ? applyReplaceMap(line, map) : applyReplaceMapSkipParameter(index, line, map);
    }
    
    /**
     * Apply replacements to the line when it may contain SQL statements, where the replacements come from the replace map.
     */
    public String applyReplaceMapSkipParameter(int index, String line, Map<String,String> map)
    {
        int			end = line.length();
        // The SQL part is taken to end where a later parameter starts: a space, two dashes and at
        // least five letters or digits, so short dash runs inside the SQL are not taken as its
        // end.
        String 		regex = " --[a-zA-Z0-9]{5,}"; // Regular expression for other parameters that follow the SQL string
        Matcher 	matcher = Pattern.compile(regex).matcher(line.substring(index + 1));

        // With no following parameter the SQL part runs to the end of the line and nothing after
        // afterSql is replaced.
        if (matcher.find())
        {
            end = index + matcher.start();
        }
        
        StringBuilder		sb = new StringBuilder();
        // Text before afterSql and after the SQL part is replaced; the part from afterSql through
        // the SQL is copied unchanged so variable-like text in the SQL is kept.
        sb.append(applyReplaceMap(line.substring(0, index), map));
        sb.append(line.substring(index, end));
        sb.append(applyReplaceMap(line.substring(end), map));
         
        return sb.toString();
    }
    
    /**
     * Apply replacements from any environment variables representing unix format substitutions.
     * e.g. ${VAR_NAME}.
     */
    protected String applyEnvironmentVariableReplace(String line)
    {
        // e.g. ${VAR_NAME}
        String  nameRegex = "(\\$\\{([a-zA-Z_]+[a-zA-Z0-9_]*)\\})";
        // The matcher scans the original line, so a value that contains ${...} is not expanded
        // again; every occurrence of a matched token is replaced at once.
        Matcher matcher = Pattern.compile(nameRegex).matcher(line);
        while (matcher.find())
        {
            String value = System.getenv(matcher.group(2));
            // An unset environment variable leaves its ${NAME} token in the line.
            if (value != null)
            {
                line = line.replace(matcher.group(1), value);
            }
        }
        
        return line;
    }
    
    /**
     * Process the run line that represents an action.
     */
    public ExitResult processRunLine(String line)
    	throws ClientException, RemoteRestException
    {
        // The action manager is built from the line, marked as coming from a script and linked to
        // this client as its parent, which lets nested actions such as getPreviousRunFileDirectory
        // walk back to this run.
        ActionManager actionManager = new ActionManager(client.getBase(), line);
        actionManager.setOrigin(Origin.script);
        actionManager.setParentClient(client);
        
        actionManager.initialize();
        
        // Continue only when no exit code was set yet
        if (actionManager.getExitCode() == null)
        {
            actionManager.determineClient();
            if (actionManager.getExitCode() == null)
            {
                actionManager.runActionWithClient();
            }
        }
        
        return actionManager.getExitResult();
    }

    /**
     * Get the directory of any previous RUN or RUNFROMLIST action.
     */
    public String getPreviousRunFileDirectory()
    	throws ClientException
    {
        // Walk the parent clients looking for a RUN or RUNFROMLIST action that
        // specified an existing file. Use the first one found.
        AbstractClient  client = this.client.getParentClient();
        String          fileName;
        while (client != null)
        {
        	String	action = client.getString("action");
        	// Only RUN and RUNFROMLIST ancestors count; an ancestor whose file does not exist is
        	// passed over and the search continues upward.
        	if (action.equalsIgnoreCase(Action.RUN.toString()) ||
        		action.equalsIgnoreCase(Action.RUNFROMLIST.toString()))
        	{
        		fileName = client.getFileParameter();
	            if (StringUtils.isNotBlank(fileName))
	            {
	                File    file = FileUtilities.getFile(fileName);
	                if (file.exists())
	                {
	                    return file.getParent();
	                }
	            }
        	}

            client = client.getParentClient();
        }

        // Null when no ancestor ran from an existing file.
        return null;
    }

    /**
     * Get the SQL result list.
     */
    public String getSqlResultList(DatabaseParameters databaseParameters, int rowMax)
        throws ClientException, RemoteRestException
    {
        StringBuilder   sb = new StringBuilder();
        int             totalRows = 0;

        String          sql = databaseParameters.getSql();

        // The connection and statement are closed by try-with-resources whether or not the query
        // succeeds.
        try (Connection connection = client.getDatabaseHelper().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql))
        {
            boolean first = true;
            // Statements that return no result set produce an empty list with a zero row count.
            if (preparedStatement.execute())
            {
                try (ResultSet rs = preparedStatement.getResultSet())
                {
                    while (rs.next())
                    {
                        totalRows++;
                        int columnCount = rs.getMetaData().getColumnCount();
                        // Both maps are rebuilt for every row; column labels can be renamed or
                        // dropped through field properties and values changed through value
                        // properties before the transform runs.
                        Map<Integer,String> columnMap = new LinkedHashMap<Integer,String>();
                        Map<String,String>  fieldValueMap = new LinkedHashMap<String,String>();

                        for (int i = 0; i < columnCount; i++)
                        {
                            // Get the element value corresponding to the column index
                            updateColumnMapForElement(columnMap,
                                    i,
                                    rs.getMetaData().getColumnLabel(i + 1));

                            updateFieldValueMap(fieldValueMap,
                                    columnMap.get(i),
                                    rs.getString(i + 1));
                        }
                        fieldValueMap = client.fieldValueMapTransform(fieldValueMap);
                        // The header row is written from the first row's transformed field names,
                        // so later rows are assumed to give the same fields in the same order.
                        if (first)
                        {
                            first = false;
                            for (Map.Entry<String,String> entry : fieldValueMap.entrySet())
                            {
                                CliUtils.appendDoubleQuoteStringWithComma(sb, entry.getKey());
                            }
                            // Drops the final separator left by the last appended field, then ends
                            // the CSV line.
                            sb.setLength(sb.length() - 1);
                            sb.append('\n');
                        }

                        for (Map.Entry<String,String> entry : fieldValueMap.entrySet())
                        {
                            CliUtils.appendDoubleQuoteStringWithComma(sb, entry.getValue());
                        }
                        sb.setLength(sb.length() - 1);
                        sb.append('\n');
                        
                        // The loop stops once rowMax rows have been written; a rowMax of zero or
                        // less is never reached, so all rows are read.
                        if (totalRows == rowMax)
                        {
                            break;
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            // Hints about the failing SQL are printed before the error is raised as a
            // ClientException.
            printSqlProblemDeterminationMessage(sql, e);
            
            throw new ClientException("SQL reported: " + e.toString());
        }

        return client.standardFinishNew(totalRows + " rows in list", sb);
    }
    
    /**
     * Run a list of actions from SQL.
     */
    public String runFromSqlLegacy(DatabaseParameters databaseParameters,
    		boolean continueOnError,
    		boolean quiet,
    		boolean simulate)
        throws ClientException, RemoteRestException
    {
        String              message;
        TrackingCounts tracking = new TrackingCounts();

        // The triple holds the SQL text, any file name still to be used for action lines, and a
        // message describing where the SQL came from.
        Triple<String,String,String> triple = getSqlParameterInfo(databaseParameters);
        String          sql = triple.getLeft();
        String          fileName = triple.getMiddle();
        String          fileMessage = triple.getRight();
        
        // "+" means input lines only; with neither a file nor an input array there are no text
        // lines.
        boolean hasFile = StringUtils.isNotBlank(fileName) && !fileName.equals("+");
        String[]    inputArray = client.getStringArrayOrNull("input");
        List<String> textList = (inputArray == null) && !hasFile ? new ArrayList<String>() :
            LineFeeder.getLineList(client, fileName, inputArray, client.getString("encoding"));
        // A single empty line keeps the per-row loop below running once per row when no text lines
        // were supplied.
        if (textList.isEmpty())
        {
            textList.add("");
        }

        ResultSet           rs = null;

        try (Connection connection = client.getDatabaseHelper().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql))
        {
            // With setreplacementvariables each row's columns become replacement variables and the
            // text lines run unchanged; otherwise each row is turned into the action's parameters.
            boolean setReplacementVariables = client.hasOption("setreplacementvariables");
            
            if (preparedStatement.execute())
            {
                rs = preparedStatement.getResultSet();

                // Run the statements from the RunFrom file for each row in the result set
                outerloop:
                while (rs.next())
                {
                    for (String textLine : textList)
                    {
                        int colCount = rs.getMetaData().getColumnCount();
                        // Some columns may be control information
                        if (colCount <= 0 || (!setReplacementVariables && rs.getString(1) != null && rs.getString(1).startsWith("-")))
                        {
                            textLine = CliUtils.getRowAsString(rs);
                        }
                        else
                        {
                            Map<Integer,String> columnMap = new LinkedHashMap<Integer,String>();
                            Map<String,String>  fieldValueMap = new LinkedHashMap<String,String>();

                            for (int i = 0; i < colCount; i++)
                            {
                                // Get the element value corresponding to the column index
                                updateColumnMapForElement(columnMap,
                                        i,
                                        rs.getMetaData().getColumnLabel(i + 1));

                                updateFieldValueMap(fieldValueMap,
                                        columnMap.get(i),
                                        rs.getString(i + 1));
                            }
                            // Verify the data and apply the value transformation
                            fieldValueMap = client.fieldValueMapTransform(fieldValueMap);

                            if (setReplacementVariables)
                            {
                                setReplacementVariablesFromFieldValueMap(fieldValueMap);
                            }
                            else
                            {
                                // Convert the list of field/value pairs into a list suitable for some client
                                fieldValueMap = client.removeInvalidFields(fieldValueMap);
                                fieldValueMap = client.getParseHelper().handleSwitchParameters(fieldValueMap);

                                if (fieldValueMap.size() > 0)
                                {
                                    // The valid fields become a parameter string that replaces the
                                    // text line, so without setreplacementvariables each text line
                                    // only sets how many times the row runs.
                                    textLine = JsapUtils.jsapParameter(fieldValueMap);
                                }
                                else                
                                {
                                	textLine = "";
                                    if (getVerbose() || !client.getFlag("common"))
                                    {
                                    	getOut().println("Warning. There were no valid parameters resulting from this query.");
                                    }
                                }
                            }
                        }

                        textLine = findReplace(textLine.trim());
                        // Blank lines count as actions when the common flag is set, so the common
                        // parameters alone can form an action.
                        if (isActionLine(textLine, quiet, client.getFlag("common")))
                        {
                            textLine = client.updateLineWithCommon(textLine);
                            
                            if (!doSingleRunLine(tracking, textLine, quiet, simulate) &&
                            		!continueOnError)
                            {
                            	// Leaves both loops, so no further rows are read after a failure
                            	// when continueOnError is off.
                            	break outerloop;
                            }
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            printSqlProblemDeterminationMessage(sql, e);
            
            throw new ClientException("SQL reported: " + e.toString());
        }

        message = tracking.getRunActionCompletionMessage(client, fileMessage, quiet);
        
        return message;
    }

    /**
     * Run a list of actions from SQL.
     */
    public String runFromSql(DatabaseParameters databaseParameters,
    		boolean continueOnError,
    		boolean quiet,
    		boolean simulate)
        throws ClientException, RemoteRestException
    {
        String              message;
        // Get the sql, possibly from a file, via the parameter or later information
        // supplied by standard input.
        Triple<String,String,String> triple = getSqlParameterInfo(databaseParameters);
        // The SQL is read and every row fetched into entities before anything runs, so the
        // connection is closed before the actions start.
        String          sql = triple.getLeft();

        // Prepare the line feeder
        String          fileName = triple.getMiddle();
        boolean hasFile = StringUtils.isNotBlank(fileName) && !fileName.equals("+");
        String[]    inputArray = client.getStringArrayOrNull("input");
        List<String> textList = (inputArray == null) && !hasFile ? new ArrayList<String>() :
            LineFeeder.getLineList(client, fileName, inputArray, client.getString("encoding"));
        if (textList.isEmpty())
        {
            textList.add("");
        }
        
        RunTrackingHelper   runTrackingHelper = new RunTrackingHelper(client, textList);
        // A blank line counts as an action only when no file supplied the text lines.
        runTrackingHelper.setAllowBlankLine(!hasFile);
        List<RunFromSqlEntity> runList = new ArrayList<RunFromSqlEntity>();

        ResultSet           rs = null;

        try (Connection connection = client.getDatabaseHelper().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql))
        {
            if (preparedStatement.execute())
            {
                rs = preparedStatement.getResultSet();

                // Run the statements from the RunFrom file for each row in the result set
                while (rs.next())
                {
                    int colCount = rs.getMetaData().getColumnCount();
                    Map<Integer,String> columnMap = new LinkedHashMap<Integer,String>();
                    Map<String,String>  fieldValueMap = new LinkedHashMap<String,String>();

                    for (int i = 0; i < colCount; i++)
                    {
                        // Get the element value corresponding to the column index
                        updateColumnMapForElement(columnMap,
                                i,
                                rs.getMetaData().getColumnLabel(i + 1));

                        updateFieldValueMap(fieldValueMap,
                                columnMap.get(i),
                                rs.getString(i + 1));
                    }
                    // Verify the data and apply the value transformation
                    fieldValueMap = client.fieldValueMapTransform(fieldValueMap);
                    // Convert the list of field/value pairs into a list suitable for some client
                    String textLine = "";
                    // Only valid, switch-processed fields form the parameter text, while the
                    // entity keeps the full transformed map, so fields that are not parameters can
                    // still reach the actions.
                    Map<String,String>  validFieldValueMap = client.removeInvalidFields(fieldValueMap);
                    validFieldValueMap = client.getParseHelper().handleSwitchParameters(validFieldValueMap);

                    if (validFieldValueMap.size() > 0)
                    {
                        textLine = JsapUtils.jsapParameter(validFieldValueMap);
                    }
                    else
                    {
                    	if (getVerbose() || !client.getFlag("common"))
                    	{
                    		getOut().println("Warning. There were no valid parameters resulting from this query.");
                    	}
                    }
                    // A row with no valid fields still gets an entity with empty parameter text.
                    RunFromSqlEntity    runFromSql = new RunFromSqlEntity(fieldValueMap, textLine);
                    runList.add(runFromSql);
                }
            }
        }
        catch (SQLException e)
        {
            printSqlProblemDeterminationMessage(sql, e);
            
            throw new ClientException("SQL reported: " + e.toString());
        }
        
        // The replace map is saved and restored around the run unless keepreplacementvariables is
        // set or a parallel run covers more than one entry; in that case changes made during the
        // run stay.
        boolean restoreAfter = !client.hasOption("keepreplacementvariables") && (!runTrackingHelper.isParallel() || runList.size() <= 1);
        if (restoreAfter)
        {
            client.setSavedReplaceMap(new HashMap<String,String>(client.getReplaceMap()));
        }
        message = runTrackingHelper.run(runList);
        if (restoreAfter)
        {
            // Restoring puts the map back to the copy taken before the run, so variables set by
            // the rows vanish afterwards.
            client.setReplaceMap(client.getSavedReplaceMap());
        }

        return message;
    }

    /**
     * Print a message to try and help the user with SQL problems.
     */
    protected void printSqlProblemDeterminationMessage(String sql, SQLException e)
    {
        if (getVerbose())
        {
            getOut().println("SQL: " + sql);
        }
        
        // Try and help with issue
        Pattern p = Pattern.compile("(?i)Position: (\\d+)");
        // Looks for a "Position: N" hint in the database message and prints the SQL around that
        // point.
        Matcher m = p.matcher(e.getMessage());
        if (m.find())
        {
            int position = CliUtils.getInteger(m.group(1), -1);
            // The window runs from 20 characters before to 38 after the position, clamped to the
            // SQL; for example position 50 in 100 characters prints characters 30 to 87, and
            // position 70 prints from 50 to the end.
            int begin = position > 20 ? position - 20 : 0;
            int end = sql.length() - 40 < position ? sql.length() : position + 38;
            getOut().println("SQL problem around: " + sql.substring(begin, end));
        }
    }

    /**
     * Get the SQL parameter info as a list of SQL, file name, and file message.
     */
    protected Triple<String,String,String> getSqlParameterInfo(DatabaseParameters databaseParameters)
    	throws ClientException
    {
        // Get the sql, possibly from a file, via the parameter or later information
        // supplied by standard input.
        String          fileName = client.getFileParameter();
        String          fileMessage = "";
        String          sql = databaseParameters.getSql();
        // A SQL parameter of "-" means read the SQL from standard input; a blank one means read it
        // from standard input or the file parameter.
        boolean use_standard_input = sql.equalsIgnoreCase("-");
        if (StringUtils.isBlank(sql) || use_standard_input)
        {
            // The file message is set only for a real file name, not for "", "-" or "+".
            fileMessage = !fileName.equals("") && !fileName.equals("-") && !fileName.equals("+") ?
                "from file: " + new File(fileName).getAbsolutePath() : "";
            if (use_standard_input ||
                    "".equals(fileName))
            {
                StringBuilder   sb = new StringBuilder();
                // Byte order marks for UTF-8, UTF-16 and UTF-32 are skipped; each remaining byte
                // is added as one character.
                try (InputStream bis = new BOMInputStream(client.getIn(),
                        ByteOrderMark.UTF_8,
                        ByteOrderMark.UTF_16LE,
                        ByteOrderMark.UTF_16BE,
                        ByteOrderMark.UTF_32LE,
                        ByteOrderMark.UTF_32BE))
                {
                    int inValue;
                    while ((inValue = bis.read()) != -1)
                    {
                        sb.append((char)inValue);
                    }
                }
                catch (IOException e)
                {
                    throw new ClientException("Error reading from standard input.");
                }
                sql = sb.toString().trim();
                if (getVerbose())
                {
                    getOut().println("SQL: " + sql);
                }
            }
            else
            {
                // Once the file has been read as the SQL text, the file name is cleared so callers
                // do not also read it for action lines.
                sql = client.getFileAsString(fileName, client.getString("encoding"));
                fileName = "";
            }
            // Find/replace is applied only to SQL that was read from standard input or a file, not
            // to SQL given directly.
            sql = findReplace(sql);
        }
        
        return new ImmutableTriple<String,String,String>(sql, fileName, fileMessage);
    }

    /**
     * Run a list of actions from CSV.
     */
    public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate)
        throws ClientException, RemoteRestException
    {
        String          fileName;
        String          fileMessage = "";
        String          message = "";
        TrackingCounts  tracking = new TrackingCounts();

        // Get the csv, possibly from a file, via the parameter or later information
        // supplied by standard input.
        fileName = client.getRequiredFileParameter();
        // The file message is set only for a real file name, not for "", "-" or "+".
        fileMessage = !fileName.equals("") && !fileName.equals("-") && !fileName.equals("+") ?
            "from file: " + FileUtilities.getFile(fileName).getAbsolutePath() : "";

        // Delimiter to use in parsing the csv. A delimiter property overrides the parameter.
        String delimiter = CsvHelper.getDelimiter(client.getOptionValue("delimiter"));
        // A delimiter property takes precedence over the delimiter option.
        if (client.getProperties().containsKey("delimiter"))
        {
            delimiter = client.getProperties().getProperty("delimiter");
        }
        if (delimiter.length() > 1)
        {
            throw new ClientException("Delimiter must only be a single character.");
        }
        // The CSV text is split into single elements; an element ending in a line feed marks the
        // last field of a record.
        List<String>  elementList = 
            CsvUtilities.csvDataAsList(client.getFileAsString(fileName, client.getString("encoding")),
                true,
                delimiter.charAt(0),
                '"',
                '\n');

        Map<Integer,String> columnMap = new LinkedHashMap<Integer,String>();
        Map<String,String>  fieldValueMap = new LinkedHashMap<String,String>();

        // The first line is a special case
        boolean firstLine = true;
        boolean lineHasData = false;
        int     index = 0;
        int     i = 0;

        boolean setReplacementVariables = client.hasOption("setreplacementvariables");
        
        // Action lines come from the input parameter unless the file name is "+"; with none, one
        // empty line means each record runs once as its own action.
        List<String> textList = fileName.equals("+") ? new ArrayList<String>() :
            LineFeeder.getLineList(client, "", client.getStringArray("input"), null);
        if (textList.isEmpty())
        {
            textList.add("");
        }

        // Stops early once any action has been counted as bad, unless continueOnError is set.
        while (i < elementList.size() && (tracking.noBad() || continueOnError))
        {
            String  element = elementList.get(i);
            i++;

            // Determine if we are at the end of a line by looking for a newline on right side of element
            boolean endOfRecord = CliUtils.endsWithChar(element, '\n');
            
            element = element.trim();

            // Nothing special to do for blank line other than to respect indicating start of a new line
            if (getDebug())
            {
                getOut().println("element: " + element + ", headerLine: " + firstLine + ", endOfLine: " + endOfRecord);
            }

            // A blank element that ends a record, for example an empty line, adds nothing but
            // still ends the record below.
            if (!endOfRecord || !element.equals(""))
            {
                if (firstLine)
                {
                    // First line is special case, being the set of field descriptions
                    updateColumnMapForElement(columnMap, index, element);
                }
                else
                {
                    // Lines other than the first line contain values
                    if (index != 0 || !element.startsWith("#"))
                    {
                        String  columnName = columnMap.get(index);
                        // Values in columns the header dropped or never named are not stored.
                        if (columnName != null)
                        {
                            updateFieldValueMap(fieldValueMap, columnName, element);
                        }
                        
                        if (!element.equals(""))
                        {
                            lineHasData = true;
                        }
                    }
                }
            }

            // The column index goes back to zero at each record end, and the header state ends
            // after the first record.
            if (endOfRecord)
            {
                index = 0;
                firstLine = false;
            }
            else
            {
                index++;
            }
            
            // When we reach the end of the line or the last element, perform actions
            if (endOfRecord || i == elementList.size())
            {
                endOfRecord = false;
                // If we got some text, skip blank lines
                if (lineHasData)
                {
                    for (String textLine : textList)
                    {
                        fieldValueMap = client.fieldValueMapTransform(fieldValueMap);
    
                        if (setReplacementVariables)
                        {
                            setReplacementVariablesFromFieldValueMap(fieldValueMap);
                        }
                        else
                        {
                            // Convert the list of field/value pairs into a list suitable for some client
                            fieldValueMap = client.removeInvalidFields(fieldValueMap);
                            
                            fieldValueMap = client.getParseHelper().handleSwitchParameters(fieldValueMap);
                            if (fieldValueMap.size() > 0)
                            {
                                textLine = JsapUtils.jsapParameter(fieldValueMap);
                            }
                            else                
                            {
                                if (getVerbose() || !client.getFlag("common"))
                                {
                                    getOut().println("Warning. There were no valid parameters resulting from this csv file.");
                                }
                            }
                        }
                        
                        textLine = findReplace(textLine.trim());
                        if (isActionLine(textLine, quiet, client.getFlag("common")))
                        {
                            textLine = client.updateLineWithCommon(textLine);
                            // Unlike the SQL runner, failure is not checked here; the bad count
                            // stops the outer loop before the next element instead.
                            doSingleRunLine(tracking, textLine, quiet, simulate);
                        }
                    }
                }
                
                lineHasData = false;
                // The map is cleared so values from one record do not carry into the next.
                fieldValueMap.clear();
            }
        }

        message = tracking.getRunActionCompletionMessage(client, fileMessage, quiet);
        
        return message;
    }
    
    /**
     * Set the replacement variables from the list of name/value pairs.
     */
    protected void setReplacementVariablesFromFieldValueMap(Map<String,String> fieldValueMap)
    {
        for (Map.Entry<String,String> entry : fieldValueMap.entrySet())
        {
            // Spaces are removed from names, so a column "First Name" becomes the variable
            // "FirstName".
            client.getReplaceMap().put(entry.getKey().replace(" ", ""), entry.getValue());
        }
    }

    /**
     * Run a list of actions from JSON.
     */
    public String runFromJson(String entryJsonText,
    		String entryPath,
    		String entryPath2,
    		String file,
    		boolean continueOnError,
    		boolean quiet,
    		boolean simulate)
        throws ClientException, RemoteRestException
    {
    	// With no JSON text the file is read as the JSON and cleared, so it is not used for action
    	// lines too; "-" reads the JSON from standard input.
    	if (entryJsonText == null)
    	{
        	String  fileName = file;
            entryJsonText = client.getFileAsString(fileName, client.getString("encoding"));
            file = null;
    	}
        else if (entryJsonText.equals("-"))
        {
        	entryJsonText = CliUtils.getStandardInput(getIn(), client.getString("encoding"));
        }
    	Object	object = JsonUtils.getJsonObjectOrNullAsObject(entryJsonText);
    	if (object == null)
    	{
    		throw new ClientException("Data provided is not JSON.");
    	}
        // A list entry is required only for a non-empty JSON object or array; an entry path turns
        // this off so an empty path result runs nothing.
        boolean	listRequired =
        		object instanceof JSONObject && ((JSONObject)object).keySet().size() > 0 ||
        		object instanceof JSONArray && ((JSONArray)object).size() > 0;
        
        if (entryPath != null)
        {
        	listRequired = false;
        }
        List<String>    list1 = getListForPath(entryJsonText, entryPath);
        List<String>    list2 = getListForPath(entryJsonText, entryPath2);
        
        // The flattener is given the JSON text and the live replace map and is not kept, so any
        // effect it has is on that map.
        new JsonFlattener(entryJsonText, client.getReplaceMap());
        
        return runFromListInternal(listRequired,
        		list1,
        		list2,
        		file,
                continueOnError,
                quiet,
                simulate,
                "entry",
                "entry2",
                VARIABLE_INDEX);
    }
    
    /**
     * Get the list of values for the path specified.
     */
    protected List<String> getListForPath(String entryJsonText, String entryPath)
    	throws ClientException
    {
        List<String>    list = new ArrayList<String>();
        // A blank path gives an empty list.
        if (StringUtils.isNotBlank(entryPath))
        {
            JsonPath        jsonPath;
            try
            {
                jsonPath = JsonPath.compile(entryPath);
            }
            catch (InvalidPathException e)
            {
                throw new ParameterClientException("Invalid JSON path " + CliUtils.quoteString(entryPath) + " specified. " + e.getMessage());
            }
            Object object;
            try
            {
                object = jsonPath.read(entryJsonText);
            }
            catch (PathNotFoundException e)
            {
                throw new ClientException(e.getMessage());
            }
            // A single string result becomes one entry; any other single value, such as a number
            // or object, gives no entries.
            if (object instanceof String)
            {
                list.add((String)object);
            }
            else if (object instanceof net.minidev.json.JSONArray)
            {
                // JsonPath results come as json-smart types, separate from the json-simple types
                // checked above; only non-null scalar items are kept, converted with toString, and
                // nested objects and arrays are skipped.
                for (Object item : (net.minidev.json.JSONArray)object)
                {
                    if (item != null && !(item instanceof net.minidev.json.JSONObject) && !(item instanceof net.minidev.json.JSONArray))
                    {
                        list.add(item.toString());
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Run the commands from list, where the list is the csv list passed as an argument.
     */
    public String runFromList(String csvList, String csvList2, String file, boolean continueOnError, boolean quiet, boolean simulate)
        throws ClientException, RemoteRestException
    {
        // Any replacements must be made on the list
        List<String>    listList = client.csvStandardSplit(client.substitutionReplace(csvList));
        List<String>    listList2 = client.csvStandardSplit(client.substitutionReplace(csvList2));
        
        return runFromListInternal(true,
        		listList,
        		listList2,
        		file,
                continueOnError,
                quiet,
                simulate,
                "entry",
                "entry2",
                VARIABLE_INDEX);
   }

    /**
     * Run the commands for each key/value pair of a property file.
     */
    public String runFromPropertyFile(String propertyFile, String file, boolean continueOnError, boolean quiet, boolean simulate)
            throws ClientException, RemoteRestException
    {
        Properties  properties = FileUtilities.getProperties(propertyFile, client.getEncodingParameterWithUtf8Default());
        List<String>    listList = new ArrayList<String>();
        List<String>    listList2 = new ArrayList<String>();
        // Keys and values go into two parallel lists, in the order the Properties table yields
        // them, which is not guaranteed to match the file; blank keys are skipped.
        for (Map.Entry<Object,Object> entry : properties.entrySet())
        {
            Object  key = entry.getKey();
            if (key != null && StringUtils.isNotBlank(key.toString()))
            {
                listList.add(entry.getKey().toString());
                listList2.add(entry.getValue() == null ? "" : entry.getValue().toString());
            }
        }
        
        // Key and value are paired by position in the non-serial mode, and no index prefix is
        // passed.
        return runFromListInternal(true,
        		listList,
        		listList2,
        		file,
                continueOnError,
                quiet,
                simulate,
                "propertyKey",
                "propertyValue",
                null);
   }

    /**
     * Run the commands from text lines, where each line is an entry from a replaceable list.
     */
    protected String runFromListInternal(boolean listRequired,
    		List<String> listList,
    		List<String> listList2,
    		String file,
    		boolean continueOnError,
    		boolean quiet,
    		boolean simulate,
    		String variableName,
    		String variableName2,
    		String indexPrefix
    		)
        throws ClientException, RemoteRestException
    {
        boolean hasInput = client.getParseHelper().getJsapResult().userSpecified("input") ||
		        client.getInputArray() != null;
        boolean hasFile = StringUtils.isNotBlank(file);
        // With input but no file, the name "+" is used so the input array supplies the action
        // lines.
        if (!hasFile && hasInput)
        {
        	file = "+";
        	hasFile = true;
        }
        List<String> textList;
        // With "-" all of standard input is read at once and split into lines, with continuation
        // lines joined.
        if (hasFile && file.equals("-"))
        {
            textList = CliUtils.getLineListHandleContinuation(client.getFileAsString(file, client.getEncodingParameterWithDefault()));
        }
        else
        {
            textList = hasFile ? 
                LineFeeder.getLineList(client, file,
        				client.getInputArray(),
        				client.getEncodingParameterWithDefault()) : new ArrayList<String>();
        	    				
        }
        // One empty line makes each entry run once when there are no action lines.
        if (textList.isEmpty())
        {
            textList.add("");
        }
        
        RunTrackingHelper   runTrackingHelper = new RunTrackingHelper(client, textList);
        runTrackingHelper.setAllowBlankLine(!hasFile);
        
        // Serial mode pairs each entry with every entry2; otherwise entries are paired by
        // position.
        boolean serial = client.hasOptionWithValue("listProcessing", "serial");
        boolean zeroLength2 = listList2.isEmpty();
        boolean fieldList = listList.isEmpty() && zeroLength2;
        // With both lists empty and a list required, a single blank entry is added so the action
        // lines still run once, and no index is set for it.
        if (fieldList && listRequired)
        {
        	listList.add("");
        }
        List<RunFromListEntity> runList = new ArrayList<RunFromListEntity>();
        // Outer loop over entry, inner loop over entry2 (only when in serial mode).
        // Move to the next entry when at the end of the entry2 list. Otherwise
        // j = i and the inner loop runs exactly once.
        for (int i = 0; i < listList.size(); i++)
        {
        	// For example entries [a,b] and entry2 [x,y,z]: by position gives (a,x),(b,y); serial
        	// gives (a,x),(a,y),(a,z),(b,x),(b,y),(b,z). An entry2 missing at position j becomes
        	// "".
        	int		start = serial ? 0 : i;
        	for (int j = start; ; j++)
        	{
	            RunFromListEntity   runEntry =
	            		new RunFromListEntity(
	            				listList.get(i).trim(),
	            				listList2.size() > j ? listList2.get(j).trim() : "",
	            				variableName,
	            				variableName2,
	            				indexPrefix);
	            if (!fieldList)
	            {
	            	runEntry.setIndex(i);
	            	if (!zeroLength2)
	            	{
	            		runEntry.setIndex2(j);
	            	}
	            }
	            runList.add(runEntry);
	            // Outside serial mode the inner loop always runs once; in serial mode it stops
	            // after the last entry2, or at once when there is no entry2.
	            if (!serial || j + 1 >= listList2.size())
				{
					break;
				}
        	}
        }
        // The replace map is saved and restored around the run unless keepreplacementvariables is
        // set or a parallel run covers more than one entry.
        boolean restoreAfter = !client.hasOption("keepreplacementvariables") && (!runTrackingHelper.isParallel() || runList.size() <= 1);
        if (restoreAfter)
        {
            client.setSavedReplaceMap(new HashMap<String,String>(client.getReplaceMap()));
        }
        String message = runTrackingHelper.run(runList);
        if (restoreAfter)
        {
            client.setReplaceMap(client.getSavedReplaceMap());
        }

        return message;
    }

    /**
     * Update the column map for the element.
     */
    public void updateColumnMapForElement(Map<Integer,String> columnMap, int index, String element)
        throws ClientException
    {
        // A property named field.<name> renames a column; for example field.Name=user stores
        // column "Name" as "user".
        String    key = "field." + element;
        key = key.trim();

        // Check if the columnName is a user-specified mapping
        String  actualElement = client.getProperties().getProperty(key);
        if (actualElement != null)
        {
            actualElement = actualElement.trim();
            // A property set to blank drops the column: no entry is stored for this index, so its
            // values are not kept later.
            if (actualElement.equals(""))
            {
                element = "";
            }
            else
            {
                element = actualElement;
            }
        }

        if (!element.equals(""))
        {
            columnMap.put(index, element);
        }
    }

    /**
     * Update the field+value map for the field/column, using the default value if appropriate.
     */
    public void updateFieldValueMap(Map<String,String> fieldValueMap, String column, String defaultValue)
        throws ClientException
    {
        // A property named value.<column>.<value> swaps in a value; for example
        // value.status.1=active turns a "1" in column status into "active", trimmed.
        String key = "value." + column + "." + defaultValue;
        if (client.getDebug())
        {
            client.getOut().println("key: " + key + ", containsKey: " + client.getProperties().containsKey(key));
        }
        if (client.getProperties().containsKey(key))
        {
            defaultValue = client.getProperties().getProperty(key).trim();
        }
        // With no matching property the original value is stored as is, including null from a SQL
        // column.
        fieldValueMap.put(column, defaultValue);
    }

    
}
