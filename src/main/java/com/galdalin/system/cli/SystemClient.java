/*
 * Implements the "system" command-line client. It extends the remote client, so the parent's
 * handleActionRequest gets the first chance at each action, and only when that returns null does
 * this class dispatch on the action name. File copy, write, list and run-from-list actions go to
 * lazily created CopyHelper and FileHelper instances. Installation and property-file updates go to
 * helpers built per call, and secure-property actions go to the secure property helper with the
 * password taken from the base's secure property manager. The return action and the upgrade check
 * are computed here, the latter through a delegated marketplace client.
 */
package com.galdalin.system.cli;

import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteApp;
import com.galdalin.marketplace.cli.objects.RemoteVersion;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.system.cli.enums.ReturnType;
import com.galdalin.system.cli.helpers.CopyHelper;
import com.galdalin.system.cli.helpers.FileHelper;
import com.galdalin.system.cli.helpers.InstallationHelper;
import com.galdalin.system.cli.helpers.PropertyHelper;
import com.galdalin.system.cli.requesthelpers.RequestHelper;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class SystemClient extends DefaultRemoteClient {
    /**
     * Both helpers stay null until their getter first runs, and the same instance is then reused
     * for the life of this client, so code should go through the getters rather than read these
     * fields.
     */
    protected CopyHelper copyHelper;
    protected FileHelper fileHelper;

    public SystemClient(Base base) {
        super(base);
    }

    public CopyHelper getCopyHelper() {
        if (copyHelper == null) {
            copyHelper = new CopyHelper(this);
        }
        return copyHelper;
    }

    public FileHelper getFileHelper() {
        if (fileHelper == null) {
            fileHelper = new FileHelper(this);
        }
        return fileHelper;
    }

    /**
     * Unlike the copy and file helpers, a new RequestHelper is built on every call, so nothing is
     * kept between calls.
     */
    @Override
    public RequestHelper getRequestHelper() {
        return new RequestHelper(this);
    }

    @Override
    public String getClientName() {
        return "system";
    }
    /**
     * Reads the user parameter on every call and stores it in the inherited user field before
     * returning it, so any value set earlier is overwritten by the current parameter.
     */
    @Override
    public String getUser() {
        user = getString("user");
        return user;
    }

    /**
     * Returns the parent's result whenever it is not null. Otherwise it maps the action name to an
     * Action and runs the matching case, returning null for any action not listed so the caller
     * can treat it as unhandled. Every listed case except RETURN calls verifyNotRunApp before
     * doing anything else.
     */
    @Override
    public ExitResult handleActionRequest() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        ExitResult exitResult = super.handleActionRequest();
        if (exitResult == null) {
            Action action = Action.toAction(getActionMetadata().getName());
            switch (action) {
                case COPYFILES:
                    verifyNotRunApp();
                    return getCopyHelper().copyFiles(getFileTypeParameter("sourceFile", true),
                            getFileTypeParameter("file", false),
                            getFlag("append"),
                            recurseOption(),
                            includeHiddenOption(),
                            getString("regex"),
                            getFlag("continue"));
                case WRITEFILE:
                    verifyNotRunApp();
                    verifyRequired("input", "data");
                    // When data is given it wins over input: its single quotes are stripped with
                    // CliUtils.stripQuotes and newlines are converted. Otherwise the input string
                    // array is joined into one string by CliUtils.listToString.
                    String data = getStringOrNull("data");
                    return getCopyHelper().writeFile(getRequiredFileParameter(),
                            data == null
                                    ? CliUtils.listToString(getStringArray("input"))
                                    : CliUtils.convertNewLine(CliUtils.stripQuotes(data, '\'')),
                            getFlag("replace"),
                            getFlag("append"));
                case GETFILELIST:
                    verifyNotRunApp();
                    return getFileHelper().getFileList(getRequiredString("directory"),
                            recurseOption(),
                            includeDirectoriesOption(),
                            includeHiddenOption(),
                            getInteger("timeout"),
                            getInteger("limit"),
                            getString("regex"), false);
                case GETFILEMONITORLIST:
                    verifyNotRunApp();
                    // Same call as GETFILELIST; the only difference is the final argument, true
                    // here and false there.
                    return getFileHelper().getFileList(getRequiredString("directory"),
                            recurseOption(),
                            includeDirectoriesOption(),
                            includeHiddenOption(),
                            getInteger("timeout"),
                            getInteger("limit"),
                            getString("regex"), true);
                case RUNFROMFILELIST:
                    verifyNotRunApp();
                    // In both run-from actions runFromSetUp is done before FileHelper is asked to
                    // process the directory, so the setup has happened before any entry is
                    // handled.
                    runFromSetUp();
                    return getFileHelper().runFromFileList(getRequiredString("directory"),
                            recurseOption(),
                            includeDirectoriesOption(),
                            includeHiddenOption(),
                            getInteger("limit"),
                            getString("regex"));
                case RUNFROMFILEMONITORLIST:
                    verifyNotRunApp();
                    runFromSetUp();
                    return getFileHelper().runFromFileMonitorList(getRequiredString("directory"),
                            recurseOption(),
                            includeDirectoriesOption(),
                            includeHiddenOption(),
                            getInteger("timeout"),
                            getInteger("limit"),
                            getString("regex"));
                case GETUPGRADEINFO:
                    verifyNotRunApp();
                    return getUpgradeInfo();
                case UPDATEINSTALLATION:
                    verifyNotRunApp();
                    // getTypeParameter throws for an unknown type before any InstallationHelper
                    // work begins.
                    return new InstallationHelper(this).updateInstallation(getTypeParameter());
                case UPDATEPROPERTYFILE:
                    verifyNotRunApp();
                    return new PropertyHelper(this).updatePropertyFile(getRequiredPropertyFileParameter());
                case RETURN:
                    // The only case without verifyNotRunApp. An empty type string maps to NORMAL
                    // in ReturnType.to.
                    return returnFromScript(ReturnType.to(getString("type")), getString("comment"), getString("value"), getRegexPattern());
                // Each secure-property case reads the password from the base's secure property
                // manager at call time and wraps the helper's answer with
                // getResultHelper().getResult.
                case CLEARSECUREPROPERTIES:
                    verifyNotRunApp();
                    return getResultHelper().getResult(getSecurePropertyHelper().clearValues(getFlag("force")));
                case EXPORTSECUREPROPERTIES:
                    verifyNotRunApp();
                    verifyRequired("file");
                    return getResultHelper().getResult(getSecurePropertyHelper().exportSecureProperties(
                            base.getSecurePropertyManager().getPassword(),
                            getRequiredFileParameter(),
                            getStringArray("include"),
                            getStringArray("exclude"),
                            getFlag("replace")));
                case GETSECUREPROPERTY:
                    verifyNotRunApp();
                    verifyRequired("name");
                    return getResultHelper().getResult(getSecurePropertyHelper().getValue(
                            base.getSecurePropertyManager().getPassword(),
                            getString("name"),
                            getInteger("outputFormat")), false);
                case GETSECUREPROPERTYLIST:
                    verifyNotRunApp();
                    return getResultHelper().getResult(getSecurePropertyHelper().getValueList(base.getSecurePropertyManager().getPassword(),
                            getStringArray("include"),
                            getStringArray("exclude"),
                            getInteger("outputFormat")), false);

                case IMPORTSECUREPROPERTIES:
                    verifyNotRunApp();
                    verifyRequired("file");
                    return getResultHelper().getResult(getSecurePropertyHelper().importSecureProperties(
                            base.getSecurePropertyManager().getPassword(),
                            getRequiredFileParameter(),
                            getStringArray("include"),
                            getStringArray("exclude"),
                            getFlag("replace")));
                case REMOVESECUREPROPERTY:
                    verifyNotRunApp();
                    verifyRequired("name");
                    return getResultHelper().getResult(getSecurePropertyHelper().removeValue(
                            base.getSecurePropertyManager().getPassword(),
                            getString("name"),
                            getFlag("force")));
                case SETSECUREPROPERTY:
                    verifyNotRunApp();
                    verifyRequired("name");
                    // name and secret are checked one after the other, so a missing name is
                    // reported before secret is looked at.
                    verifyRequired("secret");
                    return getResultHelper().getResult(getSecurePropertyHelper().setValue(
                            base.getSecurePropertyManager().getPassword(),
                            getString("name"),
                            getString("secret"),
                            getFlag("replace")));
                default:
                    return null;
            }
        }

        return exitResult;
    }

    /**
     * Shared by the copy, list and run-from cases above, which pass these booleans straight to the
     * helpers.
     */
    public boolean includeHiddenOption() {
        return hasOption("includeHidden");
    }

    public boolean recurseOption() {
        return hasOption("recurse");
    }

    public boolean includeDirectoriesOption() {
        return hasOption("includeDirectories");
    }

    /**
     * InstallationHelper.TYPE.toType gives null when nothing matches, and that becomes a parameter
     * error listing every valid type.
     */
    protected InstallationHelper.TYPE getTypeParameter() throws Exceptions.ClientException {
        InstallationHelper.TYPE type = InstallationHelper.TYPE.toType(getRequiredString("type"));
        if (type == null) {
            throw new Exceptions.ParameterClientException("Invalid type parameter. Valid types are: " + InstallationHelper.TYPE.getListOfValues());
        }
        return type;
    }

    /**
     * Decides whether a script should return. With no pattern and a blank value the return is
     * unconditional. Otherwise the value is substituted and tested with verifyCondition: a met
     * condition leads to the return path below, while an unmet one yields an ExitResult2 holding
     * only an explanatory message and no return request. On the return path an ERROR type throws
     * instead of returning.
     */
    protected ExitResult2 returnFromScript(ReturnType type, String comment, String value, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        ExitResult2 result = null;
        boolean quiet = getFlag("quiet");
        // Example: a value of "  " with no pattern sets doReturn true at once. A value of "x" with
        // no pattern is still tested by verifyCondition, and the message reports a match against
        // an empty string.
        boolean doReturn = pattern == null && StringUtils.isBlank(value);
        if (!doReturn) {
            value = substitutionReplace(value);
            value = substitutionReplace(value);
            String patternMessage = pattern == null
                    ? " matching an empty string."
                    : " with pattern " + CliUtils.quoteString(pattern.toString()) + ".";
            if (getRunHelper().verifyCondition(value, pattern)) {
                // quiet only suppresses this console line; the not-met message below is still put
                // into the result.
                if (!quiet) {
                    String message = "Condition met for return. Condition evaluated for value " + CliUtils.quoteString(value) + patternMessage;
                    getOut().println(message);
                }
                doReturn = true;
            }
            else {
                String message = "Return request ignored as condition not met for return. Condition evaluated for value " + CliUtils.quoteString(value) + patternMessage;
                result = new ExitResult2(message);
            }
        }

        if (doReturn) {
            // A blank comment becomes the default text, so an ERROR return with no comment throws
            // ClientSpecificException with the message "Return requested.".
            if (StringUtils.isBlank(comment)) {
                comment = "Return requested.";
            }
            if (type == ReturnType.ERROR) {
                throw new Exceptions.ClientSpecificException(comment);
            }
            result = new ExitResult2(comment);
            // The return request flag is set only here; the condition-not-met result never sets
            // it.
            result.setReturnRequest(true);
        }
        return result;
    }

    /**
     * Asks the marketplace anonymously for the latest server version of an app with a fixed key,
     * then compares it with the version and build date read from this jar's info.
     */
    protected ExitResult getUpgradeInfo() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        MarketplaceClient marketplaceClient = new MarketplaceClient(getBase());
        setInfoForDelegatedClient(marketplaceClient);
        // setUser comes after setInfoForDelegatedClient, so anonymous is the last user value set
        // on the delegated client.
        marketplaceClient.setUser("anonymous");

        RemoteApp app = marketplaceClient.getAppHelper().getRemoteApp(null, "org.swift.atlassian.cli", false);
        RemoteVersion latestVersion = marketplaceClient.getVersionHelper().getLatestVersion(app, "server", false);
        Map<String, String> jarInfo = CliUtils.getJarInfo();
        String thisClientVersion = jarInfo.get("version");
        String buildDate = jarInfo.get("buildDate");

        // An upgrade is reported when this version is not greater than or equal to the latest,
        // compared as '.'-separated parts. For example, 9.1.0 against a latest of 9.2.0 reports an
        // upgrade, while equal versions do not.
        boolean upgradeAvailable = !CliUtils.compareSeparatedGreaterThanOrEqual(thisClientVersion, latestVersion.getName(), ".");
        String link = "https://downloads.example/latest";
        String message = (upgradeAvailable ? "An upgrade is available! " : "")
                + "Latest version available is " + latestVersion.getName()
                + ". This version is " + thisClientVersion + " built on " + buildDate
                + ". See " + link + " for more information";
        String data = "";
        // For JSON output, or when the file flag is set, the same facts go into a JSON object in
        // data and message is cleared, so only one of message and data carries the result.
        if(getOutputType() == com.galdalin.common.cli.Constants.OUTPUT_TYPE.JSON || getFlag("file")) {
            JSONObject json = new JSONObject();
            json.put("message", message);
            json.put("upgradeAvailable", upgradeAvailable);
            json.put("latestVersion", latestVersion.getName());
            json.put("version", thisClientVersion);
            json.put("buildDate", buildDate);
            json.put("link", link);
            // doPretty chooses between indented and compact JSON text.
            data = doPretty() ? JsonUtils.prettyPrint(json)  : json.toString();
            message = "";
        }
        return getResultHelper().getResultLegacy(message, data);
    }
}
