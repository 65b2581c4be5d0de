/*
 * Describes a kind of entity as an ordered set of named, typed fields, each able to read a raw
 * value out of an entity, plus a helper that derives a display label from a field id.
 */
package com.galdalin.common.cli.model;

import com.galdalin.common.cli.entities.JsonIdNameEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.WordUtils;

public interface EntityType<T extends JsonIdNameEntity> {

    String getName();

    List<String> getFieldIds();

    Field<? super T> getField(String id);

    Class<T> getEntityClass();

    /**
     * Keeps the order of getFieldIds but lists only fields whose isDynamic returns true, which is
     * none unless a Field overrides it.
     */
    default List<String> getDynamicFieldIds() {
        return getFieldIds().stream()
                            .map(this::getField)
                            .filter(Field::isDynamic)
                            .map(Field::getId)
                            .collect(Collectors.toList());
    }

    interface Field<T extends JsonIdNameEntity> {

        String getId();

        String getDisplayName();

        String getType();

        Object getRawValue(T entity);

        default boolean isDynamic() {
            return false;
        }
    }

    /**
     * Strips a trailing "name" or "id" from longer ids: "parentname" gives "Parent name",
     * "ownerid" gives "Owner", while a bare "name" or "id" is kept whole.
     */
    static String createDefaultName(String id) {

        String mainPart = id;
        String suffix = "";

        if (id.endsWith("name") && id.length() > 4) {
            suffix = " name";
            mainPart = id.substring(0, id.length() - 4);
        }

        if (id.endsWith("id") && id.length() > 2) {
            mainPart = id.substring(0, id.length() - 2);
        }

        // The suffix checks run before lowercasing and are case-sensitive, so "parentName" is not
        // split and becomes "Parentname".
        return WordUtils.capitalize(mainPart.toLowerCase()) + suffix;
    }

}
