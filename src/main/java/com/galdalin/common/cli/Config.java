/*
 * Holds configuration entries read from a properties file, its include files or URLs, or a stream,
 * and resolves site names to configuration values. Loading finds the configuration file once and
 * parses it so that the first value seen for a key wins. Include entries load further sources at
 * the point where they appear, and afterwards ${name} variables are substituted in every stored
 * value. A lookup tries the exact key, then each key that compiles as a regular expression in
 * insertion order, filling $n tokens from the match, then two built-in fallback names. The entry
 * map, the per-key pattern cache and the processed-include map are shared state; reset clears the
 * entries, the processed includes and the cached site list but keeps compiled patterns, since
 * those depend only on key text.
 */
package com.galdalin.common.cli;

import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Configuration information.
 * <p>
 * Here is the algorithm for finding configuration in order from highest to lowest priority:
 * 1) First look for the name itself.
 * 2) Then see if any of the names in the config map are regular expressions that match.
 * In this case the value returned will be the entry value with $n replaced by the nth matching group in the matched regular expression,
 * where n is a number.
 * <p>
 * Variables in ${name} notation are substituted from the configuration, system properties, environment variables
 * and secure properties.
 */
@SuppressWarnings("WeakerAccess")
public class Config {
    /**
     * Supplies the logging calls and the output stream used for warnings.
     */
    protected Settings settings;

    protected File configFile; // cache configuration file location so only found once.

    /**
     * Cached result of getLikelySiteArray, built on first call and cleared only by reset.
     */
    protected JSONArray likelySiteArray;

    // Original config file mappings. Value may need tokens replaced (tokens are $number like $1 and $2).
    // tokens are replaced based on the key which is the regular expression. the token may get replaced with
    // a match grouping in the key.
    protected LinkedHashMap<String, String> map = new LinkedHashMap<>();
    /**
     * Caches the compiled pattern for each key, storing null for literal keys and for keys whose
     * regex failed to compile, so each key is tested and warned about at most once.
     */
    protected Map<String, Pattern> patternMap = new HashMap<>();

    // data files or urls processed; value is whether the file exists (null for urls)
    protected LinkedHashMap<String, Boolean> processedFileMap = new LinkedHashMap<>();

    /**
     * Any key containing at least one of these characters is treated as a regular expression; a
     * key such as a.b has none of them and so stays a literal name.
     */
    protected static final String regexSpecialCharacters = "\\[]{}()<>*+=!?^$|";

    /**
     * Built lazily by getEnvironmentVariableSubstitutor and reused for all later load-time
     * substitutions.
     */
    protected StringSubstitutor environmentVariableSubstitutor;

    /**
     * Consulted last when a variable is not found in the map, the system properties or the
     * environment.
     */
    protected final SecurePropertiesManager securePropertiesManager;

    public static final String DEFAULT_SITE = "default";
    protected static final String LOCALE = "locale";

    protected static final String GALDALIN = "galdalin";
    public static final String GALDALIN_SERVER = "https://vendor-site.example";
    /**
     * Value in the same form as a configuration entry: a client word followed by its server
     * option.
     */
    public static final String GALDALIN_CONFIG = "jiracloud -s " + GALDALIN_SERVER;

    public static final String EXAMPLEGEAR = "examplegear";
    public static final String EXAMPLEGEAR_CONFIG = "jiracloud -s https://demo-site.example";

    public static final String ACLI_AUTOMATIONS = "acli-automations";
    public static final String ACLI_USER_AUTOMATIONS = "user-automations";
    public static final String ACLI_AUTOMATIONS_REPOSITORY = "vendor-public/acli-automations";
    public static final String ACLI_BB_AUTOMATION_REPO_URL = "https://bitbucket.org/" + ACLI_AUTOMATIONS_REPOSITORY + ".git";
    /**
     * Returned by lookup for ACLI_AUTOMATIONS when no configured key matches that name.
     */
    public static final String ACLI_AUTOMATIONS_CONFIG =
            "bitbucketcloud --descendents --repository " + ACLI_AUTOMATIONS_REPOSITORY;

    public Config(Settings settings, SecurePropertiesManager securePropertiesManager) {
        this.settings = settings;
        this.securePropertiesManager = securePropertiesManager;
    }

    /**
     * configFile, patternMap and the substitutor survive a reset, so a reload reuses the same file
     * location and compiled patterns.
     */
    protected void reset() {
        map.clear();
        processedFileMap.clear();
        likelySiteArray = null;
    }

    /**
     * get, hasKey and put all go through this accessor rather than using the field directly.
     */
    protected Map<String, String> getMap() {
        return map;
    }

    public String get(String key) {
        return getMap().get(key);
    }

    public boolean hasKey(String key) {
        return getMap().containsKey(key);
    }

    public void put(String key, String value) {
        getMap().put(key, value);
    }

    /**
     * Exact lookup is case-sensitive, but the two built-in fallback names are compared ignoring
     * case, so EXAMPLEGEAR in capitals still resolves when nothing is configured.
     */
    public String lookup(String name) {
        String configValue = get(name);
        if (configValue == null) {
            configValue = getExtended(name);
        } else {
            settings.verboseLog("Found name: " + name);
        }

        // If nothing found for name fall back to the built-in demo site or acli automation configuration
        if (configValue == null) {
            if (name.equalsIgnoreCase(EXAMPLEGEAR)) {
                configValue = EXAMPLEGEAR_CONFIG;
            } else if (name.equalsIgnoreCase(ACLI_AUTOMATIONS)) {
                configValue = ACLI_AUTOMATIONS_CONFIG;
            } else {
                settings.verboseLog("Unsuccessful search for configuration: " + name);
            }
        }

        return configValue;
    }

    // Get configuration information from a regular expression pattern site name
    protected String getExtended(String site) {
        // The first regex key in insertion order that matches the whole site name wins, so earlier
        // entries take priority over later overlapping ones.
        String entryValue = null;
        if (site != null) {
            for (String key : getMap().keySet()) {
                Pattern pattern = getPatternForEntry(key);
                if (pattern != null) {
                    Matcher matcher = pattern.matcher(site);
                    if (matcher.matches()) {
                        // Example: key dev-(\d+) with value --server s$1 and site dev-7 gives
                        // --server s7.
                        entryValue = replace(get(key), matcher);

                        // support variables declared with name before regex pattern
                        entryValue = replaceVariablesAfterRegexSubstitution(entryValue);
                        settings.verboseLog("Matched key: " + key);
                        break;
                    }
                }
            }
        }
        return entryValue;
    }

    /**
     * Synchronized so that concurrent callers build the cached array only once.
     */
    public synchronized JSONArray getLikelySiteArray() {
        if (likelySiteArray == null) {
            // A TreeMap keeps the output sorted by site name.
            Map<String, String> siteMap = new TreeMap<String, String>();
            for (String key : getMap().keySet()) {
                Pattern pattern = getPatternForEntry(key);
                // Regex keys are skipped because they describe families of sites rather than one
                // concrete site.
                if (pattern == null) {
                    // regular case, no regex, so potentially handle
                    boolean hasClient;
                    String entry = replaceVariablesAfterRegexSubstitution(getMap().get(key));
                    entry = getEnvironmentVariableSubstitutor().replace(entry);
                    String word = CliUtils.getFirstWord(entry);
                    // Membership is tested by substring containment in this comma-separated list,
                    // not by exact word comparison.
                    hasClient = "agile, agilecloud, bamboo, bitbucket, bitbucketcloud, cli, confluence, confluencecloud, csv, jira, jiracloud, jsm, jsmcloud, keen, marketplace, monday, segment, slack, system, tempo, tempocloud, trello, upm, upmcloud, web"
                            .contains(word);

                    // A first word that is neither a known client nor an option such as -s cannot
                    // start a usable entry.
                    boolean invalidClient = !hasClient && !word.startsWith("-");
                    // Example: local = cli --server host is listed with client cli; other = -s
                    // host --user u is listed with no client because its first word is an option
                    // and it carries -s.
                    if (!invalidClient && (hasClient ||
                            entry.startsWith("-s ") || entry.contains(" -s ") ||
                            entry.startsWith("--server ") || entry.contains(" --server ")) &&
                            !"".equals(entry) && !siteMap.containsKey(key)) {
                        siteMap.put(key, hasClient ? word.toLowerCase() : null);
                    }
                }
            }

            likelySiteArray = new JSONArray();
            for (String entry : siteMap.keySet()) {
                JSONObject json = new JSONObject();
                json.put("site", entry);
                if (siteMap.get(entry) != null) {
                    json.put("client", siteMap.get(entry).toLowerCase());
                }
                likelySiteArray.add(json);
            }
        }
        return likelySiteArray;
    }

    /**
     * A literal key gets no compile attempt, and null is cached for it just as for a failed
     * compile.
     */
    protected Pattern getPatternForEntry(String key) {
        if (!patternMap.containsKey(key)) {
            Pattern pattern = null;
            if (isRegexNeedingCompile(key)) {
                try {
                    pattern = Pattern.compile(key);
                } catch (PatternSyntaxException exception) {
                    printWarningMessage("Error compiling regex: " + key + ". Exception is: " + CliUtils.endWithPeriod(exception.getMessage()), true);
                }
            }
            patternMap.put(key, pattern);
        }
        return patternMap.get(key);
    }

    // Replace tokens with captured pattern groupings from the group matcher.
    // Tokens are strings like $1, $2 ... These are replaced with 1st, 2nd, etc. matching pattern groupings.
    protected static String replace(String string, Matcher matcher) {
        // Groups that did not take part in the match return null and leave their $n token in
        // place.
        for (int i = 1; i <= matcher.groupCount(); i++) {
            if (matcher.group(i) != null) {
                string = string.replace("$" + i, matcher.group(i));
            }
        }

        return string;
    }

    protected boolean isRegexNeedingCompile(String string) {
        return StringUtils.containsAny(string, regexSpecialCharacters);
    }

    // load properties from an input stream
    protected void loadConfigFromInputStream(InputStream inputStream) throws IOException {
        // Includes are not followed from a stream, only from the file system.
        load(inputStream, false);
        replaceSystemPropertiesAndEnvironmentVariables();
    }

    // Load configuration from the configuration file and its includes
    public void loadConfigFromFileSystem() throws Exceptions.ClientException {
        // Called for its side effect of setting configFile before that field is dereferenced.
        getConfigFile();
        // Marked as processed and existing before loading, so an include that points back at the
        // main file is skipped.
        processedFileMap.put(this.configFile.getAbsolutePath(), true);
        if (configFileAvailable()) {
            try {
                loadAndClose(new FileInputStream(getConfigFile()), true);
                replaceSystemPropertiesAndEnvironmentVariables();
            } catch (IOException e) {
                throw new Exceptions.ClientException("Error accessing configuration file " +
                        CliUtils.quoteString(getConfigFile().getPath()) + ".");
            } catch (Exceptions.InvalidPasswordException e) {
                // Reported as a client error carrying the original message.
                throw new Exceptions.ClientException(e.getMessage());
            }
        }
    }

    /**
     * The location is resolved once and cached; later calls return the same File even if files
     * appear or vanish.
     */
    public File getConfigFile() {
        if (configFile == null) {
            // determine
            String configFileName = System.getProperty("ACLI_CONFIG");
            settings.debugLog9("Config file after getProperty: " + configFileName);
            if (configFileName == null) {
                configFileName = System.getenv("ACLI_CONFIG");

                settings.debugLog9("Config file after getenv: " + configFileName);
                if (configFileName == null) {
                    // The user-home acli.properties is kept only if it exists; otherwise, when an
                    // install directory can be found, the install-directory path is used instead
                    // and configFile is rebuilt below.
                    configFileName = getConfigPropertyFilePathName(System.getProperty("user.home"));
                    configFile = new File(configFileName);
                    if (!configFile.exists()) {
                        String installDirectory = getInstallDirectory();
                        if (installDirectory != null) {
                            configFile = null;
                            configFileName = getConfigPropertyFilePathName(getInstallDirectory());
                        }
                    }
                }
            }

            // trim the config file name which may include white space either from a property arg or environment variable
            configFileName = configFileName.trim();

            // If still needed use configFileName to set up file
            if (configFile == null) {
                // handle ~ meaning user home directory
                configFileName = convertUserHome(configFileName);

                configFile = new File(configFileName);
            }

            settings.debugLog("Config file: " + configFile.getPath());
        }

        return configFile;
    }

    protected static String convertUserHome(String fileName) {
        // quoteReplacement stops backslashes or $ in the home path from being read as group
        // references.
        return fileName.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")));
    }

    protected static String getConfigPropertyFilePathName(String directory) {
        return directory + File.separator + "acli.properties";
    }

    protected String getFileMessage(boolean fullSentence) {
        String message = "";
        if (configFile != null) {
            // Returns an empty string when no file location has been determined yet.
            message = CliUtils.quoteString(configFile.getPath()) + (configFileAvailable() ? "" : " (not available)");
            if (fullSentence) {
                message = "Configuration file is " + message + ".";
            }
        }
        return message;
    }

    protected boolean configFileAvailable() {
        return configFile != null && configFile.exists() && configFile.isFile();
    }

    // installation directory is the parent of the application directory
    protected String getInstallDirectory() {
        String installDir = null;
        // The application directory is the one holding the code source, so the install directory
        // is two levels above the jar or classes location.
        File appDir = getAppDirectory();
        if (appDir != null && appDir.exists()) {
            installDir = appDir.getParent();
        }
        settings.debugLog9("Install dir: " + installDir);
        return installDir;
    }

    public File getAppDirectory() {
        File dir = null;
        try {
            dir = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The parent is taken because the code source location is the jar or classes path
            // itself.
            dir = dir.getParentFile();
        } catch (URISyntaxException | IllegalArgumentException e) {
            settings.debugStackTrace();
            // fall back to the class path
            try {
                // The class path may list several entries, in which case this is not a single real
                // directory.
                dir = new File(System.getProperty("java.class.path"));
            } catch (Exception e1) {
                // ignore
            }
        }
        return dir;
    }


    // Load properties from the input stream and close it
    protected void loadAndClose(InputStream inputStream, boolean supportIncludes) throws IOException {
        if (inputStream != null) {
            try {
                load(inputStream, supportIncludes);
            } finally {
                try {
                    // Close failures are swallowed so they cannot hide an exception from load.
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    // Get properties from input stream. Unlike the regular load(), existing entries are not over-written,
    // blank values are ignored and "include" entries are processed instead of stored.
    protected void load(InputStream inputStream, final boolean supportIncludes) throws IOException {

        // Properties.load calls put once for each parsed entry in file order, so this override
        // sees every entry as it is read, including include lines at their position in the file.
        Properties properties = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {

                // An include is expanded at once, so its entries land before any entries that
                // follow it in the including file, and earlier keys still win over them.
                if (supportIncludes && "include".equals(key) && StringUtils.isNotBlank((String)value)) {
                    handleInclude((String)value);
                } else {
                    if (StringUtils.isNotBlank((String)value)) {
                        // Existing keys are kept, so the first definition seen across the main
                        // file and its includes takes precedence.
                        if (!getMap().containsKey(key)) {
                            getMap().put((String) key, ((String) value).trim());
                        }
                    } else {
                        settings.debugLog("Warning. Ignore blank value for key: " + key);
                    }
                }
                // Every entry goes to the same dummy key, so the Properties object never grows
                // beyond one entry.
                return super.put("dummy", "");  // avoids actual entries being put in the properties
            }
        };

        properties.load(inputStream);
    }

    // Replace variables. Look in map, then system properties, environment variables and secure properties.
    // Variables not found are left unchanged.
    protected void replaceSystemPropertiesAndEnvironmentVariables() {
        // Replacing the value of an existing key does not change the structure of an
        // insertion-ordered LinkedHashMap, so updating while iterating is allowed here.
        for (String key: map.keySet()) {
            try {
                // Values already substituted earlier in this loop are seen by later lookups,
                // because the lookup reads the live map.
                String value = getEnvironmentVariableSubstitutor().replace(map.get(key));
                map.put(key, value);
            } catch (IllegalStateException exception) { // invalid variable name
                printWarningMessage("Invalid variable substitution error ignored: " +
                        CliUtils.endWithPeriod(exception.getMessage()), true);
            }
        }
    }

    /**
     * Lookup order is map entry, system property, environment variable, then secure property; a
     * name that resolves nowhere stays as ${name}.
     */
    protected StringSubstitutor getEnvironmentVariableSubstitutor() {
        if (environmentVariableSubstitutor == null) {
            environmentVariableSubstitutor = new StringSubstitutor(new StringLookup() {
                @Override
                public String lookup(String key) {
                    String value = map.get(key);
                    if (value == null) {
                        value = System.getProperty(key);
                    }
                    if (value == null) {
                        value = System.getenv(key);
                    }
                    if (value == null) {
                        value = resolveSecureProperty(key);
                    }
                    return value;
                }
            });
            // Lets variable names themselves contain variables, such as ${a${b}}, which resolves
            // the inner name first.
            environmentVariableSubstitutor.setEnableSubstitutionInVariables(true);
        }
        return environmentVariableSubstitutor;
    }

    // Substitute variables from this config, System environment variables and secure properties.
    protected String replaceVariablesAfterRegexSubstitution(String text) {
        // A fresh substitutor is built on each call and does not enable nested variable names,
        // unlike the load-time one.
        StringSubstitutor substitutor = new StringSubstitutor(new StringLookup() {
            @Override
            public String lookup(String key) {
                String value = map.get(key);
                if (value == null) {
                    value = System.getProperty(key);
                    if (value == null) {
                        value = System.getenv(key);
                    }
                    if (value == null) {
                        value = resolveSecureProperty(key);
                    }
                }
                return value;
            }
        });

        return substitutor.replace(text);
    }

    protected File getFile(String name) {
        // Variables are substituted before ~ expansion, so a variable may itself expand to a path
        // starting with ~.
        return new File(convertUserHome(getEnvironmentVariableSubstitutor().replace(name)));
    }

    // load properties from include file or url.
    protected void handleInclude(String include) {
        // Only the leading @ is stripped, and the rest is opened as a URL.
        if (include.startsWith("@http")) {
            handleIncludeUrl(include.substring(1));
        } else {
            handleIncludeFile(include);
        }
    }

    // Look for the include file as given, otherwise for a file of the same name in the directory the config is in.
    protected void handleIncludeFile(String include) {
        File file = getFile(include);

        // Checking the absolute path stops repeated or circular includes from loading a file
        // twice.
        if (processedFileMap.containsKey(file.getAbsolutePath())) {
            settings.debugLog9(getAlreadyProcessedMessage(include));
        } else {
            settings.debugLog9("Include file: " + file.getAbsolutePath());
            boolean exists = file.exists();
            if (exists) {
                processedFileMap.put(file.getAbsolutePath(), exists);
            } else {
                // Falls back to a file of the same name next to the main configuration file, which
                // requires getConfigFile to have set configFile.
                File configDir = configFile.getParentFile();
                File relativeFile = new File(configDir, file.getName());
                if (relativeFile.exists()) {
                    if (processedFileMap.containsKey(relativeFile.getAbsolutePath())) {
                        settings.debugLog9(getAlreadyProcessedMessage(include));
                    } else {
                        file = relativeFile;
                        exists = true;
                        processedFileMap.put(file.getAbsolutePath(), exists);
                    }
                } else {
                    // Missing files are recorded as false so they are skipped without another
                    // search.
                    processedFileMap.put(file.getAbsolutePath(), exists);
                }
            }

            // A path that exists but is a directory is treated as not found.
            exists = exists && file.isFile();
            if (exists) {
                try {
                    loadAndClose(new FileInputStream(file), true);
                } catch (IOException e) {
                    printWarningMessage("Problem accessing include file " + CliUtils.quoteString(file.getPath()) +
                            ". Exception: " + CliUtils.endWithPeriod(e.getMessage()), false);
                }
            } else {
                settings.verboseLog("Ignore not found include file " + CliUtils.quoteString(file.getPath()) + ".");
            }
        }
    }

    protected String getAlreadyProcessedMessage(String include) {
        return "Include " + include + " already processed.";
    }

    protected void handleIncludeUrl(String include) {
        if (processedFileMap.containsKey(include)) {
            settings.debugLog9("Include " + include + " already processed.");
        } else {
            settings.debugLog9("Include url: " + include);
            // URLs are recorded with null, unlike files, and are marked before opening so a
            // failing URL is not retried.
            processedFileMap.put(include, null);
            try {
                InputStream is = new URL(include).openStream();
                loadAndClose(is, true);
            } catch (IOException e) {
                printWarningMessage("Problem accessing include " + CliUtils.quoteString(include) + ". Exception: " +
                    CliUtils.endWithPeriod(e.getMessage()), false);
            }
        }
    }

    protected void printWarningMessage(String message, boolean includeFileMessage) {
        settings.getOut().println("Warning. " + message + (includeFileMessage ? " " + getFileMessage(true) : ""));
    }

    protected void debug() {
        CliUtils.debugLog(getMap());
    }

    public Map<String, Boolean> getProcessedFileMap() {
        return processedFileMap;
    }

    /**
     * Example: secret:token always queries the manager with token, while a plain name such as
     * token is queried only when safe mode is off.
     */
    private String resolveSecureProperty(final String key) {
        String realKey = key;
        String value = null;

        final String securePrefix = "secret:";
        boolean shouldResolve;
        // The key secret: on its own has nothing after the prefix, so it falls through to the
        // safe-mode rule unchanged.
        if (key.startsWith(securePrefix) && key.length() > securePrefix.length()) {
            realKey = key.substring(securePrefix.length());
            shouldResolve = true;
        } else {
            shouldResolve = !isSecurePropertiesSafeModeEnabled();
        }

        if (shouldResolve) {
            value = securePropertiesManager.getSecureProperty(realKey);
            if (value == null) {
                settings.debugLog9("Unable to resolve secure property value for key " + CliUtils.quoteString(realKey) + ".");
            }
        }
        return value;
    }

    /**
     * Safe mode is on by default; a system property overrides the environment variable, and any
     * value other than true in any case, such as yes, turns it off.
     */
    private boolean isSecurePropertiesSafeModeEnabled() {
        boolean enabled = true;
        String value = System.getProperty("ACLI_SECURE_PROPERTIES_SAFE_MODE");
        if (value == null) {
            value = System.getenv("ACLI_SECURE_PROPERTIES_SAFE_MODE");
        }
        if (value != null) {
            enabled = Boolean.parseBoolean(value);
        }
        return enabled;
    }
}
