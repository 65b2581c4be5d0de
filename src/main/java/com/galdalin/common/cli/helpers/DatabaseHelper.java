package com.galdalin.common.cli.helpers;

import com.galdalin.cli.cli.objects.DatabaseParameters;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.SqlClientException;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the database connection of a client. The JDBC driver is loaded from the dbJar parameter or, without
 * one, from the jars in the lib/jdbc directory beside the program's jar (then the class path), and the
 * connection is made from the database parameters. Connections closed by a caller are opened again.
 */
public class DatabaseHelper {

    protected final PrintStream out;
    /** Null when the connection was handed over by another client. */
    protected final DatabaseParameters parameters;
    protected Connection connection;
    protected boolean verbose;
    protected boolean debug;
    protected boolean quiet;
    private final Map<String, ClassLoader> driverLoaders = new HashMap<>();

    /**
     * Initialiser.
     *
     * @param out where SQL and counts are shown when verbose or debug
     * @param parameters connection parameters, or null when the connection is set from elsewhere
     * @param dateFormatHelper the client's date formats (values are written as the client formatted them)
     */
    public DatabaseHelper(PrintStream out, DatabaseParameters parameters, DateFormatHelper dateFormatHelper) {

        this.out = out;
        this.parameters = parameters;
    }

    /**
     * Helper with an open connection to a database described by a configuration entry (site).
     *
     * @param client client whose configuration holds the entry
     * @param site configuration key without the leading @
     * @return helper with its connection
     * @throws ClientException when the entry is missing or the connection fails
     */
    public static DatabaseHelper getInstanceFromSiteWithConnection(AbstractClient client, String site)
            throws ClientException {

        DatabaseParameters siteParameters = new DatabaseParameters(new Properties(), client.getOut());
        siteParameters.setConfigFromParameters(client, "@" + site);
        siteParameters.updateParametersAndIncludeProperties();
        DatabaseHelper helper = new DatabaseHelper(client.getOut(), siteParameters, client.getDateFormatHelper());
        helper.setVerbose(client.getVerbose());
        helper.setDebug(client.getDebug());
        helper.setConnection(client.getClientHelper().getDatabaseConnectionFromParameters(helper, siteParameters));
        return helper;
    }

    /**
     * The connection, opened again from the parameters when there is none yet or a caller closed it.
     *
     * @return connection, null when none was set and there are no parameters
     * @throws ClientException when the connection cannot be made
     */
    public synchronized Connection getConnection() throws ClientException {

        try {
            if (parameters != null && (connection == null || connection.isClosed())) {
                connection = getConnection(parameters);
            }
        } catch (ReflectiveOperationException | SQLException e) {
            throw new ClientException("Exception getting database connection. " + e.getMessage());
        }
        return connection;
    }

    /**
     * Load the driver and connect with the URL, user and password of the parameters. The driver class is
     * looked up in the dbJar file when given, else in the jars of lib/jdbc, else on the class path. The
     * driver is used directly, as DriverManager ignores drivers from other class loaders.
     *
     * @param databaseParameters connection parameters
     * @return new connection
     */
    public Connection getConnection(DatabaseParameters databaseParameters) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, SQLException, InvocationTargetException,
            NoSuchMethodException {

        String url;
        String driverName;
        try {
            url = databaseParameters.getNonEmptyUrl();
            driverName = databaseParameters.getDriver();
        } catch (ClientException e) {
            throw new SQLException(e.getMessage(), e);
        }
        URL[] jars = getDriverJars(databaseParameters.getDbJar());
        if (debug) {
            out.println("Driver " + driverName + " looked up in: " + StringUtils.join(jars, ", "));
        }
        // The loader stays open: the driver loads more of its classes while connected.
        ClassLoader loader = getDriverLoader(jars);
        Driver driver = (Driver) Class.forName(driverName, true, loader).getDeclaredConstructor().newInstance();

        Properties info = new Properties();
        info.setProperty("user", StringUtils.defaultString(databaseParameters.getDbUser()));
        if (databaseParameters.getDbPassword() != null) {
            info.setProperty("password", databaseParameters.getDbPassword());
        }
        Connection newConnection = driver.connect(url, info);
        if (newConnection == null) {
            throw new SQLException("Driver " + driverName + " does not accept URL " + CliUtils.hidePassword(url) + ".");
        }
        return newConnection;
    }

    private synchronized ClassLoader getDriverLoader(URL[] jars) {

        return driverLoaders.computeIfAbsent(StringUtils.join(jars, "\n"),
                key -> new URLClassLoader(jars, DatabaseHelper.class.getClassLoader()));
    }

    /**
     * The dbJar file, or else the jars in lib/jdbc beside the directory or jar this class came from.
     */
    protected static URL[] getDriverJars(String dbJar) {

        try {
            if (StringUtils.isNotBlank(dbJar)) {
                return new URL[] { new File(dbJar).toURI().toURL() };
            }
            File home = new File(DatabaseHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File[] files = new File(home.getParentFile(), "lib/jdbc").listFiles((dir, name) -> name.endsWith(".jar"));
            List<URL> jars = new ArrayList<>();
            for (File file : files == null ? new File[0] : files) {
                jars.add(file.toURI().toURL());
            }
            return jars.toArray(new URL[0]);
        } catch (MalformedURLException | URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Run SQL that returns no result set, such as an insert, update or create, as given.
     *
     * @param sql statement
     * @param showSql show the statement first when verbose (and not quiet)
     * @return rows affected
     * @throws ClientException when the database reports an error
     */
    public int runNonSelectSql(String sql, boolean showSql) throws ClientException {

        if (showSql && verbose && !quiet) {
            out.println("SQL: " + sql);
        }
        try (Statement statement = getConnection().createStatement()) {
            int count = statement.executeUpdate(sql);
            if (debug) {
                out.println("Rows affected: " + count);
            }
            return count;
        } catch (SQLException e) {
            throw new SqlClientException("SQL reported: " + e);
        }
    }

    /**
     * The parameters the connection is made from, with the column naming rules for table updates.
     *
     * @return parameters, null when the connection was set from elsewhere
     */
    public DatabaseParameters getDatabaseParameters() {

        return parameters;
    }

    /**
     * Use this connection, for example one shared by another client.
     */
    public synchronized void setConnection(Connection connection) {

        this.connection = connection;
    }

    /**
     * Show SQL before running it.
     */
    public void setVerbose(boolean verbose) {

        this.verbose = verbose;
    }

    /**
     * Show where drivers are looked up and the rows each statement affected.
     */
    public void setDebug(boolean debug) {

        this.debug = debug;
    }

    /**
     * Show no SQL even when verbose.
     */
    public void setQuiet(boolean quiet) {

        this.quiet = quiet;
    }
}
