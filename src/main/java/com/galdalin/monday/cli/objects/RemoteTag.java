/*
 * Wraps a tag record from the API as an entity with no parent type, and supplies the list-count
 * message and the "account", "tag" and "tagName" placeholder values. The two-argument constructor
 * also records the account id; the one-argument constructor leaves it as the base entity holds it.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.model.EntityType;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteTag extends MondayEntity<RemoteNone>
{
    public static EntityType<RemoteTag> TYPE;

    public static final String ENTITY_NAME_PLURAL = "tags";

    /*=========================================== Static Methods =============================================*/

    /**
    * Returns "X tags in list"
    **/
    public static String getMessageGetList(int size)
    {
        // The noun is never singularised: 3 gives "3 tags in list", and 1 gives "1 tags in list".
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    /*============================================ Constructors ==============================================*/

    public RemoteTag(JSONObject json, long accountId)
    {
        super(json);
        setAccountId(accountId);
    }

    public RemoteTag(JSONObject json)
    {
        super(json);
    }

    /*======================================== Instance Methods ==============================================*/

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap)
    {
        // Unlike teams and users, there is no delegation to a parent here, so only these three
        // keys are filled.
        replaceMap.put("account", getAccountIdString());
        replaceMap.put("tag", getIdString());
        replaceMap.put("tagName", getName());
    }
}
