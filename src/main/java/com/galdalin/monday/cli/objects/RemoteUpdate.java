/*
 * Represents an update or a reply attached to an item. Raw API JSON passes through toDisplayObject
 * before it reaches the base entity, so every getter reads the reshaped object. That object holds
 * a derived "type" of update or reply, item and parent-update ids, timestamps, both bodies, and a
 * reply_count in place of the replies array. fromAdd unwraps a create_update response and injects
 * the parent-update id and account id before that reshaping, which is how a newly added reply is
 * classified as a reply.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

public class RemoteUpdate extends MondayEntity<RemoteItem>
{
    public static final String JSON_KEY_REPLIES = "replies";
    public static final String JSON_KEY_ITEM_ID = "item_id";
    public static final String JSON_KEY_BODY = "body";
    public static final String JSON_KEY_PARENT_ID = "parent_id";
    public static final String JSON_KEY_PARENT_UPDATE_ID = "parent_update_id";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_CREATOR = "creator";
    private static final String JSON_KEY_CREATED_AT = "created_at";
    private static final String JSON_KEY_UPDATED_AT = "updated_at";
    private static final String JSON_KEY_TEXT_BODY = "text_body";
    private static final String JSON_KEY_REPLY_COUNT = "reply_count";

    /**
     * getCreator does not read this field; it builds a new user from the stored JSON on each call.
     */
    protected RemoteUser creator;

    /**
     * Indicates whether this is a top-level update or a reply
     */
    protected Type type;

    /*============================================ Static methods ===============================================*/

    /**
    * Returns "X updates/replies in list"
    **/
    public static String getMessageGetList(long updatesCnt, long repliesCnt)
    {
        // Example: (1, 3) gives "1 update and 3 replies in list", (0, 2) gives "2 replies in
        // list", and (0, 0) falls through to "0 updates or replies in list".
        StringJoiner s = new StringJoiner(" and ");
        if (updatesCnt > 0) s.add(String.format("%d %s", updatesCnt,
            updatesCnt == 1 ? "update" : "updates"));
        if (repliesCnt > 0) s.add(String.format("%d %s", repliesCnt,
            repliesCnt == 1 ? "reply" : "replies"));
        if (s.length() == 0) s.add("0 updates or replies");
        return s + " in list";
    }

    /*============================================ Instance methods ===============================================*/

    @Override
    public String getMessageAdd()
    {
        return String.format("%s with id %s added to item with id %s",
            getEntityName(), getIdString(), getFieldValueObject("item"));
    }

    @Override
    public String getEntityName()
    {
        // Any value other than UPDATE is named "Reply"; getType throws first if the stored type
        // matches no constant.
        return getType() == Type.UPDATE ? "Update" : "Reply";
    }

    public static String getMessageClear(RemoteItem item)
    {
        return String.format("All updates and replies removed from item with id %s", item.getIdString());
    }

    @Override
    public String getMessageRemove()
    {
        return String.format("%s with id %s removed from item with id %s",
            getEntityName(), getIdString(), getItemId().toString());
    }

    public String getMessageLike()
    {
        return String.format("%s with id %s liked", getEntityName(), getIdString());
    }

    /*============================================ Nested types ===============================================*/

    public enum Type
    {
        UPDATE,
        REPLY;

        public static Type fromJson(String s)
        {
            // Matching ignores case, so "Reply" and "REPLY" both give REPLY; any other string
            // makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
            return valueOf(s.toUpperCase());
        }

        @Override
        public String toString()
        {
            // Yields the same lowercase strings that toDisplayObject stores, so
            // fromJson(t.toString()) returns t.
            return name().toLowerCase();
        }
    }

    /**
     * Constructor
     * @param json JSONObject representation of the update
     */
    public RemoteUpdate(JSONObject json, RemoteItem item)
    {
        // The JSON is reshaped before the base class sees it, so the base class only ever holds
        // display-object keys.
        super(toDisplayObject(json));
        setParent(item);
    }

    /*------------------------------------------- Replies ------------------------------------------*/

    /**
    * Use when adding updates or replies to monday.com item
    */
    public static RemoteUpdate fromAdd(JSONObject json, @Nullable RemoteItem item, @Nullable Long parentUpdateId)
    {
        // orElseThrow throws NoSuchElementException when either data or data.create_update is
        // missing.
        JSONObject responseJson =
            Optional.ofNullable(JsonUtils.getJson(json, "data"))
            .map(data -> JsonUtils.getJson(data, "create_update"))
                .orElseThrow();

        // A positive parent id here makes toDisplayObject classify the new entry as a reply; a
        // null id leaves it an update.
        responseJson.put(JSON_KEY_PARENT_UPDATE_ID, parentUpdateId);
        responseJson.put("account_id", JsonUtils.getLong(json, "account_id"));
        return new RemoteUpdate(responseJson, item);
    }

    /**
     * Translates API JSON update response into JSON used for updates
     */
    private static JSONObject toDisplayObject(JSONObject json)
    {
        JSONObject display = new JSONObject();
        display.put(JSON_KEY_ID, json.get(JSON_KEY_ID));
        display.put(JSON_KEY_CREATOR, json.get(JSON_KEY_CREATOR));

        // Convert type from __Typename
        String typename = ((String) json.get("__typename")).toLowerCase();
        Long parentUpdateId = JsonUtils.getLongOrNull(json, JSON_KEY_PARENT_UPDATE_ID);

        // Example: __typename "Update" with parent_update_id 42 becomes "reply", but with null or
        // 0 it stays "update"; other typenames pass through lowercased. A missing __typename
        // throws NullPointerException at toLowerCase.
        if (typename.equals("update") && parentUpdateId != null && parentUpdateId > 0)
        {
            typename = "reply";
        }
        display.put("type", typename);
        display.put(JSON_KEY_ITEM_ID, JsonUtils.getLongOrNull(json, JSON_KEY_ITEM_ID));
        display.put(JSON_KEY_PARENT_UPDATE_ID, parentUpdateId);
        display.put(JSON_KEY_CREATED_AT, json.get(JSON_KEY_CREATED_AT));
        display.put(JSON_KEY_UPDATED_AT, json.get(JSON_KEY_UPDATED_AT));
        display.put(JSON_KEY_TEXT_BODY, json.get(JSON_KEY_TEXT_BODY));
        display.put(JSON_KEY_BODY, json.get(JSON_KEY_BODY));
        // Only the count survives: a replies array of 3 elements gives reply_count 3, and an
        // absent array gives 0.
        display.put(JSON_KEY_REPLY_COUNT,
            Optional.ofNullable(JsonUtils.getJsonArray(json, JSON_KEY_REPLIES))
                .map(ArrayList::size).orElse(0));
        display.put("account_id", json.get("account_id"));
        return display;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap)
    {
        // The item's keys go in first; "account", "update" and "item" then replace any same-named
        // keys it set.
        if (getParent() != null) getParent().setReplacementVariables(replaceMap);
        replaceMap.put("account", getAccountIdString());
        replaceMap.put("update", getIdString());
        replaceMap.put("item", getItemId().toString());
    }

    public RemoteUser getCreator()
    {
        return new RemoteUser((JSONObject) getJson().get(JSON_KEY_CREATOR));
    }

    public Type getType()
    {
        // Parsed afresh on each call from the stored "type" string.
        return Type.fromJson((String) getJson().get("type"));
    }

    public Long getItemId()
    {
        return JsonUtils.getLong(getJson(), JSON_KEY_ITEM_ID);
    }

    @Override
    public String getName()
    {
        // The name is the id, so name-based messages show the id.
        return getIdString();
    }

    @Nullable
    public RemoteItem getMondayItem()
    {
        return getParent();
    }
}
