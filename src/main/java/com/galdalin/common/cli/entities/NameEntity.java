/*
 * Serves as the base for entities identified only by a name held in a field. It provides
 * one-column CSV and pretty output, a case-insensitive list lookup, helpers that collect names,
 * and ordering by name.
 */
package com.galdalin.common.cli.entities;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * This is a base for all entities with a name.
 * 
 */
public class NameEntity extends AbstractEntity implements Comparable<NameEntity> {
    protected String name;

    public NameEntity(String name) {
        this.name = name;
    }

    public NameEntity(JSONObject json) {
        // Copies "name" from the JSON once; the object itself is not kept.
        this(JsonUtils.getString(json, "name"));
    }

    public static void appendCsvHeader(final StringBuilder builder) {
        builder.append("\"Name\"");
    }

    @Override
    public void appendCsv(final StringBuilder builder) {
        // Writes the single Name column; NameDescriptionEntity overrides this rather than calling
        // it.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Name", getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Always case-insensitive. A null, empty or whitespace-only name returns null without
     * scanning, so "  " never matches, even an entry with that name. Otherwise it returns the
     * first match in list order.
     */
    public static NameEntity findByName(String name, List<? extends NameEntity> list) {
        if (list != null && StringUtils.isNotBlank(name)) {
            for (NameEntity entry : list) {
                if (name.equalsIgnoreCase(entry.getName()))
                    return entry;
            }
        }
        return null;
    }

    /**
     * Keeps list order, includes null names, and throws NullPointerException for a null list.
     */
    public static List<String> getNameList(Collection<? extends NameEntity> list) {
        List<String> nameList = new ArrayList<String>();
        for (NameEntity entry : list) {
            nameList.add(entry.getName());
        }
        return nameList;
    }

    public static String getNameListAsString(final Collection<? extends NameEntity> list) {
        return CliUtils.listToSeparatedString(NameEntity.getNameList(list), ",");
    }

    @Override
    public int compareTo(NameEntity object) {
        // Case-sensitive, unlike findByName, so "Zed" sorts before "alpha"; throws
        // NullPointerException if this entity's name is null.
        return this.getName().compareTo(object.getName());
    }

    /**
     * A shared instance that delegates to compareTo, for sorts that take an explicit comparator.
     */
    public static Comparator<NameEntity> comparator = new Comparator<NameEntity>() {
        public int compare(NameEntity o1, NameEntity o2) {
            return o1.compareTo(o2);
        }
    };
}
