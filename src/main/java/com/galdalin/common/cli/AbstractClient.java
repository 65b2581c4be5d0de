package com.galdalin.common.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.AutomationHelper;
import com.galdalin.cli.cli.helpers.DefaultSubstitutionHelper;
import com.galdalin.cli.cli.helpers.ResultHelper;
import com.galdalin.cli.cli.helpers.RunHelper;
import com.galdalin.cli.cli.helpers.SelectHelper;
import com.galdalin.cli.cli.objects.Automation;
import com.galdalin.cli.cli.objects.DatabaseParameters;
import com.galdalin.cli.cli.objects.DatabaseUpdateRequest;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRateLimitException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.entities.PrettyConverter;
import com.galdalin.common.cli.helpers.AsciiTableHelper;
import com.galdalin.common.cli.helpers.AvailableFieldsHelper;
import com.galdalin.common.cli.helpers.ClientHelper;
import com.galdalin.common.cli.helpers.CsvHelper;
import com.galdalin.common.cli.helpers.DatabaseHelper;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.helpers.HelpHelper;
import com.galdalin.common.cli.helpers.InfoHelper;
import com.galdalin.common.cli.helpers.ParseHelper;
import com.galdalin.common.cli.metadata.ActionMetadata;
import com.galdalin.common.cli.metadata.ClientMetadata;
import com.galdalin.common.cli.metadata.ParameterMetadata;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.jira.cli.Action;
import com.galdalin.keen.cli.KeenClient;
import com.galdalin.slack.cli.SlackClient;
import com.galdalin.system.cli.helpers.SecurePropertiesHelper;
import com.martiansoftware.jsap.JSAPResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This class contains the methods that are commonly used across Clients for both interactive and non-interactive clients
 */
public abstract class AbstractClient implements Cloneable
{
    protected Base base;
    protected ActionMetadata actionMetadata;
    protected LinkedHashMap<String, JSONObject> filteredAvailableFieldMap;

    protected Logger logger;

    protected boolean debug = false;      // Used to increase the info shown when exceptions occur
    protected boolean verbose = false;    // Used to increase the processing information given to the user
    protected Integer screenWidth;

    protected Map<String, String> optionsMap;
    protected String[] inputArray;

    protected AbstractClient hostClient;
    protected AbstractClient parentClient;
    protected boolean shareParentConfig = true;
    protected Map<String, String> replaceMap;
    /**
     * A second map that setReferenceReplacement also fills. It is not shared through the parent
     * chain.
     */
    private Map<String, String> savedReplaceMap;
    private Map<String,Object> replaceMapForObjects;
    protected Calendar runDate;
    /**
     * This is used during repeating requests so that we append on subsequent calls except the first one.
     */
    protected volatile boolean clearFileBeforeAppend = false;
    protected boolean runFromHeaderAlreadyAdded = false;
    protected volatile boolean runFromDbCreateTable = false;
    protected volatile boolean runFromReplace = false;
    protected volatile UUID id;
    /**
     * Defaults for the special characters. setSpecial can override each one separately.
     */
    protected String specialComma = ",";
    protected String specialColon = ":";
    protected String specialAt = "@";
    protected String specialQuote = "'";
    protected String specialDoubleQuote = "\"";
    protected String specialCaret = "^";

    /**
     * App feedback keys
     */
    public static final String APP_FEEDBACK_KEY_CSVROWLIST = "csvRowList";
    public static final String APP_FEEDBACK_KEY_RESULT_MESSAGE = "resultMessage";

    protected Connection databaseConnection;
    protected Properties properties;
    protected ClientHelper clientHelper;
    protected ParseHelper parseHelper;
    protected DateFormatHelper dateFormatHelper;
    protected CsvHelper csvHelper;
    protected AsciiTableHelper asciiTableHelper;
    protected RunHelper runHelper;
    protected ResultHelper resultHelper;
    protected AutomationHelper automationHelper;
    protected DefaultSubstitutionHelper substitutionHelper;
    protected SecurePropertiesHelper securePropertiesHelper;
    protected InfoHelper infoHelper;
    protected HelpHelper helpHelper;
    protected AvailableFieldsHelper availableFieldsHelper;
    protected DatabaseHelper databaseHelper;
    protected DatabaseParameters databaseParameters;

    protected ResourceBundle resourceBundle;


    /**
     * Constructor for AbstractClient.
     *
     * @param base Base
     */
    public AbstractClient(Base base)
    {
        this.base = base;
    }


    @Override
    public AbstractClient clone()
    {
        try
        {
            // The shallow copy shares every field with the original. The lines below give the
            // clone its own base, its own parent chain and its own replace map.
            AbstractClient clone = (AbstractClient) super.clone();
            clone.setBase(base.clone());
            // These helpers are dropped so the clone builds new ones on first use. The other
            // cached helpers stay shared with the original.
            clone.csvHelper = null;
            clone.runHelper = null;
            clone.databaseHelper = null;
            clone.substitutionHelper = null;
            clone.securePropertiesHelper = null;

            if (parentClient != null)
            {
                // The whole parent chain is cloned recursively, so a clone never writes into the
                // original's shared replace map or run flags.
                clone.setParentClient(parentClient.clone());
            }

            // The copy is taken from the original's root map. Because the cloned parent was set
            // first, setReplaceMap stores the copy on the cloned root and not on this clone.
            clone.setReplaceMap(new HashMap<>(getReplaceMap()));
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            // this shouldn't happen, since we are Cloneable
            throw new AssertionError();
        }
    }

    /**
     * Copy the verbose and debug settings and the database helper from the host client.
     *
     * @param hostClient The client that is hosting the AbstractClient that is referenced by this method
     */
    public void cloneClient(CliClient hostClient)
    {
        setVerbose(hostClient.getVerbose());
        setDebug(hostClient.getDebug());
        // The host's helper is shared directly, so both clients use one connection.
        setDatabaseHelper(hostClient.databaseHelper);
    }


    /**
     * Reopen the ClientHelper if necessary and return it
     *
     * @return ClientHelper
     */
    public ClientHelper getClientHelper()
    {
        if (this.clientHelper == null)
        {
            // Helpers are created lazily with this client as owner. clone resets some of them so
            // they are rebuilt for the clone.
            this.clientHelper = new ClientHelper(this);
        }

        return this.clientHelper;
    }


    /**
     * Reopen the ParseHelper if necessary and return it
     *
     * @return ParseHelper
     */
    public ParseHelper getParseHelper()
    {
        if (this.parseHelper == null)
        {
            this.parseHelper = new ParseHelper(this);
        }

        return this.parseHelper;
    }


    public CsvHelper getCsvHelper()
    {
        if (this.csvHelper == null)
        {
            this.csvHelper = new CsvHelper(this);
        }

        return this.csvHelper;
    }


    public AsciiTableHelper getAsciiTableHelper()
    {
        if (this.asciiTableHelper == null)
        {
            this.asciiTableHelper = new AsciiTableHelper(this);
        }

        return this.asciiTableHelper;
    }


    public RunHelper getRunHelper()
    {
        if (this.runHelper == null)
        {
            this.runHelper = new RunHelper(this);
        }

        return this.runHelper;
    }


    public ResultHelper getResultHelper()
    {
        if (this.resultHelper == null)
        {
            this.resultHelper = new ResultHelper(this);
        }

        return this.resultHelper;
    }


    public AutomationHelper getAutomationHelper()
    {
        if (this.automationHelper == null)
        {
            this.automationHelper = new AutomationHelper(this);
        }

        return this.automationHelper;
    }


    public DatabaseHelper getDatabaseHelper() throws ClientException
    {
        if (this.databaseHelper == null)
        {
            // A child with none of its own database parameters reuses the parent's helper, and
            // with it the parent's open connection. Adding any one of the parameters listed in
            // hasDbParameters gives the child its own helper and connection.
            if (getParentClient() != null && !hasDbParameters())
            {
                // Share the parent's database helper when no database parameters are provided on this request
                this.databaseHelper = getParentClient().getDatabaseHelper();
            }
            else
            {
                boolean connectionAlreadyProvided = getDatabaseConnection() != null;
                // When a connection was injected through setDatabaseConnection, no database
                // parameters are passed to the helper. The connection set just below is then the
                // injected one, not one built from parameters.
                this.databaseHelper = new DatabaseHelper(getOut(),
                    connectionAlreadyProvided ? null : getDatabaseParameters(),
                    getDateFormatHelper());
                this.databaseHelper.setVerbose(getVerbose());
                this.databaseHelper.setDebug(getDebug());
                // quiet is the presence of the quiet parameter, not a value.
                this.databaseHelper.setQuiet(getFlag("quiet"));

                // The helper was stored in the field at 294 before this call, so the nested
                // getDatabaseHelper() returns that new helper rather than building another one.
                // Moving the setConnection call ahead of that assignment would make the method
                // recurse without end.
                this.databaseHelper.setConnection(
                    connectionAlreadyProvided ?
                        getDatabaseConnection() :
                        getClientHelper().getDatabaseConnectionFromParameters(getDatabaseHelper(), getDatabaseParameters()));
            }
        }

        return this.databaseHelper;
    }


    public SecurePropertiesHelper getSecurePropertyHelper()
    {
        if (this.securePropertiesHelper == null)
        {
            this.securePropertiesHelper = new SecurePropertiesHelper(this);
        }

        return this.securePropertiesHelper;
    }


    protected DefaultSubstitutionHelper getSubstitutionHelper()
    {
        if (this.substitutionHelper == null)
        {
            // Without the bracket option a child uses its parent's substitution helper and
            // bracket. With the option it builds its own.
            if (getParentClient() != null && !hasOption("bracket"))
            {
                // Use the default substitution from the parent if there is one
                this.substitutionHelper = getParentClient().getSubstitutionHelper();
            }
            else
            {
                this.substitutionHelper = new DefaultSubstitutionHelper(this);
            }
        }

        return this.substitutionHelper;
    }


    public Logger getLogger()
    {
        if (this.logger == null)
        {
            // The logger takes the debug and verbose settings at first use. Later changes to those
            // settings do not reach it.
            this.logger = new Logger(getOut(), "Substitution", getDebug(), getVerbose());
        }

        return this.logger;
    }


    public InfoHelper getInfoHelper()
    {
        if (this.infoHelper == null)
        {
            this.infoHelper = new InfoHelper(this);
        }

        return this.infoHelper;
    }


    public HelpHelper getHelpHelper()
    {
        if (this.helpHelper == null)
        {
            this.helpHelper = new HelpHelper(this);
        }

        return this.helpHelper;
    }


    public AvailableFieldsHelper getAvailableFieldsHelper()
    {
        if (this.availableFieldsHelper == null)
        {
            this.availableFieldsHelper = new AvailableFieldsHelper(this);
        }

        return this.availableFieldsHelper;
    }


    /**
     * Initialize the DateFormatHelper if it has not been already and return it.
     *
     * @return DateFormatHelper
     *
     * @throws ClientException ClientException
     */
    public DateFormatHelper getDateFormatHelper() throws ClientException
    {
        if (dateFormatHelper == null)
        {
            try
            {
                dateFormatHelper = new DateFormatHelper(getString("dateFormat"), getString("dateFormat2"));
                // Date format output is routed only in verbose mode. Debug on its own has no
                // effect here.
                if (verbose)
                {
                    dateFormatHelper.setVerboseOut(getOut());

                    if (debug)
                    {
                        dateFormatHelper.setDebug(true);
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                // A bad dateFormat or dateFormat2 is reported as a parameter error and no helper
                // is cached, so the next call tries again.
                throw new ParameterClientException("Invalid date format. Exception: " + e.getMessage());
            }
        }

        return dateFormatHelper;
    }


    /**
     * This returns the SelectHelper that can process the select parameter for this client
     *
     * @return SelectHelper
     */
    public SelectHelper getSelectHelper()
    {
        // A SelectHelper is obtained for this client on every call. It is not cached in a field
        // here.
        return SelectHelper.get(this);
    }


    /**
     * Set the fields for a delegated client based on the fields for this CliClient instance
     *
     * @param delegatedClient Used on a delegated request to another module.
     */
    public void setInfoForDelegatedClient(CliClient delegatedClient)
    {
        // The delegated client shares this client's parse result, replace map and database helper.
        // Its parent is this client's parent, not this client.
        delegatedClient.getParseHelper().setJsapResult(getParseHelper().getJsapResult());
        delegatedClient.setDebug(debug);
        delegatedClient.setVerbose(verbose);
        delegatedClient.setReplaceMap(getReplaceMap());
        delegatedClient.setDatabaseHelper(this.databaseHelper);
        delegatedClient.setParentClient(this.parentClient);
    }


    /**
     * Update the fields in this client based on the parent client values.  The database helper from the parent
     * (which may be null) is used for this client.
     *
     * @param parentClient The parent that is to call this method passing in itself as parameter
     *
     * @throws ClientException    ClientException
     * @throws RemoteRestException RemoteRestException
     */
    public void updateWithParentSettings(CliClient parentClient) throws ClientException, RemoteRestException
    {
        // The parent's field is copied as it is. A null field stays null, and this client later
        // builds its own helper on first use.
        setDatabaseHelper(parentClient.getDatabaseHelperField());
    }


    /**
     * Get the comma (or comma replacement) special character for this client
     *
     * @return String
     */
    public String getSpecialComma()
    {
        return this.specialComma;
    }


    /**
     * Get the colon (or colon replacement) special character for this client
     *
     * @return String
     */
    public String getSpecialColon()
    {
        return this.specialColon;
    }


    /**
     * Get the at (@) sign special character for this client
     *
     * @return String
     */
    public String getSpecialAt()
    {
        return this.specialAt;
    }


    /**
     * Get the quote (') special character for this client
     *
     * @return String
     */
    public String getSpecialQuote()
    {
        return this.specialQuote;
    }


    /**
     * Get the double quote (") special character for this client
     *
     * @return String
     */
    public String getSpecialDoubleQuote()
    {
        return this.specialDoubleQuote;
    }


    /**
     * Get the caret (^) special character for this client
     *
     * @return String
     */
    public String getSpecialCaret()
    {
        return this.specialCaret;
    }



    /**
     * Set the database connection for this client.  It is used when another client sets the connection and then uses
     * that client from a run honouring the same database connection with the child client.
     *
     * @param connection Database connection that is to be used in place on one generated from parameters.
     */
    public void setDatabaseConnection(Connection connection)
    {
        this.databaseConnection = connection;
    }


    /**
     * Retrieve the database connection that is in place for the Client.
     *
     * @return Connection
     */
    public Connection getDatabaseConnection()
    {
        return this.databaseConnection;
    }


    /**
     * Return the database user for this client, falling back to the user parameter
     *
     * @return String
     */
    public String getDbUser()
    {
        // A blank dbUser falls back to the user parameter.
        return getString("dbUser", getString("user"));
    }


    /**
     * Return the database password for this client, falling back to the password parameter
     *
     * @return String
     */
    public String getDbPassword()
    {
        // A blank dbPassword falls back to the password parameter.
        return getString("dbPassword", getString("password"));
    }


    /**
     * This allows the user a way to override the default special characters used by clients to manage comma, colon, at,
     * single quote, double quote and caret (usually the built-in exponential operator).
     *
     * @param special 6 characters each noting the special to override.  Blank means to not change that special,
     *                except for the caret.
     */
    public void setSpecial(String special)
    {
        // An empty string leaves every special character as it is. A null value is not handled and
        // fails on isEmpty.
        if (special.isEmpty())
        {
            return;
        }

        String replace = special.substring(0, 1);

        // Each position holds one special character in the order comma, colon, at, single quote,
        // double quote, caret. A blank keeps the current value. For example, "; |" sets the comma
        // to ';', keeps the colon and sets the at sign to '|'.
        if (!replace.equals(" "))
        {
            this.specialComma = replace;
        }

        if (special.length() > 1)
        {
            replace = special.substring(1, 2);

            if (!replace.equals(" "))
            {
                this.specialColon = replace;
            }

            if (special.length() > 2)
            {
                replace = special.substring(2, 3);

                if (!replace.equals(" "))
                {
                    this.specialAt = replace;
                }

                if (special.length() > 3)
                {
                    replace = special.substring(3, 4);

                    if (!replace.equals(" "))
                    {
                        this.specialQuote = replace;
                    }

                    if (special.length() > 4)
                    {
                        replace = special.substring(4, 5);

                        if (!replace.equals(" "))
                        {
                            this.specialDoubleQuote = replace;
                        }

                        if (special.length() > 5)
                        {
                            // Unlike the other five positions, a blank caret is applied, so a
                            // sixth character of ' ' sets the caret to a blank.
                            replace = special.substring(5, 6);
                            this.specialCaret = replace;
                        }
                    }
                }
            }
        }
    }


    /**
     * Return the database parameter for this client assuming it was provided.
     *
     * @return String
     */
    public String getDatabaseParameter()
    {
        String database = getStringOrNull("database");

        // The lookup walks up the parents until one has a database parameter. An empty string
        // means none in the chain.
        if (database == null && getParentClient() != null)
        {
            database = getParentClient().getDatabaseParameter();
        }

        // A database parameter anywhere in the chain wins over none.
        return database == null ? "" : database;
    }


    /**
     * Return the database parameters for this client
     *
     * @return DatabaseParameters
     *
     * @throws ClientException ClientException
     */
    public DatabaseParameters getDatabaseParameters() throws ClientException
    {
        if (databaseParameters == null)
        {
            // Database parameters come from the properties and the command, and are computed once
            // per client.
            databaseParameters = getClientHelper().getDatabaseParameters(getProperties(), getOut());
        }

        return databaseParameters;
    }


    /**
     * Retrieve the afterSQL request parameter (if it exists), execute it and handle the results.
     *
     * @param result String This is the client output thus far
     *
     * @return String
     *
     * @throws ClientException    ClientException
     * @throws RemoteRestException RemoteRestException
     */
    public String handleAfterSql(String result) throws ClientException,
        RemoteRestException
    {
        String afterSql = getStringOrNull("afterSql");

        if (afterSql != null)
        {
            // The result so far is printed first, because the returned result is replaced by the
            // rows-affected message.
            getOut().println(result);

            // Replace map values are applied before substitution, so substitution sees the
            // resolved SQL.
            afterSql = substitutionReplace(getRunHelper().applyReplaceMap(afterSql, getReplaceMap()));

            if (getDatabaseHelper().getConnection() != null)
            {
                int rowsAffected = getDatabaseHelper().runNonSelectSql(afterSql, true);
                // The SQL is echoed only when neither verbose nor quiet is set.
                if (!getVerbose() && !getFlag("quiet"))
                {
                    getOut().println("\nAfter SQL: \n" + afterSql);
                }

                result = "After SQL request was successful with " + rowsAffected + " rows affected.";
            }
            else
            {
                // The connection is resolved through getDatabaseHelper, which may build one from
                // parameters or share the parent's. Without one, afterSql fails.
                throw new ClientException("Connection not available to run afterSql.");
            }
        }

        return result;
    }


    /**
     * Does this client have any database parameters so that we should create a database connection?
     */
    public boolean hasDbParameters()
    {
        // Giving any one of these parameters, with any value, means this client gets its own
        // database helper.
        return (getFlag("propertyFile") || getFlag("driver") || getFlag("url") || getFlag("host") ||
            getFlag("port") || getFlag("database") || getFlag("dbUser") || getFlag("dbPassword") ||
            getFlag("dbJar") || getFlag("dbTable"));
    }


    /**
     * Retrieve the database helper that is set in place for this client.  This may be null.  This differs from
     * getDatabaseHelper in that getDatabaseHelper creates a database helper when none is in place, while this
     * method returns null if the field databaseHelper is null.
     *
     * @return DatabaseHelper
     */
    public DatabaseHelper getDatabaseHelperField()
    {
        return this.databaseHelper;
    }


    /**
     * Set the database helper that is used by this client.  This allows a database helper to be shared between
     * clients to reduce overhead.
     *
     * @param databaseHelper The database helper being set on the client
     */
    public void setDatabaseHelper(DatabaseHelper databaseHelper)
    {
        this.databaseHelper = databaseHelper;
    }


    /**
     * This method returns the host client for this client.
     *
     * @return AbstractClient The client that hosts this client or null if there is no host client.
     */
    public AbstractClient getHostClient()
    {
        return this.hostClient;
    }


    /**
     * Set the host client for this client.
     *
     */
    public void setHostClient(CliClient client)
    {
        this.hostClient = client;
    }


    /**
     * Get the parent client of this client
     *
     * @return AbstractClient
     */
    public AbstractClient getParentClient()
    {
        return this.parentClient;
    }


    /**
     * Set the parent client of this client.
     *
     * @param parent The parent Client for whatever client this method is used for.
     */
    public void setParentClient(AbstractClient parent)
    {
        this.parentClient = parent;
    }


    /**
     * Get the parent client name or an empty string if none.
     *
     * @return String The parent name
     */
    public String getParentName()
    {
        // A client without a parent reports "".
        return this.parentClient == null ? "" : this.parentClient.getClientName();
    }


    /**
     * Return if this client shares the parent config.
     *
     * @return boolean
     */
    public boolean shareParentConfig()
    {
        return this.shareParentConfig;
    }


    /**
     * This lets this instance not share the parent config even when there is one.
     *
     */
    public void setShareParentConfig(boolean shareConfig)
    {
        // This only sets the flag. Replace map and run-flag sharing follow parentClient whatever
        // its value.
        this.shareParentConfig = shareConfig;
    }


    /**
     * Set the replace map for this client.
     * <p>
     * Note that if this client has a parent, the set is done on the parent and not on this client.
     *
     * @param replaceMap The map used for replacement values for this object
     */
    public void setReplaceMap(Map<String, String> replaceMap)
    {
        // Every client in a chain reads and writes the root's replace map. Setting it on a child
        // replaces the map for the whole chain, and a null map becomes an empty one.
        if (this.parentClient != null)
        {
            // Let the parent client handle it so that large sets of requests have the latest values available
            this.parentClient.setReplaceMap(replaceMap);
        }
        else
        {
            this.replaceMap = replaceMap == null ? new HashMap<>() : replaceMap;
        }
    }


    public Map<String, String> getSavedReplaceMap()
    {
        return savedReplaceMap;
    }


    public void setSavedReplaceMap(Map<String, String> replaceMap)
    {
        this.savedReplaceMap = replaceMap;
    }


    public void addReplacementMap(Map<String, String> replaceMap)
    {
        // Entries are merged into the root map. Existing keys are overwritten, and a null argument
        // fails.
        for (Map.Entry<String, String> entry : replaceMap.entrySet())
        {
            this.getReplaceMap().put(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Return the current replace map for this client.
     * <p>
     * If the map is null, populate it with an empty map.  If this is the initial method call, this will create
     * the base map for this interactive client.
     * <p>
     * Note that if this interactive client has a parent, the get is done on the parent and not on this client.
     *
     * @return Map<String, String> The replacementMap or an empty one if it had not been yet set
     */
    public Map<String, String> getReplaceMap()
    {
        Map<String, String> map;

        // Values put through any child land in the root's map, so later requests in the same run
        // see them. The map is created lazily and is never null on return.
        if (this.parentClient != null)
        {
            // Let the parent client handle it so that large sets of requests have the latest values available
            map = this.parentClient.getReplaceMap();
        }
        else
        {
            if (this.replaceMap == null)
            {
                map = new HashMap<>();
                this.replaceMap = map;
            }
            else
            {
                map = this.replaceMap;
            }
        }

        return map;
    }


    /**
     * Return the current object replace map for this client.
     * <p>
     * If the map is null, populate it with an empty map.  If this is the initial method call, this will create
     * the base map for this interactive client.
     * <p>
     * Note that if this interactive client has a parent, the get is done on the parent and not on this client.
     *
     * @return Map<String, Object> The object replacement map or an empty one if it had not been yet set
     */
    public Map<String, Object> getReplaceMapForObjects()
    {
        Map<String, Object> map;

        // Object replacement values follow the same root-sharing rule as string values, but they
        // are kept in a separate map.
        if (this.parentClient != null)
        {
            // Let the parent client handle it so that large sets of requests have the latest values available
            map = this.parentClient.getReplaceMapForObjects();
        }
        else
        {
            if (this.replaceMapForObjects == null)
            {
                map = new HashMap<>();
                this.replaceMapForObjects = map;
            }
            else
            {
                map = this.replaceMapForObjects;
            }
        }

        return map;
    }


    /**
     * Put the value in the replace map (and the saved replace map when there is one) under the name given by the
     * reference parameter.
     *
     * @param value The value used as the result of the previous view processing
     */
    public void setReferenceReplacement(String value)
    {
        String referenceName = getString("reference");

        // A blank reference name stores nothing. Otherwise the value goes into the shared map and,
        // when present, into the saved map under the same name.
        if (!StringUtils.isBlank(referenceName))
        {
            getReplaceMap().put(referenceName, value);

            if (this.savedReplaceMap != null)
            {
                this.savedReplaceMap.put(referenceName, value);
            }
        }
    }

    /**
     * Return the run date, which is shared with the parent client when there is one.
     *
     * @return Calendar
     */
    public Calendar getRunDate()
    {
        if (this.runDate == null)
        {
            // The first call fixes the run date. A child takes its parent's date, so every request
            // in one run shares the same time.
            this.runDate = this.parentClient != null ?
                this.parentClient.getRunDate() :
                Calendar.getInstance();
        }

        return this.runDate;
    }


    public UUID getId()
    {
        return this.id;
    }


    public void setId(UUID id)
    {
        this.id = id;
    }


    /**
     * Get the client name for this client.
     *
     * @return String
     */
    public abstract String getClientName();


    public Config getConfig()
    {
        return this.base.getConfig();
    }


    public Settings getSettings()
    {
        return this.base.getSettings();
    }


    public Base getBase()
    {
        return this.base;
    }


    public void setBase(Base base)
    {
        this.base = base;
    }


    public boolean getQuiet()
    {
        return getFlag("quiet");
    }


    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }


    public boolean getVerbose()
    {
        return this.verbose;
    }


    /**
     * Set debug and when true, also set verbose to true.
     *
     * @param debug The debug switch
     */
    public void setDebug(boolean debug)
    {
        // Setting debug also sets verbose. Turning debug off does not turn verbose off.
        this.debug = debug;

        if (debug)
        {
            setVerbose(true);
        }
    }


    public boolean getDebug()
    {
        return this.debug;
    }


    public void setScreenWidth(int screenWidth)
    {
        this.screenWidth = screenWidth;
    }


    public int getScreenWidth()
    {
        return getScreenWidth(null);
    }


    public int getScreenWidth(Integer defaultWidth)
    {
        if (this.screenWidth == null)
        {
            // Width comes from the screenWidth option first, then the COLUMNS environment
            // variable, then the caller's default, then 132. The first value found is cached, so a
            // different defaultWidth on a later call has no effect.
            this.screenWidth = CliUtils.getInteger(getOptionValue("screenWidth"), null);

            if (this.screenWidth == null)
            {
                this.screenWidth = CliUtils.getInteger(System.getenv("COLUMNS"), null);
                if (this.screenWidth == null)
                {
                    this.screenWidth = defaultWidth == null ? Constants.DEFAULT_SCREEN_WIDTH : defaultWidth;
                }
            }

            // On Windows the computed width is reduced by one. For example, COLUMNS=80 gives 79. A
            // width given through setScreenWidth skips both the lookup and this reduction.
            if (CliUtils.isWindows())
            {
                this.screenWidth -= 1;
            }
        }

        return this.screenWidth;
    }


    public PrintStream getOut()
    {
        return getBase().getSettings().getOut();
    }


    public PrintStream getErr()
    {
        return getBase().getSettings().getErr();
    }


    public InputStream getIn()
    {
        return getBase().getSettings().getIn();
    }


    /*-------------------
     * Begin processing
     *-------------------*/

    /**
     * This method is overridden for interactive quiet processing.  See the ExitResult for information.
     *
     * @param result JSAPResult result
     *
     * @return Exit code and message.
     */
    public ExitResult doWork(JSAPResult result)
    {
        // Parsing and dispatch are delegated to the parse helper, which calls back into this
        // client.
        return getParseHelper().doWork(result);
    }

    /**
     * Process a run apps request.
     *
     * @param args String arguments
     *
     * @return Exit code and message.
     */
    public ExitResult doWorkForRunApps(String args)
    {
        return getParseHelper().doWorkForRunApps(args);
    }

    /**
     * Process a command given as a string.
     *
     * @param actionCmdKeyword String command
     *
     * @return Exit code and message.
     */
    public ExitResult doWork(String actionCmdKeyword)
    {
        return getParseHelper().doWork(actionCmdKeyword);
    }


    public ExitResult doWorkForAcAutomation(String actionCmdKeyword)
    {
        return getParseHelper().doWork(actionCmdKeyword);
    }


    /**
     * Handle the command from the downline client.  This method is meant to be overridden in the subclient.
     *
     * @return Exit code and message for the action processing.
     *
     * @throws ClientException    ClientException
     * @throws RemoteRestException RemoteRestException
     */
    public ExitResult handleActionRequest() throws ClientException, RemoteRestException
    {
        // The base returns no result. Subclasses supply the real action handling.
        return null;
    }


    /**
     * Retrieve the dynamic parameter map.  The key and value consist of the Enum toString() details and the parameter
     * metadata for that parameter.
     *
     * @return map containing the dynamically generated parameters
     */
    public Map<String, ParameterMetadata> getDynamicParameterMap()
    {
        // null means the client has no dynamic parameters.
        return null;
    }


    /**
     *
     * Return help information for the whole client.
     * This method is a rollup for all help for the client aside from action help.  It can be overridden in a subclass.
     * After adding help, be sure to call standardFinishForHelp to handle the output dispersal.
     * <p>
     *
     * @return String the help message for the client
     */
    public String getClientHelp()
    {
        // put together the complete help system
        StringBuilder help = new StringBuilder();

        getHelpHelper().addHelpToBuilder(help);

        return standardFinishForHelp("Help for client " + getClientName(), help);
    }


    /**
     * Return the client metadata for this client.
     *
     * @return ClientMetadata
     */
    public ClientMetadata getClientMetadata()
    {
        // Metadata is looked up by client name, so subclasses must return a stable name.
        return getClientMetadata(getClientName());
    }


    /**
     * Return the client metadata for the named client.
     *
     * @param clientName String The clientName whose metadata is being retrieved.
     *
     * @return ClientMetadata
     */
    public ClientMetadata getClientMetadata(String clientName)
    {
        return getBase().getMetadataManager().getClientMetadata(clientName);
    }


    /**
     * Get the ActionMetadata for the action (and object name) requested.
     *
     * @param action String The action being processed.
     *
     * @return ActionMetadata
     */
    public ActionMetadata getActionMetadata(String action)
    {
        // Only the first lookup fills the cache. Later calls return that metadata whatever action
        // is passed, until setActionMetadata replaces it.
        if (this.actionMetadata == null)
        {
            this.actionMetadata = getBase().getActionMetadata(getClientName(), action);
        }

        return this.actionMetadata;
    }


    /**
     * Get the ActionMetadata for the action (and object name) previously requested.
     *
     * @return ActionMetadata
     */
    public ActionMetadata getActionMetadata()
    {
        return this.actionMetadata;
    }


    public void setActionMetadata(ActionMetadata actionMetadata)
    {
        this.actionMetadata = actionMetadata;
    }


    public static String getNotAvailableColumnMessage(String column)
    {
        return "Column " + CliUtils.quoteString(column) + " is not an available column.";
    }


    /**
     * This method is to be overridden in a client subclass when there needs to be something done at the end of
     * processing a request.
     */
    public void finalProcessing()
    {
        // Override in a subclass as necessary.
    }


    /**
     * Retrieve array parameter values as a sorted set
     *
     * @param parm             Parameter name
     * @param parmRequired     Is the parameter required?
     * @param translateToLower Is the parameter to be converted to lowercase?
     *
     * @return sorted set
     *
     * @throws ParameterClientException ParameterClientException
     */
    public Set<String> getArrayParameter(String parm, boolean parmRequired, boolean translateToLower) throws ParameterClientException
    {
        // Use a treeset to make sorted and unique
        SortedSet<String> arrayItems = new TreeSet<>();
        // A TreeSet sorts the values and drops duplicates after optional lower-casing. Blank
        // entries are skipped, so a parameter given only blanks counts as missing when required.
        for (String item : this.getParseHelper().getJsapResult().getStringArray(parm))
        {
            if (StringUtils.isNotBlank(item))
            {
                arrayItems.add(translateToLower ? item.toLowerCase() : item);
            }
        }

        if (parmRequired && arrayItems.size() == 0)
        {
            throw new ParameterClientException(getText(I18n.error_parameter_required, parm));
        }

        return arrayItems;
    }


    /**
     * Get the array that came from the input source when it is standard input.
     *
     * @return String[] The values
     */
    public String[] getInputArray()
    {
        return this.inputArray;
    }


    /**
     * Set the input array.
     *
     * @param input The input array...should only be set when standard input
     */
    public void setInputArray(String[] input)
    {
        this.inputArray = input;
    }


    /**
     * Return the options map so that callers have access to additional values embedded in the parameter.
     *
     * @return Map<String, String> The options that were included in the parameter.
     */
    public Map<String, String> getOptionsMap()
    {
        if (this.optionsMap == null)
        {
            // Options are parsed once, with lower-cased keys. Every lookup below therefore
            // lower-cases the key it is given.
            this.optionsMap = getArrayParameterAsMap("options", true, "=",
                true, false);
        }

        return this.optionsMap;
    }


    /**
     * Get a map parameter as a Map.  The arrays may be composed of comma separated or repeated command line parameters.
     *
     * @param parmIdentifier             The command line String identifier of the parameter.
     * @param supportsCommaSeparated     Boolean indicating if the parameter supports comma separated or multiple
     *                                   parameter lines.  If this is true, single quoted values are supported.
     * @param terminationCharacter       The character used in the line to terminate the key phrase and indicate the
     *                                   start of the value.  For example, name=value would use "=" as the term
     *                                   char.
     * @param translateKeysToLower       Boolean indicating if the keys are to be translated to lower case.
     * @param removeBlanksInKeys         Boolean indicating if blanks are to be removed from the keys.
     *
     * @return Map<String, String>
     */
    public Map<String, String> getArrayParameterAsMap(
        String parmIdentifier,
        boolean supportsCommaSeparated,
        String terminationCharacter,
        boolean translateKeysToLower,
        boolean removeBlanksInKeys)
    {
        Map<String, String> optionArray = new LinkedHashMap<>();

        // The parse result may not be available
        if (getParseHelper().getJsapResult() != null)
        {

            String[] options = getStringArray(parmIdentifier);

            String option;
            String optionKey;
            String optionValue;

            for (String optionLine : options)
            {
                if (supportsCommaSeparated)
                {
                    for (String optionItem : CsvUtilities.csvDataAsListWithSingleQuote(optionLine))
                    {
                        // The key is the text before the first terminator and the value is
                        // everything after it. For example, "a=b=c" gives key "a" and value "b=c".
                        // An item with no terminator gives the whole item as key and an empty
                        // value.
                        option = StringUtils.substringBefore(optionItem, terminationCharacter).trim();

                        if (translateKeysToLower)
                        {
                            option = option.toLowerCase();
                        }

                        if (removeBlanksInKeys)
                        {
                            option = option.replace(" ", "");
                        }

                        optionKey = option;

                        option = StringUtils.substringAfter(optionItem, terminationCharacter).trim();

                        optionValue = option;

                        // A repeated key keeps its last value, and the LinkedHashMap keeps the
                        // order in which keys were first seen.
                        optionArray.put(optionKey, optionValue);
                    }
                }
                else
                {
                    option = StringUtils.substringBefore(optionLine, terminationCharacter).trim();

                    if (translateKeysToLower)
                    {
                        option = option.toLowerCase();
                    }

                    if (removeBlanksInKeys)
                    {
                        option = option.replace(" ", "");
                    }

                    optionKey = option;

                    option = StringUtils.substringAfter(optionLine, terminationCharacter).trim();

                    optionValue = option;

                    optionArray.put(optionKey, optionValue);
                }
            }
        }

        return optionArray;
    }


    public boolean hasOption(String key)
    {
        // Option keys were lower-cased when parsed, so the lookup is case-insensitive.
        return getOptionsMap().containsKey(key.toLowerCase());
    }


    public boolean hasOptionWithValue(String key, String value)
    {
        String item = getOptionsMap().get(key.toLowerCase());

        // A present option with a different value, or with no value, returns false.
        return item != null && item.equals(value);
    }


    public String getOptionValue(String key)
    {
        return getOptionsMap().get(key.toLowerCase());
    }


    public String getOptionValue(String key, String defaultValue)
    {
        String item = getOptionsMap().get(key.toLowerCase());

        return item == null ? defaultValue : item;
    }


    /**
     * Convert field parameters to proper name case and return the map
     *
     * @param customPrefix        String The prefix to add to field names that don't already start with it
     * @param translateKeysToLower Boolean
     *
     * @return Map<String, String>
     *
     * @throws ClientException    ClientException
     * @throws RemoteRestException RemoteRestException
     */
    public Map<String, String> convertFieldParameters(String customPrefix, boolean translateKeysToLower)
        throws ClientException, RemoteRestException
    {
        return convertFieldLikeParameters(customPrefix, translateKeysToLower, "field");
    }


    /**
     * Convert the key=value entries of the named array parameter to a map
     *
     * @param customPrefix        String
     * @param translateKeysToLower Boolean
     * @param arrayParmName       String
     *
     * @return Map<String, String>
     *
     * @throws ClientException    ClientException
     * @throws RemoteRestException RemoteRestException
     */
    @Nonnull
    public Map<String, String> convertFieldLikeParameters(String customPrefix,
                                                          boolean translateKeysToLower,
                                                          String arrayParmName) throws ClientException,
        RemoteRestException
    {
        String fieldKey;
        String fieldValue;
        Map<String, String> fieldMap = new LinkedHashMap<>();

        for (String field : getStringArray(arrayParmName))
        {
            //
            // Get the portion from the start to the first equals.
            //
            fieldKey = StringUtils.substringBefore(field, "=").trim();

            // The prefix is added only when the key does not already start with it. For example,
            // prefix "customfield_" turns "10001" into "customfield_10001" and leaves
            // "customfield_10001" as it is.
            fieldKey = (customPrefix == null ? "" : (fieldKey.startsWith(customPrefix) ? "" : customPrefix)) + fieldKey;

            //
            // Get the portion from the first equals to the end.
            //
            fieldValue = CliUtils.convertNewLine(findReplace(substitutionReplace(
                StringUtils.substringAfter(field, "="))));

            // A quoted value keeps its inner blanks and only its single quotes are removed. An
            // unquoted value is trimmed.
            if (CliUtils.isQuoted(fieldValue))
            {
                fieldValue = CliUtils.stripQuotes(fieldValue, '\'');
            }
            else
            {
                fieldValue = fieldValue.trim();
            }

            // This allows for a double quote to be in the value entered by the customer
            fieldValue = fieldValue.replace(this.specialDoubleQuote, "\"");

            // A repeated field name keeps its last value. With lower-casing, names differing only
            // in case collide.
            fieldMap.put(translateKeysToLower ? fieldKey.toLowerCase() : fieldKey, fieldValue);
        }

        return fieldMap;
    }


    /**
     * Indicates if the line for from Line processing is an action line
     *
     * @param line  String line to check
     * @param quiet boolean Set to true for quiet processing
     *
     * @return boolean
     */
    public boolean isActionLine(String line, boolean quiet)
    {
        return this.getRunHelper().isActionLine(line, quiet);
    }


    /**
     * Handle when there is a common request.
     *
     * @param line The current line
     *
     * @return The new line
     */
    public String updateLineWithCommon(String line)
    {
        if (getFlag("common"))
        {
            line = line + " " + getString("common").replace(this.specialDoubleQuote, "\"");
        }

        return line;
    }


    /**
     * Load the property file and return the Properties object that was loaded from included property file.
     *
     * @return Properties
     *
     * @throws ClientException ClientException
     */
    public Properties getProperties() throws ClientException
    {
        if (this.properties == null)
        {
            if (this.getParseHelper().getJsapResult() != null)
            {
                // With no propertyFile on this command, a child uses its parent's properties. If
                // the parent's are null, the file named here is loaded instead.
                if (!getFlag("propertyFile") && this.getParentClient() != null)
                {
                    // If there is no property file on this command, then if there is a parent client, we use the
                    // parent property settings if they exist.  Otherwise we leave property null and use the local
                    // settings.
                    this.properties = this.getParentClient().getProperties();
                }

                if (this.properties == null)
                {
                    // get the location of the file containing the properties
                    // if blank then just leave and don't load properties
                    String propertyFileName = getPropertyFileParameter();

                    // open the input stream and load the properties
                    this.properties = new Properties();
                    // Once a parse result exists, properties are never null. A blank file name
                    // yields an empty Properties object. Without a parse result, null is returned
                    // and is not cached.
                    if (StringUtils.isNotBlank(propertyFileName))
                    {
                        try
                        {
                            // "+" reads properties from the line input and "-" from standard
                            // input. Any other value is a file path, read with the encoding
                            // parameter when given and the platform default otherwise.
                            if (propertyFileName.equals("+"))
                            {
                                LineFeeder.loadPropertiesFromInput(this, this.properties);
                            }
                            else
                            {
                                try (InputStream propertyStream = propertyFileName.equals("-") ?
                                    getIn() : new FileInputStream(propertyFileName))
                                {
                                    if (getFlag("encoding"))
                                    {
                                        this.properties.load(new InputStreamReader(
                                            propertyStream, getString("encoding")));
                                    }
                                    else
                                    {
                                        this.properties.load(new InputStreamReader(propertyStream));
                                    }
                                }
                            }

                            // this is for debug testing. Print out the values, masking passwords
                            if (debug)
                            {
                                for (Object key : this.properties.keySet())
                                {
                                    String value = this.properties.getProperty((String) key);
                                    getOut().println("property key: " + key + ", value: "
                                        + (((String) key).toLowerCase().contains("password") ? "********" : value));
                                }
                            }
                        }
                        catch (IOException io)
                        {
                            throw new ClientException("Error accessing property file: " + io.getMessage());
                        }
                    }
                }
            }
        }

        return this.properties;
    }


    /**
     * Returns a list of the lines in a file or from input.
     * The file parameter resides in the parm called "file".
     *
     * @return The list of lines submitted
     *
     * @throws ClientException If the list cannot be retrieved
     */
    public List<String> getRunFromLineList() throws ClientException
    {
        List<String> fromLineList;

        String options = getFileParameter();
        boolean missingFileParameter = options.equals("");

        // With no file, no input parameter and no input array, a single blank line is returned so
        // the caller still runs its line once.
        if (missingFileParameter && !this.getParseHelper().getJsapResult().userSpecified("input") && this.inputArray == null)
        {
            // When there is no file, no input parameter and no input array, use a single blank line.
            fromLineList = new ArrayList<>();
            fromLineList.add(" ");
        }
        else
        {
            // read from input when no file was given
            if (missingFileParameter)
            {
                // "+" makes LineFeeder read from input when only the input parameter or an input
                // array was supplied.
                options = "+";
            }

            fromLineList = LineFeeder.getLineList(
                this, options, this.inputArray, getEncodingParameterWithDefault());
        }

        return fromLineList;
    }


    /**
     * Do all of the necessary and non-name substitutions on the string that is passed.
     *
     * @param data The original string to be substituted.
     *
     * @return The substituted string.
     *
     * @throws ClientException    ClientException
     * @throws RemoteRestException RemoteRestException
     */
    public String substitutionReplace(String data) throws ClientException, RemoteRestException
    {
        // A null value is returned as null without creating a substitution helper.
        return data == null ? null : getSubstitutionHelper().findReplace(data);
    }


    /**
     * Return true when the file exists, it is not blank and append is indicated in the command line.
     */
    public boolean isExistingFileWithAppend() throws ClientException
    {
        // Clients override this as needed.
        return false;
    }


    /**
     * Retrieve the content of a file as a string.
     *
     * @param filePath  The file path to retrieve.
     * @param encoding String encoding to use.
     *
     * @return The complete file as a string.
     *
     * @throws ClientException ClientException
     */
    public String getFileAsString(String filePath, String encoding) throws ClientException
    {
        // "-" reads standard input and "+" reads the line input. Any other value is a file path.
        return (filePath.equals("-")) ? CliUtils.getStandardInput(this.getIn(), encoding) :
            filePath.equals("+") ? LineFeeder.getInputAsString(this) :
                getFileAsString(FileUtilities.getFile(filePath), encoding);
    }


    /**
     * Retrieve the content of a file as a string.
     *
     * @param file     The file to retrieve.
     * @param encoding String encoding to use.
     *
     * @return The complete file as a string.
     *
     * @throws ClientException ClientException
     */
    public String getFileAsString(File file, String encoding) throws ClientException
    {
        // File progress goes to output only when verbose and to error only when debug.
        return FileUtilities.getFileAsString(file, encoding, this.verbose ? this.getOut() : null, this.debug ? this.getErr() : null);
    }


    /**
     * Retrieve the content of a file as a list of bytes.
     *
     * @param file - The file to retrieve.
     *
     * @return The complete file as bytes.
     *
     * @throws ClientException ClientException
     */
    public byte[] getFileAsBytes(File file) throws ClientException
    {
        return FileUtilities.getFileAsBytes(file, this.verbose ? this.getOut() : null, this.debug ? this.getErr() : null);
    }


    /**
     * Retrieve the content of a file as a list of bytes.
     *
     * @param filePath The file path to retrieve.
     *
     * @return The complete file as bytes.
     *
     * @throws ClientException ClientException
     */
    public byte[] getFileAsBytes(String filePath) throws ClientException
    {
        return getFileAsBytes(FileUtilities.getFile(filePath));
    }


    /**
     * Write a String to a file.
     *
     * @param data     The string the data that is to be written to file.
     * @param filePath The file path to write to.
     * @param encoding The data encoding.
     * @param append   Append to the file instead of replacing it.
     *
     * @throws ClientException the data could not be written to the file.
     */
    public void writeToFile(String data, String filePath, String encoding, boolean append) throws ClientException
    {
        FileUtilities.writeToFile(data, FileUtilities.getFile(filePath), encoding, append);
    }


    /**
     * Write a String to a file and record the file, its size and its content as replacement values.
     *
     * @param data     The string the data that is to be written to file.
     * @param file     The file to write to.
     * @param encoding The data encoding.
     * @param append   Append to the file instead of replacing it.
     *
     * @throws ClientException the data could not be written to the file.
     */
    public void writeToFile(String data, File file, String encoding, boolean append) throws ClientException
    {
        // A null encoding falls back to the encoding parameter, which may be blank.
        FileUtilities.writeToFile(data, file, encoding == null ? getString("encoding") : encoding, append);

        // After each write, the file's absolute path, its size and its content are published as
        // replacement values for later requests.
        getReplaceMap().put("file", file.getAbsolutePath());
        // The size is the character count of the data, not the byte count on disk after encoding.
        getReplaceMap().put("fileSize", Long.toString(data.length()));
        getReplaceMap().put("fileContent",
            data.length() > 10000000 ? "Content not available as size was over limit." : StringUtils.removeEnd(data, "\n"));
    }


    /**
     * Write a String to a file.
     *
     * @param data     The string the data that is to be written to file.
     * @param filePath The file path to write to.
     * @param encoding The data encoding.
     *
     * @throws ClientException the data could not be written to the file.
     */
    public void writeToFile(String data, String filePath, String encoding) throws ClientException
    {
        FileUtilities.writeToFile(data, FileUtilities.getFile(filePath), encoding, false);
    }


    /**
     * Write a list of bytes to a file.
     *
     * @param data        The byte array the data that is to be written to file.
     * @param fileName    The file path to write to.
     * @param contentType The content type.
     * @param encoding    The data encoding.
     *
     * @throws ClientException the data could not be written to the file.
     */
    public void writeToFile(byte[] data, String fileName, String contentType, String encoding) throws ClientException
    {
        FileUtilities.writeToFile(data, FileUtilities.getFile(fileName), contentType, encoding);
    }


    /**
     * Verify that at least one of the parameters has a non-blank value, or raise an exception.  This is used
     * when mutually exclusive parameters are allowed.
     *
     * @param parameterName          String The parameter name whose value is being requested.
     * @param alternateParameterName String
     *
     * @throws ClientException    ClientException
     */
    public void verifyRequired(String parameterName, String alternateParameterName) throws ClientException
    {
        String actionParamValue = getString(parameterName);

        if (actionParamValue.isEmpty())
        {
            try
            {
                actionParamValue = getString(alternateParameterName);

                if (actionParamValue.isEmpty())
                {
                    throw new ParameterClientException("This function requires a non-blank value for " +
                        "either " + parameterName + " or " + alternateParameterName + " parameters.");
                }
            }
            catch (ClassCastException e1)
            {
                // Call was for an array...we will verify that there is a value in the caller and not here
            }
        }
    }


    /**
     * Verify that at least one of the parameters has a non-blank value, or raise an exception.  This is used
     * when mutually exclusive parameters are allowed.
     *
     * @param parameterName          String The parameter name whose value is being requested.
     * @param alternateParameterName String
     * @param alternate2ParameterName String
     *
     * @throws ClientException    ClientException
     */
    public void verifyRequired(String parameterName, String alternateParameterName, String alternate2ParameterName) throws ClientException
    {
        String actionParamValue = getString(parameterName);

        if (actionParamValue.isEmpty())
        {
            // A null first alternate is skipped. The value checked next is still the primary one.
            if (alternateParameterName != null)
            {
                actionParamValue = getString(alternateParameterName);
            }

            if (actionParamValue.isEmpty())
            {
                try
                {
                    actionParamValue = getString(alternate2ParameterName);

                    if (actionParamValue.isEmpty())
                    {
                        throw new ParameterClientException("This function requires a non-blank value for " +
                            "either " + parameterName + ", " + alternateParameterName + ", or " + alternate2ParameterName + " parameters.");
                    }
                }
                catch (ClassCastException e1)
                {
                    // Call was for an array...we will verify that there is a value in the caller and not here
                }
            }
        }
    }


    /**
     * Verify that at least one of the parameters has a non-blank value, or raise an exception.  This is used
     * when mutually exclusive parameters are allowed.
     *
     * @param parameterName           String The parameter name whose value is being requested.
     * @param alternateParameterName  String
     * @param alternate2ParameterName String
     * @param alternate3ParameterName String
     *
     * @throws ClientException    ClientException
     */
    public void verifyRequired(String parameterName, String alternateParameterName, String alternate2ParameterName, String alternate3ParameterName) throws ClientException
    {
        String actionParamValue = getString(parameterName);

        if (actionParamValue.isEmpty())
        {
            if (alternateParameterName != null)
            {
                actionParamValue = getString(alternateParameterName);
            }

            if (actionParamValue.isEmpty())
            {
                try
                {
                    actionParamValue = getString(alternate2ParameterName);

                    if (actionParamValue.isEmpty())
                    {
                        actionParamValue = getString(alternate3ParameterName);

                        if (actionParamValue.isEmpty())
                        {
                            throw new ParameterClientException("This function requires a non-blank value for " +
                                "either " + parameterName + ", " + alternateParameterName + ", " + alternate2ParameterName + ", or " + alternate3ParameterName + " parameters.");
                        }
                    }
                }
                catch (ClassCastException e1)
                {
                    // Call was for an array...we will verify that there is a value in the caller and not here
                }
            }
        }
    }


    /**
     * Verify that the parameter has a non-blank value, or raise an exception.
     *
     * @param parameterName String The parameter name whose value is required
     *
     * @throws ClientException ClientException
     */
    public void verifyRequired(String parameterName) throws ClientException
    {
        getRequiredString(parameterName);
    }


    /**
     * Verify that of all of the alternative parameters, at least one must have a non=blank value.
     * This is useful for mutually exclusive parameters but this one is where one is required, but
     * they are not mutually exclusive.  Not mutually exclusive means that if on value is blank,
     * but the other one is not that is OK.
     *
     * @param parameterName           String The parameter name that must be non-blank
     * @param alternateParameterNames String optional additional alternative parameters to check
     *
     * @throws ClientException    ClientException
     */
    public void verifyRequired(String parameterName, String... alternateParameterNames) throws ClientException
    {
        String actionParamValue = getString(parameterName);

        if (actionParamValue.isEmpty())
        {
            // Java prefers the fixed-arity overloads above, so this varargs form is reached only
            // with an explicit empty array or with four or more alternates.
            if (alternateParameterNames.length == 0)
            {
                throw new ParameterClientException(getText(I18n.error_parameter_required, parameterName));
            }
            else if (alternateParameterNames.length == 1)
            {
                try
                {
                    actionParamValue = getString(alternateParameterNames[0]);

                    if (actionParamValue.isEmpty())
                    {
                        throw new ParameterClientException(
                            "This function requires a non-blank value for " +
                                "either " + parameterName + " or " + alternateParameterNames[0] + " parameters.");
                    }
                }
                catch (ClassCastException e1)
                {
                    // Call was for an array...we will verify that there is a value in the caller and not here
                }
            }
            else
            {
                // at least 2 alternate parameters
                try
                {
                    // In the cast of 2 parameters being possible and an array being specified for one of them,
                    // verifying the non-blank will happen in the caller
                    for (String parm : alternateParameterNames)
                    {
                        actionParamValue = getString(parm);
                        if (StringUtils.isNotBlank(actionParamValue))
                        {
                            break;
                        }
                    }

                    // getString trims, so an all-blank value is empty here. After the loop the
                    // value checked is the first non-blank one, or the last alternate's value when
                    // all are blank.
                    if (actionParamValue.isEmpty())
                    {
                        // This is the case where all of the parameters are blank values
                        String list = IntStream.range(0, alternateParameterNames.length)
                            .filter(i -> i != alternateParameterNames.length - 1)
                            .mapToObj(i -> alternateParameterNames[i])
                            .collect(Collectors.joining(", "));

                        String message = "This function requires a non-blank value for " +
                            "either " + parameterName + ", " + list + ", or " + alternateParameterNames[alternateParameterNames.length - 1] + " parameters.";

                        throw new ParameterClientException(message);
                    }
                }
                catch (ClassCastException e1)
                {
                    // Call was for an array...we will verify that there is a value in the caller and not here
                }
            }
        }
    }


    /**
     * Retrieve the String values of the array parameter and return them to the caller.  If there are none,
     * raise an exception.  This is used when an array parameter is required.
     *
     * @param parameterName String The parameter name whose value is required
     *
     * @return String An array of the values for this parameter
     *
     * @throws ClientException ClientException
     */
    public String[] getRequiredStringArray(String parameterName) throws ClientException
    {
        String[] resultValues = this.getParseHelper().getJsapResult().getStringArray(parameterName);

        // A null array and an empty array are both treated as missing.
        if (resultValues == null || resultValues.length == 0)
        {
            throw new ParameterClientException(getText(I18n.error_parameter_required, parameterName));
        }
        else
        {
            return resultValues;
        }
    }


    /**
     * Retrieve the String value of the parameter and return it to the caller.  If it is blank,
     * raise an exception.
     *
     * @param parameterName String The parameter name whose value is required
     *
     * @return String The parameter's value for this request
     *
     * @throws ClientException ClientException
     */
    public String getRequiredString(String parameterName) throws ClientException
    {
        String actionParamValue = getString(parameterName);

        if (actionParamValue.isEmpty())
        {
            throw new ParameterClientException(getText(I18n.error_parameter_required, parameterName));
        }
        else
        {
            return actionParamValue;
        }
    }


    /**
     * Retrieve the String value of the first parameter and return it to the caller.  If it is blank,
     * retrieve the second parameter and return it if it is not blank.
     *
     * @param parameterName          String The primary parameter name to look for and return if non-blank
     * @param alternateParameterName String The secondary parameter name to look for if the first is blank
     *
     * @return String The parameter's value for this request
     *
     * @throws ClientException ClientException
     */
    public String getRequiredString(String parameterName, String alternateParameterName) throws ClientException
    {
        String actionParamValue = getString(parameterName);

        // getString trims and never returns null, so a blank value moves on to the alternate.
        if ("".equals(actionParamValue))
        {
            actionParamValue = getString(alternateParameterName);

            if ("".equals(actionParamValue))
            {
                throw new ParameterClientException(getText(I18n.error_parameter_required2, parameterName, alternateParameterName));
            }
        }

        return actionParamValue;
    }


    /**
     * Retrieve the String value of the first parameter and return it to the caller.  If it is blank,
     * retrieve the second parameter and return it; if that is blank, retrieve the third parameter.  If its value
     * is also blank, raise an error message.
     *
     * @param parameterName           String The primary parameter name to look for and return if non-blank
     * @param alternateParameterName  String The secondary parameter name to look for if the first is blank
     * @param alternate2ParameterName String The tertiary parameter name to look for is both the first and second
     *                                are blank
     *
     * @return String The parameter's value for this request
     *
     * @throws ClientException ClientException
     */
    public String getRequiredString(String parameterName, String alternateParameterName, String alternate2ParameterName) throws ClientException
    {
        String actionParamValue = getString(parameterName);

        if ("".equals(actionParamValue))
        {
            actionParamValue = getString(alternateParameterName);

            if ("".equals(actionParamValue))
            {
                actionParamValue = getString(alternate2ParameterName);

                if ("".equals(actionParamValue))
                {
                    throw new ParameterClientException(getText(
                        I18n.error_parameter_required3, parameterName, alternateParameterName, alternate2ParameterName));
                }
            }
        }

        return actionParamValue;
    }


    /**
     * Retrieve the String value of the parameter and return it to the caller.  If the value is null,
     * return a blank to the caller.  Trim it before returning.
     *
     * @param parameterName String The parameter name whose String value is requested
     *
     * @return String The parameter's value for this request
     */
    public String getString(String parameterName)
    {
        String value = this.getParseHelper().getJsapResult().getString(parameterName);

        // Values are trimmed, and a missing value becomes "", so callers test with isEmpty rather
        // than null.
        return value == null ? "" : value.trim();
    }


    /**
     * Retrieve the String value of the parameter and return it to the caller.  If the value is null,
     * return null to the caller.  Trim it before returning.  This method should be used if you plan to default the
     * value that will actually be used if there is none.
     *
     * @param parameterName String The parameter name whose String value is requested
     *
     * @return String The parameter's value for this request or null
     */
    public String getStringOrNull(String parameterName)
    {
        String value = this.getParseHelper().getJsapResult().getString(parameterName);

        return value == null ? null : value.trim();
    }


    /**
     * Retrieve the String value of the parameter and return it to the caller.  If the value is null
     * or blank, return the default value passed on the request to the caller.  Trim it before returning.
     *
     * @param parameterName String The parameter name whose String value is requested
     *
     * @return String The parameter's value for this request
     */
    public String getString(String parameterName, String defaultValue)
    {
        String value = getString(parameterName);

        // A blank value also falls back to the default, not only a missing one.
        return value.isEmpty() ? defaultValue : value;
    }

    /**
     * Retrieve the String value of the parameter and return it to the caller.  If the value is null
     * or blank, return the alternate value passed on the request to the caller.  Trim it before returning.
     *
     * @param parameterName String The parameter name whose String value is requested
     *
     * @return String The parameter's value for this request
     */
    public String getStringWithAlternate(String parameterName, String alternateParameterName)
    {
        String value = getString(parameterName);

        return value.isEmpty() ? getString(alternateParameterName) : value;
    }


    /**
     * Retrieve the String array's values and return it to the caller.
     *
     * @param parameterName String The parameter name whose String value is requested
     *
     * @return String [] The parameter's value for this request
     */
    public String[] getStringArray(String parameterName)
    {
        return this.getParseHelper().getJsapResult().getStringArray(parameterName);
    }


    /**
     * Retrieve the String array's values and return it to the caller.  If the parameter was not specified,
     * return null to the caller.
     *
     * @param parameterName String The parameter name whose String value is requested
     *
     * @return String [] The parameter's value for this request
     */
    public String[] getStringArrayOrNull(String parameterName)
    {
        // Unlike getStringArray, a parameter that was not given returns null, even when it has a
        // default.
        return this.getParseHelper().getJsapResult().userSpecified(parameterName) ?
            this.getParseHelper().getJsapResult().getStringArray(parameterName) : null;
    }

    /**
     * Return whether the parameter was specified for this request.
     *
     * @param parameterName String flag parameter name
     *
     * @return boolean true when the flag was specified
     */
    public boolean getFlag(String parameterName)
    {
        return this.getParseHelper().getJsapResult().userSpecified(parameterName);
    }


    /**
     * Retrieve an int parameter value.
     *
     * @param parameterName String
     *
     * @return int
     */
    public int getInt(String parameterName)
    {
        // A parameter that was not given returns JSAP's default for it.
        return this.getParseHelper().getJsapResult().getInt(parameterName);
    }


    /**
     * Return the file parameter that is to be used.
     *
     * @return String The name of the File
     *
     * @throws ClientException ClientException
     */
    public String getFileParameter() throws ClientException
    {
        return getFileTypeParameter("file", false);
    }


    /**
     * Return the directory parameter that is to be used.
     *
     * @return String The name of the Directory
     *
     * @throws ClientException ClientException
     */
    public String getDirectoryParameter() throws ClientException
    {
        return getFileTypeParameter("directory", false);
    }


    /**
     * Return the directory parameter that is to be used.
     *
     * @param defaultDirectory String the default directory to be used if the one provided is blank
     *
     * @return String The name of the Directory
     *
     * @throws ClientException ClientException
     */
    public String getDirectoryParameter(String defaultDirectory) throws ClientException
    {
        String directoryName = getFileTypeParameter("directory", false);

        // A blank directory, not only a missing one, falls back to the default.
        return StringUtils.isBlank(directoryName) ? defaultDirectory : directoryName;
    }


    /**
     * The Common CLI has no automation object, so this returns null.
     *
     * @return Automation object or null
     */
    public Automation getAutomation()
    {
        // we don't touch the automation object in the Common CLI
        return null;
    }


    /**
     * Return the required directory parameter that is to be used.
     *
     * @return String The name of the Directory
     *
     * @throws ClientException ClientException
     */
    public String getRequiredDirectoryParameter() throws ClientException
    {
        return getFileTypeParameter("directory", true);
    }


    /**
     * Return the required file parameter that is to be used.
     *
     * @return String The name of the File
     *
     * @throws ClientException ClientException
     */
    public String getRequiredFileParameter() throws ClientException
    {
        return getFileTypeParameter("file", true);
    }


    /**
     * Return the property file parameter that is to be used for this client.
     *
     * @return String
     *
     * @throws ClientException ClientException
     */
    public String getPropertyFileParameter() throws ClientException
    {
        return getFileTypeParameter("propertyFile", false);
    }


    /**
     * Return the required property file parameter that is to be used for this client.
     *
     * @return String The name of the property file for the client
     *
     * @throws ClientException ClientException
     */
    public String getRequiredPropertyFileParameter() throws ClientException
    {
        return getFileTypeParameter("propertyFile", true);
    }


    /**
     * Return the string parameter associated with the given id as a file type.  The file may be a reference to
     * a temporary file.
     *
     * @param parameterName String
     * @param required      boolean
     *
     * @return String
     *
     * @throws ClientException ClientException
     */
    protected String getFileTypeParameter(String parameterName, boolean required) throws ClientException
    {
        // parameterName can be for the file, directory or propertyFile.
        String value = required ? getRequiredString(parameterName) :
            this.getParseHelper().getJsapResult().getString(parameterName);

        if (value == null)
        {
            value = "";
        }
        else if (value.equalsIgnoreCase("@temp"))
        {
            value = getSettings().getTempFile().getAbsolutePath();
        }
        else if (value.equalsIgnoreCase("@temp2"))
        {
            value = getSettings().getTemp2File().getAbsolutePath();
        }
        else
        {
            // Other values are trimmed and combined with the configured file prefix.
            value = CliUtils.constructFileNameWithPrefix(getSettings().getFilePrefix(), value.trim());
        }

        return value;
    }


    /**
     * Retrieve the encoding parameter and return setting.
     * Validate it as well.
     *
     * @return The returned encoding
     *
     * @throws ClientException If a valid encoding is not returned
     */
    public String getEncodingParameter() throws ClientException
    {
        String encoding = getString("encoding");

        // "hex_string" is accepted without validation and is read as UTF-8.
        if ("hex_string".equalsIgnoreCase(encoding))
        {
            // This isn't a real encoding so it needs special handling.
            encoding = "UTF-8";
        }
        else
        {
            CliUtils.validateEncoding(encoding);
        }

        return encoding;
    }


    /**
     * Retrieve the encoding parameter, return setting to the caller or UTF-8 as default
     *
     * @return String
     *
     * @throws ClientException If a valid encoding is not returned
     */
    public String getEncodingParameterWithUtf8Default() throws ClientException
    {
        String encoding = getEncodingParameter();

        if (encoding.isEmpty())
        {
            encoding = "UTF-8";
        }

        return encoding;
    }


    /**
     * Retrieve the encoding parameter, return setting to the caller or the system default
     *
     * @return String
     *
     * @throws ClientException If a valid encoding is not returned.
     */
    public String getEncodingParameterWithDefault() throws ClientException
    {
        String encoding = getEncodingParameter();

        if (encoding.isEmpty())
        {
            // This is the default when on a StreamReader when no encoding has been provided
            encoding = System.getProperty("file.encoding");
        }

        return encoding;
    }


    /**
     * Retrieve an int parameter value.
     *
     * @param parameterName String
     *
     * @return int
     */
    public int getInteger(String parameterName)
    {
        return this.getParseHelper().getJsapResult().getInt(parameterName);
    }


    /**
     * Return the int if the parameter was specified, or null
     *
     * @param parameterName String
     *
     * @return Integer
     */
    public Integer getIntegerOrNull(String parameterName)
    {
        // A value is returned only when the user gave the parameter, so a configured default is
        // not used.
        return this.getParseHelper().getJsapResult().userSpecified(parameterName) ?
            getParseHelper().getJsapResult().getInt(parameterName) : null;
    }


    /**
     * Retrieve an int parameter value.
     * If the parameter was not specified, an error is raised.
     *
     * @param parameterName String
     *
     * @return int
     *
     * @throws ClientException ClientException
     */
    public int getRequiredInteger(String parameterName) throws ClientException
    {
        // A configured default is ignored. The parameter must have been given by the user.
        if (getFlag(parameterName))
        {
            return this.getParseHelper().getJsapResult().getInt(parameterName);
        }
        else
        {
            throw new ParameterClientException(getText(I18n.error_parameter_required, parameterName));
        }
    }


    /**
     * Retrieve a long parameter value.
     *
     * @param parameterName String
     *
     * @return long
     */
    public long getLong(String parameterName)
    {
        return this.getParseHelper().getJsapResult().getLong(parameterName);
    }


    /**
     * Return the long if the parameter was specified, or null
     *
     * @param parameterName String
     *
     * @return Long
     */
    public Long getLongOrNull(String parameterName)
    {
        return this.getParseHelper().getJsapResult().userSpecified(parameterName) ?
            getParseHelper().getJsapResult().getLong(parameterName) : null;
    }


    /**
     * Retrieve a long parameter value.
     * If the parameter was not specified, an error is raised.
     *
     * @param parameterName String
     *
     * @return long
     *
     * @throws ClientException ClientException
     */
    public long getRequiredLong(String parameterName) throws ClientException
    {
        if (this.getParseHelper().getJsapResult().userSpecified(parameterName))
        {
            return this.getParseHelper().getJsapResult().getLong(parameterName);
        }
        else
        {
            throw new ParameterClientException(getText(I18n.error_parameter_required, parameterName));
        }
    }


    /**
     * This method returns the json object in a string format.  If "pretty" is requested,
     * the object is returned in "pretty" format.
     *
     * @param object AbstractEntity
     *
     * @return String
     */
    public String getJsonForOutput(AbstractEntity object)
    {
        return getJsonForOutput(object.getJson());
    }


    /**
     * This method returns the json object in a string format.  If "pretty" is requested,
     * the object is returned in "pretty" format.
     *
     * @param jsonObject JSONObject
     *
     * @return String
     */
    public String getJsonForOutput(JSONObject jsonObject)
    {
        // A null object gives an empty string rather than "null".
        return jsonObject == null ?
            "" :
            doPretty() ?
                JsonUtils.prettyPrint(jsonObject) :
                jsonObject.toString();
    }


    /**
     * This method returns the json array in a string format.  If "pretty" is requested,
     * the array is returned in "pretty" format.
     *
     * @param jsonArray JSONArray
     *
     * @return String
     */
    public String getJsonForOutput(JSONArray jsonArray)
    {
        // A null array gives an empty string rather than "null".
        return jsonArray == null ?
            "" :
            doPretty() ?
                JsonUtils.prettyPrint(jsonArray) :
                jsonArray.toString();
    }


    /**
     * Get the JSONObject from a string version and if verbose execution, log the JSON
     *
     * @param content The source JSON in string format
     *
     * @return JSONObject
     *
     * @throws RemoteRestException RemoteRestException
     */
    public JSONObject getJsonWithVerboseLogging(String content) throws RemoteRestException
    {
        JSONObject jsonObject = JsonUtils.getJson(content);

        if (getVerbose())
        {
            // Parsing happens before logging, so invalid JSON fails with RemoteRestException even
            // when not verbose.
            getOut().println("json: " + jsonObject.toString());
        }

        return jsonObject;
    }


    /**
     * Handle the result of a request using the encoding, append, select and columns parameters.
     *
     * @param successMessage String
     * @param result         String The result that was built up
     *
     * @return String The message and output for the request.
     *
     * @throws ClientException ClientException
     */
    public String standardFinishNew(String successMessage, String result) throws ClientException
    {
        return standardFinish(successMessage, true, result,
            getString("encoding"),
            getFlag("append"), getFlag("select"), getStringOrNull("columns"), true, null);
    }


    /**
     * Variant of standardFinishNew that accepts a StringBuilder.
     *
     * @param successMessage String
     * @param stringBuilder  StringBuilder
     *
     * @return String - Verbose message
     *
     * @throws ClientException ClientException
     */
    public String standardFinishNew(String successMessage, boolean hasData, StringBuilder stringBuilder) throws ClientException
    {
        // A null builder is treated as empty data.
        return standardFinish(successMessage, hasData, stringBuilder == null ? "" : stringBuilder.toString(),
            getString("encoding"),
            getFlag("append"), getFlag("select"), getStringOrNull("columns"), true, null);
    }


    /**
     * Variant of standardFinishNew that accepts a StringBuilder.
     *
     * @param successMessage String
     * @param stringBuilder  StringBuilder
     *
     * @return String - Verbose message
     *
     * @throws ClientException ClientException
     */
    public String standardFinishNew(String successMessage, StringBuilder stringBuilder) throws ClientException
    {
        return standardFinish(successMessage, true, stringBuilder.toString(),
            getString("encoding"),
            getFlag("append"), getFlag("select"), getStringOrNull("columns"), true, null);
    }


    /**
     * Variant of standardFinishNew that accepts a StringBuilder for the data and the original data as a JSONArray.
     *
     * @param successMessage String
     * @param stringBuilder  StringBuilder for text retrieved
     * @param originalData   JSONArray The data that the output will be for.
     *
     * @return String - return message
     *
     * @throws ClientException ClientException
     */
    public String standardFinishNew(String successMessage, StringBuilder stringBuilder, JSONArray originalData) throws ClientException
    {
        return standardFinish(successMessage, true, stringBuilder.toString(), originalData,
            getString("encoding"),
            getFlag("append"), getFlag("select"), getStringOrNull("columns"), true, null);
    }


    /**
     * Variant of standardFinishNew that accepts a String and an append boolean.
     *
     * @param successMessage String
     * @param resultValue    String
     * @param append         boolean
     *
     * @return String - return message
     *
     * @throws ClientException ClientException
     */
    public String standardFinishNew(String successMessage, String resultValue, boolean append) throws ClientException
    {
        return standardFinish(
            successMessage, true,
            resultValue, getString("encoding"),
            append, getFlag("select"), getStringOrNull("columns"), true, null);
    }


    /**
     * The standard output handler.  This handles CSV data, file output and database table updates.
     *
     * @param successMessage   String
     * @param hasData          boolean
     * @param data             String
     * @param encoding         String
     * @param append           boolean
     * @param hasSelectParm    boolean - hasSelectParm is true when the parameter was present, and not necessarily the
     *                         value passed
     * @param columns          String A comma delimited list of restrict columns
     * @param processFileParam boolean Set to true when the file parameter should also be processed
     * @param baseFileName     String The file name to use when the file parameter is a directory
     *
     * @return String
     *
     * @throws ClientException ClientException
     */
    public String standardFinish(
        String successMessage,
        boolean hasData,
        String data,
        String encoding,
        boolean append,
        boolean hasSelectParm,
        String columns,
        boolean processFileParam,
        String baseFileName) throws ClientException
    {
        return standardFinish(successMessage, hasData, data, null, encoding, append, hasSelectParm, columns, processFileParam, baseFileName);
    }


    /**
     * The standard output handler.  This handles CSV data, file output and database table updates.
     *
     * @param successMessage   String
     * @param hasData          boolean
     * @param data             String
     * @param originalData     JSONArray The original data from a server request, or null.
     * @param encoding         String
     * @param append           boolean
     * @param hasSelectParm    boolean - hasSelectParm is true when the parameter was present, and not necessarily the
     *                         value passed
     * @param columns          String A comma delimited list of restrict columns
     * @param processFileParam boolean Set to true when the file parameter should also be processed
     * @param baseFileName     String The file name to use when the file parameter is a directory
     *
     * @return String
     *
     * @throws ClientException ClientException
     */
    public String standardFinish(String successMessage,
                                 boolean hasData,
                                 String data,
                                 JSONArray originalData,
                                 String encoding,
                                 boolean append,
                                 boolean hasSelectParm,
                                 String columns,
                                 boolean processFileParam,
                                 String baseFileName) throws ClientException
    {
        boolean quiet = getFlag("quiet");
        boolean dataIsBlank = StringUtils.isBlank(data);
        Constants.OUTPUT_TYPE outputType = getOutputType();
        // A list action asked for JSON output with no rows still produces a valid empty JSON
        // array. The flags are set as if data existed, so the array is written or returned like
        // any other result.
        if (!hasData && outputType == Constants.OUTPUT_TYPE.JSON && getActionMetadata().isListAction())
        {
            // An empty list is returned instead of nothing
            data = "[]";
            // The later tests see this empty array as real, non-blank data.
            hasData = true;
            dataIsBlank = false;
        }
        boolean successMsgIsEmpty = "".equals(successMessage);
        // Data is treated as CSV only when it starts with a double quote. Any other text,
        // including pretty-print text, goes through the non-CSV branch.
        boolean hasCsvData = hasData && !dataIsBlank && data.startsWith("\"");
        boolean hasFileParmIncludedInCommand = processFileParam && getFlag("file");
        List<List<String>> rowList = null;

        if (hasCsvData)
        {
            if (hasData)
            {
                Triple<String, String, List<List<String>>> extractedValues = handleCsvFinish(
                    data, outputType, successMessage, columns, append, hasSelectParm);
                data = extractedValues.getLeft();
                successMessage = extractedValues.getMiddle();

                rowList = extractedValues.getRight();
                // App feedback receives the parsed rows and the final message only when the
                // settings provide a feedback map.
                if (getSettings().getAppFeedback() != null)
                {
                    getSettings().getAppFeedback().put(APP_FEEDBACK_KEY_CSVROWLIST, rowList);
                    getSettings().getAppFeedback().put(APP_FEEDBACK_KEY_RESULT_MESSAGE, successMessage);
                }
            }
        }
        else
        {
            if (outputType != null)
            {
                // Verify that the data is in a pretty print format...if not, don't do anything.
                boolean findValues = data != null && (
                    data.matches("(?s)\\A\\s*[A-Z][\\. \\w]{28,} : .*")
                        // Look for a line with the special notation where a blank is needed before the percent sign.
                        || getString("action").equalsIgnoreCase(Action.GETSUBSTITUTIONVALUES.toString()) &&
                        data.matches("(?s)\\A\\s%.{29,}: .*".replace("%",
                            CliUtils.escapeRegex(getSubstitutionHelper().getBracket())))
                );

                if (findValues)
                {
                    data = handlePrettyPrintFinish(data, originalData, outputType, append);
                }
            }
        }

        // The file branch runs when data is not blank or is not CSV. A CSV result with blank data
        // never creates or touches the file.
        if (hasFileParmIncludedInCommand && (!dataIsBlank || !hasCsvData) && data != null)
        {
            String fileValue = getFileParameter();

            // A blank file name or a file named "null" discards the data
            if (!StringUtils.isBlank(fileValue) && !new File(fileValue).getName().equals("null"))
            {
                File file = CliUtils.getFileWithDirectoryHanding(FileUtilities.getFile(fileValue), baseFileName);
                String fileName = file.getAbsolutePath();

                // A trailing newline keeps successive appends to the same file on separate lines.
                // Blank data is written unchanged.
                if (!dataIsBlank && !data.endsWith("\n"))
                {
                    data += "\n";
                }

                writeToFile(data, file, encoding, append);
                successMessage = quiet ? "" :
                    (successMsgIsEmpty ? "Data" : successMessage) + (append ? " appended" : " written") + " to file: " + (fileName.contains(" ") ? CliUtils.quoteString(fileName) : fileName);

                // We want to avoid writing the header in a return when multiple requests are written to a file
                if (!dataIsBlank)
                {
                    // Once a non-blank result has gone to a file, the root is told that a header
                    // was written. Later appends in the same run can then skip their header.
                    setRunFromHeaderAlreadyAdded(true);
                }
            }
            else
            {
                successMessage = quiet ? "" : (successMsgIsEmpty ? "Data" : successMessage) + " discarded";
            }
        }
        else
        {
            // With no file output, the message and the data are joined into one returned string.
            // Quiet drops the message but keeps the data, and hasData false drops the data.
            successMessage = (quiet ? "" : successMsgIsEmpty ? "" : successMessage + "\n") + (hasData && data != null ? data : "");
        }

        // update the database table for CSV data; blank data only gets a message
        if ((hasCsvData || dataIsBlank) && (getFlag("dbTable") || getFlag("propertyFile")) &&
            !getString("action").toUpperCase().contains("PROPERTYFILE"))
        {
            String tableName = getDatabaseParameters().getDbTable();

            if (StringUtils.isNotBlank(tableName))
            {
                // make the table name available as a replacement value
                getReplaceMap().put("dbTable", tableName);

                // The message built so far is printed here because the value returned from this
                // point is the table update message instead.
                getOut().println(successMessage);

                // add rows here
                if (!dataIsBlank && hasData)
                {
                    successMessage = handleCsvToDb(tableName, rowList);
                }
                else
                {
                    successMessage = "The list has no rows. Request for table update ignored.";
                }
            }
        }

        return successMessage;
    }


    /**
     * Send the content to a Slack channel...the results from a previous action.
     *
     * @param content String content result from the last action
     *
     * @return String message
     *
     * @throws ClientException ClientException
     */
    protected String sendContentToSlack(String content) throws ClientException
    {
        boolean requireChannelParameter = true;
        String siteName = getOptionValue("site");

        if (StringUtils.isBlank(siteName))
        {
            // Default site name
            siteName = "slack";
        }

        ActionManager am = ActionManager.getActionManagerForSite(getBase(), siteName);
        CliClient sc = am.getClient();

        // Only a slack client accepts the content. Anything else fails with a parameter error
        // before a file is written.
        if (sc instanceof SlackClient)
        {
            // We don't want to require the channel parameter if one is provided in the replacement command that is
            // used for the action.
            requireChannelParameter = !am.getArgList().contains("--channel");

            String comment = getString("comment");
            File tempFile = null;

            try
            {
                // Get this content to a temporary file and then use that file name on the command line for Slack.
                tempFile = File.createTempFile("slack", ".txt");
                tempFile.deleteOnExit();

                FileUtilities.writeToFile(content, tempFile, "UTF-8", false);

                List<String> options = new ArrayList<>();
                options.add("-a");
                // The action always sends a message as code markdown, with the comment parameter
                // as text and the temporary file as content.
                options.add("sendMessage");

                // Add channel when needed
                if (requireChannelParameter)
                {
                    options.add("--channel");
                    options.add(getRequiredString("channel"));
                }

                // add in this parameter to allow for markdown table output
                options.add("--options");
                options.add("markdown=code");

                options.add("--text");
                options.add(comment);

                options.add("-f");
                options.add(tempFile.getAbsolutePath());

                ActionManager actionManager = new ActionManager(getBase(), options);

                // use the original site option value to make the best call
                actionManager.setSite(siteName);
                actionManager.initialize();

                // only if we didn't have any exit code errors
                if (actionManager.getExitCode() == null)
                {
                    actionManager.determineClient();
                    if (actionManager.getExitCode() == null)
                    {
                        actionManager.runActionWithClient();

                        // Keep the replacement values from the Slack action
                        addReplacementMap(actionManager.getClient().getReplaceMap());
                    }
                }

                if (!actionManager.isSuccess())
                {
                    throw new ClientException(actionManager.getExitResult().getMessage());
                }
                else
                {
                    return actionManager.getMessage();
                }
            }
            catch (ClientException | IOException e)
            {
                throw new ClientException("Error trying to send output to Slack. " + e.getMessage());
            }
            finally
            {
                FileUtilities.deleteNoExceptions(tempFile);
            }
        }
        else
        {
            // A null client means the site was not found. A client of another kind means the site
            // is not for slack.
            String errorMessage = sc == null ? siteName + " was not found." : siteName + " is not for the slack client.";
            throw new ParameterClientException("Output type slack requested, but configuration " + errorMessage);
        }
    }


    /**
     * This method allows for the processing of CSV data to a database table.
     *
     * @param tableName String table name
     * @param rowList   List<List<String>> row list
     *
     * @return String message
     *
     * @throws ClientException ClientException
     */
    public synchronized String handleCsvToDb(String tableName, List<List<String>> rowList) throws ClientException
    {
        // Create-table and replace can come from this request or from a run flag on any ancestor.
        boolean createTable = getFlag("dbCreateTable") || isRunFromDbCreateTable();
        boolean replace = getFlag("replace") || isRunFromReplace();
        boolean doContinue = getFlag("continue");

        return handleTableUpdateProcessing(tableName,
            createTable,
            rowList,
            replace,
            doContinue);
    }


    /**
     * Convert pretty print data to the requested output type.
     *
     * @param data The input data used to generate the key/value Json.
     *
     * @return The converted data, or data when it is blank.
     *
     * @throws ClientException ClientException
     */
    protected String handlePrettyPrintFinish(String data, Constants.OUTPUT_TYPE outputType, boolean append) throws ClientException
    {
        return handlePrettyPrintFinish(data, null, outputType, append);
    }


    /**
     * Convert pretty print data to the requested output type.  For JSON, the data is returned as Json.  For
     * variables, the key/value pairs are added to the replace map.  For Slack, the data is sent to Slack.  Otherwise
     * the key/value pairs are converted to the output type.
     *
     * @param data         The input data used to generate the key/value Json.
     * @param originalData The original data for a server request, or null.
     *
     * @return The converted data, or data when it is blank.
     *
     * @throws ClientException ClientException
     */
    protected String handlePrettyPrintFinish(String data, JSONArray originalData, Constants.OUTPUT_TYPE outputType, boolean append) throws ClientException
    {
        if (StringUtils.isNotBlank(data))
        {
            // Camel-case keys are generated only for JSON output.
            boolean camelCaseBoolean = outputType == Constants.OUTPUT_TYPE.JSON;
            PrettyConverter prettyConverter = new PrettyConverter(getString("action"), camelCaseBoolean, data);

            // we generate the Json from originalData when it exists, or the text when it doesn't
            JSONObject generatedJson = originalData != null ? prettyConverter.convertJson(originalData) : prettyConverter.generateJson(0);

            if (outputType == Constants.OUTPUT_TYPE.JSON || outputType == Constants.OUTPUT_TYPE.VARIABLES)
            {
                // If the removeKeys option is present, remove the JSON keys that are found in the generated Json
                if (hasOption("removeKeys"))
                {
                    // removeKeys takes a colon-separated list, since a comma would end the option
                    // itself.
                    List<String> keys = CsvUtilities.csvDataAsListWithSingleQuote(getOptionValue("removeKeys"),
                        ":".charAt(0));
                    JsonUtils.removeKeys(keys, generatedJson);
                }

                if (outputType == Constants.OUTPUT_TYPE.JSON)
                {
                    data = doPretty() ? JsonUtils.prettyPrint(generatedJson) : generatedJson.toString();
                }
                else
                {
                    boolean quiet = getFlag("quiet");

                    StringBuilder builder = quiet ? null : new StringBuilder();

                    // Flatten the Json into key/value pairs that also become replacement values
                    Map<String, String> keys = new LinkedHashMap<>();
                    // Flattened keys become replacement values even in quiet mode. Quiet only
                    // suppresses the printed listing.
                    new JsonFlattener(generatedJson, keys, "", true);
                    if (!quiet)
                    {
                        String valueToSend;

                        for (Map.Entry<String, String> entry : keys.entrySet())
                        {
                            valueToSend = entry.getValue();
                            PrettyUtils.appendLine(builder, entry.getKey(), valueToSend);
                        }
                    }
                    getReplaceMap().putAll(keys);

                    // Quiet returns empty data even though the values were stored.
                    data = quiet ? "" : builder.toString();
                }
            }
            else
            {
                if (outputType == Constants.OUTPUT_TYPE.SLACK)
                {
                    data = sendContentToSlack(data);
                }
                else
                {
                    List<List<String>> list = new ArrayList<>();
                    if (originalData != null)
                    {
                        prettyConverter.convertJsonArray(originalData, list, false);
                    }
                    else
                    {
                        // Each line holds a key and a value separated by a colon
                        Pattern pattern = Pattern.compile("(?m)^(.+?)(?:\\. )*?\\: (.*)$");
                        Matcher matcher = pattern.matcher(data);
                        List<String> row = new ArrayList<>();

                        while (matcher.find())
                        {
                            row = new ArrayList<>();
                            row.add(matcher.group(1).trim());
                            row.add(matcher.group(2).trim());
                            list.add(row);
                        }
                    }

                    // Convert the key/value rows to the requested output type
                    data = getCsvHelper().convertCsv(list, getOutputType(), true);
                }
            }
        }
        return data;
    }


    /**
     * This handles the database processing of rows to a database table.
     *
     * @param tableName    String table name
     * @param createTable  boolean Create the table
     * @param rowList      List of rows
     * @param replace      boolean Whatever is in the table is to be deleted before inserting a new row
     * @param allowInserts boolean
     *
     * @return String - Verbose message
     *
     * @throws ClientException ClientException
     */
    public String handleTableUpdateProcessing(String tableName, boolean createTable,
                                              List<List<String>> rowList, boolean replace, boolean allowInserts) throws ClientException
    {
        String successMessage;

        // replace the CSV information in the table
        if (rowList != null)
        {
            List<Map<String, String>> mapList = CsvUtilities.convertRowListToMapList(rowList);

            // "@default" keys are replaced once with the action metadata keys, and the replacement
            // is stored back in the shared database parameters.
            if (getDatabaseParameters().getDbTableKeys().equalsIgnoreCase("@default"))
            {
                // Use the key fields from the action metadata in place of @default
                String keyFields = getActionMetadata().getDbTableKeysAsString();
                getDatabaseParameters().setDbTableKeys(keyFields);
            }

            boolean createTableIfNotFound = hasOption("createTableIfNotFound");
            // The update runs on this client's database helper, which may be shared with the
            // parent.
            DatabaseUpdateRequest databaseUpdate = new DatabaseUpdateRequest(getDatabaseHelper(),
                tableName,
                createTable,
                createTableIfNotFound,
                replace,
                mapList,
                allowInserts);

            // When a table is created and this request has no comment, the parent's comment is
            // used for the table.
            String commentValue = createTable && !getFlag("comment") && this.getParentClient() != null ?
                this.parentClient.getString("comment") :
                getString("comment");

            DatabaseUpdateRequest.Counts counts = databaseUpdate.handleTableUpdateProcessing(commentValue);

            // A create-table request inherited from the run applies only to the first action that
            // reaches here with data. The reset also clears the replace flag in the whole chain.
            if (isRunFromDbCreateTable())
            {
                // Since we have already created the table, we won't create it again from this session either
                resetRunFromDbCreateTable();

                if (getDebug())
                {
                    getOut().println("Reset create table requested for the first action that had data.");
                }
            }

            successMessage = counts.getResultMessage() + "Table was " + CliUtils.quoteString(tableName) + ".";

            // Any row error turns the whole result into an exception carrying the counts message.
            if (counts.getErrorCount() > 0)
            {
                throw new ClientException(successMessage);
            }
        }
        else
        {
            // A null row list skips the database entirely, and no table is created.
            successMessage = "No data available for database update. Request ignored.";
        }

        return successMessage;
    }


    /**
     * Do the final processing for writing the help information before returning it to the caller.
     *
     * @param successMessage String
     * @param stringBuilder  StringBuilder
     *
     * @return String
     */
    public String standardFinishForHelp(String successMessage, StringBuilder stringBuilder)
    {
        try
        {
            // For help output, just use standard output
            // The append and encoding parameters are useless in this call.
            successMessage = standardFinish(successMessage, true, stringBuilder.toString(), null,
                false, false, null, false, null);
        }
        catch (ClientException e)
        {
            successMessage = "Unexpected error. Help not available. " + e.getMessage();
        }

        return successMessage;
    }


    /**
     * Handle the requested row selection, column selection and output type conversion of CSV data.
     *
     * @param data                String
     * @param outputType          Constants.OUTPUT_TYPE
     * @param successMessage      String
     * @param selectColumns       String
     * @param append              boolean
     * @param hasSelectParm boolean
     *
     * @return Triple String String list of list
     *
     * @throws ClientException ClientException
     */
    public Triple<String, String, List<List<String>>> handleCsvFinish(String data,
                                                                      Constants.OUTPUT_TYPE outputType,
                                                                      String successMessage,
                                                                      String selectColumns,
                                                                      boolean append,
                                                                      boolean hasSelectParm) throws ClientException
    {
        List<List<String>> rowList = null;
        // A columns value of "" still counts as a column selection, because only null means none
        // was given.
        boolean hasColumnSelectionParm = selectColumns != null;
        boolean hasRowSelectionParm = hasSelectParm;
        boolean hasOutputTypeParm = outputType != null;

        if (hasColumnSelectionParm || hasRowSelectionParm || hasOutputTypeParm)
        {
            // Rows are parsed with their quotes kept. The final flag asks for different parsing
            // when an output type conversion follows.
            List<List<String>> rows = CsvUtilities.csvDataAsListOfRows(data, ',', '\n', '"', hasOutputTypeParm);

            // The number of rows may change
            if (hasRowSelectionParm)
            {
                int initialRowCount = rows.size();
                if (hasSelectParm)
                {
                    rows = CsvUtilities.selectRows(rows, append,
                        getArrayParameterAsMap("select", false, ":",
                            false, false), hasOption("literal"), hasOption("exact"), hasOption("negative"));
                }

                if (rows.size() < initialRowCount)
                {
                    // Replace the count at the start of the message with the selected row count
                    successMessage = (rows.size() - (append || rows.isEmpty() ? 0 : 1)) + successMessage.replaceFirst("\\d+", "");
                }
            }

            if (hasColumnSelectionParm && !rows.isEmpty())
            {
                // Column selection is skipped on an empty row list. With no output type, the last
                // argument tells selectColumns that the result stays as CSV.
                rows = CsvUtilities.selectColumns(rows, selectColumns, getParentClient(), append, !hasOutputTypeParm);
            }

            // Get the data from the rows when we still have some
            if (!rows.isEmpty())
            {
                // The returned row list has the quotes removed; the output is built from the quoted rows
                rowList = removeDoubleQuotesFromData(rows);

                if (hasOutputTypeParm)
                {
                    // A header is written only when not appending. The first append of a run
                    // therefore has to come from a call without append if a header is wanted.
                    data = getCsvHelper().convertCsv(rows, outputType, !append);

                    if (outputType == Constants.OUTPUT_TYPE.SLACK)
                    {
                        data = sendContentToSlack(data);
                    }
                }
                else
                {
                    // Return the output in the CSV data
                    data = CsvUtilities.rowsToString(rows);
                }
            }
            else
            {
                // When every row was filtered out the data becomes null. standardFinish then
                // writes no file and returns only the message.
                data = null;
            }
        }
        else
        {
            // No selection or conversion, just parse the data
            rowList = data == null ?
                null :
                CsvUtilities.csvDataAsListOfRows(data);
        }

        return new ImmutableTriple<>(data, successMessage, rowList);
    }


    /**
     * Convert the input data into a list.  Handle it as standard CSV
     *
     * @param data String
     *
     * @return List<String>
     */
    public List<String> csvStandardSplit(String data)
    {
        // Splitting uses the current special comma and quote, so a setSpecial override changes how
        // values separate.
        return CsvUtilities.csvDataAsList(
            data, true, this.specialComma.charAt(0), this.specialQuote.charAt(0), '\n');
    }


    /**
     * Make adjustments to the map of names, values.  If this extended instance has options to
     * do something with the fields, they can be done here.
     *
     * @param fieldMap Map<String, String>
     *
     * @return Map<String, String>
     */
    public Map<String, String> fieldValueMapTransform(Map<String, String> fieldMap) throws ClientException,
        RemoteRestException
    {
        // no op when there are no field options for this client
        return fieldMap;
    }


    /**
     * Remove the fields that contain blanks, are to be omitted or are not parameters of this client.
     *
     * @param fieldMap Map that has name value pairs
     *
     * @return Map
     */
    public Map<String, String> removeInvalidFields(Map<String, String> fieldMap)
    {
        Map<String, String> validFields = new LinkedHashMap<>();
        String fieldValue;

        for (Map.Entry<String, String> entry : fieldMap.entrySet())
        {
            boolean omitColumn;
            String columnName = entry.getKey();
            fieldValue = entry.getValue();

            // Blanks are tested before @omit@, so both reasons are checked for verbose output.
            omitColumn = columnName.contains(" ");
            if (getVerbose() && omitColumn)
            {
                getOut().println("Omit column: " + columnName + ". It contains blanks.");
            }

            omitColumn = omitColumn || "@omit@".equalsIgnoreCase(fieldValue);

            // Names with blanks and values of "@omit@" are dropped. "#field" passes without a
            // parameter lookup.
            if (!omitColumn && !"#field".equals(columnName))
            {
                // Look for a parameter with the same name, ignoring case
                Iterator<String> keyIterator = this.getParseHelper().getJsap().getIDMap().idIterator();
                boolean matchFound = false;
                String parmName = null;

                // The name is matched against this client's parameter ids without regard to case.
                // The matching id's own spelling replaces the column name, so "Summary" becomes
                // "summary" when that is the parameter id.
                while (!matchFound && keyIterator.hasNext())
                {
                    parmName = keyIterator.next();
                    matchFound = parmName.equalsIgnoreCase(columnName);
                }

                if (matchFound)
                {
                    // Use the parameter's own name
                    columnName = parmName;
                }
                else
                {
                    if (getVerbose())
                    {
                        getOut().println("Omit column: " + columnName + ". It is not a valid parameter for this client.");
                    }
                    omitColumn = true;
                }
            }

            if (!omitColumn)
            {
                validFields.put(columnName, fieldValue);
            }
        }

        return validFields;
    }


    /**
     * Remove double quotes from the data in the row list.
     *
     * @param rowList List<List<String>>
     *
     * @return List<List<String>>
     */
    protected List<List<String>> removeDoubleQuotesFromData(List<List<String>> rowList)
    {
        List<List<String>> fixedRowList = new ArrayList<>();

        for (List<String> listEntry : rowList)
        {
            List<String> fixedList = new ArrayList<>();

            for (String entry : listEntry)
            {
                // when first and last character is ", remove it
                fixedList.add(CliUtils.stripQuotes(entry, '"'));
            }

            fixedRowList.add(fixedList);
        }

        return fixedRowList;
    }


    /**
     * Return true if the pretty parameter or option was specified.
     *
     * @return boolean
     */
    public boolean doPretty()
    {
        // Pretty output is chosen by either the pretty parameter or a pretty option.
        return getFlag("pretty") || hasOption("pretty");
    }


    /**
     * Return the limit parameter value
     *
     * @return int
     */
    public int getLimitParameter()
    {
        // The limit follows the same rule as getInt, so an unset limit gives its default.
        return this.getParseHelper().getJsapResult().getInt("limit");
    }


    /**
     * Return a regex string parameter as a pattern
     *
     * @return Pattern
     *
     * @throws ClientException ClientException
     */
    public Pattern getRegexPattern() throws ClientException
    {
        return getRegexPattern("regex");
    }



    /**
     * Return a regex string parameter as a pattern
     *
     * @return Pattern
     *
     * @throws ClientException ClientException
     */
    public com.google.re2j.Pattern getRegexPatternSafe() throws ClientException
    {
        return getRegexPatternSafe("regex");
    }


    /**
     * Return a regex string parameter as a pattern.  If the literal option is
     * present, wrap and escape the regex string value.
     *
     * @param regexParm String
     * @return Pattern
     * @throws ClientException ClientException
     */
    public com.google.re2j.Pattern getRegexPatternSafe(String regexParm) throws ClientException
    {
        com.google.re2j.Pattern regex = null;
        String regexString = getString(regexParm);

        if (!regexString.isEmpty())
        {
            try
            {
                String regexWithEscape = com.google.re2j.Pattern.quote(regexString);

                // With the literal option, the value is quoted so every character matches itself.
                regex = hasOption("literal") ?
                    com.google.re2j.Pattern.compile(regexWithEscape) : com.google.re2j.Pattern.compile(regexString);
            }
            catch (Exception e)
            {
                // Any compile failure is reported as a parameter error that includes the library's
                // message.
                throw new ParameterClientException("Invalid regex. " + e.getMessage());
            }
        }

        return regex;
    }


    /**
     * Return a regex string parameter as a pattern.  If the literal option is
     * present, the regex string value is compiled as a literal.
     *
     * @param regexParm String
     * @return Pattern
     * @throws ClientException ClientException
     */
    public Pattern getRegexPattern(String regexParm) throws ClientException
    {
        Pattern regex = null;
        String regexString = getString(regexParm);

        if (!regexString.isEmpty())
        {
            try
            {
                // Pattern.LITERAL makes the regex text match as plain text.
                regex = hasOption("literal") ?
                    Pattern.compile(regexString, Pattern.LITERAL) : Pattern.compile(regexString);
            }
            catch (Exception e)
            {
                throw new ParameterClientException("Invalid regex. " + e.getMessage());
            }
        }

        return regex;
    }


    /**
     * Return a Constants.OUTPUT_TYPE based on the result of Constants.OUTPUT_TYPE.toOutputType().  When no output type
     * is found and the bestView parameter is specified, TEXT is returned.
     *
     * @return Constants.OUTPUT_TYPE
     *
     * @throws ParameterClientException ParameterClientException
     */
    public Constants.OUTPUT_TYPE getOutputType() throws ParameterClientException
    {
        Constants.OUTPUT_TYPE outputType = Constants.OUTPUT_TYPE.toOutputType(getString("outputType"));

        // bestView implies TEXT only when no explicit output type was given.
        if (outputType == null && getFlag("bestView"))
        {
            outputType = Constants.OUTPUT_TYPE.TEXT;
        }

        return outputType;
    }


    /**
     * Return true when JSON output has been requested.
     *
     * @return boolean
     *
     * @throws ParameterClientException ParameterClientException
     */
    public boolean forJsonOutput() throws ParameterClientException
    {
        // bestView alone gives TEXT, never JSON.
        return getOutputType() == Constants.OUTPUT_TYPE.JSON;
    }


    /**
     * Return true if the parameter is in the Jsap for this instance.
     *
     * @param parameterName String
     *
     * @return boolean
     */
    public boolean hasParameter(String parameterName)
    {
        // The check is against this client's parameter set only.
        return this.getParseHelper().getJsap().getByID(parameterName) != null;
    }


    /**
     * Replace and substitution attributes for this client and return the processed string.
     *
     * @param input String value to substitute
     *
     * @return String value substituted
     *
     * @throws ClientException ClientException
     */
    public String findReplace(String input) throws ClientException
    {
        return getClientHelper().findReplace(input);
    }


    /**
     * Support for saving the apps when the client supports ordering of columns and restricting them.
     *
     * @return List<Integer>
     */
    public List<Integer> getColumnSelectionList()
    {
        // null means the client keeps no column selection.
        return null;
    }


    /**
     * Set the columns selected.  This should only be set in a child instance.
     *
     */
    public void setColumnSelectionList(List<Integer> selectedColumnSelectionList)
    {
        // no op when there are no columns...
    }


    /**
     * Print information about the client for debug purposes.
     */
    public void debug()
    {
        // Prints every parameter id and its parsed value for this request.
        getInfoHelper().printJsapParameters(this.getParseHelper().getJsap().getIDMap(),
            this.getParseHelper().getJsapResult());
    }


    /**
     * Verify that we are not running an app.  If we are, raise an exception.
     */
    public void verifyNotRunApp() throws ClientException
    {
        // if we are in a RUNAPP operation, skip this request
        if (this.getSettings().isRunApp())
        {
            // This action is refused while an app run is in progress.
            throw new ClientException("Action not available in this context.");
        }
    }


    /**
     * Handle additional sleep processing based on the input index.  Input is how many times we
     * have been sleeping on a remote request.  We sleep progressively longer.
     *
     * @param sleepSeconds        int The base amount for sleeping
     * @param indexNumber         int The input index
     * @param rateLimitRestException RemoteRateLimitException The exception received from the prior call before sleeping
     */
    public void sleepForRateLimit(int sleepSeconds, int indexNumber, RemoteRateLimitException rateLimitRestException)
        throws RemoteRateLimitException
    {
        // The retry whose index equals the configured loop count rethrows the original rate limit
        // exception instead of sleeping. Callers must count the index up from a lower value to
        // reach it.
        if (indexNumber == getSettings().getRateLimitLoopCount())
        {
            // This retry is the last one and it fails
            throw rateLimitRestException;
        }
        else
        {
            // The base is raised to at least 2 seconds, then the retry index is added. For
            // example, base 1 with index 3 gives 2 + 3 = 5 seconds, slept as 5 * 1010 = 5050 ms.
            // It is reported only in verbose mode, because 5 is not over 5.
            if (sleepSeconds <= 1)
            {
                sleepSeconds = 2;
            }

            // go from base to next higher
            sleepSeconds = sleepSeconds + indexNumber;

            // Notify the user of longer delays, or of every delay in verbose mode
            if (sleepSeconds > 5 || getVerbose())
            {
                logRateLimitDelayMessage(sleepSeconds, rateLimitRestException.getMessage());
            }
            // Each second is stretched to 1010 ms, so a delay is always slightly longer than the
            // seconds shown to the user.
            CliUtils.sleep(sleepSeconds * 1010L);
        }
    }


    public void logRateLimitDelayMessage(int sleepSeconds, String errorMessage)
    {
        // Standard message format for all clients
        getOut().println(CliUtils.endWithPeriod("Delay " + sleepSeconds + " seconds and retry due to: " + errorMessage));
    }


    /**
     * Handle additional sleep processing based on the input index.  Input is how many times we
     * have been sleeping on a remote request.  We sleep progressively longer.
     *
     * @param sleepSeconds        int The base amount for sleeping
     * @param indexNumber         int The input index
     * @param remoteRestException String The message of the error received from the prior call
     *                            before sleeping
     */
    public void sleepForRateLimit(int sleepSeconds, int indexNumber, String remoteRestException) throws RemoteRateLimitException
    {
        // The message is wrapped in a new exception, which is rethrown on the last retry.
        sleepForRateLimit(sleepSeconds, indexNumber, new RemoteRateLimitException(remoteRestException));
    }



    /**
     * Write a single line of text to the console output. This is intended to consolidate outputs for
     * testing purposes.
     *
     * @param message String
     */
    public void logMessage(String message)
    {
        getOut().println(message);
    }


    /**
     * Log a message from the resource bundle.
     *
     * @param messageKey   Enum
     * @param replaceValues Object...
     */
    public void logMessage(Enum<?> messageKey, Object... replaceValues) throws ClientException
    {
        // The message text is looked up in the resource bundle under this client's name before
        // printing.
        logMessage(getText(messageKey, replaceValues));
    }


    /**
     * Output the message only if verbose is on
     *
     * @param message String
     */
    public void logMessageVerbose(String message)
    {
        if (getVerbose())
        {
            logMessage(message);
        }
    }


    /**
     * Output the message if verbose is on or quiet is off
     *
     * @param message String
     */
    public void logMessageNotQuiet(String message)
    {
        // Verbose overrides quiet, so a message is printed when either verbose is on or quiet is
        // off.
        if (getVerbose() || !getFlag("quiet"))
        {
            logMessage(message);
        }
    }


    /**
     * Output the message if verbose is on or quiet is off
     *
     * @param messageKey Enum
     * @param replaceValues Object...
     */
    public void logMessageNotQuiet(Enum<?> messageKey, Object... replaceValues) throws ClientException
    {
        logMessageNotQuiet(getText(messageKey, replaceValues));
    }



    /**
     * Send the information to Keen
     *
     * @param consolidatedJson JSONObject the event information
     * @param keenStream KeenStream the stream to access
     */
    public void sendAnalytics(JSONObject consolidatedJson, KeenStream keenStream)
    {
        // The event is enriched with the standard analytics fields before it is sent.
        KeenClient.addEvent(
            base, keenStream, this.base.getAnalyticsHelper().getStandardJson(consolidatedJson));
    }


    /**
     * Retrieve the locale specific text message.
     *
     * @param messageKey Enum key value into the resource bundle.
     * @param replaceValues Object... message substitution values
     *
     * @return String
     */
    public String getText(Enum<?> messageKey, Object... replaceValues)
    {
        // Text is resolved per client name, so two clients can give different wording for the same
        // key.
        return this.base.getText(this.getClientName(), messageKey, replaceValues);
    }


    /**
     * Return the header string for the output format of the action
     *
     * @param outputFormat int the output format
     * @param actionParameters  List<String> of allowed parameters
     *
     * @return String
     */
    public String getOutputFormatHeaderString(int outputFormat, List<String> actionParameters)
    {
        // A cached action metadata is required. Without it the header is empty and the filtered
        // map below is null.
        return this.actionMetadata == null ? "" :
            getActionMetadata().getOutputFormatHeaderString(outputFormat, actionParameters);
    }


    /**
     * Return a map object containing only headers for the output format
     *
     * @param outputFormat int the output format
     * @param actionParameters  List<String> of allowed parameters to filter the response
     *
     * @return LinkedHashMap<String, String> Of filtered headers for the specific outputFormat
     *
     * @throws ClientException ClientException
     */
    public LinkedHashMap<String, String> getOutputFormatFilteredHeaderMap(int outputFormat, List<String> actionParameters) throws ClientException
    {
        return this.actionMetadata == null ? null :
            getActionMetadata().getOutputFormatFilteredHeaderMap(outputFormat, actionParameters);
    }


    /**
     * When true, the file is to be cleared before appending.
     *
     * @return boolean
     */
    protected boolean fileNeedsToBeCleared()
    {
        boolean clearFileForAppend;

        // find the root then use it
        if (this.parentClient == null)
        {
            clearFileForAppend = this.clearFileBeforeAppend;
        }
        else
        {
            // look to the parents for the true
            clearFileForAppend = this.clearFileBeforeAppend || this.parentClient.fileNeedsToBeCleared();
        }

        return clearFileForAppend;
    }


    /**
     * This flag works in conjunction with the append parameter.  During append requests, a header for CSV supported
     * formats will only be written once.  The root client always reports true.
     *
     */
    protected boolean isRunFromHeaderAlreadyAdded()
    {
        boolean written;

        // The root always reports true whatever its field holds. A child reports the root's
        // answer.
        if (this.parentClient == null)
        {
            written = true;
        }
        else
        {
            // look to the parents for the value
            written = this.parentClient.isRunFromHeaderAlreadyAdded();
        }

        return written;
    }


    public void setRunFromHeaderAlreadyAdded(boolean written)
    {
        // The flag is stored only on the root, so all clients in a chain share one value.
        if (this.parentClient != null)
        {
            // get to the root and use it
            this.parentClient.setRunFromHeaderAlreadyAdded(written);
        }
        else
        {
            this.runFromHeaderAlreadyAdded = written;
        }
    }


    public void resetClearFileBeforeAppend()
    {
        // The flag is cleared on this client and on every ancestor.
        if (this.parentClient != null)
        {
            // get to the root and use it
            this.parentClient.resetClearFileBeforeAppend();
        }

        this.clearFileBeforeAppend = false;
    }


    public boolean isRunFromDbCreateTable()
    {
        // The flag is true when this client or any ancestor has it set.
        return this.runFromDbCreateTable
            ||
            (
                this.parentClient != null && this.parentClient.isRunFromDbCreateTable()
            );
    }


    public boolean isClearFileBeforeAppend()
    {
        return this.clearFileBeforeAppend
            ||
            (
                this.parentClient != null && this.parentClient.isClearFileBeforeAppend()
            );
    }


    protected boolean isRunFromReplace()
    {
        // Replace applies when this client or any ancestor has it set.
        return this.runFromReplace
            ||
            (
                this.parentClient != null && this.parentClient.isRunFromReplace()
            );
    }


    protected void debugParentClient()
    {
        if (this.parentClient != null)
        {
            // Parent details go to standard output without regard to verbose.
            getOut().println("parent client: " + parentClient);
            getOut().println("action: " + parentClient.getString("action"));
        }
    }


    /**
     * Reset the create table and replace flags on this client and all of its parents.
     */
    public void resetRunFromDbCreateTable()
    {
        if (this.parentClient != null)
        {
            // get to the root and use it
            this.parentClient.resetRunFromDbCreateTable();
        }

        // Clearing create-table also clears replace for the whole chain, so later actions insert
        // into the table created and filled by the first one.
        this.runFromDbCreateTable = false;
        this.runFromReplace = false;
    }
}
