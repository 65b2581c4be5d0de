/*
 * Turns typed entities into display text. toTable and toTableNoHeader build one row of strings per
 * entity, with an optional leading header row of capitalized field display names, and
 * toLabelValueMap builds an ordered display-name-to-value map for one entity. Each cell is read
 * through the entity type's field and rendered by the shared ValueToStringMapper under the field's
 * type name, so columns follow the order of fieldIds.
 */
package com.galdalin.common.cli.model;

import com.galdalin.common.cli.entities.JsonIdNameEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.text.WordUtils;

public class EntityToStringMapper {

    private final ValueToStringMapper valueToStringMapper;

    public EntityToStringMapper(ValueToStringMapper valueToStringMapper) {
        this.valueToStringMapper = valueToStringMapper;
    }


    public List<List<String>> toTable(
            Typed.Entities<? extends JsonIdNameEntity> typedEntities, List<String> fieldIds
    ) {
        return toTableInner(typedEntities, fieldIds, true);
    }

    public List<List<String>> toTableNoHeader(
            Typed.Entities<? extends JsonIdNameEntity> typedEntities, List<String> fieldIds
    ) {
        return toTableInner(typedEntities, fieldIds, false);
    }

    private List<List<String>> toTableInner(
            Typed.Entities<? extends JsonIdNameEntity> typedEntities,
            List<String> fieldIds,
            boolean withHeader
    ) {
        // An empty list yields no rows at all, not even the header.
        if (typedEntities.isEmpty()) {
            return List.of();
        }

        EntityType<?> type = typedEntities.getType();

        // The header goes first; with withHeader false the first row is already data.
        Stream<List<String>> header = withHeader ? Stream.of(toHeaderLabels(type, fieldIds)) : Stream.empty();

        return Stream.concat(
                header,

                typedEntities.stream().map(e -> toValueRow(e, fieldIds))
        ).collect(Collectors.toList());
    }

    public Map<String, String> toLabelValueMap(
            Typed.Entity<? extends JsonIdNameEntity> typedEntity, List<String> fieldIds
    ) {

        EntityType<?> entityType = typedEntity.getType();

        // Two fields with the same display name collapse into one entry that keeps the later value
        // at the earlier key's position, since LinkedHashMap keeps insertion order.
        return fieldIds.stream()
                       .map(entityType::getField)
                       .collect(Collectors.toMap(
                               EntityType.Field::getDisplayName,
                               field -> toStringValue(field, typedEntity.getRawValue(field.getId())),
                               (a, b) -> b,

                               LinkedHashMap::new
                       ));
    }

    private List<String> toHeaderLabels(EntityType<?> entityType, List<String> fieldIds) {

        return fieldIds.stream()
                       .map(entityType::getField)
                       .map(EntityType.Field::getDisplayName)
                       .map(WordUtils::capitalize)
                       .collect(Collectors.toList());
    }

    /**
     * Unlike toLabelValueMap, this keeps one cell per requested id, so a duplicate id repeats its
     * column.
     */
    private List<String> toValueRow(Typed.Entity<?> typedEntity, List<String> fieldIds) {
        EntityType<?> entityType = typedEntity.getType();

        return fieldIds.stream()
                       .map(entityType::getField)
                       .map(field -> toStringValue(field, typedEntity.getRawValue(field.getId())))
                       .collect(Collectors.toList());
    }

    private String toStringValue(EntityType.Field<?> fd, Object rawValue) {
        // A null raw value becomes an empty string inside writeValue.
        return valueToStringMapper.writeValue(fd.getType(), rawValue);
    }

    public ValueToStringMapper getValueToStringMapper() {
        return valueToStringMapper;
    }
}
