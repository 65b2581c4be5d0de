/*
 * Serves as the base for entities identified by a key and labelled by a name, both held in plain
 * fields. It writes itself as labelled lines, or as a quoted CSV row matching appendCsvHeader. Its
 * static helpers search lists by name or key and turn lists into name strings. Natural ordering
 * and the shared comparator both sort by name.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * This is a base for all entities with a key (a unique identifier) and a name.
 * 
 */
public class KeyNameEntity extends AbstractEntity implements Comparable<KeyNameEntity> {
    protected String key;
    protected String name;

    public KeyNameEntity() {
        super();
    }

    public KeyNameEntity(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public KeyNameEntity(JSONObject json) {
        // Reads "key" and "name" from the JSON once; the object itself is not kept.
        this(JsonUtils.getString(json, "key"), JsonUtils.getString(json, "name"));
    }

    // --- Formatting Methods -------------------------------------------------
    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Key", getKey());
        PrettyUtils.appendLine(builder, "Name", getName());
    }

    /**
     * Writes the same two lines as the one-argument form, passing level on for indentation;
     * KeyNameDescriptionEntity overrides both forms to add its line.
     */
    public void appendFormattedOutput(StringBuilder builder, int level) {
        PrettyUtils.appendLine(builder, "Key", getKey(), level);
        PrettyUtils.appendLine(builder, "Name", getName(), level);
    }

    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Key\",\"Name\"");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        // Columns follow appendCsvHeader, Key then Name; KeyNameDescriptionEntity appends its
        // column after these.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteString(builder, getName());
    }

    // --------- Setters and Getters -----------------------------------------
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // --- Find and Comparator methods ----------------------------------------
    public static KeyNameEntity findByName(String name, Collection<? extends KeyNameEntity> list) {
        return findByName(name, list, false);
    }

    /**
     * Returns the first match in iteration order; a null list or name gives null, and an entry
     * with a null name never matches.
     */
    public static KeyNameEntity findByName(String name, Collection<? extends KeyNameEntity> list,
            boolean ignoreCase) {
        if (list != null && name != null) {
            for (KeyNameEntity entry : list) {
                if (!ignoreCase && name.equals(entry.getName())
                        || (ignoreCase && name.equalsIgnoreCase(entry.getName())))
                    return entry;
            }
        }
        return null;
    }

    public static KeyNameEntity findByNameOrKey(String name, List<? extends KeyNameEntity> list) {
        return findByNameOrKey(name, list, false);
    }

    /**
     * Tries the name first, then the key with the same string: if one entry is named "k1" and
     * another has key "k1", the named one wins.
     */
    public static KeyNameEntity findByNameOrKey(String name, List<? extends KeyNameEntity> list,
            boolean ignoreCase) {
        KeyNameEntity entity = findByName(name, list, ignoreCase);
        if (entity == null)
            entity = findByKey(name, list);
        return entity;
    }

    /**
     * Compares against each key with exact, case-sensitive equals; a null list or argument gives
     * null.
     */
    public static KeyNameEntity findByKey(String name, List<? extends KeyNameEntity> list) {
        if (list != null && name != null) {
            for (KeyNameEntity entry : list) {
                if (name.equals(entry.getKey()))
                    return entry;
            }
        }
        return null;
    }

    /**
     * Keeps list order and includes null names; a null list throws NullPointerException.
     */
    public static List<String> getNameList(Collection<? extends KeyNameEntity> list) {
        List<String> nameList = new ArrayList<String>();
        for (KeyNameEntity entry : list) {
            nameList.add(entry.getName());
        }
        return nameList;
    }

    public static String getNameListAsString(final Collection<? extends KeyNameEntity> list) {
        // Joins the names with "," through CliUtils.
        return CliUtils.listToSeparatedString(KeyNameEntity.getNameList(list), ",");
    }

    public static String getNameListAsStringWithCommaBlank(
            final Collection<? extends KeyNameEntity> list) {
        return CliUtils.listToSeparatedString(KeyNameEntity.getNameList(list));
    }

    @Override
    public int compareTo(KeyNameEntity object) {
        // Case-sensitive String order by name; throws NullPointerException if this entity's name
        // is null.
        return this.getName().compareTo(object.getName());
    }

    /**
     * Typed for KeyNameDescriptionEntity, so it sorts lists of that subclass, ordering them by
     * name through compareTo.
     */
    public static Comparator<KeyNameDescriptionEntity> comparator =
            new Comparator<KeyNameDescriptionEntity>() {
                public int compare(KeyNameDescriptionEntity o1, KeyNameDescriptionEntity o2) {
                    return o1.compareTo(o2);
                }
            };
}
