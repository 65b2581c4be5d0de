/*
 * Builds Tempo requests for teams, team memberships and permission roles on the shared Helper
 * methods. Teams, programs, roles and permission roles are resolved with find, which lists the
 * whole collection, and members are looked up inside the members path of the resolved team. User
 * lists are comma-separated account ids split by CsvUtilities and trimmed; membership changes are
 * sent one user at a time, so if a request fails partway the earlier users are already changed.
 * Permission changes read the role's current permitted and access entities and send the full sets
 * back in one PUT.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;
import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteTempoObject;
import com.galdalin.tempo.cli.objects.RemoteTempoObject.Kind;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Teams, their members, roles, programs and permission roles. Users are given by account id.
 */
public class TeamHelper extends Helper {

    /**
     * Constructor
     */
    public TeamHelper(TempoClient client) {

        super(client);
    }

    /**
     * Add a team, in a program (id or name) when given.
     */
    public String addTeam(String name, String summary, String lead, String program) throws ClientException, RemoteRestException {

        JSONObject data = new JSONObject();
        data.put("name", name);
        putNotBlank(data, "summary", summary);
        // The lead account id is sent as given; blank leaves it out.
        putNotBlank(data, "leadAccountId", lead);
        if (StringUtils.isNotBlank(program)) {
            // The program is resolved by id or name and its id sent as a number, 0 if it does not
            // parse.
            data.put("programId", CliUtils.getLong(find(Kind.PROGRAM, program).getId(), 0L));
        }
        return add(Kind.TEAM, data);
    }

    /**
     * Remove a team.
     */
    public String removeTeam(String team, boolean doContinue) throws ClientException, RemoteRestException {

        // The team can be given by id or name; with doContinue a missing one gives a message
        // instead of an exception.
        return remove(Kind.TEAM, team, doContinue);
    }

    /**
     * Get a team by id or name.
     */
    public String getTeam(String team) throws ClientException, RemoteRestException {

        return finish(find(Kind.TEAM, team));
    }

    /**
     * List the teams.
     */
    public String getTeamList(int limit, Pattern regex) throws ClientException, RemoteRestException {

        return finish(Kind.TEAM, getList(Kind.TEAM, Kind.TEAM.path, limit, regex));
    }

    /**
     * Run actions for each team.
     */
    public String runFromTeamList(int limit, Pattern regex) throws ClientException, RemoteRestException {

        return run(getList(Kind.TEAM, Kind.TEAM.path, limit, regex));
    }

    /**
     * The members path of a team.
     */
    protected String getMembersPath(String team) throws ClientException, RemoteRestException {

        // Each call resolves the team with a full team listing, then builds teams/<id>/members.
        return Kind.TEAM.path + "/" + find(Kind.TEAM, team).getId() + "/members";
    }

    /**
     * Add users (comma separated account ids) to a team with a role (id or name), availability percent and dates.
     */
    public String addMembers(String team, String users, String role, String availability, String from, String to)
            throws ClientException, RemoteRestException {

        // The team is resolved once, before any user is added.
        RemoteTempoObject found = find(Kind.TEAM, team);
        List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(users);
        for (String user : list) {
            JSONObject data = new JSONObject();
            data.put("teamId", CliUtils.getLong(found.getId(), 0L));
            data.put("accountId", user.trim());
            if (StringUtils.isNotBlank(role)) {
                // The role is resolved inside the loop, so each user costs one role listing.
                data.put("roleId", CliUtils.getLong(find(Kind.ROLE, role).getId(), 0L));
            }
            // Blank or unparseable availability becomes 100: "50" gives 50, "half" gives 100.
            data.put("commitmentPercent", StringUtils.isBlank(availability) ? 100 : CliUtils.getInteger(availability, 100));
            // Dates are converted with null as fallback, and a null result is left out by
            // putNotBlank.
            putNotBlank(data, "from", client.getDateFormatHelper().getStringAsJsonShortDate(from, null));
            putNotBlank(data, "to", client.getDateFormatHelper().getStringAsJsonShortDate(to, null));
            // Memberships are posted to the member collection, with the team carried by teamId in
            // the body.
            request(RequestType.POST, Kind.MEMBER.path, data);
        }
        // The count is the number of list entries, so "a,b" reports 2 whether or not both were new
        // members.
        return list.size() + " members added to team " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * End the active membership of users (comma separated account ids) in a team.
     */
    public String removeMembers(String team, String users) throws ClientException, RemoteRestException {

        String path = getMembersPath(team);
        List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(users);
        for (String user : list) {
            // Each user must match a member's id, key or name, else NotDefinedException stops the
            // loop.
            RemoteTempoObject member = find(Kind.MEMBER, path, user.trim(), true);
            // The active membership is deleted by its own id, not by the member's account id.
            request(RequestType.DELETE, Kind.MEMBER.path + "/" + member.getValue("memberships.active.id"), null);
        }
        // The message names the team as given, not its resolved name.
        return list.size() + " members removed from team " + CliUtils.quoteString(team) + ".";
    }

    /**
     * Get a member of a team by account id or name.
     */
    public String getMember(String team, String user) throws ClientException, RemoteRestException {

        String path = getMembersPath(team);
        for (RemoteTempoObject member : getList(Kind.MEMBER, path, Integer.MAX_VALUE, null)) {
            // Unlike find, this matches the display name ignoring case rather than the key or
            // name.
            if (user.equals(member.getId()) || user.equalsIgnoreCase(member.getValue("member.displayName"))) {
                return finish(member);
            }
        }
        throw new NotDefinedException("Member " + CliUtils.quoteString(user) + " not found in team " + CliUtils.quoteString(team) + ".");
    }

    /**
     * List the members of a team.
     */
    public String getMemberList(String team, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return finish(Kind.MEMBER, getList(Kind.MEMBER, getMembersPath(team), limit, regex));
    }

    /**
     * Run actions for each member of a team.
     */
    public String runFromMemberList(String team, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return run(getList(Kind.MEMBER, getMembersPath(team), limit, regex));
    }

    /**
     * Grant a permission role (id or name) to users (comma separated account ids), or revoke it from them.
     */
    public String grantOrRevokePermission(String permission, String users, boolean grant) throws ClientException, RemoteRestException {

        RemoteTempoObject role = find(Kind.PERMISSION_ROLE, permission);
        JSONArray permitted = new JSONArray();
        // The current permitted account ids are collected so the PUT keeps the users not named
        // here.
        JSONArray entities = JsonUtils.getJsonArray(role.getJson(), "permittedEntities");
        for (Object entity : entities == null ? new JSONArray() : entities) {
            permitted.add(JsonUtils.getString((JSONObject) entity, "accountId"));
        }
        for (String user : CsvUtilities.csvDataAsListWithSingleQuote(users)) {
            // Removing before adding keeps a grant from duplicating an id: with [a,b], granting
            // "b,c" gives [a,b,c], and revoking "b" gives [a].
            permitted.remove(user.trim());
            if (grant) {
                permitted.add(user.trim());
            }
        }
        JSONArray accessIds = new JSONArray();
        JSONArray access = JsonUtils.getJsonArray(role.getJson(), "accessEntities");
        for (Object entity : access == null ? new JSONArray() : access) {
            // Access entities are sent back unchanged, as ids only.
            accessIds.add(JsonUtils.getLong((JSONObject) entity, "id"));
        }
        JSONObject data = new JSONObject();
        data.put("name", role.getName());
        data.put("accessType", role.getValue("accessType"));
        data.put("accessEntityIds", accessIds);
        data.put("permittedAccountIds", permitted);
        // Permission roles are addressed by id, and name and accessType are sent again as they
        // were.
        request(RequestType.PUT, address(role), data);
        // The message echoes the user list as given.
        return "Permission " + CliUtils.quoteString(role.getName()) + (grant ? " granted to " : " revoked from ") + users + ".";
    }
}
