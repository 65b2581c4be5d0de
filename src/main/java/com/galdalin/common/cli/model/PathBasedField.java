/*
 * A field that reads its value by walking a dotted path through an entity's JSON. If that finds
 * nothing, paths starting with the entity's parent field prefix are resolved against the parent
 * entity instead. The nested Builder defaults the type to "string" and the path to the id, so most
 * fields need only an id and a display name.
 */
package com.galdalin.common.cli.model;

import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.SimpleJsonPath;

import java.util.List;
import java.util.Optional;

public class PathBasedField<E extends JsonIdNameEntity> implements EntityType.Field<E> {

    private final String id;
    private final EntityPath path;
    private final String type;
    private final String displayName;

    public PathBasedField(String id, String type, List<String> path, String displayName) {
        this.id = id;
        this.type = type;
        this.path = new EntityPath(new SimpleJsonPath(path));
        this.displayName = displayName;
    }

    public PathBasedField(String id, String type, String path, String displayName) {
        // The dot is escaped because split takes a regex, so "parent.name" becomes the segments
        // parent and name.
        this(id, type, List.of(path.split("\\.")), displayName);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Object getRawValue(E obj) {

        // A missing value yields null, which ValueToStringMapper renders as an empty string.
        return path.get(obj).orElse(null);
    }

    private static class EntityPath {

        SimpleJsonPath path;

        public EntityPath(SimpleJsonPath path) {
            this.path = path;
        }

        public Optional<Object> get(JsonIdNameEntity json) {
            // The parent fallback is consulted only when the lookup in the entity's own JSON comes
            // back empty.
            return path.get(json.getJson(), Object.class).or(() -> fallback(json, path));
        }

        // Resolves paths prefixed with the parent field prefix against the parent entity
        private static Optional<Object> fallback(JsonIdNameEntity json, SimpleJsonPath path) {

            String parentPrefix = json.getParentFieldPrefix();

            if (parentPrefix != null && json.getParent() instanceof JsonIdNameEntity) {

                JsonIdNameEntity parent = (JsonIdNameEntity) json.getParent();

                // A single-segment path matching the prefix resolves to the parent's id, and one
                // matching the prefix plus "name" resolves to the parent's name.
                if (path.size() == 1 && path.startsWith(parentPrefix)) {
                    return Optional.ofNullable(parent.getId());
                }
                else if (path.size() == 1 && path.startsWith(parentPrefix + "name")) {
                    return Optional.ofNullable(parent.getName());
                }
                else if (path.startsWith(parentPrefix)) {
                    // Longer paths are re-rooted with enter and resolved against the parent
                    // through the same get, so the parent's own fallback applies in turn.
                    return new EntityPath(path.enter()).get(parent);
                }
                else {
                    return Optional.empty();
                }
            }
            else {
                return Optional.empty();
            }
        }
    }

    public static <T extends JsonIdNameEntity> Builder<T> builder() {
        return new Builder<>();
    }

    public static class Builder<T extends JsonIdNameEntity> {

        private String id;
        /**
         * Stays "string" unless type is called.
         */
        private String type = "string";
        private String path;
        private String displayName;

        public Builder<T> id(String id) {
            this.id = id;
            // The path follows the first id only when no path was set yet; a later path call still
            // overrides it, and a second id call leaves the path unchanged.
            if (this.path == null) {
                this.path = id;
            }
            return this;
        }

        public Builder<T> displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder<T> type(String type) {
            this.type = type;
            return this;
        }

        public Builder<T> path(String path) {
            this.path = path;
            return this;
        }

        public PathBasedField<T> build() {
            return new PathBasedField<>(id, type, path, displayName);
        }
    }
}
