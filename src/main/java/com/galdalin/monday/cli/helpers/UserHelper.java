/*
 * Resolves users and runs user-related CLI actions, turning UserService calls into result
 * messages. getUser picks its source from the input text: blank or "@self" asks for the current
 * user with the users_me query, a positive number looks the user up by id, and anything else
 * searches the full user list by name or id. Listing and running both fetch with row filtering
 * enabled. The membership methods call the matching UserService mutation first and then report
 * with the user's add or remove message for the workspace or board.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.enums.SubscriberType;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteUser;
import com.galdalin.monday.cli.objects.RemoteWorkspace;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class UserHelper extends Helper {
    private final UserService userService;

    public UserHelper(MondayClient client, UserService userService) {
        super(client);
        this.userService=userService;
    }

    public ExitResult asExitResult(RemoteUser user) throws ClientException {
        // The suffix " for current user" is appended only when isCurrentUser is true, as getUser
        // sets it on the @self path.
        var message= user.getMessageGet()+(user.isCurrentUser() ?" for current user":"");
        return standardFinish(message, user);
    }

    public RemoteUser getUser(String name, boolean throwException) throws ClientException, RemoteRestException {
        RemoteUser user;
        // The match ignores case, so "@SELF" also selects the current user, and so do null, empty
        // or whitespace-only names.
        if (StringUtils.isBlank(name)|| "@self".equalsIgnoreCase(name)) {
            var json = requestBuilder()
                    .queryId(Query.users_me)
                    .execute();
            // The user object is built from data.me, while the account id is read from the whole
            // response.
            var meInfo = JsonUtils.getJson(json, "data", "me");
            user = new RemoteUser(meInfo);
            user.setAccountId(MondayUtils.getAccountId(json));
            user.setCurrentUser(true);
        } else {
            var id = CliUtils.getLong(name, 0);
            // Only values above zero are treated as ids; any other result, such as 0, falls back
            // to the name search.
            if (id > 0) {
                user=userService.getUserById(id);
            } else {
                // The whole list is fetched unfiltered and unbounded here, then searched locally
                // by findByNameOrId.
                var list=userService.getUserList(Integer.MAX_VALUE, null, false);
                user = RemoteUser.findByNameOrId(name, list);
            }
            // throwException applies only to the id and name lookups; the @self path never reaches
            // this check.
            if (throwException && user == null) {
                throw new NotDefinedException(RemoteUser.getMessageNotFound(name));
            }

        }
        // This guard is needed because throwException false can leave user null, and null is then
        // returned as is.
        if (user!=null){
            user.setDateFormatHelper(client.getDateFormatHelper());
        }
        return user;
    }

    public ExitResult2 getUserList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        var list=userService.getUserList(limit, pattern, true);
        var message= RemoteUser.getMessageGetList(list.size());
        return standardFinish(message, list);
    }

    public ExitResult2 runFromUserList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        var list=userService.getUserList(limit, pattern, true);
        // The filtered list is handed to RunTrackingHelper, and the text it returns becomes the
        // result message.
        var message= new RunTrackingHelper(client, true).run(list);
        return client.getResultHelper().getResult(message);
    }

    public ExitResult2 addUserToWorkspace(RemoteUser user, RemoteWorkspace workspace) throws ClientException, RemoteRestException {
        // The mutation runs before the message is built, so a failing request throws and no
        // success message is produced; the other membership methods keep the same order.
        userService.addUserToWorkspace(user, workspace);
        String message=user.getMessageAdd(workspace);
        return client.getResultHelper().getResult(message);
    }

    public ExitResult2 removeUserFromWorkspace(RemoteUser user, RemoteWorkspace workspace) throws ClientException, RemoteRestException {
        userService.removeUserFromWorkspace(user, workspace);
        String message=user.getMessageRemove(workspace);
        return client.getResultHelper().getResult(message);
    }

    public ExitResult2 addUserToBoard(RemoteUser user, RemoteBoard board, SubscriberType type) throws ClientException, RemoteRestException {
        userService.addUserToBoardInternal(user, board, type);
        String message= user.getMessageAdd(board);
        return client.getResultHelper().getResult(message);
    }

    public ExitResult2 removeUserFromBoard(RemoteUser user, RemoteBoard board) throws ClientException, RemoteRestException {
        userService.removeUserFromBoardInternal(user, board);
        String message= user.getMessageRemove(board);
        return client.getResultHelper().getResult(message);
    }
}
