/*
 * Models a user record read from a JSON object, with its nested profile, and writes it either as
 * labelled lines or as one CSV row. The constructor copies each JSON key into a field once. The
 * output methods then read only through the getters, so overriding a getter changes both outputs.
 * The CSV header, appendCsv and appendEmptyFields must keep the same ten columns in the same
 * order, with the profile supplying three of them in the middle. Static methods build relative
 * request paths for user endpoints from an id.
 */
package com.galdalin.slack.cli.objects;

import com.galdalin.common.cli.entities.StringIdEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemoteUser extends StringIdEntity
{
    protected RemoteUserProfile profile;
    protected Long updated;
    protected String timeZone;
    protected Boolean isAdmin;
    protected Boolean isOwner;
    protected Boolean isBot;
    /**
     * Parsed and exposed by its getter, but neither output method writes it.
     */
    protected Boolean isAppUser;
    protected Boolean isDeleted;

    public RemoteUser(JSONObject json)
    {
        super(JsonUtils.getString(json, "id"));
        // The profile value is fetched as a string and then parsed into its own JSON object before
        // the profile is built from it.
        profile = new RemoteUserProfile(JsonUtils.getJson(JsonUtils.getString(json, "profile")));
        updated = JsonUtils.getLong(json, "updated");
        timeZone = JsonUtils.getString(json, "tz");

        isAdmin = JsonUtils.getBoolean(json, "is_admin");
        isOwner = JsonUtils.getBoolean(json, "is_owner");
        isBot = JsonUtils.getBoolean(json, "is_bot");
        isAppUser = JsonUtils.getBoolean(json, "is_app_user");
        isDeleted = JsonUtils.getBoolean(json, "deleted");
    }

    @Override
    public void appendFormattedOutput(StringBuilder output, DateFormatHelper dateFormatHelper)
    {
        // The parent's lines go first. The profile's lines follow only when a profile is present,
        // and the flags are shown as yes/no text.
        super.appendFormattedOutput(output);

        if (getProfile() != null)
            getProfile().appendFormattedOutput(output);

        PrettyUtils.appendLine(output, "Time zone", getTimeZone());
        PrettyUtils.appendLine(output, "Administrator", CliUtils.getYesNo(getIsAdmin()));
        PrettyUtils.appendLine(output, "Owner", CliUtils.getYesNo(getIsOwner()));
        PrettyUtils.appendLine(output, "Bot", CliUtils.getYesNo(getIsBot()));
        PrettyUtils.appendLine(output, "Deleted", CliUtils.getYesNo(getIsDeleted()));

        PrettyUtils.appendLine(output, "Last active", getUpdated(dateFormatHelper));
    }

    public static void appendCsvHeader(StringBuilder output)
    {
        // Ten columns in the same order appendCsv writes them: id, the profile's name, real name
        // and email, then last active, time zone and the four flags. The trailing comma lets
        // another header be appended straight after.
        output.append("\"Id\",\"Name\",\"Real Name\",\"Email\",\"Last Active\",\"Time Zone\",\"Administrator\",\"Owner\",\"Bot\",\"Deleted\",");
    }

    @Override
    public void appendCsv(StringBuilder output, DateFormatHelper dateFormatHelper)
    {
        CliUtils.appendDoubleQuoteStringWithComma(output, getId());

        // Without a profile, placeholder fields stand in for its columns, so the later values
        // still line up under their headers.
        if (getProfile() != null)
            getProfile().appendCsv(output);
            else
            RemoteUserProfile.appendEmptyFields(output);

        CliUtils.appendDoubleQuoteStringWithComma(output, getUpdated(dateFormatHelper));

        CliUtils.appendDoubleQuoteStringWithComma(output, getTimeZone());

        // Unlike the formatted output, the flags are written as raw Boolean values, not yes/no
        // text.
        CliUtils.appendDoubleQuoteStringWithComma(output, getIsAdmin());
        CliUtils.appendDoubleQuoteStringWithComma(output, getIsOwner());
        CliUtils.appendDoubleQuoteStringWithComma(output, getIsBot());
        CliUtils.appendDoubleQuoteStringWithComma(output, getIsDeleted());
    }

    /**
     * Writes ten empty fields in place of a user.
     */
    public static void appendEmptyFields(StringBuilder output)
    {
        CliUtils.appendEmptyFields(output, 10);
    }

    public String getName()
    {
        // Returns an empty string, not null, when no profile is present; otherwise it returns the
        // profile's display name.
        return getProfile() == null ? "" : getProfile().getName();
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public RemoteUserProfile getProfile()
    {
        return profile;
    }

    public void setProfile(RemoteUserProfile profile)
    {
        this.profile = profile;
    }

    /**
     * Formats the raw timestamp through the supplied helper, which is dereferenced and so must not
     * be null.
     */
    public String getUpdated(DateFormatHelper dateFormatHelper)
    {
        //noinspection UnnecessaryLocalVariable
        String updated = dateFormatHelper.getLongDateAsString(getUpdated());
        return updated;
    }

    public Long getUpdated()
    {
        return updated;
    }

    public void setUpdated(Long updated)
    {
        this.updated = updated;
    }

    public Boolean getIsOwner()
    {
        return isOwner;
    }

    public void setIsOwner(Boolean isOwner)
    {
        this.isOwner = isOwner;
    }

    public Boolean getIsBot()
    {
        return isBot;
    }

    public void setIsBot(Boolean isBot)
    {
        this.isBot = isBot;
    }

    public Boolean getIsAppUser()
    {
        return isAppUser;
    }

    public void setIsAppUser(Boolean isAppUser)
    {
        this.isAppUser = isAppUser;
    }

    public Boolean getIsAdmin()
    {
        return isAdmin;
    }

    public void setIsAdmin(Boolean isAdmin)
    {
        this.isAdmin = isAdmin;
    }

    public Boolean getIsDeleted()
    {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted)
    {
        this.isDeleted = isDeleted;
    }

    //
    // Requests
    //

    public static String getRequestBase()
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            "/user";

        return request;
    }

    /**
     * Appends the id unchanged to the base path, so id U1 gives /user/U1; the other per-user paths
     * extend this one.
     */
    public static String getRequest(String id)
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            getRequestBase() +
                "/" + id;

        return request;
    }

    public static String getRequestForPhoto(String id)
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            getRequest(id) +
                "/photo";

        return request;
    }

    public static String getRequestForMessage(String id)
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            getRequest(id) +
                "/message";

        return request;
    }

    /**
     * For id U1 this yields /user/U1/history/latest.
     */
    public static String getRequestForHistory(String id)
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            getRequest(id) +
                "/history/latest";

        return request;
    }

    public static String getRequestForShareLink(String id)
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            getRequest(id) +
                "/share/link";

        return request;
    }

    public static String getRequestForShareFile(String id)
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            getRequest(id) +
                "/share/file";

        return request;
    }

    /**
     * Unlike the other paths, this one does not start from getRequestBase and takes no id.
     */
    public static String getRequestForInvite()
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            "/invite/user";

        return request;
    }

}
