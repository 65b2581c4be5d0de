/*
 * Wraps a user record from the API, builds one from a users query response, and formats the
 * not-found and list messages shown about users. getUserMap indexes a list of users by id. The
 * currentUser flag is plain state set and read through its accessors; nothing in this class
 * derives it from JSON. setReplacementVariables fills the parent's keys before adding "user" and
 * "userName", so the user values win on a clash.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.JsonIdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteUser extends MondayEntity<RemoteNone>
{
    public static final String ENTITY_NAME = "User";
    public static final String ENTITY_NAME_PLURAL = "users";

    protected boolean currentUser;

    /*=========================================== Static Methods =============================================*/

    /**
    * Returns "User %s not found."
    **/
    public static String getMessageNotFound(String name)
    {
        return String.format("%s %s not found.", ENTITY_NAME, CliUtils.quoteString(name));
    }

    /**
     * Returns "User %s not found <reference>."
     **/
    public static String getMessageNotFound(String name, RemoteUser entry)
    {
        // A null entry leaves the suffix empty; otherwise the reference text built with " for" is
        // placed before the period.
        return String.format("%s %s not found%s.", ENTITY_NAME, CliUtils.quoteString(name),
            entry == null ? "" : getMessageReference(entry, " for"));
    }

    public static String getMessageGetList(int size)
    {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    /*============================================ Constructors ==============================================*/

    public RemoteUser(JSONObject json)
    {
        super(json);
    }

    /*=================================== Query entity Methods =================================================*/

    public static RemoteUser getInstanceFromUserQueryResult(JSONObject json) throws Exceptions.ClientException
    {
        // A missing array throws, while an empty array returns null, so callers can tell a
        // malformed response from no match.
        JSONArray array = JsonUtils.getJsonArray(json, "data", ENTITY_NAME_PLURAL);
        if (array == null) throw new Exceptions.ClientException(MondayUtils.getUnexpectedResponseDataMessage());

        RemoteUser user = null;
        if (!array.isEmpty())
        {
            // Only the first user is used; the rest of the array is ignored.
            JSONObject first = (JSONObject) array.get(0);
            user = new RemoteUser(first);
            // The account id comes from the whole response, not from the user object.
            user.setAccountId(MondayUtils.getAccountId(json));
        }
        return user;
    }

    /*======================================== Instance Methods ==============================================*/

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap)
    {
        if (getParent() != null) getParent().setReplacementVariables(replaceMap);
        replaceMap.put("user", getIdString());
        replaceMap.put("userName", getName());
    }

    /**
    * Return the user list as a map.
    **/
    public static Map<Long, RemoteUser> getUserMap(List<RemoteUser> list)
    {
        // Collectors.toMap throws IllegalStateException if two users share an id, and it gives no
        // guarantee that the map keeps the list's order.
        return list.stream().collect(Collectors.toMap(JsonIdEntity::getId, Function.identity()));
    }

    public boolean isCurrentUser()
    {
        return currentUser;
    }

    public void setCurrentUser(boolean currentUser)
    {
        this.currentUser = currentUser;
    }
}
