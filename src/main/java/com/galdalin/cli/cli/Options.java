/*
 * String constants naming the values accepted by the options parameter, grouped by where they
 * apply, so code tests them through constants rather than literals. CliClient checks LEGACY to
 * choose the legacy runFromSql path and SET_REPLACEMENT_VARIABLES when validating the input
 * parameter. Spelling varies: some values are all lowercase and others lowerCamelCase, and each
 * string is passed to hasOption exactly as written.
 */
package com.galdalin.cli.cli;

/**
 * Definitions of available options
 */
public class Options
{
    // Options for run from input type processing
    public static final String TABLE_NO_WRAP = "tablenowrap";
    /**
     * The identifier starts with OPTION_ because a Java name cannot begin with a digit, while the
     * option value does.
     */
    public static final String OPTION_403_RECOVERY = "403recovery";
    public static final String PARALLEL = "parallel";
    
    // Options for processing standard across apps
    public static final String AUTO_CREATE_SPACE = "autocreatespace";
    public static final String LOG_FILE = "logfile";
    public static final String CUSTOM = "custom";
    public static final String SITE = "site";
    /**
     * Same string as Parameter.PRETTY, so the same word names both an option value and a
     * parameter.
     */
    public static final String PRETTY = "pretty";
    public static final String NO_COMM_RETRY = "nocommretry";
    public static final String CLEAR_VARIABLES = "clearvariables";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String EXCLUDE_BODY = "excludeBody";
    public static final String KEEP_REPLACEMENT_VARIALBES = "keepreplacementvariables";
    /**
     * Used by verifyInputParameterUsage: a user-specified input parameter is rejected unless this
     * option is present or the file parameter is "+".
     */
    public static final String SET_REPLACEMENT_VARIABLES = "setreplacementvariables";
    public static final String ENVIRONMENT_VARIABLES = "environmentVariables";
    public static final String BRACKET = "bracket";
    public static final String RETRY = "retry";
    public static final String RETRY_SLEEP = "retrySleep";
    public static final String RETRY_REGEX = "retryRegex";
    public static final String CREATE_TABLE_IF_NOT_FOUND = "createTableIfNotFound";
    public static final String SKIP_VALIDATION = "skipValidation";

    // Less likely to be used flags that are in this common area
    public static final String LEGACY = "legacy";
    public static final String SCREEN_WIDTH = "screenWidth";
    public static final String IGNORE_ERRORS = "ignoreErrors";
    public static final String INCLUDE_DELEGATED = "includeDelegated";

    // Other lowerCamelCase values defined here
    public static final String DOUBLE_QUOTE_ALTERNATIVE = "doubleQuoteAlternative";
    public static final String DB_TABLE_PREFIX = "dbTablePrefix";
    /**
     * Shares its value with Parameter.FINDREPLACE.
     */
    public static final String FIND_REPLACE = "findReplace";
    
    public static final String VALUE_PARAMETERS = "parameters";
    public static final String EXPORT_FOR_SERVER = "exportForServer";
    public static final String INCLUDE_CONTINUE = "includeContinue";
    public static final String INCLUDE_GROUPS = "includeGroups";
    public static final String LITERAL = "literal";
    
    public static final String EXACT = "exact";
    
    public static final String NEGATIVE = "negative";
    public static final String API = "api";
    public static final String REMOVE_KEYS = "removeKeys";
    public static final String LICENSE_TEST = "licenseTest";
    public static final String INCLUDE_INTERNAL = "includeInternal";
    
    // Debugging options
    public static final String EXPERIMENTAL = "experimental";
    /**
     * Shares its value with Parameter.DEBUG.
     */
    public static final String DEBUG = "debug";
    public static final String DEBUG_DELAY = "debugDelay";
    public static final String DEBUG_FIND_REPLACE = "debugFindReplace";
    public static final String DEBUG_SUBSTITUTION = "debugSubstitution";
    /**
     * Holds the literal text "false" rather than the name of an option.
     */
    public static final String VALUE_FALSE = "false";

    public static final String SEARCH = "search";
    
}
