/*
 * Looks up users and changes their workspace and board memberships through Request calls on the
 * client. Listing goes through UserIterator, either with the caller's limit, pattern and filtering
 * flag or, for the no-argument form, through the userList field. Membership requests send the user
 * id wrapped by JsonUtils.getElementJsonArray as the ids variable. The workspace variants first
 * run the client's default-workspace check; the board variants do not.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.LazyList;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.enums.SubscriberType;
import com.galdalin.monday.cli.iterators.UserIterator;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteUser;
import com.galdalin.monday.cli.objects.RemoteWorkspace;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.List;
import java.util.regex.Pattern;

public class UserService {
    private final MondayClient client;
    /**
     * The supplier is getUserListInternal, which asks for no limit, no pattern and no row
     * filtering.
     */
    private final LazyList<RemoteUser> userList = new LazyList<>(this::getUserListInternal);

    public UserService(MondayClient client){
        this.client=client;
    }

    public RemoteUser getUserById(long id) throws ClientException, RemoteRestException {
        var json=requestBuilder()
                .queryId(Query.users_by_ids)
                .variable("ids", id)
                .execute();
        // The JSON from the users_by_ids query is turned into a single RemoteUser by the
        // RemoteUser factory.
        return RemoteUser.getInstanceFromUserQueryResult(json);
    }

    public List<RemoteUser> getUserList(int limit, Pattern pattern, boolean allowRowFiltering) throws ClientException, RemoteRestException {
        return new UserIterator(client, limit, pattern, allowRowFiltering).toList();
    }

    public List<RemoteUser> getUserList() throws ClientException, RemoteRestException {
        return userList.get();
    }

    private List<RemoteUser> getUserListInternal() throws ClientException, RemoteRestException {
        return getUserList(Integer.MAX_VALUE, null, false);
    }

    public void addUserToWorkspace(RemoteUser user, RemoteWorkspace workspace) throws ClientException, RemoteRestException {
        // Runs before the request is built, so a workspace rejected by this check is never sent to
        // the server.
        client.checkDefaultWorkspaceNotSupport(workspace);
        requestBuilder()
                .queryId(Query.users_add_to_workspace)
                .variable("ids", JsonUtils.getElementJsonArray(user.getId()))
                .variable("workspace_id", workspace.getId())
                .execute();
    }

    public void removeUserFromWorkspace(RemoteUser user, RemoteWorkspace workspace) throws ClientException, RemoteRestException {
        client.checkDefaultWorkspaceNotSupport(workspace);
        requestBuilder()
                .queryId(Query.users_remove_from_workspace)
                .variable("ids", JsonUtils.getElementJsonArray(user.getId()))
                .variable("workspace_id", workspace.getId())
                .execute();
    }

    public void addUserToBoardInternal(RemoteUser user, RemoteBoard board, SubscriberType type) throws ClientException, RemoteRestException {
        requestBuilder()
                .queryId(Query.users_add_to_board)
                .variable("ids", JsonUtils.getElementJsonArray(user.getId()))
                .variable("board_id", board.getId())
                .variable("kind", type == SubscriberType.owner ? SubscriberType.owner.toString() : null)
                .execute();
    }

    public void removeUserFromBoardInternal(RemoteUser user, RemoteBoard board) throws ClientException, RemoteRestException {
        // Unlike the workspace methods, no default-workspace check is made before a board change.
        requestBuilder()
                .queryId(Query.users_remove_from_board)
                .variable("ids", JsonUtils.getElementJsonArray(user.getId()))
                .variable("board_id", board.getId())
                .execute();
    }


    private Request.Builder requestBuilder(){
        return Request.builder(client);
    }

}
