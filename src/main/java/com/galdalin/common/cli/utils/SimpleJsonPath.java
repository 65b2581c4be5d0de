package com.galdalin.common.cli.utils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Utility class for getting nested keys from a JSON structure
 */
public class SimpleJsonPath {

    /**
     * The path
     */
    private final List<String> path;

    public SimpleJsonPath(final List<String> path) {
        // List.copyOf makes an immutable copy and throws NullPointerException on a null element;
        // List.of below does the same.
        this.path = List.copyOf(path);
    }

    public SimpleJsonPath(final String... path) {
        this.path = List.of(path);
    }

    /**
     * Gets the object at this JSON path, casting it to the specified type
     * @param json the JSON structure
     * @param clazz the class of the object at the path
     * @return the object at the path, cast to {@code T}, if it exists and is of
     * the expected type
     * @param <T> the expected type of the object at the path
     */
    public <T> Optional<T> get(final Map<?, ?> json, final Class<T> clazz) {
        // Empty when a key is missing, when the value is null, or when it is not an instance of
        // clazz. An empty path returns json itself, if it matches clazz.
        final Object o = unwrapPath(json, path);
        return Optional.ofNullable(o)
            .filter(clazz::isInstance)
            .map(clazz::cast);
    }

    /**
     * Gets the object at the given path
     * @param data the data to extract the path from
     * @param remainingPath the part of the path that still needs to be retrieved
     * @return the object at {@code path}, or {@code null} if the path does not exist
     */
    private Object unwrapPath(final Object data, final List<String> remainingPath) {
        if (remainingPath.isEmpty()) {
            return data;
        }
        final String parentKey = remainingPath.get(0);
        if (data instanceof Map) {
            final List<String> newRemainingPath = remainingPath.subList(1, remainingPath.size());
            return unwrapPath(((Map<?, ?>) data).get(parentKey), newRemainingPath);
        } else if (data instanceof List) {
            // Lists are entered through their first element without consuming a path component
            if (!((List<?>) data).isEmpty()) {
                return unwrapPath(((List<?>) data).get(0), remainingPath);
            }
        }
        // Reached for a value that is neither a Map nor a List while path remains, and for an
        // empty list.
        return null;
    }

    public List<String> getPath() {
        return path;
    }

    /**
     * Gets this path without its first component.
     */
    public SimpleJsonPath enter() {
        // An empty path returns this same instance.
        if (path.isEmpty()) {
            return this;
        }
        // The constructor copies the sub-list, so the new path shares no view of this one.
        return new SimpleJsonPath(path.subList(1, path.size()));
    }

    /**
     * Returns true if the "first component" of this JSON path is the given string.
     */
    public boolean startsWith(final String s) {
        if (s == null) {
            return false;
        }
        return !path.isEmpty() && path.get(0).equals(s);
    }

    public int size() {
        return path.size();
    }
}
