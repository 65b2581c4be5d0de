/*
 * String constants holding command line parameter names, which CliClient passes to getters such as
 * getString, getFlag, getStringOrNull and verifyRequired, and to the parse result's userSpecified
 * check. A mistyped constant fails to compile, whereas a mistyped literal name would compile and
 * query a different parameter.
 */
package com.galdalin.cli.cli;

/**
 * Command line parameters. Put here to avoid spelling mistakes. 
 */
public class Parameter
{   
    public static final String ACCEPTTYPE = "acceptType";
    public static final String ACTION = "action";
    public static final String AFTERSQL = "afterSql";
    public static final String APPEND = "append";
    public static final String CHANNEL = "channel";
    /**
     * runFromSetUp copies this flag into clearFileBeforeAppend; isExistingFileWithAppend then
     * clears an existing file once and resets the setting, so later appends keep their content.
     */
    public static final String CLEARFILEBEFOREAPPEND = "clearFileBeforeAppend";
    public static final String COLUMNS = "columns";
    public static final String COMMENT = "comment";
    public static final String COMMON = "common";
    public static final String CONNECTIONTIMEOUT = "connectionTimeout";
    public static final String CONTENTTYPE = "contentType";
    public static final String CONTINUE = "continue";
    /**
     * In runFromJson, a blank value makes the action verify data or file plus common or input;
     * otherwise common, input and file are verified.
     */
    public static final String DATA = "data";
    public static final String DATABASE = "database";
    public static final String DATEFORMAT = "dateFormat";
    public static final String DATEFORMAT2 = "dateFormat2";
    public static final String DBCREATETABLE = "dbCreateTable";
    public static final String DBJAR = "dbJar";
    public static final String DBPASSWORD = "dbPassword";
    public static final String DBTABLE = "dbTable";
    public static final String DBTABLEKEYS = "dbTableKeys";
    public static final String DBUSER = "dbUser";
    public static final String DEBUG = "debug";
    public static final String DIRECTORY = "directory";
    public static final String DRIVER = "driver";
    public static final String ENCODING = "encoding";
    public static final String FIELD = "field";
    /**
     * The value "+" is special in CliClient: runFromSql takes its legacy path, and
     * verifyInputParameterUsage then accepts the input parameter.
     */
    public static final String FILE = "file";
    public static final String FINDREPLACE = "findReplace";
    public static final String FINDREPLACEREGEX = "findReplaceRegex";
    public static final String HEADER = "header";
    public static final String HELP = "help";
    public static final String HOST = "host";
    public static final String INPUT = "input";
    public static final String LIMIT = "limit";
    public static final String LIST = "list";
    public static final String LIST2 = "list2";
    public static final String NAME = "name";
    public static final String NOTE = "note";
    public static final String OPTIONS = "options";
    public static final String OUTPUTFORMAT = "outputFormat";
    public static final String OUTPUTTYPE = "outputType";
    public static final String PORT = "port";
    public static final String PRETTY = "pretty";
    public static final String PROPERTYFILE = "propertyFile";
    /**
     * When set, sleep returns an empty string instead of its status message.
     */
    public static final String QUIET = "quiet";
    public static final String REFERENCE = "reference";
    /**
     * Read both as a flag and as a pattern: runIf throws when it is absent, and
     * setReplacementVariables replaces when this or value was user specified.
     */
    public static final String REGEX = "regex";
    public static final String REPLACE = "replace";
    public static final String REQUESTPARAMETERS = "requestParameters";
    public static final String REQUESTTYPE = "requestType";
    /**
     * runFromSetUp rejects this flag unless allowSelect is true, which happens for
     * runFromAutomationList and, through the no-argument overload, for MondayClient.
     */
    public static final String SELECT = "select";
    public static final String SIMULATE = "simulate";
    public static final String SPECIAL = "special";
    public static final String SQL = "sql";
    public static final String URL = "url";
    public static final String VALUE = "value";
    public static final String VERBOSE = "verbose";
}
