/*
 * Looks up, creates, removes and lists workspaces for CLI commands, sending queries through the
 * client and wrapping results in ExitResult2. A name is resolved in up to three steps: blank or
 * "@default" means the default workspace, a number is fetched by id, and anything else is tried as
 * an annotated pair with a numeric id and then searched by name over the full list. Lookups by id
 * and the full list both go through getWorkspaceListInternal, which drains a WorkspaceIterator
 * into a list. Creation can poll until the new workspace is fetchable when the "wait" flag is set.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.AnnotatedPair;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.enums.WorkspaceType;
import com.galdalin.monday.cli.iterators.WorkspaceIterator;
import com.galdalin.monday.cli.objects.RemoteWorkspace;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class WorkspaceHelper extends Helper {
	/**
	 * Supplies the account id when the default workspace is shown.
	 */
	final private BaseHelper baseHelper;

	public WorkspaceHelper(final MondayClient client, final BaseHelper baseHelper) {
		super(client);
		this.baseHelper = baseHelper;
	}

	public ExitResult2 getWorkspace(final RemoteWorkspace workspace) throws Exceptions.ClientException,
			Exceptions.RemoteRestException {
		// Only the default workspace (id -1) gets its account id filled in here, and only while it
		// is still 0.
		if (workspace.getId() == -1L && workspace.getAccountId() == 0) {
			workspace.setAccountId(baseHelper.getAccountId());
		}
		return standardFinish(workspace.getMessageGet(), workspace);
	}

	/**
	 * Returns null when nothing matches and neither auto nor throwException is set; auto takes
	 * precedence, so throwException is only consulted when auto is false.
	 */
	public RemoteWorkspace getWorkspace(final String name, final boolean auto, final boolean throwException)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteWorkspace workspace = null;
		// -1 is the default workspace, -99 marks a name that is not a number
		long id = StringUtils.isBlank(name) || "@default".equalsIgnoreCase(
				name) ? -1L : CliUtils.getLong(name, Long.valueOf(-99L));
		// Covers the default (-1) and every non-negative id; any parsed value below -1, not only
		// -99, falls to the name path, so "-5" is searched as a name.
		if (id >= -1L) {
			workspace = getWorkspaceById(id);
		} else {
			// A name whose pair carries a numeric id is tried by that id first, and the found
			// workspace name is then passed to verifyNameMatch with the pair.
			final AnnotatedPair pair = new AnnotatedPair(name, AnnotatedPair.LONG2_PATTERN);
			if (pair.hasRight()) {
				workspace = getWorkspaceById(pair.getRightAsLong());
				if (workspace != null) {
					pair.verifyNameMatch(client, workspace.getName());
				}
			}
			if (workspace == null) {
				// Fallback when the id part is absent or unknown: fetches every workspace with no
				// pattern and no row filtering, then matches the name locally.
				final List<RemoteWorkspace> list = getWorkspaceListInternal(Integer.MAX_VALUE, null, false);
				workspace = RemoteWorkspace.findByName(name, list);
			}
		}
		if (workspace == null) {
			if (auto) {
				// Auto-created workspaces get an empty description and the open type.
				workspace = addWorkspaceInternal(name, "", WorkspaceType.open);
				getOut().println(workspace.getMessageAdd());
			} else if (throwException) {
				throw new Exceptions.NotDefinedException(RemoteWorkspace.getMessageNotFound(name));
			}
		}
		if (workspace != null) {
			workspace.setReplacementVariables(client);
		}
		return workspace;
	}

	/**
	 * Id -1 gives the default workspace without a remote call, ids below -1 give null, and any
	 * other id runs a one-item fetch with the id as a literal pattern.
	 */
	public RemoteWorkspace getWorkspaceById(final long id) throws Exceptions.ClientException,
			Exceptions.RemoteRestException {
		RemoteWorkspace workspace = null;
		if (id == -1L) {
			workspace = RemoteWorkspace.getDefaultWorkspace();
		} else if (id > -1L) {
			final List<RemoteWorkspace> list = getWorkspaceListInternal(1, Pattern.compile(Long.toString(id),
					Pattern.LITERAL), false);
			if (!list.isEmpty()) {
				workspace = list.get(0);
			}
		}
		return workspace;
	}

	public ExitResult2 addWorkspace(final String name, final String description, final WorkspaceType type)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		final RemoteWorkspace workspace = addWorkspaceInternal(name, description, type);
		return client.getResultHelper().getResult(workspace.getMessageAdd());
	}

	public RemoteWorkspace addWorkspaceInternal(final String name, final String description,
			WorkspaceType type) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		// A null type is treated as open.
		if (type == null) {
			type = WorkspaceType.open;
		}
		final JSONObject json = requestBuilder().queryId(Query.workspaces_add)
				.variable("name", name)
				.variable("kind", type.toString())
				.variable("description", description)
				.execute();
		RemoteWorkspace workspace = RemoteWorkspace.getInstanceFromAdd(json);
		if (client.getFlag("wait")) {
			// The new id is captured by the lambda so the wait can re-fetch the same workspace.
			doWaitToBeAvailable(workspace, () -> getWorkspaceById(workspace.getId()));
		}
		workspace.setReplacementVariables(client);
		return workspace;
	}

	/**
	 * With doContinue, a missing workspace yields the not-found message plus " Ignore." instead of
	 * a NotDefinedException.
	 */
	public ExitResult2 removeWorkspace(final String name, final boolean doContinue)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		RemoteWorkspace workspace = getWorkspace(name, false, !doContinue);
		String message;
		if (workspace == null) {
			message = RemoteWorkspace.getMessageNotFound(name);
			if (!doContinue) {
				throw new Exceptions.NotDefinedException(message);
			}
			message += " Ignore.";
		} else {
			removeById(Query.workspaces_remove, workspace.getId());
			message = workspace.getMessageRemove();
		}
		return client.getResultHelper().getResult(message);
	}

	public ExitResult2 getWorkspaceList(final int limit, final Pattern pattern) throws Exceptions.ClientException,
			Exceptions.RemoteRestException {
		final List<RemoteWorkspace> list = getWorkspaceListInternal(limit, pattern, true);
		final String message = RemoteWorkspace.getMessageGetList(list.size());
		return standardFinish(message, list);
	}

	/**
	 * Row filtering happens only when allowRowFiltering is true and the "select" flag is set, so
	 * internal lookups pass false and user row filters never hide the workspace being resolved.
	 */
	protected List<RemoteWorkspace> getWorkspaceListInternal(final int limit, final Pattern pattern,
			final boolean allowRowFiltering) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return new WorkspaceIterator(client, limit, pattern, allowRowFiltering).toList();
	}

	public ExitResult2 runFromWorkspaceList(final int limit, final Pattern pattern)
			throws Exceptions.ClientException, Exceptions.RemoteRestException {
		final List<RemoteWorkspace> list = getWorkspaceListInternal(limit, pattern, true);
		String message = new RunTrackingHelper(client, true).run(list);
		return client.getResultHelper().getResult(message);
	}

}
