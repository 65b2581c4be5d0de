package com.galdalin.cli.cli.helpers;

import com.galdalin.bitbucketcloud.cli.objects.RemotePath;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.objects.Automation;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.entities.FieldDescriptor;
import com.galdalin.common.cli.metadata.ParameterMetadata;
import com.galdalin.common.cli.scheduling.tasks.PublicAutomationsCopyTask;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsapUtils;
import com.galdalin.common.cli.utils.YamlUtils;
import com.galdalin.system.cli.SystemClient;
import com.galdalin.system.cli.helpers.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.simple.JSONObject;
import org.yaml.snakeyaml.error.MarkedYAMLException;

/**
 * Finds, lists and runs ACLI automations defined by automation.yaml files, either locally or in Bitbucket Cloud.
 */

public class AutomationHelper extends Helper {
    protected FileHelper fileHelper;
    protected static String DEFAULT_DIRECTORY = ".";            // Search the current directory
    protected String automationYaml = "automation.yaml";        // filename of the main file against which all others are referenced
    protected String automationRegex = ".*" + automationYaml;   // regex pattern for searching
    protected BitbucketCloudHelper bbcHelper;                   // used for remote queries

    public AutomationHelper(AbstractClient client) {
        super(client);
    }

    /**
     * Reads and returns the Automation definition.
     *
     * @param directory - directory to search.
     * @param name      - name of the automation.
     * @return the single requested Automation object.
     */
    public ExitResult2 getAutomation(String directory, String name) throws ClientException, RemoteRestException {
        Automation automation = getAutomationInternal(directory, name);
        automation.setReplacementVariables(client);

        if(client.forJsonOutput()){
            automation.setJson(automation.getJsonWithClientParameterDefinitions(client.getBase()));
        }

        return standardFinish(automation.getMessageGet(), automation);
    }

    public Automation getAutomationInternal(String directory, String name) throws ClientException, RemoteRestException {
        Automation automation = null;
        // "@default" is both a reference and the default directory, and a blank directory is
        // default. isUserRemote holds only for '@' names other than the public repository and
        // "@default".
        boolean isReference = directory.startsWith("@");
        boolean isPublic = directory.equalsIgnoreCase("@acli-automations");
        boolean isDefault = this.isDefaultDirectory(directory);
        boolean isUserRemote = isReference && !isPublic && !isDefault;

        if (StringUtils.isBlank(name)) {
            automation = getAutomationFromDirectory(directory);
        } else if (isReference || isDefault) {
            // Default lookup order: the local directory tree first, then the local clone of the
            // public repository, then the public site itself. Only when all three miss is
            // ClientException thrown here.
            if (isDefault) {
                automation = findByName(DEFAULT_DIRECTORY, name);
                if(automation == null){
                    automation = searchLocalRepoCache(name);
                    if (automation == null) {
                        automation = findByName("@acli-automations", name);
                    }
                    if ( automation == null ) {
                        throw new ClientException("Automation " + CliUtils.quoteString(name) + " not found.");
                    }
                }
            } else {
                if (isPublic) {
                    if (client.getDebug()) {
                        client.getOut().println("Attempting to search automation via local cache.");
                    }
                    automation = searchLocalRepoCache(name);
                }
                else {
                    if (this.isLocalUserAutomationCacheCurrent((directory.substring(1)), name)) {
                        automation = this.findByName(Path.of(this.getUserAutomationCacheDirectory().toString(), directory.substring(1)).toString(), name);
                        if ( automation != null ) {
                            automation.setField("location", directory.substring(1));
                            automation.setIsCachedLocally(true);
                            this.updateCacheStatus(Path.of( automation.getDirectory(), automation.getName()));
                        }
                    }
                }
            }
            // Public and user-site lookups fall back to a remote search when the local cache had
            // nothing or was not current.
            if (automation == null){
                if (client.getDebug()) {
                    client.getOut().println("Unable to find public/local automation via standard means, attempting findByName search.");
                }
                automation = findByName(directory, name);
            }
        } else {
            if (StringUtils.isBlank(directory)) {
                automation = findByName(directory, name);
            } else {
                // A subfolder named after the automation is read directly. Otherwise the whole
                // directory tree is searched by parent folder name.
                File dir = new File(directory, name);
                if (dir.exists()) {
                    automation = getAutomationFromDirectory(dir.getAbsolutePath());
                } else {
                    automation = findByName(directory, name);
                }
            }
        }
        if (automation == null) {
            throw new NotDefinedException(Automation.getMessageNotFound(name));
        }

        // Only user sites are copied to disk, and only when not already cached. A copy failure is
        // a warning, not an error, so the automation is still returned.
        if (isUserRemote && !automation.isCachedLocally()) {
            try {
                this.cacheAutomationFilesLocally(automation);
                if (this.getDebug()) {
                    client.getOut().println("Caching remote automation files locally");
                }
            }
            catch (Exception e) {
                client.getOut().println("Warning: unable to cache remote automation locally. Remote automations with multiple file references may not execute: " + e.getMessage());
            }
        }
        // We're done with the find.
        automation.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
        return automation;
    }

    protected Automation getAutomationFromDirectory(String directory) throws ClientException {
        // Special references stand for whole repositories, so without a name there is no single
        // automation.yaml to read. The substring check is case-insensitive.
        if (directory.startsWith("@") &&
                (directory.substring(1).equalsIgnoreCase("acli-automations") || directory.equalsIgnoreCase("@default"))) {
            throw new ParameterClientException("Name parameter is required when directory is a special value reference.");
        }
        File dir = FileUtilities.getDirectory(directory);
        File file = new File(dir, automationYaml);
        Automation automation;

        if (file.exists()) {
            automation = getAutomation(file, null, true);
        } else {
            throw new NotDefinedException("Automation not found at " + CliUtils.quoteString(directory) +
                    ". An automation must have an " + automationYaml + " file in " + dir.getAbsolutePath() + ".");
        }
        return automation;
    }

    public void cacheAutomationFilesLocally(Automation automation) throws IOException, RemoteRestException, ClientException {
        // The location comes from the automation itself. Resolving it within the user cache
        // directory keeps a location such as "../x" from pointing outside that directory.
        Path userAutomationCacheDir = resolveWithin(this.getUserAutomationCacheDirectory(), automation.getLocation());

        // Clear out previous contents of local cache location
        if (Files.exists(userAutomationCacheDir)) {
            FileUtils.deleteDirectory(userAutomationCacheDir.toFile());
        }
        Files.createDirectories(userAutomationCacheDir);

        bbcHelper = this.getBbcHelper(automation.getLocation());
        RemoteRepository repository = bbcHelper.getBitbucketCloudClient().getRequiredRepository();

        // Get a list of files belonging to the automation
        List<RemotePath> fileList = bbcHelper.getFileListFromAutomation(automation, repository);

        for (RemotePath entry : fileList) {
            if (entry.isFile()) {
                Path destinationPath = resolveWithin(userAutomationCacheDir, entry.getPath());
                File destinationFile = destinationPath.toFile();

                // Make sure the parent directories and the destination file exist before downloading.
                destinationFile.getParentFile().mkdirs();
                destinationFile.createNewFile();

                bbcHelper.downloadFile(repository, entry.getPath(), destinationFile.getPath());
            }
        }
        // The refreshed timestamp is what later lookups use to decide whether this copy is still
        // current.
        this.updateCacheStatus(Path.of(userAutomationCacheDir.toString(), automation.getName()));
        automation.setIsCachedLocally(true);
    }

    // Joins a relative path to a base directory, requiring the result to remain within the base directory.
    private Path resolveWithin(Path base, String relative) throws ClientException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        // The relative part is joined and then normalized, so ".." segments are resolved before
        // the check. With base /c and relative "../x" the result is /x, which fails.
        // Path.startsWith compares whole name elements, so /c2 does not count as within /c.
        Path resolved = Path.of(normalizedBase.toString(), relative).normalize();
        if (!resolved.startsWith(normalizedBase)) {
            throw new ClientException("Path " + CliUtils.quoteString(relative) + " is not within " + normalizedBase + ".");
        }
        return resolved;
    }

    protected Automation findByName(String directory, String name) throws ClientException, RemoteRestException {
        Automation automation;
        // LITERAL makes regex characters in the name plain text. The list methods call matches()
        // on the parent directory name, so only an exact, case-sensitive folder name is found.
        // With a limit of 1, at most one automation is returned.
        Pattern pattern = Pattern.compile(name, Pattern.LITERAL);
        List<Automation> list = directory.startsWith("@") ?
                getAutomationListSite(directory.substring(1), 1, pattern, null) :
                getAutomationListDirectory(directory, 1, pattern, null);

        automation = (Automation) Automation.findByName(name, list);

        return automation;
    }

    /**
     * @param directory - name of directory to compare.
     * @return true if directory is default (blank or "@default")
     */
    protected boolean isDefaultDirectory(String directory) {
        return (StringUtils.isBlank(directory) || "@default".equalsIgnoreCase(directory));
    }

    /**
     * Reads an automation configuration file into an Automation object.
     *
     * @param file           - automation.yaml object.
     * @param path           - used when reading Bitbucket cloud only.
     * @param throwException - if true, will throw an exception if errors are detected, otherwise
     *                       will report exception details as warning and return null.
     * @return an Automation object.
     */
    protected Automation getAutomation(File file, RemotePath path, boolean throwException) throws ClientException {
        // Checked only when assertions are enabled; otherwise a null file and a null path fail
        // when path.getFile() is called.
        assert (file != null || path != null);

        Automation automation = null;
        // For remote entries the file comes from the remote path and is used in messages and in
        // the Automation object.
        if (file == null) {
            file = path.getFile();
        }

        try {
            JSONObject json = (path == null) ? YamlUtils.toJson(file) : YamlUtils.toJson(path);
            automation = new Automation(json, file);

            FieldDescriptor fieldDescriptor = client.getActionMetadata().getAvailableFieldDescriptor();
            automation.setFieldDescriptor(fieldDescriptor);

        }
        catch (FileNotFoundException e) {
            String message = FileUtilities.getFileNotFoundMessage(file);

            if (throwException) {
                throw new NotDefinedException(message);
            }
        }
        catch (Exceptions.ClientException e) {
            if (throwException) {
                throw e;
            } else {
                client.getOut().println("Warning. " + e.getMessage());
            }
        }
        catch (MarkedYAMLException e) {
            String message = YamlUtils.getFailedToLoadMessage(file.toString(), "Error parsing YAML. ");
            if (throwException) {
                throw new ClientException(message + "Details: " + e.getMessage());
            } else {
                client.getOut().println("Warning. " + message + "Use -v for more information.");
                if (client.getVerbose()) {
                    client.getOut().println(e.getMessage());
                }
            }
        }

        return automation;
    }

    /**
     * Runs the specified automation.
     *
     * @param automation is the Automation object, including the cmd element.
     * @param name       is the name of the automation, which is the parent directory name.
     *
     * @return success message.
     */
    public ExitResult2 runAutomation(Automation automation, String name) throws ClientException, RemoteRestException {
        // See if we have a supported client for this automation.
        if (!automation.isSupportedClient(client)) {
            throw new ParameterClientException("Automation " + CliUtils.quoteString(automation.getName()) +
                    " does not support a " + client.getClientName() + " client. Supported clients are: " +
                    CliUtils.listToSeparatedString(automation.getClientList()) + ".");
        }

        File tempFile = null;
        long startTime = System.currentTimeMillis();

        // Safe running of command line with high level tracking and results and messages
        TrackingCounts tracking = new TrackingCounts();

        // Set up for nested run
        Base cloneBase = client.getBase().clone();     // clone current setup
        client.setBase(cloneBase);
        Path path = Paths.get(automation.getDirectory(), name);
        // The file prefix points at the automation's own directory during the run. The finally
        // block resets it to empty.
        client.getSettings().setFilePrefix(path.toString());

        // Parameter handling
        Map<String, ParameterMetadata> map = automation.updateParameterMap(client.getBase());
        // Optional parameters are processed together with every key of the parameter map, and
        // their values may be empty. Required parameters are read again afterwards, must be
        // non-blank, and overwrite the earlier entries.
        Set<String> keySet = (map == null) ? new HashSet<>() : new HashSet<>(map.keySet());
        keySet.addAll(automation.getOptionalParameterList());
        Map<String, String> replaceMap = client.getReplaceMap();

        automation.setReplacementVariables(replaceMap);

        // First process optional parameters, if they were specified
        for (String key : keySet) {
            String value = getStringValue(key, map.get(key));
            replaceMap.put(key, value);
        }

        // Then process required parameters
        for (String key : automation.getRequiredParameterList()) {
            String value = getStringValue(key, map.get(key));
            if (StringUtils.isBlank(value)) {
                throw new ParameterClientException(client.getText(I18n.error_parameter_required, key));
            }
            replaceMap.put(key, value);
        }

        String automationName = automation.getName();
        long elapsedTime;

        //Run the automation...
        try {
            // This is remote and not simulating. Download the script into a temporary location and set the path
            // to the temporary location.
            if (!automation.isLocal() && !automation.isCachedLocally()  && !client.getFlag("simulate")) {
                client.getSettings().setFilePrefix("");
                try {
                    tempFile = File.createTempFile("acli", "_automation.acli");
                    handleRemoteScript(automation, tempFile);
                    tempFile.deleteOnExit();
                } catch (IOException exception) {
                    throw new ClientException("Unexpected error getting and handling remote automation script. " +
                            exception.getMessage());
                }
            }
            boolean success = client.getRunHelper().doSingleRunLine(tracking, automation.getCmd(), client.getQuiet(), client.getFlag("simulate"));
            // The division is in whole milliseconds, so 2,999 ms reports as 2 secs.
            elapsedTime = Math.round((System.currentTimeMillis() - startTime) / 1000);
            if (!success) {
                throw new ClientException("Automation " + CliUtils.quoteString(automationName) +
                        " failed after " + elapsedTime + " secs. See error messages above.");
            }
        } finally {
            // This runs on success and failure alike. tempFile is still null for local or cached
            // automations.
            client.getSettings().setFilePrefix("");
            FileUtilities.deleteNoExceptions(tempFile);
        }

        return standardFinish("Automation " + CliUtils.quoteString(automationName) +
                " completed successfully in " + elapsedTime + " secs.");
    }

    /**
     * If this is not a local automation, this method downloads the remote script file named by the file parameter
     * of the command line into the temporary file and replaces the file name in the command line with the path of
     * the temporary file.
     *
     * @param automation the automation to be run.
     * @param tempFile the temporary file to use for the remote resource.
     */
    protected void handleRemoteScript(Automation automation, File tempFile) throws ClientException, RemoteRestException {
        long startTime = System.currentTimeMillis();
        String cmd = automation.getCmd();
        // Only the command's "file" parameter is handled. Without one, the command stays unchanged
        // and nothing is downloaded.
        String file = JsapUtils.getString(client.getParseHelper().getJsap(), cmd, "file");

        if (file != null) {
            // String.replace substitutes every occurrence of the file value in the command, not
            // just the parameter.
            automation.setCmd(cmd.replace(file, tempFile.getAbsolutePath()));
            bbcHelper = this.getBbcHelper(automation.getLocation());
            RemoteRepository repository = bbcHelper.getBitbucketCloudClient().getRequiredRepository();
            String pathString = Paths.get(automation.getDirectory(), automation.getName(), file).toString();

            if (CliUtils.isWindows()) {
                pathString = pathString.replace("\\","/");
            }
            bbcHelper.downloadFile(repository, pathString, tempFile.getAbsolutePath());
        }

        if (client.getVerbose()) {
            // Elapsed time here is in milliseconds.
            client.getOut().println("Remote file handling elapsed time: " + (System.currentTimeMillis() - startTime));
        }
    }

    protected String getStringValue(String key, ParameterMetadata parameterMetadata) throws ClientException, RemoteRestException {
        String value = "";

        if (parameterMetadata == null) {
            throw new ParameterClientException("Parameter " + key + " is undefined.");
        }

        String type = parameterMetadata.getType();
        boolean multipleUse = parameterMetadata.multipleUseAllowed();

        // Results by type: multi-use strings become a single-quoted, comma-separated list. A
        // boolean is "true" when the flag is set, otherwise its default, otherwise "false". An
        // integer or long uses the client value only when getFlag(key) is true, otherwise a
        // non-blank default, otherwise "". Any other type leaves "".
        switch (type) {
            case "string" -> {
                if (multipleUse) {
                    value = CliUtils.listToSeparatedStringSingleQuoted(Arrays.asList(client.getStringArray(key)), ",");
                } else {
                    value = client.getString(key);
                }
            }
            case "boolean" -> {
                if (client.getFlag(key)) {
                    value = "true";
                } else if (parameterMetadata.getDefault() != null) {
                    value = parameterMetadata.getDefault();
                } else {
                    value = "false";
                }
            }
            case "integer" -> {
                if (client.getFlag(key)) {
                    value = Integer.toString(client.getInteger(key));
                } else if (StringUtils.isNotBlank(parameterMetadata.getDefault())) {
                    value = parameterMetadata.getDefault();
                }
            }
            case "long" -> {
                if (client.getFlag(key)) {
                    value = Long.toString(client.getLong(key));
                } else if (StringUtils.isNotBlank(parameterMetadata.getDefault())) {
                    value = parameterMetadata.getDefault();
                }
            }
        }

        // Substitute any client variables now by using the standard ACLI logic.
        value = client.substitutionReplace(value);

        return value;
    }

    /**
     * Returns a list of automations using Bitbucket or local to fetch the list.
     *
     * @param directory  is the directory, or an '@' site reference, in which automation.yaml files are located.
     * @param limit      limits the number of items returned.
     * @param pattern    is the search pattern.
     * @param selectHelper used to select individual entries inside the fetching logic.
     * @return the result with the list of Automation objects.
     */
    public ExitResult2 getAutomationList(String directory, int limit, Pattern pattern, SelectHelper selectHelper) throws ClientException, RemoteRestException {
        List<Automation> list = getAutomationListInternal(directory, limit, pattern, selectHelper);
        String message = Automation.getMessageGetList(list.size());

        if(client.forJsonOutput()){
            for(Automation entry:list){
                entry.setJson(entry.getJsonWithClientParameterDefinitions(client.getBase()));
            }
        }

        return standardFinish(message, list);
    }

    /**
     * Returns a list of automations using Bitbucket or local to fetch the list.
     * Provides internal access to obtain an list of automations.
     *
     * This method is provide if processing is required on the list of automations. Should do so as generically as
     * possible until final output is desired. Consider this method invisible from client perspective.
     *
     * @param directory  is the directory, or an '@' site reference, in which automation.yaml files are located.
     * @param limit for number of automations to return.
     * @param pattern  is the search pattern.
     * @param selectHelper used to select individual entries of the list.
     *
     * @return a list of Automation objects.
     */
    public List<Automation> getAutomationListInternal(String directory, int limit, Pattern pattern, SelectHelper selectHelper) throws ClientException, RemoteRestException {
        List<Automation> list = new ArrayList<>();
        // Failures from the public repository only produce a warning in the default case, so local
        // results are still returned. An explicit '@' site lets failures propagate.
        if (this.isDefaultDirectory(directory)) {
            // Start with local
            list.addAll(getAutomationListDirectory(DEFAULT_DIRECTORY, limit, pattern, selectHelper));

            // The public repository only fills what local results left over. For example, a limit
            // of 10 with 4 local matches asks for 6 more; with 10 local matches the public site is
            // not queried.
            int newLimit = limit - list.size();

            if (newLimit > 0) {
                try {
                    // If we got the limit from above, don't bother looking elsewhere.
                    list.addAll(getAutomationListSite("acli-automations", newLimit, pattern, selectHelper));
                }
                catch (ClientException | RemoteRestException exception) {
                    client.getOut().println("Warning. Unable to retrieve automations from galdalin-public/acli-automations. " +
                            "This may be a temporary condition. Contact Galdalin support if the problem persists. " +
                            exception.getMessage());
                }
            }
        } else if (directory.startsWith("@")) {
            list.addAll(getAutomationListSite(directory.substring(1), limit, pattern, selectHelper));
        } else {
            // Not special, assume a directory.
            list.addAll(getAutomationListDirectory(directory, limit, pattern, selectHelper));
        }

        return list;
    }

    /**
     * Returns a list of automations from the given Bitbucket site.
     *
     * @param site       is the site account without the preceding '@'. "acli-automations" is the public repository path.
     * @param limit      for number of automations to return.
     * @param pattern    used to filter by group (parent directory)
     * @param selectHelper used to select individual entries inside the fetching logic.
     * @return a list of Automation objects, which may be empty.
     */
    protected List<Automation> getAutomationListSite(String site, int limit, Pattern pattern, SelectHelper selectHelper) throws ClientException, RemoteRestException {
        List<Automation> list = new ArrayList<>();

        // This binds bbcHelper to this site for the rest of this helper's life.
        bbcHelper = this.getBbcHelper(site);
        List<RemotePath> pathList = bbcHelper.getFileList(Pattern.compile(automationRegex));

        FieldDescriptor fieldDescriptor = client.getActionMetadata().getAvailableFieldDescriptor();

        for (RemotePath entry : pathList) {
             // getSourceData is called on each entry before its file is read.
             bbcHelper.getSourceData(entry);
             File file = entry.getFile();

            // The group name is the parent folder, so a file without a parent cannot be matched or
            // named.
            if (file.getParent() == null) {
                continue;
            }

            if (pattern != null) {
                if (!pattern.matcher(file.getParentFile().getName()).matches()) {
                    continue;
                }
            }


            try {
                Automation automation = getAutomation(null, entry, true);
                if (automation == null) {
                    continue;
                }
                automation.setFieldDescriptor(fieldDescriptor);

                // Record the site the automation was found in
                automation.setField("location", site);

                if (selectHelper != null && !selectHelper.select(automation)) {
                    continue;
                }
                list.add(automation);
            }
            catch (ClientException exception) {
                // Skip invalid automations, reporting the reason only in verbose mode.
                if (client.getVerbose()) {
                    client.getOut().println("Warning: skipping " + file + ". " + exception.getMessage());
                }
                continue;
            }
            // The limit is checked only after an entry is added. A limit of zero or below
            // therefore still returns up to one automation.
            if (list.size() >= limit) {
                break;
            }
        }

        return list;
    }

    /**
     * @param pattern used to filter by group (parent directory)
     * @return a list of all automations in the given directory and its subdirectories.
     */
    protected List<Automation> getAutomationListDirectory(String directory, int limit, Pattern pattern, SelectHelper selectHelper) throws ClientException {
        List<Automation> list = new ArrayList<>();
        boolean recurse = true;
        boolean includeDirectories = false;
        boolean includeHidden = false;
        File directoryFile = FileUtilities.getDirectory(directory);
        // Recursion is on; directories and hidden entries are excluded from the result.
        Collection<File> fileList = this.getFileHelper()
                .getFileList(directoryFile, recurse, includeDirectories, includeHidden, Integer.MAX_VALUE, automationRegex);
        FieldDescriptor fieldDescriptor = client.getActionMetadata().getAvailableFieldDescriptor();

        for (File file : fileList) {
            if (file.getParent() == null) {     // In case someone put something weird under the directory..
                continue;
            }

            if (pattern != null) {
                if (!pattern.matcher(file.getParentFile().getName()).matches()) {
                    continue;
                }
            }

            // Passing false makes broken files warn and return null instead of aborting the whole
            // listing.
            Automation automation = getAutomation(file, null, false);
            if (automation == null) {
                continue;
            }
            automation.setFieldDescriptor(fieldDescriptor);

            if (selectHelper != null && !selectHelper.select(automation)) {
                continue;
            }
            list.add(automation);

            // As in the site listing, the check follows the add, so a non-positive limit still
            // yields up to one entry.
            if (list.size() >= limit) {
                break;
            }
        }

        return list;
    }

    /**
     * @return an instantiated FileHelper object.
     */
    public FileHelper getFileHelper() {
        // Created once on first use and reused afterwards.
        if (fileHelper == null) {
            fileHelper = new FileHelper(new SystemClient(client.getBase()));
        }

        return fileHelper;
    }

    /**
     * Runs specified automations from directory.
     *
     * @param directory  contains the automations yaml files and possibly subdirectories.
     * @param limit      for number of automations to return.
     * @param pattern    is the search pattern, allows regex.
     * @param selectHelper used to select individual entries inside the fetching logic.
     * @return success/failure message.
     */
    public ExitResult2 runFromAutomationList(String directory, int limit, Pattern pattern, SelectHelper selectHelper) throws ClientException, RemoteRestException {
        List<Automation> list = getAutomationListInternal(directory, limit, pattern, selectHelper);
        String message = new RunTrackingHelper(client, true).run(list);
        return client.getResultHelper().getResult(message);
    }

    /**
     * Returns the directory where automations are cached. The base directory comes from the
     * ACLI_AUTOMATIONS_CACHE_DIR system property or environment variable, otherwise the user cache directory.
     *
     * @return Path of automation cache dir.
     */
    public static Path getAutomationCacheDirectory() {
        // Precedence: the system property, then the environment variable, then the user cache
        // directory, with blank counting as unset. With base /home/u/.cache the result is
        // /home/u/.cache/acli-automations.
        String baseDir = System.getProperty("ACLI_AUTOMATIONS_CACHE_DIR");
        if (StringUtils.isBlank(baseDir)) {
            baseDir = System.getenv("ACLI_AUTOMATIONS_CACHE_DIR");
            if (StringUtils.isBlank(baseDir)) {
                baseDir = FileUtilities.getUserCacheDirectory();
            }
        }

       return Path.of(baseDir, "acli-automations");
    }

    // Retrieves the directory that contains locally cached user automations. Intended to be used in conjunction with
    // getAutomationCacheDirectory.
    private Path getUserAutomationCacheDirectory() {
        // With the base above, a user site copy lands under
        // /home/u/.cache/acli-automations/user-automations/<site>/<name>.
        return Path.of(this.getAutomationCacheDirectory().toString(), "user-automations");
    }

    // isLocalUserAutomationCacheCurrent returns true if a locally cached automation is still considered current.
    // A local automation is considered current if its status file was modified within the current hour.
    private boolean isLocalUserAutomationCacheCurrent(String site, String automationName) {
        // A missing status file or a read error means not current, which leads to a fresh remote
        // fetch.
        Path statusFileLocation = Path.of( this.getUserAutomationCacheDirectory().toString(), site, automationName, "automation.acli");
        Date lastUpdated = null;
        try {
            if (!Files.exists(statusFileLocation)) {
                return false;
            }
            lastUpdated = Date.from(Files.getLastModifiedTime(statusFileLocation).toInstant());
        }
        catch (IOException e) {
            client.getOut().println("Warning: Unable to read status of locally cached automation: " + e.getMessage() +
                    " Pulling automation from remote");
            return false;
        }
        // Current means the same clock hour, not the last 60 minutes. A file touched at 10:59 is
        // stale at 11:01, but one touched at 11:00 is still current at 11:59.
        return DateUtils.truncatedEquals(lastUpdated, new Date(System.currentTimeMillis()), Calendar.HOUR);
    }

    private boolean isLocalCloneCacheCurrent() {
        boolean isLocalCurrent = false;
        try {
            isLocalCurrent = PublicAutomationsCopyTask.isLocalCurrentWithRemote();
        }
        catch ( ClientException exception) {
            if (client.getDebug()) {
                client.getOut().println("Error verifying whether local clone of public automation repo is up to date: " + exception);
            }
        }
        // Both conditions are required: the cache directory must exist and the remote check must
        // succeed. A failed check counts as not current and is reported only in debug mode.
        return Files.exists(this.getAutomationCacheDirectory()) && isLocalCurrent;
    }

    // Sets the modified time of the automation's automation.yaml file to the current time.
    private void updateCacheStatus(Path path) {
        // Only the modification time changes; a failure is just a warning and the cached files
        // stay usable.
        Path statusFilePath = Path.of(path.toString(), "automation.yaml");
        FileTime currTime = FileTime.from(new Date(System.currentTimeMillis()).toInstant());
        try {
            Files.setLastModifiedTime(statusFilePath, currTime);
        }
        catch (IOException e) {
            client.getOut().println("Warning: Unable to update status of locally cached automation: " + e.getMessage());
        }
    }

    private boolean copyRemoteToLocal() {
        PublicAutomationsCopyTask copyTask = new PublicAutomationsCopyTask(client);
        return copyTask.copyRemoteToLocal();
    }

    private Automation searchLocalRepoCache(String name)
            throws ClientException, RemoteRestException {
        Automation automation = null;
        boolean isLocalCloneCurrent =  this.isLocalCloneCacheCurrent();

        if (!isLocalCloneCurrent){
            if(client.getDebug()){
                client.getOut().println("Local clone is not current, copying remote to local");
            }
            // When the copy fails, the cache is not searched and null is returned, so callers fall
            // back to the remote site.
            isLocalCloneCurrent = this.copyRemoteToLocal();
        }

        if(isLocalCloneCurrent) {
            if(client.getDebug()){
                client.getOut().println("Local cache now current, attempting to find via local cache.");
            }
            automation = this.findByName(this.getAutomationCacheDirectory().toString(), name);
            if(automation != null) {
                // This marks the result as the public repository's, so it is not copied again.
                automation.setField("location", "acli-automations");
                automation.setIsCachedLocally(true);
            }
        }
        return automation;
    }

    /**
     * bbcHelper is tied to the first site it was created for. Any later request for a different
     * site in the same helper instance throws rather than silently reusing the wrong connection.
     * Site names are compared case-sensitively.
     */
    private BitbucketCloudHelper getBbcHelper(String site)
            throws Exceptions.RemoteRestException, ClientException {
        // If there is a helper and it is for a different site, assume this is a bug from an action using this helper
        // multiple times and switching between sites.
        if (bbcHelper != null) {
            if (site.equals(bbcHelper.site)) {
                return bbcHelper;
            } else {
                throw new ClientException("Error retrieving automation, site reference changed from " + bbcHelper.site + " to " + site + " during processing");
            }
        }
        bbcHelper = new BitbucketCloudHelper(this.client, site);
        return bbcHelper;
    }
}
