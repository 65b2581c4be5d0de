/*
 * Parallels JsonIdNameEntity for entities whose id is a String. The name is stored only in the
 * JSON object, while JsonStringIdEntity keeps the id in both its field and the JSON. Lookups match
 * names exactly or ignoring case, and ids by exact String equality. The message builders fill the
 * same patterns, using getId() in place of a numeric id string. Parent field lookups walk a chain
 * of JsonStringIdNameEntity parents by prefix.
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
public class JsonStringIdNameEntity extends JsonStringIdEntity {
    public static final String JSON_KEY_NAME = "name";

    /**
     * Same patterns as JsonIdNameEntity; the trailing %s takes a reference clause beginning with
     * its own space, or "" for none.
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

    public JsonStringIdNameEntity(JSONObject json) {
        super(json);
    }

    public JsonStringIdNameEntity(JSONObject json, String id) {
        super(json, id);
    }

    public JsonStringIdNameEntity(Long id, String name) {
        // Places the numeric id in a fresh JSON object, from which the JsonStringIdEntity
        // constructor sets the id field with JsonUtils.getString. A null id throws
        // NullPointerException on unboxing.
        super(JsonUtils.getElementJson(JSON_KEY_ID, id.longValue()));
        json.put(JSON_KEY_NAME, name);
    }

    public static JsonStringIdNameEntity findByName(String name,
            Collection<? extends JsonStringIdNameEntity> list) {
        return findByName(name, list, false);
    }

    public static JsonStringIdNameEntity findByNameIgnoreCase(String name,
            Collection<? extends JsonStringIdNameEntity> list) {
        return findByName(name, list, true);
    }

    /**
     * Returns the first match in iteration order, or null for a null list, a null name or no
     * match. The condition groups as (not ignoreCase and equals) or (ignoreCase and
     * equalsIgnoreCase), so an entry with a null name is skipped.
     */
    public static JsonStringIdNameEntity findByName(String name,
            Collection<? extends JsonStringIdNameEntity> list, boolean ignoreCase) {
        if (list != null && name != null) {
            for (JsonStringIdNameEntity entry : list) {
                if (!ignoreCase && name.equals(entry.getName())
                        || (ignoreCase && name.equalsIgnoreCase(entry.getName())))
                    return entry;
            }
        }
        return null;
    }

    public static JsonStringIdNameEntity findByNameOrId(String name,
            List<? extends JsonStringIdNameEntity> list) {
        return findByNameOrId(name, list, false);
    }

    public static JsonStringIdNameEntity findByNameOrIdIgnoreCase(String name,
            List<? extends JsonStringIdNameEntity> list) {
        return findByNameOrId(name, list, true);
    }

    /**
     * Tries the name first, then the id with the same string. If one entry is named "a1" and
     * another has id "a1", the named entry is returned; findByIdOrName returns the other.
     */
    public static JsonStringIdNameEntity findByNameOrId(String name,
            List<? extends JsonStringIdNameEntity> list, boolean ignoreCase) {
        JsonStringIdNameEntity entity = findByName(name, list, ignoreCase);
        if (entity == null)
            entity = findById(name, list);
        return entity;
    }

    public static JsonStringIdNameEntity findByIdOrName(String name,
            Collection<? extends JsonStringIdNameEntity> list, boolean ignoreCase) {
        // Tries the id first, so an exact id hit beats any name match.
        JsonStringIdNameEntity entity = findById(name, list);
        if (entity == null)
            entity = findByName(name, list, ignoreCase);
        return entity;
    }

    /**
     * Generic so callers get their own subtype back. It compares ids with case-sensitive equals
     * and returns the first match, or null for null inputs or no match.
     */
    public static <T extends JsonStringIdEntity> T findById(String id,
                                                            Collection<? extends T> list) {
        if (list != null && id != null) {
            for (T entry : list) {
                if (id.equals(entry.getId()))
                    return entry;
            }
        }
        return null;
    }

    public String getMessageReference(String prep) {
        // Fills prep, lower entity name, quoted name and id. Pass prep with a leading space, such
        // as " from", so the clause reads naturally after the verb.
        return String.format(formatReference, prep, getEntityNameLower(),
                CliUtils.quoteString(getName()), getId());
    }

    public String getMessageRemove() {
        return String.format(formatRemove, getEntityName(), CliUtils.quoteString(getName()), getId(),
                "");
    }

    /**
     * The container is a JsonIdNameEntity, so its part of the message comes from that class's
     * reference format with its numeric id string; entity must not be null.
     */
    public String getMessageRemove(JsonIdNameEntity entity) {
        return String.format(formatRemove, getEntityName(), CliUtils.quoteString(getName()), getId(),
                entity.getMessageReference(" from"));
    }

    public String getMessageReference(JsonIdNameEntity entry, String prep) {
        // Unlike the other builders, formats the given entry rather than this one, and returns ""
        // for null so the result can fill a trailing %s.
        return (entry == null) ? ""
                : String.format(formatReference, prep, entry.getEntityNameLower(),
                        CliUtils.quoteString(entry.getName()), entry.getId());
    }

    public String getMessageGet() {
        return String.format(formatGet, getEntityName());
    }

    public String getMessageAdd() {
        // Produces e.g. "<Entity> <quoted name> with id x1 added", with no trailing reference.
        return String.format(formatAddNoReference, getEntityName(), CliUtils.quoteString(getName()), getId());
    }

    public String getMessageAdd(JsonIdNameEntity entity) {
        return String.format(formatAdd, getEntityName(), CliUtils.quoteString(getName()), getId(),
                entity.getMessageReference(" to"));
    }

    public String getMessageMove(JsonIdNameEntity entity) {
        return String.format(formatMove, getEntityName(), CliUtils.quoteString(getName()), getId(),
                entity.getMessageReference(" to"));
    }

    public String getMessageUpdate() {
        return String.format(formatUpdate, getEntityName(), CliUtils.quoteString(getName()),
                getId());
    }

    @Override
    public Object getFieldValueObject(String field) {
        // A non-null value found on this entity hides any parent value; the parent chain is tried
        // only on null and only when a prefix is set.
        Object value = super.getFieldValueObject(field);
        if (value == null) {
            if (parentFieldPrefix != null)
                value = getParentFieldValueObject(field);
        }
        return value;
    }

    @Override
    public Object getParentFieldValueObject(String field) {
        // Requires a JsonStringIdNameEntity parent. With prefix "env", field "env" gives the
        // parent's id and "envname" its name. Other fields starting with the parent's own prefix
        // recurse to the parent's lookup, and the rest give null.
        JsonStringIdNameEntity entity = (JsonStringIdNameEntity) parent;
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

    @Override
    public void setId(String id) {
        // Delegates, so the id field and the JSON "id" entry change together.
        super.setId(id);
    }

    public String getName() {
        // Read live from the JSON object, so changes made by setName or setField show up
        // immediately.
        return JsonUtils.getString(json, JSON_KEY_NAME);
    }

    public void setName(String name) {
        setField(JSON_KEY_NAME, name);
    }

    public void setField(String fieldName, String value) {
        getJson().put(fieldName, value);
    }
}
