package com.galdalin.monday.cli.entities;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * A monday entity: an id, a name, a parent of type P, an account and a state, all kept in its JSON.
 *
 * @param <P> the parent entity type (RemoteNone when there is none)
 */
public class MondayEntity<P extends MondayEntity<?>> extends JsonIdNameEntity {

    /** The JSON key of the account id, shown as field "account". */
    private static final String JSON_KEY_ACCOUNT_ID = "account_id";

    public MondayEntity(JSONObject json) {

        super(json);
    }

    public MondayEntity(JSONObject json, String id) {

        super(json, id);
    }

    /**
     * The parent, as set by setParent.
     */
    @Override
    @SuppressWarnings("unchecked")
    public P getParent() {

        return (P) super.getParent();
    }

    /**
     * Keeps the account id in the JSON; null or 0 (none in the response) leaves it as it was.
     */
    public void setAccountId(Long accountId) {

        if (accountId != null && accountId != 0) {
            getJson().put(JSON_KEY_ACCOUNT_ID, accountId);
        }
    }

    /**
     * The account id, 0 when unset.
     */
    public long getAccountId() {

        return JsonUtils.getLong(getJson(), JSON_KEY_ACCOUNT_ID);
    }

    /**
     * The account id as text, "" when unset.
     */
    public String getAccountIdString() {

        long accountId = getAccountId();
        return accountId == 0 ? "" : Long.toString(accountId);
    }

    /**
     * The state: active, archived or deleted ("" when the JSON has none).
     */
    public String getState() {

        return JsonUtils.getString(getJson(), "state");
    }

    /**
     * True when the state is blank or active.
     */
    public boolean isActive() {

        return StringUtils.isBlank(getState()) || "active".equalsIgnoreCase(getState());
    }

    /**
     * The entity name of a class: its ENTITY_NAME, else the simple name without Remote.
     */
    public static String getEntityName(Class<?> entityClass) {

        String name = staticField(entityClass, "ENTITY_NAME");
        return name != null ? name : entityClass.getSimpleName().replace("Remote", "");
    }

    /**
     * The plural entity name of a class: its ENTITY_NAME_PLURAL, else the lowercase entity name plus "s".
     */
    public static String getEntityNamePlural(Class<?> entityClass) {

        String name = staticField(entityClass, "ENTITY_NAME_PLURAL");
        return name != null ? name : entityClass.getSimpleName().replace("Remote", "").toLowerCase() + "s";
    }

    /**
     * The value of a public static String field the class declares itself, or null.
     */
    private static String staticField(Class<?> entityClass, String fieldName) {

        try {
            Object value = entityClass.getDeclaredField(fieldName).get(null);
            return value instanceof String ? (String) value : null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
