package com.galdalin.common.cli;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The local (managed) log service and analytics settings, read from the service property file named by the
 * ACLI_SERVICE_CONFIG property or environment variable, else acli-service.properties in the user home. Without that
 * file there is no service: nothing is logged, shared or started.
 */
public class Service {

    public static final String SERVICE_PROPERTY_FILE_NAME = "acli-service.properties";
    public static final String DEFAULT_PATH = "/acli";
    public static final String DEFAULT_IP_ALLOW_REGEX = "127.0.0.1";

    protected final Base base;
    protected final Properties properties = new Properties();
    protected File propertyFile;
    protected Pattern ipAllowPattern;
    protected Thread serviceThread;

    /**
     * Initialiser.
     *
     * @param base The base.
     */
    public Service(Base base) {

        this.base = base;

    }

    public Base getBase() {

        return base;

    }

    /**
     * Get the service property file; the path is given even when the file does not exist.
     *
     * @return The file.
     */
    public File getPropertyFile() {

        if (propertyFile == null) {

            String name = CliUtils.resolveRuntimeProperty(Constants.ENVIRONMENT_VARIABLE_SERVICE_CONFIG);
            propertyFile = StringUtils.isBlank(name)
                ? new File(System.getProperty("user.home"), SERVICE_PROPERTY_FILE_NAME)
                : new File(name.trim().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));

        }
        return propertyFile;

    }

    /**
     * Load the property file, if there is one. A file that can't be read is reported when debugging.
     */
    public void loadPropertyFile() {

        File file = getPropertyFile();
        if (file.isFile()) {

            try (InputStream inputStream = new FileInputStream(file)) {

                properties.load(inputStream);

            } catch (IOException e) {

                base.getSettings().debugLog("Unable to read " + file.getPath() + ". " + e.getMessage());

            }

        }

    }

    /**
     * Reload the property file.
     */
    public void reset() {

        properties.clear();
        ipAllowPattern = null;
        loadPropertyFile();

    }

    /**
     * Get a property value.
     *
     * @param key The key.
     * @return The trimmed value, or null if not set or blank.
     */
    protected String getProperty(String key) {

        return StringUtils.trimToNull(properties.getProperty(key));

    }

    protected boolean getBooleanProperty(String key) {

        return Boolean.parseBoolean(getProperty(key));

    }

    public boolean getActionLogging() {

        return getBooleanProperty("actionLogging");

    }

    public boolean getShareAnalytics() {

        return getBooleanProperty("shareAnalytics");

    }

    public boolean getShareErrorAnalytics() {

        return getBooleanProperty("shareErrorAnalytics");

    }

    public String getAnalyticsProject() {

        return getProperty("analyticsProject");

    }

    public String getAnalyticsKey() {

        return getProperty("analyticsKey");

    }

    public String getInstallationId() {

        return StringUtils.defaultString(getProperty("installationId"));

    }

    public String getTokenProperty() {

        return getProperty("token");

    }

    public String getSecretProperty() {

        return getProperty("secret");

    }

    public String getIpAllowRegexProperty() {

        return getProperty("ipAllowRegex");

    }

    public String getIpAllowRegexPropertyOrDefault() {

        return StringUtils.defaultIfBlank(getIpAllowRegexProperty(), DEFAULT_IP_ALLOW_REGEX);

    }

    public Pattern getIpAllowPattern() {

        return ipAllowPattern;

    }

    public void setIpAllowPattern(Pattern ipAllowPattern) {

        this.ipAllowPattern = ipAllowPattern;

    }

    /**
     * Get the number of daily log files to keep.
     *
     * @return The count, 30 when not set.
     */
    public int getLogRetainCount() {

        return CliUtils.getInteger(getProperty("logRetainCount"), 30);

    }

    /**
     * Get the directory for action logs and the server output: logDirectory, else logs beside the property file.
     *
     * @return The directory.
     */
    public File getLoggingDirectory() {

        String directory = getProperty("logDirectory");
        return directory == null ? new File(getPropertyFile().getAbsoluteFile().getParentFile(), "logs") : new File(directory);

    }

    /**
     * Get the file that a server started in the background writes its output to.
     *
     * @return The file.
     */
    public File getOutputFile() {

        return new File(getLoggingDirectory(), "server.log");

    }

    /**
     * Get the port of the local service.
     *
     * @return The port, 0 when there is no local service.
     */
    public int getPort() {

        return CliUtils.getInteger(getProperty("port"), 0);

    }

    public String getPath() {

        return getProperty("path");

    }

    public String getPathOrDefault() {

        return StringUtils.defaultIfBlank(getPath(), DEFAULT_PATH);

    }

    /**
     * Get the URL that action logs are sent to: serviceUrl, else the log route of the local service, which the web
     * server registers at /acli/log whatever the service's own path.
     *
     * @return The URL, or null when there is no service.
     */
    public String getServiceUrl() {

        String url = getProperty("serviceUrl");
        if (url == null && isLocalService()) {

            url = "http://" + Constants.DEFAULT_HOST + ":" + getPort() + "/acli/log";

        }
        return url;

    }

    public boolean isLocalService() {

        return getPort() > 0;

    }

    public boolean isLocalServiceRunning() {

        return isLocalService() && !isPortAvailable(getPort());

    }

    /**
     * Is nothing listening on the port of this machine.
     *
     * @param port The port.
     * @return True if the port can be bound.
     */
    public static boolean isPortAvailable(int port) {

        try (ServerSocket socket = new ServerSocket(port)) {

            socket.setReuseAddress(true);
            return true;

        } catch (IOException e) {

            return false;

        }

    }

    /**
     * Wait until nothing listens on the port, at most a minute.
     *
     * @param port The port.
     */
    public void waitForPort(int port) {

        for (int i = 0; i < 120 && !isPortAvailable(port); i++) {

            CliUtils.sleep(500L);

        }

    }

    /**
     * Start the local service in the background when it is configured and not yet running. Runs for every command
     * except the web client's own server commands.
     *
     * @param args The command line arguments.
     */
    public void startServiceThread(String[] args) {

        List<String> argList = Arrays.asList(args);
        if (isLocalService() && !argList.contains("startServer") && !argList.contains("stopServer")) {

            serviceThread = new Thread(() -> {

                if (!isLocalServiceRunning()) {

                    try {

                        startServerAsync(getPort(), getPathOrDefault(), null, true, false, false, false, false);

                    } catch (ClientException e) {

                        base.getSettings().debugLog(e.getMessage());

                    }

                }

            });
            serviceThread.setDaemon(true);
            serviceThread.start();

        }

    }

    /**
     * Wait for the thread that startServiceThread started.
     */
    public void joinThread() {

        if (serviceThread != null) {

            try {

                serviceThread.join();

            } catch (InterruptedException e) {

                Thread.currentThread().interrupt();

            }

        }

    }

    /**
     * Start the web client's server in a process of its own that outlives this one; its output goes to the output
     * file.
     *
     * @param port The port, 0 for the service port.
     * @param path The path, null for the service path.
     * @param file The script directory, or null.
     * @param doContinue Continue on error.
     * @param restart Restart a running server.
     * @param disableFileMonitor Don't monitor the configuration files.
     * @param waitForPort Wait for the port to be free first.
     * @param enableStop Allow the stop request.
     * @return The message.
     * @throws ClientException When the process can't be started.
     */
    public String startServerAsync(int port, String path, String file, boolean doContinue, boolean restart,
                                   boolean disableFileMonitor, boolean waitForPort, boolean enableStop) throws ClientException {

        boolean managed = port == 0 || (port == getPort() && isLocalService());
        int usePort = port == 0 ? getPort() : port;
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Entry.class.getName(),
            "web", "--action", "startServer", "--port", Integer.toString(usePort),
            "--path", StringUtils.defaultIfBlank(path, getPathOrDefault())));
        if (file != null) {

            command.addAll(Arrays.asList("--file", file));

        }
        if (doContinue) {

            command.add("--continue");

        }
        List<String> options = new ArrayList<>();
        addOption(options, managed, "managedService");
        addOption(options, restart, "restart");
        addOption(options, disableFileMonitor, "disableFileMonitor");
        addOption(options, waitForPort, "waitForPort");
        addOption(options, enableStop, "enableStop");
        if (!options.isEmpty()) {

            command.addAll(Arrays.asList("--options", String.join(",", options)));

        }

        File outputFile = getOutputFile();
        try {

            CliUtils.createParentDirectories(outputFile);
            new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(outputFile)).start();

        } catch (IOException e) {

            throw new ClientException("Unable to start the server. " + e.getMessage());

        }
        return "Server started in the background on port " + usePort + ". Output is in " + outputFile.getPath() + ".";

    }

    /**
     * Run the managed service in this process: the web client's server on the service port and path. Returns when
     * the server has stopped (its stop normally ends the process).
     *
     * @throws ClientException When the server can't be started.
     */
    public void startManagedService() throws ClientException {

        ExitResult result = base.getClientByName("web").getParseHelper().doWork(Arrays.asList("--action", "startServer",
            "--port", Integer.toString(getPort()), "--path", getPathOrDefault()));
        if (result.getExitCode() != null && !result.isSuccess()) {

            throw new ClientException(result.getMessage());

        }
        while (!isPortAvailable(getPort())) {

            CliUtils.sleep(1000L);

        }

    }

    protected static void addOption(List<String> options, boolean condition, String option) {

        if (condition) {

            options.add(option);

        }

    }
}
