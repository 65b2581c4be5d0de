/*
 * Collects the settings for a database connection in layers and turns them into a JDBC URL and
 * driver class. setConfigFromParameters reads command parameters, which an @-prefixed
 * configuration entry can override. updateParametersAndIncludeProperties then fills fields that
 * are still blank from the properties given to the constructor. getNonEmptyUrl checks that a URL
 * or database is present and derives whichever of URL and driver is missing. In that order,
 * configuration entries override parameters and properties only fill gaps. A separate group of
 * fields, read from properties for update requests, controls how column names are cleaned, and
 * debug prints the result with the password masked.
 */
package com.galdalin.cli.cli.objects;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.web.cli.WebClient;
import com.martiansoftware.jsap.JSAPResult;

import java.io.PrintStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class DatabaseParameters {
    /**
     * Fallback values read by updateParametersAndIncludeProperties and
     * updateParametersWithPropertiesForUpdateRequest.
     */
    protected final Properties properties;
    /**
     * Target of debug; when null, debug prints nothing.
     */
    protected final PrintStream out;

    protected String database;
    protected String driver;
    protected String dbJar;
    protected String url;
    protected String host;
    protected String port;
    protected String dbUser;
    protected String dbPassword;
    protected String dbTable;
    protected String dbTableKeys;
    protected String dbTableDefault;
    /**
     * True when the user came blank from the command parameters, so
     * updateParametersAndIncludeProperties may replace it from properties. A configuration entry
     * that sets dbUser clears it.
     */
    protected boolean dbUserIsDefault;
    /**
     * Same rule as dbUserIsDefault, applied to the password.
     */
    protected boolean dbPasswordIsDefault;
    protected String sql;


    /**
     * Column name cleanup settings; updateParametersWithPropertiesForUpdateRequest can replace
     * each of them from properties.
     */
    protected boolean lowerCaseColumnNames = true;
    protected String charactersToRemove = "()[]";
    protected String charactersToConvert = ".,:;!\"'@&*#$^+-?<>/\\";
    protected String targetConvertCharacter = "_";
    protected String blankConvertCharacter = "_";

    static final String DEFAULT_TARGET_CONVERT_CHARACTER = "_";

    public DatabaseParameters(Properties properties, PrintStream out) {
        this.properties = properties;
        this.out = out;
    }

    public void setConfigFromParameters(AbstractClient client, String databaseParameter) throws Exceptions.ParameterClientException {
        // Look up the configuration fields before setting the parameter fields.
        // If the database parameter starts with an @ key, then look up the rest of the key in the configuration file.
        String configEntry = null;
        if (databaseParameter.startsWith("@")) {
            // Only the leading @ is removed, because the startsWith check puts the first @ at the
            // start.
            String configKey = databaseParameter.replaceFirst("@","");
            configEntry = client.getBase().getConfig().lookup(configKey);
            if (configEntry == null) {
                throw new Exceptions.ParameterClientException("Database reference configuration lookup for " +
                    configKey + " was not found.");
            }
        }

        // When running as an app, the database must reference a site configuration.
        if (client.getSettings().isRunApp()) {
            if (configEntry == null) {
                throw new Exceptions.ParameterClientException("The database parameter must start with @ and reference a database site configuration.");
            }
        } else {
            // Outside app mode the command parameters are the base values. An empty user or
            // password is marked as default so that properties can supply it later.
            setDriver(client.getString("driver"));
            setUrl(client.getString("url"));
            setHost(client.getString("host"));
            setDbUser(client.getString("dbUser"));
            setDbUserIsDefault(getDbUser().equals(""));
            setDbPassword(client.getString("dbPassword"));
            setDbPasswordIsDefault(getDbPassword().equals(""));
            // A WebClient supplies its own port number instead of the port parameter.
            setPort(client instanceof WebClient ? Integer.toString(((WebClient) client).getPort()) : client.getString("port"));
            setDbJar(client.getString("dbJar"));
        }
        // dbTable is read in both modes, so a configuration entry may still override it below.
        setDbTable(client.getString("dbTable"));

        // If there is no configuration with the database name, then it must be the actual database name.
        if (configEntry == null) {
            setDatabase(databaseParameter);
        } else {
            // Only options actually given in the entry override; all others keep their parameter
            // values. If the entry names no database, database stays unset here and must come from
            // properties or be replaced by a url.
            JSAPResult jsap = client.getParseHelper().getJsap().parse(configEntry);
            // Override the basic parameters with configuration parameters if they are set.
            if (jsap.userSpecified("driver")) {setDriver(jsap.getString("driver"));}
            if (jsap.userSpecified("url")) {setUrl(jsap.getString("url"));}
            if (jsap.userSpecified("host")) {setHost(jsap.getString("host"));}
            if (jsap.userSpecified("dbUser")) {
                setDbUserIsDefault(false);
                setDbUser(jsap.getString("dbUser"));
            }
            if (jsap.userSpecified("dbPassword")) {
                setDbPasswordIsDefault(false);
                setDbPassword(jsap.getString("dbPassword"));
            }
            if (jsap.userSpecified("port")) {setPort(jsap.getString("port"));}
            if (jsap.userSpecified("dbJar")) {setDbJar(jsap.getString("dbJar"));}
            if (jsap.userSpecified("dbTable")) {setDbTable(jsap.getString("dbTable"));}

            // If there is a configuration with the database name, use that instead of the actual database name.
            if (jsap.userSpecified("database")) {setDatabase(jsap.getString("database"));}
        }
    }
    public void verifyConfigurationIsComplete() throws Exceptions.ClientException {
        // Either a URL or a database name is needed to connect.
        String badId = null;
        // The check fails only when both are blank; either one is enough, because generateUrl can
        // build a URL from the database name.
        if (StringUtils.isBlank(url) && StringUtils.isBlank(database)) {badId = "url or database";}
        if (badId != null) {
            throw new Exceptions.ParameterClientException("A database request requires a non-blank value for parameter " + badId + ".");
        }
    }

    public static String getDriverFromUrl(String url) {
        // This is intended to be used with a valid set of URLs. Get the driver from the URL.
        if (url.contains("postgresql:")) {
            return "org.postgresql.Driver";
        } else if (url.contains("mysql:")) {
            return "com.mysql.jdbc.Driver";
        } else if (url.contains("jtds:")) {
            return "net.sourceforge.jtds.jdbc.Driver";
        } else if (url.contains("sqlserver:")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (url.contains("oracle:")) {
            return "oracle.jdbc.driver.OracleDriver";
        } else if (url.contains("as400:")) {
            return "com.ibm.as400.access.AS400JDBCDriver";
        }
        return "";
    }
    public String generateUrl() throws Exceptions.ClientException {
        // Default the host and driver (PostgreSQL), then build the URL for the driver type.
        String value;
        if (StringUtils.isBlank(host)) {value = "127.0.0.1"; host = value;}
        if (StringUtils.isBlank(driver)) {value = "org.postgresql.Driver"; driver = value;}
        if (driver.contains("postgres")) {
            value = (port != null && !port.equals("")) ? port : "5432";
            return "jdbc:postgresql://" + host + ":" + value + "/" + database;
        } else if (driver.contains("mysql")) {
            value = (port != null && !port.equals("")) ? port : "3306";
            return "jdbc:mysql://" + host + ":" + value + "/" + database + "?autoReconnect=true";
        } else if (driver.contains("jtds") || driver.equals("mssql")) {
            value = (port != null && !port.equals("")) ? port : "1433";
            return "jdbc:jtds:sqlserver://" + host + ":" + value + "/" + database;
        } else if (driver.contains("sqlserver")) {
            value = (port != null && !port.equals("")) ? port : "2433";
            return "jdbc:sqlserver://" + host + ":" + value + ";databaseName=" + database + ";integratedSecurity=false";
        } else if (driver.contains("oracle")) {
            value = (port != null && !port.equals("")) ? port : "1521";
            return "jdbc:oracle:thin:@" + host + ":" + value + ":" + database;
        } else if (driver.contains("as400")) {
            return "jdbc:as400://" + host + ";prompt=false;translate binary=true; extended metadata=true";
        } else {
            throw new Exceptions.ClientException("Could not default the database connection URL from " + driver + " and other information. Provide a connection URL.");
        }
    }

    /**
     * Validates first. It then either builds the URL, which also defaults host and driver, or,
     * when a URL exists, derives a blank driver from it. Afterwards the url field is always set.
     */
    public String getNonEmptyUrl() throws Exceptions.ClientException {
        verifyConfigurationIsComplete();
        if (StringUtils.isBlank(url)) {
            setUrl(generateUrl());
        } else if (StringUtils.isBlank(driver)) {
            setDriver(getDriverFromUrl(getUrl()));
        }
        return getUrl();
    }
    public String getUrl() throws Exceptions.ClientException {
        // This does not default the URL because the driver may need to be set.
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getDatabase() {return database;}
    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * The derived driver is stored, so later calls return it without reading the URL again. An
     * unrecognised URL stores an empty string, which stays blank and is derived again on the next
     * call.
     */
    public String getDriver() throws Exceptions.ClientException {
        // If the driver is not set, but the URL is, derive the driver from the URL. This will work as long as there is
        // a URL set.
        if (StringUtils.isBlank(driver)) {
            driver = getDriverFromUrl(getUrl());
        }
        return driver;
    }
    /**
     * Accepts short names in any letter case, so "MySQL" becomes com.mysql.jdbc.Driver. Any other
     * value, including a full class name or an empty string, is stored unchanged. The argument
     * must not be null, because equalsIgnoreCase is called on it.
     */
    public void setDriver(String driver) {
        // Map short driver names to driver class names.
        if (driver.equalsIgnoreCase("postgresql") || driver.equalsIgnoreCase("postgres")) {
            driver = "org.postgresql.Driver";
        } else if (driver.equalsIgnoreCase("mysql")) {
            driver = "com.mysql.jdbc.Driver";
        } else if (driver.equalsIgnoreCase("mssql") || driver.equalsIgnoreCase("jtds")) {
            driver = "net.sourceforge.jtds.jdbc.Driver";
        } else if (driver.equalsIgnoreCase("oracle")) {
            driver = "oracle.jdbc.driver.OracleDriver";
        } else if (driver.equalsIgnoreCase("as400")) {
            driver = "com.ibm.as400.access.AS400JDBCDriver";
        }
        this.driver = driver;
    }

    public void updateParametersAndIncludeProperties() throws Exceptions.ClientException {
        if (StringUtils.isBlank(driver)) {setDriver(properties.getProperty("driver", "")); }
        if (StringUtils.isBlank(url)) {
            setUrl(properties.getProperty("dbUrl", ""));
            if (StringUtils.isBlank(getUrl())) {
                // Fall back to the 'url' property.
                setUrl(properties.getProperty("url", ""));
            }
        }
        if (StringUtils.isBlank(host)) {setHost(properties.getProperty("host", "")); }
        if (StringUtils.isBlank(port)) {setPort(properties.getProperty("port", "")); }
        if (StringUtils.isBlank(database)) {setDatabase(properties.getProperty("database", "")); }
        // When it exists, the dbUser property wins even if empty and clears the default flag. The
        // password below follows the same rule but has no fallback value.
        if (dbUserIsDefault) {
            String newDbUser = properties.getProperty("dbUser");
            if (newDbUser != null) {
                dbUserIsDefault = false;
                setDbUser(newDbUser);
            } else {
                // Default to 'automation' when no user is set.
                setDbUser(StringUtils.isNotBlank(dbUser) ? dbUser : "automation");
            }
        }
        if (dbPasswordIsDefault) {
            String newDbPassword = properties.getProperty("dbPassword");
            if (newDbPassword != null) {
                dbPasswordIsDefault = false;
                setDbPassword(newDbPassword);
            } // else leave the dbPassword as is.
        }
        if (StringUtils.isBlank(dbJar)) {setDbJar(properties.getProperty("dbJar", "")); }
        if (StringUtils.isBlank(dbTable)) {setDbTable(properties.getProperty("dbTable", "")); }
        // "@default" is replaced before the keys lookup, so the per-table keys property is
        // searched under the real table name.
        if ("@default".equals(dbTable)) {setDbTable(dbTableDefault); }
        // Keys are looked up only while still null: first the dbTableKeys property, then a
        // property named after the table, for example "orders.keys" for table orders, with
        // Constants.REFERENCE_DEFAULT as the fallback.
        if (dbTableKeys == null) {
            setDbTableKeys(properties.getProperty("dbTableKeys", null));
            if (dbTableKeys == null && StringUtils.isNotBlank(dbTable)) {
                setDbTableKeys(properties.getProperty(dbTable + ".keys", com.galdalin.common.cli.Constants.REFERENCE_DEFAULT));
            }
        }
        if (StringUtils.isBlank(sql)) {setSql(properties.getProperty("sql", "")); }
    }

    /**
     * Overrides the cleanup settings with non-blank properties. The conversion characters keep
     * only their first character, so a property of "--" becomes "-". Column names stay lower case
     * unless mixedCaseColumnNames is "true" in any letter case.
     */
    public void updateParametersWithPropertiesForUpdateRequest() {
        String newCharactersToRemove = properties.getProperty("charactersToRemove");
        if (StringUtils.isNotBlank(newCharactersToRemove)) {charactersToRemove = newCharactersToRemove;}
        String newCharactersToConvert = properties.getProperty("charactersToConvert");
        if (StringUtils.isNotBlank(newCharactersToConvert)) {charactersToConvert = newCharactersToConvert;}
        String newTargetConvertCharacter = properties.getProperty("targetConvertCharacter");
        if (StringUtils.isNotBlank(newTargetConvertCharacter)) {targetConvertCharacter = newTargetConvertCharacter.substring(0,1);}
        String newBlankConvertCharacter = properties.getProperty("blankConvertCharacter");
        if (StringUtils.isNotBlank(newBlankConvertCharacter)) {blankConvertCharacter = newBlankConvertCharacter.substring(0,1);}
        String mixedCaseColumnNames = properties.getProperty("mixedCaseColumnNames");
        lowerCaseColumnNames = StringUtils.isBlank(mixedCaseColumnNames) || !mixedCaseColumnNames.equalsIgnoreCase("TRUE");
    }
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public String getDbJar() {return dbJar;}
    public void setDbJar(String dbJar) {this.dbJar = dbJar;}

    public String getHost() {return host;}
    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {return port;}
    public void setPort(String port) {
        this.port = port;
    }

    public String getDbUser() {return dbUser;}
    public void setDbUser(String dbUser) {this.dbUser = dbUser;}

    public String getDbPassword() {return dbPassword;}
    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getDbTable() {return dbTable;}
    public void setDbTable(String dbTable) {
        this.dbTable = dbTable;
    }

    public String getDbTableKeys() {return dbTableKeys;}
    public void setDbTableKeys(String dbTableKeys) {
        this.dbTableKeys = dbTableKeys;
    }

    public String getSql() {return sql;}
    public void setSql(String sql) {this.sql = sql; }

    public String getDbTableDefault() {return dbTableDefault;}
    public void setDbTableDefault(String dbTableDefault) {this.dbTableDefault = dbTableDefault;}

    public boolean getDbPasswordIsDefault() {return this.dbPasswordIsDefault;}
    public boolean getDbUserIsDefault() {return this.dbUserIsDefault;}
    public void setDbUserIsDefault(boolean dbUserIsDefault) { this.dbUserIsDefault = dbUserIsDefault; }
    public void setDbPasswordIsDefault(boolean dbPasswordIsDefault) { this.dbPasswordIsDefault = dbPasswordIsDefault; }

    public boolean isLowerCaseColumnNames() {return this.lowerCaseColumnNames;}
    public void setLowerCaseColumnNames(boolean lowerCaseColumnNames) {this.lowerCaseColumnNames = lowerCaseColumnNames;}

    public String getCharactersToRemove() {return this.charactersToRemove;}
    public void setCharactersToRemove(String charactersToRemove) {this.charactersToRemove = charactersToRemove;}

    public String getCharactersToConvert() {return this.charactersToConvert;}
    public void setCharactersToConvert(String charactersToConvert) {this.charactersToConvert = charactersToConvert;}

    public String getTargetConvertCharacter() {return this.targetConvertCharacter;}
    public void setTargetConvertCharacter(String targetConvertCharacter) {this.targetConvertCharacter = targetConvertCharacter;}

    public String getBlankConvertCharacter() {return this.blankConvertCharacter;}
    public void setBlankConvertCharacter(String blankConvertCharacter) {this.blankConvertCharacter = blankConvertCharacter;}

    /**
     * Prints every connection field. The URL passes through CliUtils.hidePassword, and the
     * password prints only as *** or <not set>.
     */
    public void debug() {
        if (out != null) {
            // Only do this if the output stream has been set.
            out.println("host:        " + host);
            out.println("port:        " + port);
            out.println("database:    " + database);
            out.println("driver:      " + driver);
            out.println("dbUrl:       " + CliUtils.hidePassword(url));
            out.println("dbJar:       " + dbJar);
            out.println("dbTable:     " + dbTable);
            out.println("dbTableKeys: " + dbTableKeys);
            out.println("dbUser:      " + dbUser);
            out.println("dbPassword:  " + (StringUtils.isBlank(dbPassword)?"<not set>":"***"));
            out.println("sql:         " + sql);
        }
    }
}
