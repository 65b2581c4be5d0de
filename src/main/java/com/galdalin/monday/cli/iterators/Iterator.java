package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.FunctionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * An iterator over remote entities whose hasNext may fetch a page.
 *
 * @param <E> the entity type
 */
public interface Iterator<E> {

    /**
     * True when there is a next entity, fetching a page when needed.
     */
    boolean hasNext() throws Exceptions.ClientException, Exceptions.RemoteRestException;

    /**
     * The entity that hasNext found.
     */
    E next();

    /**
     * All remaining entities.
     */
    default List<E> toList() throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<E> list = new ArrayList<>();
        while (hasNext()) {
            list.add(next());
        }
        return list;
    }

    /**
     * The remaining entities as a lazy stream, so that a short-circuiting operation fetches no more pages than it needs.
     * Exceptions of hasNext are thrown unchecked.
     */
    default Stream<E> toStream() {

        return StreamSupport.stream(new Spliterators.AbstractSpliterator<E>(Long.MAX_VALUE, Spliterator.ORDERED) {

            @Override
            public boolean tryAdvance(Consumer<? super E> action) {

                try {
                    if (!hasNext()) {
                        return false;
                    }
                } catch (Exceptions.ClientException | Exceptions.RemoteRestException e) {
                    return FunctionUtils.sneakyThrow(e);
                }
                action.accept(next());
                return true;
            }
        }, false);
    }
}
