/*
 * Converts values to and from strings by type name, using serializers and deserializers collected
 * from modules. A type with no entry falls back to toString when writing and to the raw string
 * when reading.
 */
package com.galdalin.common.cli.model;

import com.galdalin.common.cli.Exceptions;

import java.util.HashMap;
import java.util.Map;

public class ValueToStringMapper {

    private final Map<String, Serializer> serializers = new HashMap<>();
    private final Map<String, Deserializer> deserializers = new HashMap<>();

    public void addModule(Module module) {

        // A module added later overrides earlier registrations for the same type name.
        serializers.putAll(module.serializers);
        deserializers.putAll(module.deserializers);
    }

    public String writeValue(String type, Object o) {

        // Null renders as an empty string before any serializer runs.
        if (o == null) {
            return "";
        }

        try {
            return serializers.getOrDefault(type, FALLBACK_SERIALIZER).writeValue(o);
        }
        catch (Exception e) {
            return o.toString();
        }
    }

    public Object readValue(String type, String s) throws Exceptions.ParameterClientException {
        // Unlike writeValue, this lets exceptions from a deserializer reach the caller.
        return deserializers.getOrDefault(type, FALLBACK_DESERIALIZER).readValue(s);
    }

    @FunctionalInterface
    public interface Serializer {
        String writeValue(Object value);
    }

    @FunctionalInterface
    public interface Deserializer {
        Object readValue(String value) throws Exceptions.ParameterClientException;
    }

    public abstract static class Module {

        private final Map<String, Serializer> serializers = new HashMap<>();
        private final Map<String, Deserializer> deserializers = new HashMap<>();

        /**
         * Registering the same type twice in one module keeps the last serializer.
         */
        protected void registerSerializer(String type, Serializer serializer) {
            serializers.put(type, serializer);
        }

        protected void registerDeserializer(String type, Deserializer deserializer) {
            deserializers.put(type, deserializer);
        }
    }

    private static final Serializer FALLBACK_SERIALIZER = o -> o == null ? "" : o.toString();
    private static final Deserializer FALLBACK_DESERIALIZER = s -> s;
}
