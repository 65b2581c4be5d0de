package com.galdalin.common.cli.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Small collection operations. The results are new collections that keep the order of the input.
 */
public final class CollUtils {

    private CollUtils() {

    }

    /**
     * Both collections in one list.
     *
     * @param first the first elements
     * @param second the elements that follow
     * @return a new list
     */
    public static <T> List<T> concat(Collection<? extends T> first, Collection<? extends T> second) {

        List<T> list = new ArrayList<>(first);
        list.addAll(second);
        return list;
    }

    /**
     * The elements of one collection that are not in another.
     *
     * @param collection the elements, null for none
     * @param remove the elements to leave out
     * @return a new list in the order of the first collection
     */
    public static <T> List<T> difference(Collection<? extends T> collection, Collection<?> remove) {

        List<T> list = new ArrayList<>();
        if (collection != null) {
            collection.stream().filter(element -> !remove.contains(element)).forEach(list::add);
        }
        return list;
    }

    /**
     * Map each element.
     *
     * @param collection the elements
     * @param function the mapping
     * @return a new list
     */
    public static <T, R> List<R> mapList(Collection<? extends T> collection, Function<? super T, ? extends R> function) {

        return collection.stream().map(function).collect(Collectors.toList());
    }

    /**
     * Map each element, dropping repeated results.
     *
     * @param collection the elements
     * @param function the mapping
     * @return a new set in the order of the elements
     */
    public static <T, R> Set<R> mapSet(Collection<? extends T> collection, Function<? super T, ? extends R> function) {

        return collection.stream().map(function).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Pair the keys with the values at the same positions; the lists have the same size.
     *
     * @param keys the keys
     * @param values the values
     * @return a new map in the order of the keys
     */
    public static <K, V> Map<K, V> zip(List<? extends K> keys, List<? extends V> values) {

        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), values.get(i));
        }
        return map;
    }
}
