/*
 * Collects the tool's shared constants: date patterns, @-prefixed replacement references,
 * separator strings and characters, size limits, environment variable and file names, JDBC driver
 * class names, HTTP header pairs and client keys. It also holds two enums that parse parameter
 * values typed by the user. Nothing here holds mutable state. The String and primitive fields with
 * constant initializers are compile-time constants, so classes that read them take in the value
 * when they are compiled and must be recompiled after a value changes.
 */
package com.galdalin.common.cli;

import org.apache.commons.lang3.StringUtils;

public class Constants {

	// Web sites
	public static final String SUPPORT_PORTAL = "https://support.example/acli-support";

	// Attlassian Cloud
	public static final String ATLASSIAN_CLOUD_ADDRESS_POSTFIX = ".atlassian.net";
	/**
	 * Both host suffixes begin with a dot, so a suffix test on a host name matches only a whole
	 * domain label, not a name that merely ends in the same letters.
	 */
	public static final String ATLASSIAN_CLOUD_ADDRESS_ALTERNATIVE_POSTFIX = ".jira.com";
	
	// Dates and Times
	public static final String DEFAULT_SHORT_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * In Java date pattern letters MM is month and mm is minute, and HH is the 24-hour clock, so
	 * changing a letter's case changes the field, not just the padding.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String JSON_DATE_FORMAT_DATE_FIELD = "yyyy-MM-dd";
	public static final String JSON_DATE_FORMAT_THROUGH_SECONDS = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";  //DateTime; use quotes for 'T'
	/**
	 * Differs from JSON_DATE_FORMAT only in the offset letter: Z gives a numeric offset such as
	 * +0000, while X gives the ISO 8601 form, which is the letter Z for a zero offset.
	 */
	public static final String JSON_DATE_FORMAT_X = "yyyy-MM-dd'T'HH:mm:ss.SSSX"; //DateTime; use quotes for 'T'
	
	// Replacement variables
	public static final String REFERENCE_AT = "@";
	/**
	 * Each reference here begins with REFERENCE_AT, and toOutputType compares REFERENCE_DEFAULT
	 * ignoring case.
	 */
	public static final String REFERENCE_ALL = "@all";
	public static final String REFERENCE_DEFAULT = "@default";
	public static final String REFERENCE_FILE = "@file";
	public static final String REFERENCE_LATEST = "@latest";
	public static final String REFERENCE_LATEST_COMPATIBLE = "@compatible";
	public static final String REFERENCE_SELF = "@self";
	
	public static final String REFERENCE_FIRST = "@first";
	public static final String REFERENCE_LAST = "@last";
	
	public static final String REFERENCE_TEMP = "@temp";
	public static final String REFERENCE_TEMP2 = "@temp2";
	public static final String REFERENCE_CONFIG = "@config";
	public static final String REFERENCE_SERVICE = "@service";
	
	public static final String PREDEFIND_REPLACEMENT_VARAIBLE_SERVER = "server";
	public static final String PREDEFIND_REPLACEMENT_VARAIBLE_RUN_DATE = "runDate";
	
	public static final String TRANSFORM_FIELD_VALUE_MAP_SPECIAL_CASE_FIELD = "#field";
	
	// Misc
	public static final String UTF8 = "UTF-8";
	public static final String HEX_STRING_ENCODING = "hex_string";
	public static final String OUTPUT_LEVEL_INDENT = "  ";
	public static final String FILE_SPECIAL_VALUE_NULL = "null";
	public static final String FILE_SPECIAL_VALUE_STANDARD_INPUT = "-";
	public static final String FILE_SPECIAL_VALUE_PLUS = "+";
	public static final String DOT = ".";
	public static final String COMMA = ",";
	public static final String COMMA_BLANK = ", ";
	public static final String TAB = "\t";
	public static final String COLON = ":";
	public static final String EQUAL = "=";
	public static final String DOUBLE_QUOTE = "\"";
	public static final String SLASH = "/";
	public static final String BLANK = " ";
	public static final char BLANK_CHAR = ' ';
	public static final String EOL = "\n";
	public static final String CRLF = "\r\n";
	public static final String HASH = "#";
	public static final String ESCAPE = "\\";
	
	/**
	 * Single-char forms of some String constants above, for code that compares or splits on a
	 * char; nothing links COMMA to COMMA_CHAR, so a change to one must be copied to the other by
	 * hand.
	 */
	public static final char COMMA_CHAR = ',';
	public static final char DASH_CHAR = '-';
	public static final char EOL_CHAR = '\n';
	public static final char SINGLE_QUOTE_CHAR = '\'';
	public static final char DOUBLE_QUOTE_CHAR = '"';
	public static final char ESCAPE_CHAR = '\\';

	public static final int ASCII_LF = 10;
	public static final int ASCII_CR = 13;
	
	public static final int DEFAULT_SCREEN_WIDTH = 132;
	public static final int MIN_DEFAULT_SCREEN_WIDTH = 80;
	public static final int MIN_ASCII_TABLE_COLUMN_WIDTH = 4;
	public static final int RATE_LIMIT_SLEEP_SECONDS = 5;
	public static final int MIN_CLOUD_TOKEN_SIZE = 24;
	
	public static final String MENTION_PREFIX= "@";
	public static final String HIDE_REPLACEMENT = "***";
	/**
	 * Regex replacement text: $1 puts back the first capture group and *** replaces the rest of
	 * the match, so (key=)\S+ applied to key=abc yields key=***. The $ is special only in regex
	 * replacement, so String.replace would insert a literal $1***; HIDE_REPLACEMENT is the
	 * plain-text form.
	 */
	public static final String HIDE_REPLACEMENT_FOR_REGEX = "$1***";

	public static final String HEADER_NAME = "Name";
	public static final String HEADER_DESCRIPTION = "Description";
	public static final String HEADER_UUID = "UUID";
	
	public static final String ACLI_SCRIPT_PREFIX = "acli";
	
	// Environment variables and file names
	public static final String ENVIRONMENT_VARIABLE_CONFIG = "ACLI_CONFIG";
	public static final String ENVIRONMENT_VARIABLE_SERVICE_CONFIG = "ACLI_SERVICE_CONFIG";
	public static final String ENVIRONMENT_VARIABLE_CONFIG_DEBUG = "ACLI_CONFIG_DEBUG";
	public static final String ENVIRONMENT_VARIABLE_SHELL_COMMANDS = "ACLI_SHELL_COMMANDS";
	public static final String ENVIRONMENT_VARIABLE_SESSION = "ACLI_SESSION";
	public static final String ENVIRONMENT_VARIABLE_ORIGIN = "ACLI_ORIGIN";
	public static final String ENVIRONMENT_VARIABLE_AUTOMATIONS_CACHE_DIR = "ACLI_AUTOMATIONS_CACHE_DIR";
	public static final String ENVIRONMENT_VARIABLE_SECURE_PROPERTIES = "ACLI_SECURE_PROPERTIES";
	public static final String ENVIRONMENT_VARIABLE_SECURE_PROPERTIES_PASSWORD = "ACLI_SECURE_PROPERTIES_PASSWORD";
	public static final String ENVIRONMENT_VARIABLE_SECURE_PROPERTIES_SAFE_MODE = "ACLI_SECURE_PROPERTIES_SAFE_MODE";
	public static final String PROPERTY_NATIVE_APP_FILE = "ACLI_APP_FILE";
	public static final String CONFIG_PROPERTY_FILE_NAME = "acli.properties";
	/**
	 * The leading ~ is a shell convention; java.io.File and Paths treat it as an ordinary
	 * character, so the home directory has to be substituted before the path is opened.
	 */
	public static final String SECURE_PROPERTIES_FILE_PATH = "~/.acli.keystore";
	
	public static final String SECURE_PROPERTY_PREFIX = "secret:";
	
	// Default
	public static final String DEFAULT_HOST = "127.0.0.1";
	
	// Database Drivers
	public static final String DRIVER_POSTGRES = "org.postgresql.Driver";
	/**
	 * Driver class names are held as text, so a misspelling is not caught when compiling and only
	 * shows when the class is looked up at run time.
	 */
	public static final String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
	public static final String DRIVER_MSSQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String DRIVER_JTDS = "net.sourceforge.jtds.jdbc.Driver";
	public static final String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
	public static final String DRIVER_AS400 = "com.ibm.as400.access.AS400JDBCDriver";
	
	// HTTP Headers
	public static final String HEADER_ATLASSIAN_TOKEN_KEY = "X-Atlassian-Token";
	public static final String HEADER_ATLASSIAN_TOKEN_VALUE = "no-check";
	public static final String HEADER_USER_AGENT_KEY = "User-Agent";
	public static final String HEADER_USER_AGENT_VALUE = "Sample CLI";

	public static final String DEFAULT_USER_PARAMETER = "automation";
	public static final String ANONYMOUS_USER = "anonymous";

	public static final String runParameters = "common, input, continue, simulate, field, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex";

	public static final String HELP = "help";
	
	// Client keys and lists
	public static final String CLIENT_AGILE = "agile";
	public static final String CLIENT_AGILECLOUD = "agilecloud";
	public static final String CLIENT_AGILECONNECT = "agileconnect";
	public static final String CLIENT_BAMBOO = "bamboo";
	public static final String CLIENT_BITBUCKET = "bitbucket";
	public static final String CLIENT_BITBUCKETCLOUD = "bitbucketcloud";
	public static final String CLIENT_CLI = "cli";
	public static final String CLIENT_CONFLUENCE = "confluence";
	public static final String CLIENT_CONFLUENCECLOUD = "confluencecloud";
	public static final String CLIENT_CONFLUENCECONNECT = "confluenceconnect";
	public static final String CLIENT_CSV = "csv";
	public static final String CLIENT_JIRA = "jira";
	public static final String CLIENT_JIRACLOUD = "jiracloud";
	public static final String CLIENT_JIRACONNECT = "jiraconnect";
	public static final String CLIENT_JSM = "jsm";
	public static final String CLIENT_JSMCLOUD = "jsmcloud";
	public static final String CLIENT_JSMCONNECT = "jsmconnect";
	public static final String CLIENT_KEEN = "keen";
	public static final String CLIENT_MARKETPLACE = "marketplace";
	public static final String CLIENT_MONDAY = "monday";
	public static final String CLIENT_MONDAYCONNECT = "mondayconnect";
	public static final String CLIENT_SEGMENT = "segment";
	public static final String CLIENT_SLACK = "slack";
	public static final String CLIENT_SYSTEM= "system";
	public static final String CLIENT_TEMPO = "tempo";
	public static final String CLIENT_TEMPOCLOUD = "tempocloud";
	public static final String CLIENT_TEMPOCONNECT = "tempoconnect";
	public static final String CLIENT_TRELLO = "trello";
	public static final String CLIENT_UPM = "upm";
	public static final String CLIENT_UPMCLOUD = "upmcloud";
	public static final String CLIENT_WEB= "web";
	/**
	 * Joins every client key above except the six ending in connect, in alphabetical order with ",
	 * " between them; a new key stays out of this list until it is added here by hand.
	 */
	public static final String CLIENT_LIST = CLIENT_AGILE + ", " + CLIENT_AGILECLOUD + ", " + CLIENT_BAMBOO + ", " + CLIENT_BITBUCKET + ", " + CLIENT_BITBUCKETCLOUD + ", " + CLIENT_CLI + ", " + CLIENT_CONFLUENCE +
			", " + CLIENT_CONFLUENCECLOUD + ", " + CLIENT_CSV + ", " + CLIENT_JIRA + ", " + CLIENT_JIRACLOUD + ", " + CLIENT_JSM + ", " + CLIENT_JSMCLOUD + ", " + CLIENT_KEEN +
			", " + CLIENT_MARKETPLACE + ", " + CLIENT_MONDAY + ", " + CLIENT_SEGMENT + ", " + CLIENT_SLACK + ", " + CLIENT_SYSTEM + ", " +
			CLIENT_TEMPO + ", " + CLIENT_TEMPOCLOUD + ", " + CLIENT_TRELLO + ", " + CLIENT_UPM + ", " +  CLIENT_UPMCLOUD + ", " + CLIENT_WEB;

	public static final String HEADER_ACTION_LIST = "Actions (case insensitive):";
	public static final String HEADER_CLIENT_PARAMETER_LIST = "Client Parameters (case sensitive):";
	public static final String HEADER_COMMON_PARAMETER_LIST = "Common Parameters (case sensitive):";

	// Output Type
	public static enum OUTPUT_TYPE {

		/**
		 * toOutputType looks names up with valueOf, so renaming a constant changes the input it
		 * accepts.
		 */
		TEXT, TABLE, HTML, JSON, VARIABLES, SLACK;

		/**
		 * Hand-kept text that is not derived from values(); it has to list each constant in lower
		 * case to stay in step with the enum.
		 */
		public static String getListOfValues() {
			return "text, table, html, json, variables, slack";
		}

		public static OUTPUT_TYPE toOutputType(String outputType) throws Exceptions.ParameterClientException {

			try {
				if (StringUtils.isBlank(outputType) || REFERENCE_DEFAULT.equalsIgnoreCase(outputType))
					return null;

				return valueOf(outputType.toUpperCase());
			} catch (Exception ignore) {
				throw new Exceptions.ParameterClientException("Invalid outputType parameter value. Valid values are: " + OUTPUT_TYPE
						.getListOfValues() + ".");
			}
		}
	}

	// Find/replace scope
	public static enum FindReplaceScope {

		/**
		 * Blank input yields FILE, not NONE; NONE can still be parsed from the text none, though
		 * getListOfValues leaves it out.
		 */
		NONE, FILE, HEADER_CELL, DATA_CELL;

		public static String getListOfValues() {
			return "file, header-cell, data-cell";
		}

		/**
		 * Upper-cases the text and turns dashes into underscores before the name lookup, so
		 * header-cell becomes HEADER_CELL and data_cell also works; any other unknown text ends in
		 * a ParameterClientException.
		 */
		public static FindReplaceScope toFindReplaceScope(String findReplaceScope) throws Exceptions.ParameterClientException {

			try {
				if (StringUtils.isBlank(findReplaceScope))
					return FILE;

				return valueOf(findReplaceScope.toUpperCase().replace("-", "_"));
			} catch (Exception ignore) {
				throw new Exceptions.ParameterClientException("Invalid findReplaceScope parameter value. Valid values are: " + FindReplaceScope
						.getListOfValues() + ".");
			}

		}

	}
	
	// Special client info output format meaning return data
	public static final int CLIENT_INFO_OUTPUT_FORMAT_DATA = -2;

	// Variables
	public static final String VARIABLE_INDEX_PREFIX = "index";
	public static final String VARIABLE_ENTRY = "entry";
	public static final String VARIABLE_ENTRY2 = "entry2";
	public static final String VARIABLE_PROPERTY_KEY = "propertyKey";
	public static final String VARIABLE_PROPERTY_VALUE = "propertyValue";

}
