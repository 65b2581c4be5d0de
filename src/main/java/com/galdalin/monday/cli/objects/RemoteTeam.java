/*
 * Builds team entities from two API response shapes, a create_team mutation result and a teams
 * query, and formats the messages shown about teams. Both factories take the account id from the
 * whole response, not from the nested team object. setReplacementVariables fills the parent's keys
 * first and then adds "team" and "teamName", so the team values replace any same-named keys from
 * the parent.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteTeam extends MondayEntity<RemoteNone>
{
    public static final String ENTITY_NAME = "Team";
    public static final String ENTITY_NAME_PLURAL = "teams";

    protected boolean currentTeam;

    /*=========================================== Static Methods =============================================*/

    /**
     * Returns "Team %s not found."
     **/
    public static String getMessageNotFound(String name)
    {
        return String.format("%s %s not found.", ENTITY_NAME, CliUtils.quoteString(name));
    }

    /**
     * Returns "Team %s not found <reference>."
     **/
    public static String getMessageNotFound(String name, RemoteTeam entry)
    {
        // With a null entry the suffix is empty, giving the same text as the one-argument
        // overload. Otherwise the reference text built with " for" is inserted just before the
        // final period.
        return String.format("%s %s not found%s.", ENTITY_NAME, CliUtils.quoteString(name),
            entry == null ? "" : getMessageReference(entry, " for"));
    }

    public static String getMessageGetList(int size)
    {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    /*============================================ Constructor methods ==============================================*/

    public RemoteTeam(JSONObject json)
    {
        super(json);
    }

    public static RemoteTeam getInstanceFromAdd(JSONObject json)
    {
        // Returns null rather than throwing when data.create_team is absent, so callers must check
        // for null.
        RemoteTeam team = null;
        JSONObject teamJson = JsonUtils.getJson(json, "data", "create_team");
        if (teamJson != null)
        {
            team = new RemoteTeam(teamJson);
            team.setAccountId(MondayUtils.getAccountId(json));
        }
        return team;
    }

    public static RemoteTeam getInstanceFromTeamQueryResult(JSONObject json) throws Exceptions.ClientException
    {
        // A missing array is treated as a malformed response and throws, whereas an empty array
        // means no match and yields null.
        JSONArray array = JsonUtils.getJsonArray(json, "data", ENTITY_NAME_PLURAL);
        if (array == null) throw new Exceptions.ClientException(MondayUtils.getUnexpectedResponseDataMessage());

        RemoteTeam team = null;
        if (array.size() > 0)
        {
            // Only the first element is used; any further teams in the array are ignored.
            JSONObject first = (JSONObject) array.get(0);
            team = new RemoteTeam(first);
            team.setAccountId(MondayUtils.getAccountId(json));
        }
        return team;
    }

    /*======================================== Instance Methods ==============================================*/

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap)
    {
        // The parent writes first, so the team keys put after it take precedence.
        if (getParent() != null) getParent().setReplacementVariables(replaceMap);
        replaceMap.put("team", getIdString());
        replaceMap.put("teamName", getName());
    }
}
