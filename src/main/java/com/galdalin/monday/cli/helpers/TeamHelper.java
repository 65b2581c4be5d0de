/*
 * Resolves teams by id or name and wraps team lookups, lists, tracked runs and workspace
 * membership changes in CLI results. TeamService makes the remote calls. Messages come from
 * RemoteTeam and are turned into exit results by standardFinish or the client's result helper.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.objects.RemoteTeam;
import com.galdalin.monday.cli.objects.RemoteWorkspace;

import java.util.List;
import java.util.regex.Pattern;

public class TeamHelper extends Helper {

	private final TeamService teamService;

	public TeamHelper(MondayClient client, TeamService teamService) {
		super(client);
		this.teamService = teamService;
	}

	public ExitResult getTeam(RemoteTeam team) throws ClientException, RemoteRestException {
		String message = team.getMessageGet();
		return standardFinish(message, team);
	}

	public RemoteTeam getTeam(String name, boolean throwException) throws ClientException, RemoteRestException {
		// The name is parsed as a long with default 0. For example, "17" gives 17 and is fetched
		// by id, while "Design" gives 0 and triggers a search through the full team list by name
		// or id. With throwException false, a missing team returns null.
		long id = CliUtils.getLong(name, 0L);
		RemoteTeam team;
		if (id > 0) {
			team = teamService.getTeamById(id);
		} else {
			List<RemoteTeam> list = teamService.getTeamList(Integer.MAX_VALUE, null, false);
			team = RemoteTeam.findByNameOrId(name, list);
		}
		if (throwException && team == null) {
			throw new NotDefinedException(RemoteTeam.getMessageNotFound(name));
		}
		if (team != null) {
			// Only a found team gets the client's date format helper.
			team.setDateFormatHelper(client.getDateFormatHelper());
		}
		return team;
	}

	public ExitResult2 getTeamList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
		List<RemoteTeam> list = teamService.getTeamList(limit, pattern, true);
		String message = RemoteTeam.getMessageGetList(list.size());
		return standardFinish(message, list);
	}

	/**
	 * The no-argument TeamService call, with no limit or pattern applied here.
	 */
	protected List<RemoteTeam> getTeamListInternal() throws ClientException, RemoteRestException {
		return teamService.getTeamList();
	}

	public ExitResult2 runFromTeamList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
		List<RemoteTeam> list = teamService.getTeamList(limit, pattern, true);
		// The filtered list is handed to RunTrackingHelper, and its returned message becomes the
		// result.
		String message = new RunTrackingHelper(client, true).run(list);
		return client.getResultHelper().getResult(message);
	}

	public ExitResult2 addTeamToWorkspace(RemoteTeam team, RemoteWorkspace workspace) throws ClientException, RemoteRestException {
		teamService.addTeamToWorkspace(team, workspace);
		String message = team.getMessageAdd(workspace);
		return client.getResultHelper().getResult(message);
	}

	public ExitResult2 removeTeamFromWorkspace(RemoteTeam team, RemoteWorkspace workspace) throws ClientException, RemoteRestException {
		teamService.removeTeamFromWorkspace(team, workspace);
		String message = team.getMessageRemove(workspace);
		return client.getResultHelper().getResult(message);
	}

}
