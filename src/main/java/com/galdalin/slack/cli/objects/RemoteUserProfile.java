/*
 * Holds the profile part of a user: the display name as the inherited name, plus real name, email
 * and team id. It writes these as labelled lines or as three CSV columns. RemoteUser builds it
 * from the parsed profile JSON. Its CSV methods must keep the three columns that RemoteUser's
 * header places between the id and last-active columns.
 */
package com.galdalin.slack.cli.objects;

import com.galdalin.common.cli.entities.NameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class RemoteUserProfile extends NameEntity
{
    protected String realName;
    protected String email;
    /**
     * Read from the team key and kept for callers; neither output method writes it.
     */
    protected String teamId;

    public RemoteUserProfile(JSONObject json)
    {
        // The inherited name comes from display_name, so getName returns the display name, not the
        // real name.
        super(JsonUtils.getString(json, "display_name"));
        realName = JsonUtils.getString(json, "real_name");
        email = JsonUtils.getString(json, "email");
        teamId = JsonUtils.getString(json, "team");
    }

    @Override
    public void appendFormattedOutput(StringBuilder output)
    {
        PrettyUtils.appendLine(output, "Name", getName());
        PrettyUtils.appendLine(output, "Real name", getRealName());
        PrettyUtils.appendLine(output, "Email", getEmail());
    }

    /**
     * A blank type prints all three lines. Any other type prints only the name, labelled with the
     * type, so type Owner gives the label Owner name.
     */
    public void appendFormattedOutput(StringBuilder output, String type)
    {
        if (StringUtils.isBlank(type))
            appendFormattedOutput(output);
            else
            PrettyUtils.appendLine(output, type + " name", getName());
    }

    public static void appendCsvHeader(StringBuilder output)
    {
        // No trailing comma here, unlike RemoteUser's header.
        output.append("\"Name\",\"Real Name\",\"Email\"");
    }

    @Override
    public void appendCsv(StringBuilder output)
    {
        CliUtils.appendDoubleQuoteStringWithComma(output, getName());
        CliUtils.appendDoubleQuoteStringWithComma(output, getRealName());
        CliUtils.appendDoubleQuoteStringWithComma(output, getEmail());
    }

    /**
     * Writes three empty fields and then an additional comma; RemoteUser calls this when a user
     * has no profile.
     */
    public static void appendEmptyFields(StringBuilder output)
    {
        CliUtils.appendEmptyFields(output, 3);
        output.append(',');
    }

    public String getRealName()
    {
        return realName;
    }

    public void setRealName(String realName)
    {
        this.realName = realName;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getTeamId()
    {
        return teamId;
    }

    public void setTeamId(String teamId)
    {
        this.teamId = teamId;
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
     * Same /user/ plus id path as RemoteUser.getRequest.
     */
    public static String getRequest(String id)
    {
        //noinspection UnnecessaryLocalVariable
        String request =
            getRequestBase() +
                "/" + id;

        return request;
    }
}
