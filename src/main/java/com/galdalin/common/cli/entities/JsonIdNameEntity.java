/*
 * Wraps a JSON object that carries a numeric id (through JsonIdEntity) plus a "name" key. It adds
 * lookups by name or id over lists of such entities, and String.format builders for add, move,
 * update and remove messages. The name lives only in the JSON object, so getName, setName and
 * setField all read or write that map directly. The message builders that take an entity fill
 * their last %s slot with that entity's getMessageReference text. Field lookups fall back to a
 * chain of parent entities when a parent field prefix is set.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Collection;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Base entity for Entities that contain an Id and Name as attributes.
 * 
 */
public class JsonIdNameEntity extends JsonIdEntity {
    public static final String JSON_KEY_NAME = "name";

    /**
     * Patterns for String.format whose arguments fill the %s slots in order; the %d in formatList
     * needs an integral number. The trailing %s in the add, move and remove patterns takes a
     * reference clause that begins with its own space, or "" for none.
     */
    public static final String formatGet = "%s information";
    public static final String formatAddNoReference = "%s %s with id %s added";
    public static final String formatAddNoName = "%s with id %s added%s";
    public static final String formatAdd = "%s %s with id %s added%s";
    public static final String formatMove = "%s %s with id %s moved%s";
    public static final String formatUpdate = "%s %s with id %s updated.";
    public static final String formatUpdateNoName = "%s with id %s updated.";
    public static final String formatRemove = "%s %s with id %s removed%s";
    public static final String formatRemoveNoName = "%s with id %s removed%s";
    public static final String formatList = "%d %s in list";
    public static final String formatReference = "%s %s %s with id %s";
    public static final String formatNotFound = "%s %s not found.";
    public static final String formatNotFoundReference = "%s %s not found%s.";

    public JsonIdNameEntity(JSONObject json) {
        super(json);
    }

    public JsonIdNameEntity(JSONObject json, String id) {
        super(json, id);
    }

    public JsonIdNameEntity(Long id, String name) {
        // Unboxes id, so a null id throws NullPointerException before anything is built; the name
        // is written into the inherited json after the id-only object has been handed to the
        // superclass.
        super(JsonUtils.getElementJson("id", id.longValue()));
        json.put(JSON_KEY_NAME, name);
    }

    public static <T extends JsonIdNameEntity> T findByName(String name,
                                              Collection<? extends T> list) {
        return findByName(name, list, false);
    }

    public static <T extends JsonIdNameEntity> T findByNameIgnoreCase(String name,
                                                        Collection<? extends T> list) {
        return findByName(name, list, true);
    }

    /**
     * Returns the first entry in iteration order whose name matches, or null if list or name is
     * null or nothing matches. Because && binds tighter than ||, the test reads as (not ignoreCase
     * and equals) or (ignoreCase and equalsIgnoreCase); an entry with a null name never matches.
     */
    public static <T extends JsonIdNameEntity> T findByName(String name,
                                              Collection<? extends T> list,
                                              boolean ignoreCase) {
        if (list != null && name != null) {
            for (T entry : list) {
                if (!ignoreCase && name.equals(entry.getName())
                        || (ignoreCase && name.equalsIgnoreCase(entry.getName())))
                    return entry;
            }
        }
        return null;
    }

    public static <T extends JsonIdNameEntity> T findByNameOrId(String name,
                                                  List<? extends T> list) {
        return findByNameOrId(name, list, false);
    }

    public static <T extends JsonIdNameEntity> T findByNameOrIdIgnoreCase(String name,
                                                            List<? extends T> list) {
        return findByNameOrId(name, list, true);
    }

    /**
     * A name match wins over an id match: if one entry is named "7" and the inherited findById
     * would match another entry for "7", this returns the named one, while findByIdOrName returns
     * the other.
     */
    public static <T extends JsonIdNameEntity> T findByNameOrId(String name,
                                                  List<? extends T> list,
                                                  boolean ignoreCase) {
        T entity = findByName(name, list, ignoreCase);
        if (entity == null)
            entity = findById(name, list);
        return entity;
    }

    /**
     * Runs the same two lookups in the opposite order, id first and then name, and accepts any
     * Collection where findByNameOrId needs a List.
     */
    public static <T extends JsonIdNameEntity> T findByIdOrName(String name,
                                                  Collection<? extends T> list, boolean ignoreCase) {
        T entity = findById(name, list);
        if (entity == null)
            entity = findByName(name, list, ignoreCase);
        return entity;
    }

    /**
     * Fills formatReference with prep, lower-case entity name, quoted name and id string. Callers
     * pass prep with a leading space such as " to", so the result can follow a verb directly: "...
     * added to <entity> <quoted name> with id 5".
     */
    public String getMessageReference(String prep) {
        return String.format(formatReference, prep, getEntityNameLower(),
                CliUtils.quoteString(getName()), getIdString());
    }

    /**
     * Passes "" for the trailing reference, so the message ends at "removed".
     */
    public String getMessageRemove() {
        return String.format(formatRemove, getEntityName(), CliUtils.quoteString(getName()),
                getIdString(), "");
    }

    /**
     * Calls entity.getMessageReference directly, so entity must not be null; the static
     * getMessageReference overload returns "" for a null entry instead.
     */
    public String getMessageRemove(JsonIdNameEntity entity) {
        return String.format(formatRemove, getEntityName(), CliUtils.quoteString(getName()),
                getIdString(), entity.getMessageReference(" from"));
    }

    /**
     * Null-safe form: a null entry yields "", which suits the trailing %s of the add, move and
     * remove patterns.
     */
    public static String getMessageReference(JsonIdNameEntity entry, String prep) {
        return (entry == null) ? "" : entry.getMessageReference(prep);
    }

    public String getMessageGet() {
        return String.format(formatGet, getEntityName());
    }

    public String getMessageAdd() {
        return String.format(formatAddNoReference, getEntityName(), CliUtils.quoteString(getName()),
                getIdString());
    }

    /**
     * The reference clause names the entity being added to, e.g. "<Entity> <quoted name> with id 2
     * added to <entity> <quoted name> with id 9".
     */
    public String getMessageAdd(JsonIdNameEntity entity) {
        return String.format(formatAdd, getEntityName(), CliUtils.quoteString(getName()),
                getIdString(), entity.getMessageReference(" to"));
    }

    public String getMessageMove(JsonIdNameEntity entity) {
        return String.format(formatMove, getEntityName(), CliUtils.quoteString(getName()),
                getIdString(), entity.getMessageReference(" to"));
    }

    public String getMessageUpdate() {
        return String.format(formatUpdate, getEntityName(), CliUtils.quoteString(getName()),
                getIdString());
    }

    @Override
    public Object getFieldValueObject(String field) {
        // The parent chain is consulted only when this entity's own lookup returns null and a
        // parent prefix is set, so a non-null value found here always hides the parent's.
        Object value = super.getFieldValueObject(field);
        if (value == null) {
            if (parentFieldPrefix != null)
                value = getParentFieldValueObject(field);
        }
        return value;
    }

    @Override
    public Object getParentFieldValueObject(String field) {
        // The parent must be a JsonIdNameEntity or the cast fails. The prefix is joined with
        // "name" without a separator. With prefix "proj", field "proj" yields the parent's id and
        // "projname" its name. Any other field that starts with the parent's own prefix is passed
        // up to the parent's lookup, recursing up the chain; everything else gives null.
        JsonIdNameEntity entity = (JsonIdNameEntity) parent;
        Object value;

        if (field.equals(parentFieldPrefix))
            value = entity.getId();
        else if (field.equals(parentFieldPrefix + JSON_KEY_NAME))
            value = entity.getName();
        else if (entity.getParentFieldPrefix() != null
                && field.startsWith(entity.getParentFieldPrefix()))
            value = entity.getParentFieldValueObject(field);
        else
            value = null;
        return value;
    }

    // --- Getters and Setters
    // ----------------------------------------------------------------

    public void setId(long id) {
        // The id field and the JSON object are set together, as setId(Long) does.
        setId(Long.valueOf(id));
    }

    public String getName() {
        // Read from the JSON object on every call, so a value stored by setName or
        // setField(JSON_KEY_NAME, ...) is seen at once.
        return JsonUtils.getString(json, JSON_KEY_NAME);
    }

    public void setName(String name) {
        setField(JSON_KEY_NAME, name);
    }

    public void setField(String fieldName, String value) {
        // Writes straight into the backing JSON object under whatever key is given.
        getJson().put(fieldName, value);
    }

    public void setField(String fieldName, long value) {
        // Stores the value boxed as a Long, so it stays numeric in the JSON rather than becoming a
        // string.
        getJson().put(fieldName, value);
    }
}
