package com.galdalin.common.cli;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.AgileCloudClient;
import com.galdalin.agile.cli.AgileConnectClient;
import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.ConsoleHelper;
import com.galdalin.common.cli.helpers.AnalyticsHelper;
import com.galdalin.common.cli.metadata.ActionMetadata;
import com.galdalin.common.cli.metadata.MetadataManager;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.ConfluenceCloudClient;
import com.galdalin.confluence.cli.ConfluenceConnectClient;
import com.galdalin.csv.cli.CsvClient;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.JiraCloudClient;
import com.galdalin.jira.cli.JiraConnectClient;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.jsm.cli.JsmCloudClient;
import com.galdalin.jsm.cli.JsmConnectClient;
import com.galdalin.keen.cli.KeenClient;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.MondayConnectClient;
import com.galdalin.segment.cli.SegmentClient;
import com.galdalin.slack.cli.SlackClient;
import com.galdalin.system.cli.SystemClient;
import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.TempoCloudClient;
import com.galdalin.tempo.cli.TempoConnectClient;
import com.galdalin.trello.cli.TrelloClient;
import com.galdalin.upm.cli.UpmClient;
import com.galdalin.upm.cli.UpmCloudClient;
import com.galdalin.web.cli.WebClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Base implements Cloneable {

    protected Settings settings;
    protected Config config;
    protected Service service;
    protected SecurePropertiesManager securePropertiesManager;
    /**
     * Created eagerly, unlike the other helpers, which are built on first use by their getters.
     */
    protected MetadataManager metadataManager = new MetadataManager();
    protected ActionLog actionLog;
    protected AnalyticsHelper analyticsHelper;
    protected ConsoleHelper consoleHelper;
    protected Locale locale;
    protected Map<String, ResourceBundle> resourceBundleMap = new HashMap<>();

    /**
     * Initialiser.
     */
    public Base() {

        // Uses a fresh default Settings.
        this(new Settings());

    }

    /**
     * Initialiser.
     *
     * @param settings The settings to be used.
     */
    public Base(Settings settings) {

        this.settings = settings;

    }

    /**
     * Clone this.
     *
     * @return A clone of this object.
     */
    @Override
    public Base clone() {

        try {

            // The copy is shallow, so config, service, secure property manager, metadata manager,
            // helpers, action log and the resource bundle cache stay shared with the original;
            // only settings gets its own copy.
            Base clone = (Base) super.clone();
            clone.setSettings(settings.clone());
            return clone;

        } catch (CloneNotSupportedException e) {

            // Not reachable, because Base implements Cloneable.
            throw new AssertionError();

        }

    }

    /**
     * Initiate processing of the command line arguments.
     *
     * @param args The command line arguments.
     */
    protected void handle(String[] args) {

        // The service thread is started before the configuration is loaded, and only when this
        // logging property is unset.
        if (System.getProperty("org.slf4j.simpleLogger.showDateTime") == null) {

            getService().startServiceThread(args);

        }

        // Configuration and locale must be loaded before actions run so that they see the
        // configured entries and messages.
        this.loadConfig();
        new ActionManager(this, args).run();

    }

    /**
     * Load configuration from the file system, add the default configuration entries
     * (galdalin, examplegear, acli-automations) and apply the configured locale.
     */
    synchronized
    public void loadConfig() {

        // Secure properties are reset before loading and again in the finally block, so the reset
        // also happens when loading from the file system fails.
        this.getSecurePropertyManager().reset();
        this.getConfig().reset();

        try {

            this.getConfig().loadConfigFromFileSystem();

        } catch (Exceptions.ClientException e) {

            // A configuration load failure is only reported. Defaults and locale are still applied
            // below.
            settings.getOut().println(e.getMessage() + " Ignore.");

        } finally {

            this.getSecurePropertyManager().reset();

        }

        // Defaults are added after the file load and only for missing keys, so entries from the
        // file with the same names win.
        this.addDefaultConfig();

        // Applied last so a configured locale overrides the one set by getLocale. A null value
        // leaves the current locale unchanged.
        setLocale(config.get("locale"));

    }

    /**
     * Load configuration from given input stream
     *
     * @param inputStream the input stream to load from
     * @throws IOException when the stream cannot be read.
     */
    public void loadConfig(InputStream inputStream) throws IOException {

        // Unlike loadConfig(), this does no reset, adds no defaults and applies no locale.
        this.getConfig().loadConfigFromInputStream(inputStream);

    }

    /**
     * Add default configuration.
     */
    protected void addDefaultConfig() {

        if (!config.hasKey("galdalin")) {

            config.getMap().put("galdalin", "jiracloud -s https://site-one.example");

        }

        if (!config.hasKey("examplegear")) {

            config.getMap().put("examplegear", "jiracloud -s https://site-two.example");

        }

        if (!config.hasKey("acli-automations")) {

            config.getMap().put("acli-automations", "bitbucketcloud --descendents --repository demo-workspace/demo-automations");

        }

    }

    /**
     * Extract actionMetadata from the given property key.
     *
     * @param className    The client class name.
     * @param propertyName The name of the property to be used.
     * @return The parsed value or null if not found.
     */
    public ActionMetadata getActionMetadata(final String className, String propertyName) {

        // Metadata errors are swallowed, so callers only see null.
        try {

            return this.getMetadataManager().getActionMetadata(className, propertyName, false);

        } catch (Exceptions.ClientException ignore) {

            return null;

        }

    }

    /**
     * Get a list of related client names.
     *
     * @param clientName The client class name.
     * @return A list of related client names.
     */
    public static List<String> getClientNameList(String clientName) {

        List<String> list = new ArrayList<>();

        // A null name throws NullPointerException here. Unknown names give an empty list.
        switch (clientName) {

            // An empty name is treated like the generic clients and gets the full list.
            case "":
            case "cli":
            case "csv":
            case "web":
            case "system":

                list.add("cli");
                list.add("jira");
                list.add("confluence");
                list.add("agile");
                list.add("jsm");
                list.add("tempo");
                list.add("bitbucket");
                list.add("bamboo");
                list.add("upm");
                list.add("slack");
                list.add("trello");
                list.add("bitbucketcloud");
                list.add("monday");
                // Here the independent clients come before marketplace, keen and segment.
                addIndependentClients(list);
                list.add("marketplace");
                list.add("keen");
                list.add("segment");

                break;

            case "jira":

                list.add("jira");
                list.add("agile");
                list.add("jsm");
                list.add("tempo");
                list.add("upm");
                addIndependentClients(list);

                break;

            // Cloud names only list cloud clients, plus the independent ones.
            case "jiracloud":

                list.add("jiracloud");
                list.add("confluencecloud");
                list.add("agilecloud");
                list.add("jsmcloud");
                list.add("upmcloud");
                addIndependentClients(list);

                break;

            // With the fall-through, jiraconnect gives jiraconnect followed by the agile list.
            case "jiraconnect":

                list.add("jiraconnect");

                // fall through
            case "agile":

                list.add("jira");
                list.add("agile");
                list.add("jsm");
                list.add("tempo");
                list.add("upm");
                addIndependentClients(list);

                break;

            case "agilecloud":

                list.add("agilecloud");
                list.add("jiracloud");
                list.add("confluencecloud");
                list.add("jsmcloud");
                list.add("upmcloud");
                addIndependentClients(list);

                break;

            // With the fall-through, agileconnect gives agileconnect followed by the jsm list.
            case "agileconnect":

                list.add("agileconnect");

                // fall through
            case "jsm":

                list.add("jsm");
                list.add("jira");
                list.add("agile");
                list.add("tempo");
                list.add("upm");
                addIndependentClients(list);

                break;

            case "jsmcloud":

                list.add("jsmcloud");
                list.add("jiracloud");
                list.add("confluencecloud");
                list.add("agilecloud");
                list.add("upmcloud");
                addIndependentClients(list);

                break;

            case "tempo":

                list.add("tempo");
                list.add("jira");
                list.add("agile");
                list.add("jsm");
                list.add("upm");
                addIndependentClients(list);

                break;

            case "tempocloud":

                list.add("tempocloud");
                list.add("jiracloud");
                list.add("confluencecloud");
                list.add("agilecloud");
                list.add("jsmcloud");
                list.add("upmcloud");
                addIndependentClients(list);

                break;

            // With the fall-through, tempoconnect gives tempoconnect followed by the confluence
            // list.
            case "tempoconnect":

                list.add("tempoconnect");

                // fall through
            case "confluence":

                list.add("confluence");
                list.add("upm");
                addIndependentClients(list);

                break;

            case "confluencecloud":

                list.add("confluencecloud");
                list.add("jiracloud");
                list.add("agilecloud");
                list.add("jsmcloud");
                list.add("tempocloud");
                list.add("upmcloud");
                addIndependentClients(list);

                break;

            // With the fall-through, confluenceconnect gives confluenceconnect followed by the
            // bamboo list.
            case "confluenceconnect":

                list.add("confluenceconnect");

                // fall through
            case "bamboo":

                list.add("bamboo");
                list.add("upm");
                addIndependentClients(list);

                break;

            case "bitbucket":

                list.add("bitbucket");
                list.add("upm");
                addIndependentClients(list);

                break;

            case "bitbucketcloud":
            case "keen":
            case "marketplace":
            case "monday":
            case "trello":
            case "slack":
            case "segment":
            case "upm":

                list.add(clientName);
                addIndependentClients(list);

                break;

            // Unlike the other names, mondayconnect gets no independent clients.
            case "mondayconnect":

                list.add("mondayconnect");

                break;

            default:

                break;

        }

        return list;

    }

    /**
     * Add independent clients to a list.
     *
     * @param list The list.
     */
    protected static void addIndependentClients(List<String> list) {

        list.add("csv");
        list.add("system");
        list.add("web");

    }

    /**
     * Get the client for the given name.
     *
     * @param clientName The name.
     * @return The client or null.
     */
    public CliClient getClientByNameOrNull(String clientName) {

        // Matching ignores case. A new client is built on every call, and a null name throws
        // NullPointerException.
        switch (clientName.toLowerCase()) {

            case "agile":

                return new AgileClient(this);

            case "agilecloud":

                return new AgileCloudClient(this);

            case "agileconnect":

                return new AgileConnectClient(this);

            case "bamboo":

                return new BambooClient(this);

            case "bitbucket":

                return new BitbucketClient(this);

            case "bitbucketcloud":

                return new BitbucketCloudClient(this);

            case "cli":

                return new CliClient(this);

            case "confluence":

                return new ConfluenceClient(this);

            case "confluencecloud":

                return new ConfluenceCloudClient(this);

            case "confluenceconnect":

                return new ConfluenceConnectClient(this);

            case "csv":

                return new CsvClient(this);

            case "jira":

                return new JiraClient(this);

            case "jiracloud":

                return new JiraCloudClient(this);

            case "jiraconnect":

                return new JiraConnectClient(this);

            case "jsm":

                return new JsmClient(this);

            case "jsmcloud":

                return new JsmCloudClient(this);

            case "jsmconnect":

                return new JsmConnectClient(this);

            case "keen":

                return new KeenClient(this);

            case "marketplace":

                return new MarketplaceClient(this);

            case "monday":

                return new MondayClient(this);

            case "mondayconnect":

                return new MondayConnectClient(this);

            case "segment":

                return new SegmentClient(this);

            case "slack":

                return new SlackClient(this);

            case "system":

                return new SystemClient(this);

            case "tempo":

                return new TempoClient(this);

            case "tempocloud":

                return new TempoCloudClient(this);

            case "tempoconnect":

                return new TempoConnectClient(this);

            case "trello":

                return new TrelloClient(this);

            case "upm":

                return new UpmClient(this);

            case "upmcloud":

                return new UpmCloudClient(this);

            case "web":

                return new WebClient(this);

            default:

                return null;

        }

    }

    /**
     * Get the client for the given name.
     *
     * @param clientName The name.
     * @return The client or a default CliClient when not found.
     */
    public CliClient getClientByNameOrDefault(String clientName) {

        CliClient client = this.getClientByNameOrNull(clientName);

        // Unknown names fall back to a new generic CliClient rather than failing.
        return client == null ? new CliClient(this) : client;

    }

    /**
     * Get a client by the given name.
     *
     * @param clientName The client name.
     * @throws Exceptions.ClientException Exception.
     * @return The CliClient
     */
    public CliClient getClientByName(String clientName) throws Exceptions.ClientException {

        CliClient client = this.getClientByNameOrNull(clientName);

        if (client == null) {

            // Uses the generic no-argument message, not the name-specific one.
            throw new Exceptions.ClientException(this.getNotFoundClientMessage());

        }

        return client;

    }

    /**
     * Get a valid client message.
     *
     * @return The message.
     */
    public static String validClientMessage() {

        return "Valid clients are agile, agilecloud, bamboo, bitbucket, bitbucketcloud, cli, confluence, confluencecloud, csv, jira, jiracloud, jsm, jsmcloud, keen, marketplace, monday, segment, slack, system, tempo, tempocloud, trello, upm, upmcloud, web. ";

    }

    /**
     * Get a valid message.
     *
     * @return The message.
     */
    protected String validMessage() {

        return validClientMessage() + this.getConfig().getFileMessage(true);

    }

    /**
     * Not found message.
     *
     * @param configName The configuration name.
     * @return The message.
     */
    protected String getNotFoundMessage(String configName) {

        // In run-app mode the list of valid clients and the configuration file hint are left out.
        return "Configuration or client " + configName + " not found. " + (settings.isRunApp() ? "" : this.validMessage());

    }

    /**
     * Not found message.
     *
     * @param className The client class name.
     * @return The message.
     */
    public String getNotFoundClientMessage(String className) {

        return "Client " + className + " not found. " + validClientMessage();

    }

    /**
     * Bad configuration message.
     *
     * @param configName The configuration name.
     * @return The Message.
     */
    protected String getBadConfigMessage(String configName) {

        return "Configuration " + configName + " does not have a valid client specified. " + this.validMessage();

    }

    /**
     * Get not found client message.
     *
     * @return The message.
     */
    protected String getNotFoundClientMessage() {

        return "Unable to find a client to satisfy this request. " + this.getHelpMessageSimple();

    }

    /**
     * Get simple help message.
     *
     * @return The message.
     */
    protected String getHelpMessageSimple() {

        return "Specify a client or configured site. " + this.validMessage();

    }

    /**
     * Get the parameter error message.
     *
     * @param message The message.
     * @return The replacement message.
     */
    public String getParameterErrorMessage(String message) {

        // With debug9 on, a stack trace is emitted to show where the parameter error was raised.
        if (settings.debug9) {

            CliUtils.debugStackTrace();

        }

        return this.getText("cli", I18n.error_parameter) + " " + message;

    }

    /**
     * Is action logging enabled.
     *
     * @return True if enabled.
     */
    public boolean haveActionLog() {

        return this.actionLog != null;

    }

    /**
     * Get the action log.
     *
     * @return The action log.
     */
    public ActionLog getActionLog() {

        return this.actionLog;

    }

    /**
     * Set the action log.
     *
     * @param actionLog The action log.
     */
    public void setActionLog(ActionLog actionLog) {

        this.actionLog = actionLog;

    }

    /**
     * Get the settings.
     *
     * @return The settings.
     */
    public Settings getSettings() {

        return this.settings;

    }

    /**
     * Set the settings.
     *
     * @param settings The settings.
     */
    public void setSettings(Settings settings) {

        this.settings = settings;

    }

    /**
     * Set the config.
     *
     * @param config The config.
     */
    public void setConfig(Config config) {

        this.config = config;

    }

    /**
     * Get the config.
     *
     * @return The config.
     */
    public Config getConfig() {

        if (config == null) {

            // Building the config also creates the secure property manager if it does not exist
            // yet.
            config = new Config(this.settings, this.getSecurePropertyManager());

        }

        return config;

    }

    /**
     * Get the service.
     *
     * @return The service.
     */
    public Service getService() {

        if (service == null) {

            // The property file is loaded once, when the service is first created.
            service = new Service(this);
            service.loadPropertyFile();

        }

        return service;

    }

    /**
     * Get the analytics helper.
     *
     * @return The helper.
     */
    public AnalyticsHelper getAnalyticsHelper() {

        if (analyticsHelper == null) {

            analyticsHelper = new AnalyticsHelper(this);

        }

        return analyticsHelper;

    }

    /**
     * Get the console helper.
     *
     * @return The helper.
     */
    public ConsoleHelper getConsoleHelper() {

        if (consoleHelper == null) {

            consoleHelper = new ConsoleHelper(this.settings.getOut(), this.settings.getIn());

        }

        return consoleHelper;

    }

    /**
     * Get the metadata manager.
     *
     * @return The manager.
     */
    public MetadataManager getMetadataManager() {

        return metadataManager;

    }

    /**
     * Get the secure property manager.
     *
     * @return The manager.
     */
    public SecurePropertiesManager getSecurePropertyManager() {

        if (securePropertiesManager == null) {

            securePropertiesManager = new SecurePropertiesManager(this);

        }

        return securePropertiesManager;

    }

    /**
     * Get the secure properties.
     *
     * @return The properties.
     */
    public SecureProperties getSecureProperties() {

        return this.getSecurePropertyManager().getSecureProperties();

    }

    /**
     * Get the locale.
     *
     * @return The locale.
     */
    public Locale getLocale() {
        if (locale != null) {
            return locale;
        }

        // When it applies, this also sets the JVM default, so the Locale.getDefault() below
        // returns that locale.
        prepareNativeImageLocale();
        locale = Locale.getDefault();
        // On Java 8 only, any non-English default is replaced by plain "en", and the JVM default
        // is changed to match.
        if (System.getProperty("java.version").startsWith("1.8")) {
            Locale en = new Locale("en");
            if (!locale.getLanguage().equals(en.getLanguage())) {
                locale = en;
            }
            Locale.setDefault(locale);
        }
        return locale;

    }

    /**
     * Set the locale.
     *
     * @param locale The locale.
     */
    public void setLocale(Locale locale) {

        this.locale = locale;
        // Changes the JVM-wide default locale as well, which affects every later default-locale
        // formatting in the process.
        Locale.setDefault(locale);

    }

    /**
     * Set the locale from the user language, country and variant system properties
     * when the ACLI_APP_FILE system property is set.
     */
    private void prepareNativeImageLocale() {

        if (System.getProperty("ACLI_APP_FILE") != null) {

            // Missing properties default to language "en" with empty country and variant.
            String language = System.getProperty("user.language", "en");
            String country = System.getProperty("user.country", "");
            String variant = System.getProperty("user.variant", "");
            Locale locale = new Locale(language, country, variant);
            setLocale(locale);

        }

    }

    /**
     * Set the locale.
     *
     * @param locale The locale as a language tag.
     */
    public void setLocale(String locale) {

        if (locale != null) {

            // Underscores become hyphens so Java-style names parse as language tags, e.g. "en_US"
            // becomes "en-US".
            this.setLocale(Locale.forLanguageTag(locale.replace("_", "-")));

        }

    }

    /**
     * Get the resource bundle appropriate for the given locale and client name.
     *
     * @param clientName The client name.
     * @throws MissingResourceException when not found.
     * @return The bundle.
     */
    protected ResourceBundle getResourceBundle(String clientName) {

        // Bundles are cached under both the requested name and the shortened name, so either name
        // resolves on later calls without another bundle lookup.
        if (!resourceBundleMap.containsKey(clientName)) {

            String shortClientName;

            try {

                shortClientName = this.getMetadataManager().getSuperClassOrClientName(clientName);
                // Every "cloud" in the name is removed so cloud clients share one bundle, e.g.
                // confluencecloud becomes confluence and loads i18n.confluence.confluence.
                shortClientName = shortClientName.replace("cloud", "");

            } catch (Exceptions.ClientException ignore) {

                shortClientName = clientName;

            }

            if (!resourceBundleMap.containsKey(shortClientName)) {

                ResourceBundle bundle;

                try {

                    bundle = ResourceBundle.getBundle("i18n." + shortClientName + "." + shortClientName, this.getLocale());

                } catch (MissingResourceException exception) {

                    // A missing client bundle falls back to the cli bundle, and that fallback is
                    // cached under the short name, so the failed lookup is not repeated.
                    bundle = this.getResourceBundle("cli");

                }

                resourceBundleMap.put(shortClientName, bundle);

            }

            resourceBundleMap.put(clientName, resourceBundleMap.get(shortClientName));

        }

        return resourceBundleMap.get(clientName);

    }

    /**
     * Get the resource bundle text for the given class name and property name.
     *
     * @param clientName The client name to be used.
     * @param key        The key name (property name).
     * @param arguments  The optional parameters.
     * @return The expanded text.
     */
    public String getText(String clientName, Enum<?> key, Object... arguments) {

        return this.getText(clientName, key.toString(), arguments);

    }

    /**
     * Get the resource bundle text for the given class name and property name.
     *
     * @param clientName The client name to be used.
     * @param key        The key name (property name).
     * @param arguments  The optional parameters.
     * @return The expanded text.
     */
    public String getText(String clientName, String key, Object... arguments) {

        ResourceBundle bundle = this.getResourceBundle(clientName);

        // Keys missing from the client bundle are read from the cli bundle instead.
        if (!bundle.containsKey(key)) {

            bundle = this.getResourceBundle("cli");

        }

        // Null arguments become empty strings so MessageFormat does not print "null". The
        // replacement is made in place, so an array passed explicitly as the varargs is changed
        // for the caller.
        for (int i = 0; i < arguments.length; i++) {

            if (arguments[i] == null) {

                arguments[i] = "";

            }

        }

        return MessageFormat.format(bundle.getString(key), arguments);

    }

}
