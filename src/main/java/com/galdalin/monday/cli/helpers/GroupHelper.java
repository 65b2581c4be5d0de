/*
 * Command-level group operations that wrap GroupService and turn its results into exit results.
 * Lookups, adds and list queries go through the service, messages come from RemoteGroup, and
 * results come from the client's result helper. List-based runs hand the matched groups to a
 * run-tracking helper.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteGroup;

import java.util.List;
import java.util.regex.Pattern;

public class GroupHelper extends Helper{
    private final GroupService groupService;

    public GroupHelper(MondayClient client, GroupService groupService) {
        super(client);
        this.groupService = groupService;
    }

    public ExitResult2 asExitResult(RemoteGroup group) throws Exceptions.ClientException {
        return standardFinish(group.getMessageGet(), group);
    }

    public RemoteGroup getRequiredGroup(RemoteBoard board, String group) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        return groupService.getGroup(board, group, true);
    }

    public ExitResult2 addGroup(RemoteBoard board, String name, boolean wait)
        throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteGroup group = groupService.addGroup(board, name, wait);
        // Replacement variables are set from the new group before the result is built, so later
        // steps on the client can refer to the added group.
        group.setReplacementVariables(client);
        return client.getResultHelper().getResult(group.getMessageAdd(board));

    }

    public ExitResult2 removeGroup(RemoteBoard parent, String name, boolean doContinue) throws
        Exceptions.ClientException, Exceptions.RemoteRestException {
        //////////////////////////////////
        // initialize
        //
        long id = CliUtils.getLong(name, 0);
        // With doContinue the lookup is told not to throw, so a missing group becomes a not-found
        // message with " Ignore." appended instead of a failure.
        RemoteGroup group = groupService.getGroup(parent, name, !doContinue);
        String message;
        if (group == null) {
            // A name that reads as a positive number, or a missing parent, gives the plain
            // not-found text; a name such as "Backlog" with a board parent uses the parent-aware
            // message.
            message = (id > 0 || parent == null) ? RemoteGroup.getMessageNotFound(name) :
                RemoteGroup.getMessageNotFound(name, parent);
            if (!doContinue) {
                throw new Exceptions.NotDefinedException(message);
            }
            message += " Ignore.";
        } else {
            //////////////////////////////////
            // do request
            //
            groupService.removeById(parent, group.getIdString());

            //////////////////////////////////
            // finish
            //
            message = id > 0 ? group.getMessageRemove() : group.getMessageRemove(parent);
        }
        return client.getResultHelper().getResult(message);
    }

    public ExitResult2 getGroupList(RemoteBoard board, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Row filtering is allowed here, unlike the full group scan GroupService uses for single
        // lookups.
        List<RemoteGroup> list = groupService.getGroupList(board, limit, pattern, true);
        String message = RemoteGroup.getMessageGetList(list.size());
        return standardFinish(message, list);

    }

    public ExitResult2 runFromGroupList(RemoteBoard board, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteGroup> list = groupService.getGroupList(board, limit, pattern, true);
        String message = new RunTrackingHelper(client, true).run(list);
        return client.getResultHelper().getResult(message);
    }

}
