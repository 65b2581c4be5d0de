/*
 * Fetches the list from a throwing supplier on the first get call and returns that same list on
 * every later call, until clear drops it so the next get fetches again.
 */
package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;

import java.util.List;

/**
 * Lazy list. Delays retrieval of a list until first use. 
 */
public class LazyList<T> implements FunctionUtils.ThrowingSupplier2<List<T>, Exceptions.ClientException, Exceptions.RemoteRestException> {
    private final FunctionUtils.ThrowingSupplier2<List<T>, Exceptions.ClientException, Exceptions.RemoteRestException> delegate;
    private List<T> cache = null;

    public LazyList(FunctionUtils.ThrowingSupplier2<List<T>, Exceptions.ClientException, Exceptions.RemoteRestException> delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<T> get() throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // A null result is not cached, so the delegate runs again on the next call.
        if (cache == null) {
            cache = delegate.get();
        }
        return cache;
    }

    public void clear() {
        cache = null;
    }
}
