/*
 * An entity type whose fields are fixed once built, kept in an unmodifiable id-keyed map that
 * preserves definition order. Fields come either from a FieldDescriptor's JSON map, each entry
 * turned into a PathBasedField, or from the fluent Builder. The Builder opens a field with
 * field(id) and applies type, name and path calls to that open field until the next field call or
 * build closes it.
 */
package com.galdalin.common.cli.model;

import com.galdalin.common.cli.entities.FieldDefinition;
import com.galdalin.common.cli.entities.FieldDescriptor;
import com.galdalin.common.cli.entities.JsonIdNameEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.json.simple.JSONObject;

public class StaticFieldListEntityType<T extends JsonIdNameEntity> implements EntityType<T> {

    private final Class<T> entityClass;
    private final String typeName;
    private final Map<String, ? extends Field<? super T>> accessors;

    public StaticFieldListEntityType(
            Class<T> entityClass, String typeName, Collection<? extends Field<? super T>> fieldDefinitions
    ) {
        this.entityClass = entityClass;
        this.typeName = typeName;

        // On a duplicate id the later field replaces the earlier one but keeps its position, so
        // getFieldIds follows first appearance.
        accessors = Collections.unmodifiableMap(
                fieldDefinitions.stream()
                                .collect(Collectors.toMap(
                                        Field::getId, f -> f,
                                        (a, b) -> b,
                                        LinkedHashMap::new
                                )));
    }

    public static <T extends JsonIdNameEntity> StaticFieldListEntityType<T> fromActionDescriptor(
            Class<T> entityClass, String typeName, FieldDescriptor df
    ) {

        List<Field<T>> fields = new ArrayList<>();
        // A descriptor without a JSON map gives a type with no fields.
        if (df.getJson() != null) {

            Map<String, JSONObject> map = df.getJson();
            // Fields follow the iteration order of the descriptor's map.
            for (Map.Entry<String, JSONObject> entry : map.entrySet()) {

                fields.add(toFieldAccessor(new FieldDefinition(entry.getKey(), entry.getValue())));
            }
        }

        return new StaticFieldListEntityType<>(entityClass, typeName, fields);
    }

    @Nonnull
    private static <T extends JsonIdNameEntity> PathBasedField<T> toFieldAccessor(FieldDefinition fd) {

        // Setting id also presets the path, so a definition without its own path reads the JSON
        // key named by its id, and the type stays "string" when the definition gives none.
        PathBasedField.Builder<T> b = PathBasedField.<T>builder().id(fd.getIdString()).displayName(fd.getName());

        if (fd.getType() != null) {
            b = b.type(fd.getType());
        }

        if (fd.getPath() != null) {
            b = b.path(fd.getPath());
        }

        return b.build();
    }

    @Override
    public String getName() {
        return typeName;
    }

    @Override
    public Class<T> getEntityClass() {
        return entityClass;
    }

    @Override
    public List<String> getFieldIds() {
        // Returns an unmodifiable copy of the ids in definition order.
        return List.copyOf(accessors.keySet());
    }

    @Override
    public Field<? super T> getField(String id) {
        // An id that was never defined returns null.
        return accessors.get(id);
    }

    public static class Builder<T extends JsonIdNameEntity> {
        private final Class<T> entityClass;
        private final String typeName;
        private final Map<String, Field<T>> fieldDefinitions = new LinkedHashMap<>();
        /**
         * The field currently being defined; it is added to fieldDefinitions only when the next
         * field call or build ends it.
         */
        private PathBasedField.Builder<T> currentFieldBuilder;

        public Builder(Class<T> entityClass, String typeName) {
            this.entityClass = entityClass;
            this.typeName = typeName;
        }

        public Builder<T> field(String id) {

            endCurrentFieldBuild();

            // Each new field starts with a label from createDefaultName, its id as path and the
            // string type, all of which the following calls may override.
            currentFieldBuilder = PathBasedField.<T>builder().id(id).displayName(EntityType.createDefaultName(id)).path(id).type("string");

            return this;
        }

        /**
         * Applies to the field opened by the latest field call, so field must be called first.
         */
        public Builder<T> type(String id) {
            currentFieldBuilder.type(id);

            return this;
        }

        public Builder<T> name(String name) {
            currentFieldBuilder.displayName(name);

            return this;
        }

        public Builder<T> path(String id) {
            currentFieldBuilder.path(id);

            return this;
        }

        public StaticFieldListEntityType<T> build() {

            endCurrentFieldBuild();

            return new StaticFieldListEntityType<>(entityClass, typeName, fieldDefinitions.values());
        }

        private void endCurrentFieldBuild() {
            if (currentFieldBuilder != null) {
                PathBasedField<T> built = currentFieldBuilder.build();
                // Reusing an id replaces the earlier field while keeping its place in the order.
                fieldDefinitions.put(built.getId(), built);
            }
        }
    }

    public static <T extends JsonIdNameEntity> Builder<T> builder(Class<T> entityClass, String typeName) {
        return new Builder<>(entityClass, typeName);
    }
}
