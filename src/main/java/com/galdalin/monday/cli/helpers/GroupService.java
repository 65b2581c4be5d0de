/*
 * Handles board groups against the remote API: looking up one group by id or name, listing, adding
 * and removing. Single lookups first try a direct id query and fall back to scanning the board's
 * whole group list. Adds can wait, through WaitService, until the new group can be read back.
 * Requests are built on the shared client.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.AnnotatedPair;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.GroupIterator;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteGroup;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class GroupService {
    /**
     * Passed to AnnotatedPair in getGroup; the pair's right part is what gets tried as a direct
     * group id.
     */
    public static final Pattern GROUP_ID_PATTERN = Pattern.compile("[_a-z0-9]+");
    private final MondayClient client;
    private final WaitService waitService;

    public GroupService(MondayClient client, WaitService waitService) {

        this.client = client;
        this.waitService = waitService;
    }

    public RemoteGroup getGroup(RemoteBoard parent, String name, boolean throwException)
        throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteGroup group = null;
        MondayClient.verifyRequiredParent(parent, "Board".toLowerCase());
        AnnotatedPair pair = new AnnotatedPair(name, GROUP_ID_PATTERN);
        // When the id query finds a group its name is checked against the argument via
        // verifyNameMatch; when it finds none, the list scan below still runs.
        if (StringUtils.isNotBlank(pair.getRight())) {
            group = getGroupById(parent, pair.getRight());
            if (group != null) {
                pair.verifyNameMatch(client, group.getName());
            }
        }
        if (group == null) {
            // The fallback reads every group, with limit Integer.MAX_VALUE and no row filtering,
            // then matches the argument against id or name.
            List<RemoteGroup> list = getGroupList(parent, Integer.MAX_VALUE, null, false);

            group = RemoteGroup.findByIdOrName(name,  list, false);

            // throwException matters only on this path; a caller passing false gets null for a
            // missing group.
            if (throwException && group == null) {
                throw new Exceptions.NotDefinedException(parent == null ?
                    RemoteGroup.getMessageNotFound(name) : RemoteGroup.getMessageNotFound(name, parent));
            }
        }
        return group;
    }

    public RemoteGroup getGroupById(RemoteBoard parent, String id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = requestBuilder().queryId(Query.groups_by_boards).
            variable(Helper.VARIABLE_IDS, parent.getId()).
            variable(Helper.VARIABLE_GROUP_IDS, id).
            execute();
        RemoteGroup group = RemoteGroup.getInstanceFromGroupQueryResult(json, parent);
        if (group != null) {
            group.setDateFormatHelper(client.getDateFormatHelper());
        }
        return group;
    }

    public RemoteGroup addGroup(RemoteBoard board, String name, boolean wait) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = requestBuilder().queryId(Query.groups_add).
            variable("title", name).
            variable(Helper.VARIABLE_BOARD_ID, board.getId()).
            execute();
        RemoteGroup group = RemoteGroup.getInstanceFromAdd(json, board);
        if (wait) {
            // The finder re-queries the board for the new id, so waiting relies on getGroupById
            // returning null until the group is readable.
            waitService.doWaitToBeAvailable(group, () -> getGroupById(board, group.getIdString()));
        }
        return group;
    }


    public void removeById(RemoteBoard parent, String id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        requestBuilder().queryId(Query.groups_remove).
            variable(Helper.VARIABLE_ID, id).
            variable(Helper.VARIABLE_BOARD_ID, parent.getId()).
            execute();
    }

    public List<RemoteGroup> getGroupList(RemoteBoard parent, int limit, Pattern pattern, boolean allowRowFiltering) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new GroupIterator(client, parent, limit, pattern, allowRowFiltering).toList();
    }

    private Request.Builder requestBuilder() {
        return Request.builder(client);
    }


}
