/*
 * Pairs entities with the EntityType that describes them, singly or as a list, so field values can
 * be read by field id without the caller holding the type separately. Entities.stream wraps each
 * element in an Entity sharing the same type, which is how EntityToStringMapper produces its table
 * rows.
 */
package com.galdalin.common.cli.model;

import com.galdalin.common.cli.entities.JsonIdNameEntity;

import java.util.List;
import java.util.stream.Stream;

public class Typed {

    private Typed() { }

    public static <T extends JsonIdNameEntity> Entity<T> entity(EntityType<T> type, T entity) {
        return new Entity<>(type, entity);
    }

    public static <T extends JsonIdNameEntity> Entities<T> entities(EntityType<T> type, List<T> entities) {
        return new Entities<>(type, entities);
    }

    public static <T extends JsonIdNameEntity> Entities<T> entities(EntityType<T> type, T... entities) {
        // List.of rejects null elements, and the resulting list is unmodifiable.
        return entities(type, List.of(entities));
    }


    public static class Entity<T extends JsonIdNameEntity> {

        private final EntityType<T> type;
        private final T entity;

        private Entity(EntityType<T> type, T entity) {
            this.type = type;
            this.entity = entity;
        }

        public EntityType<T> getType() {
            return type;
        }

        public T getEntity() {
            return entity;
        }

        public Object getRawValue(String fieldId) {
            // Looks the field up in the type on every call and lets it extract the value from the
            // wrapped entity.
            return type.getField(fieldId).getRawValue(entity);
        }
    }

    public static class Entities<T extends JsonIdNameEntity> {

        private final EntityType<T> type;
        private final List<T> entities;

        private Entities(EntityType<T> type, List<T> entities) {
            this.type = type;
            this.entities = entities;
        }

        public EntityType<T> getType() {
            return type;
        }

        public List<T> getEntities() {
            return entities;
        }

        public Stream<Entity<T>> stream() {
            // A fresh wrapper is made per element each time the stream is consumed.
            return entities.stream().map(e -> new Entity<>(type, e));
        }

        public boolean isEmpty() {
            return entities.isEmpty();
        }
    }
}
