/*
 * Wraps team queries and workspace membership changes for the Monday client. Each method builds a
 * Request from a Query id and variables, executes it and, where a result is needed, turns the JSON
 * into RemoteTeam objects. Listing goes through TeamIterator, either with the caller's limit,
 * pattern and filtering flag or, for the no-argument form, through the teamList field. The
 * workspace methods first pass the workspace to the client's default-workspace check.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.LazyList;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.TeamIterator;
import com.galdalin.monday.cli.objects.RemoteTeam;
import com.galdalin.monday.cli.objects.RemoteWorkspace;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.List;
import java.util.regex.Pattern;

public class TeamService {
    private final MondayClient client;
    /**
     * The supplier is getTeamListInternal, so the list the no-argument getTeamList returns is
     * built with no limit, no pattern and no row filtering.
     */
    private final LazyList<RemoteTeam> teamList = new LazyList<>(this::getTeamListInternal);

    public TeamService(MondayClient client){
        this.client=client;
    }

    public RemoteTeam getTeamById(long id) throws ClientException, RemoteRestException {
        var json=requestBuilder()
                .queryId(Query.teams)
                .variable("ids", id)
                .execute();
        return RemoteTeam.getInstanceFromTeamQueryResult(json);
    }

    public List<RemoteTeam> getTeamList(int limit, Pattern pattern, boolean allowRowFiltering) throws ClientException, RemoteRestException {
        return new TeamIterator(client, limit, pattern, allowRowFiltering).toList();
    }

    public List<RemoteTeam> getTeamList() throws ClientException, RemoteRestException {
        return teamList.get();
    }

    private List<RemoteTeam> getTeamListInternal() throws ClientException, RemoteRestException {
        // Integer.MAX_VALUE stands for an unbounded limit; null pattern and false row filtering
        // request no narrowing.
        return getTeamList(Integer.MAX_VALUE, null, false);
    }

    public void addTeamToWorkspace(RemoteTeam team, RemoteWorkspace workspace) throws ClientException, RemoteRestException {
        // The check runs before the request is built, so if it throws, no mutation is sent to the
        // server.
        client.checkDefaultWorkspaceNotSupport(workspace);
        requestBuilder()
                .queryId(Query.teams_add_to_workspace)
                .variable("ids", team.getId())
                .variable("workspace_id", workspace.getId())
                .execute();
    }

    public void removeTeamFromWorkspace(RemoteTeam team, RemoteWorkspace workspace) throws ClientException, RemoteRestException {
        // Same order as the add: check first, then send the mutation with the team id and
        // workspace id.
        client.checkDefaultWorkspaceNotSupport(workspace);
        requestBuilder()
                .queryId(Query.teams_remove_from_workspace)
                .variable("ids", team.getId())
                .variable("workspace_id", workspace.getId())
                .execute();
    }

    private Request.Builder requestBuilder(){
        return Request.builder(client);
    }

}
