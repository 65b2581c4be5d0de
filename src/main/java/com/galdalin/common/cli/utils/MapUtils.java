package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Utility methods for maps
 */
public final class MapUtils {

    /**
     * Not instantiable; all members are static.
     */
    private MapUtils() {
        // Utility class
    }

    /* MAPPING FUNCTIONS */

    /**
     * Maps values of the given map using the provided function.
     *
     * @param map source map
     * @param valueFn value transform
     * @param <K> key type
     * @param <V> source value type
     * @param <W> target value type
     * @return target map
     */
    public static <K, V, W> Map<K, W> mapValues(final Map<K, V> map, final Function<? super V, ? extends W> valueFn) {
        // Collectors.toMap rejects null values, so a valueFn that returns null throws
        // NullPointerException. The result gives no iteration order guarantee.
        return map.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> valueFn.apply(e.getValue())
                ));
    }

    /**
     * Maps entries of the given map using the provided function.
     *
     * @param map source map
     * @param entryFn entry transform
     * @param <K> key type
     * @param <U> source value type
     * @param <V> target value type
     * @return target map
     */
    public static <K, U, V> Map<K, V> mapEntries(final Map<K, U> map, final BiFunction<? super K, ? super U, ? extends V> entryFn) {
        // Keys are kept as they are, so no duplicates can arise. A null value from entryFn still
        // throws NullPointerException.
        return map.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> entryFn.apply(e.getKey(), e.getValue())
                ));
    }

    /**
     * Maps keys of the given map using the provided function.
     *
     * @param map source map
     * @param keyFn key transform
     * @param <K> source key type
     * @param <Q> target key type
     * @param <V> value type
     * @return target map
     */
    public static <K, Q, V> Map<Q, V> mapKeys(final Map<K, V> map, final Function<? super K, ? extends Q> keyFn) {
        // If keyFn maps two keys to the same target key, collection fails with
        // IllegalStateException instead of picking one value. Null values in the source map also
        // throw NullPointerException.
        return map.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> keyFn.apply(e.getKey()),
                        Map.Entry::getValue
                ));
    }

    /**
     * Maps values of the given map using the provided throwing function. Any exceptions are "sneaked" using {@link FunctionUtils#sneakyFunction}.
     *
     * @param map source map
     * @param valueFn value transform
     * @param <K> key type
     * @param <V> source value type
     * @param <W> target value type
     * @return target map
     */
    public static <K, V, W> Map<K, W> mapValuesThrowing(final Map<K, V> map, final FunctionUtils.ThrowingFunction<? super V, ? extends W, ? extends Exceptions.ClientException> valueFn) {
        // A checked ClientException from valueFn leaves this method undeclared, so callers must
        // expect it without a throws clause.
        return mapValues(map, FunctionUtils.sneakyFunction(valueFn));
    }
    
    /**
     * Maps entries of the given map using the provided throwing function. Any exceptions are "sneaked" using {@link FunctionUtils#sneakyBiFunction}.
     *
     * @param map source map
     * @param entryFn entry transform
     * @param <K> key type
     * @param <U> source value type
     * @param <V> target value type
     * @return target map
     */
    public static <K, U, V> Map<K, V> mapEntriesThrowing(final Map<K, U> map, final FunctionUtils.ThrowingBiFunction<? super K, ? super U, ? extends V, ? extends Exceptions.ClientException> entryFn) {
        return mapEntries(map, FunctionUtils.sneakyBiFunction(entryFn));
    }

    /**
     * Maps keys of the given map using the provided throwing function. Any exceptions are "sneaked" using {@link FunctionUtils#sneakyFunction}.
     *
     * @param map source map
     * @param keyFn key transform
     * @param <K> source key type
     * @param <Q> target key type
     * @param <V> value type
     * @return target map
     */
    public static <K, Q, V> Map<Q, V> mapKeysThrowing(final Map<K, V> map, final FunctionUtils.ThrowingFunction<? super K, ? extends Q, ? extends Exceptions.ClientException> keyFn) {
        return mapKeys(map, FunctionUtils.sneakyFunction(keyFn));
    }

    /* FILTER FUNCTIONS */

    /**
     * Filters {@link Map} entries using the provided function.
     *
     * @param map source map
     * @param filterFn filtering function
     * @param <K> key type
     * @param <V> value type
     * @return filtered map
     */
    public static <K, V> Map<K, V> filterEntries(final Map<K, V> map, final BiPredicate<K, V> filterFn) {
        // Entries that pass the filter are copied with Collectors.toMap, so a kept entry with a
        // null value throws NullPointerException. The source map is not changed.
        return map.entrySet().stream()
                .filter(e -> filterFn.test(e.getKey(), e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Filters keys of a {@link Map} using the provided function.
     *
     * @param values source map
     * @param filterFn filtering function
     * @param <K> key type
     * @param <V> value type
     * @return filtered map
     */
    public static <K, V> Map<K, V> filterKeys(final Map<K, V> values, final Predicate<K> filterFn) {
        // The same null value rule as filterEntries applies; only keys are tested.
        return values.entrySet().stream()
                .filter(e -> filterFn.test(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Filters values of a {@link Map} using the provided function.
     *
     * @param values source map
     * @param filterFn filtering function
     * @param <K> key type
     * @param <V> value type
     * @return filtered map
     */
    public static <K, V> Map<K, V> filterValues(final Map<K, V> values, final Predicate<V> filterFn) {
        // The predicate may see null values, but keeping one throws NullPointerException.
        return values.entrySet().stream()
                .filter(e -> filterFn.test(e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Filters {@link Map} entries using the provided function. Any exceptions are "sneaked" using {@link FunctionUtils#sneakyBiPredicate}.
     *
     * @param map source map
     * @param filterFn filtering function
     * @param <K> key type
     * @param <V> value type
     * @return filtered map
     */
    public static <K, V> Map<K, V> filterEntriesThrowing(final Map<K, V> map, final FunctionUtils.ThrowingBiPredicate<K, V, ? extends Exceptions.ClientException> filterFn) {
        // The checked exception from filterFn reaches the caller unchanged but undeclared.
        return filterEntries(map, FunctionUtils.sneakyBiPredicate(filterFn));
    }

    /**
     * Filters keys of a {@link Map} using the provided function. Any exceptions are "sneaked" using {@link FunctionUtils#sneakyPredicate}.
     *
     * @param values source map
     * @param filterFn filtering function
     * @param <K> key type
     * @param <V> value type
     * @return filtered map
     */
    public static <K, V> Map<K, V> filterKeysThrowing(final Map<K, V> values, final FunctionUtils.ThrowingPredicate<K, ? extends Exceptions.ClientException> filterFn) {
        return filterKeys(values, FunctionUtils.sneakyPredicate(filterFn));
    }

    /**
     * Filters values of a {@link Map} using the provided function. Any exceptions are "sneaked" using {@link FunctionUtils#sneakyPredicate}.
     *
     * @param values source map
     * @param filterFn filtering function
     * @param <K> key type
     * @param <V> value type
     * @return filtered map
     */
    public static <K, V> Map<K, V> filterValuesThrowing(final Map<K, V> values, final FunctionUtils.ThrowingPredicate<V, ? extends Exceptions.ClientException> filterFn) {
        return filterValues(values, FunctionUtils.sneakyPredicate(filterFn));
    }

    /**
     * Creates a new {@link HashMap} with the specified key and value
     *
     * @param key key
     * @param value value
     * @param <K> key type
     * @param <V> value type
     * @return a new {@link HashMap} instance
     */
    public static <K, V> HashMap<K, V> newHashMap(final K key, @Nullable final V value) {
        // Unlike the mapping and filtering helpers, this one accepts a null value, since HashMap
        // stores it.
        final HashMap<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;

    }

}
