package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;

import java.util.function.Supplier;

/**
 * Lazy value. Computes the value lazily when it's needed. Thread unsafe.
 */
public class LazyVal<T> implements Supplier<T> {
    /**
     * Function that produces the value.
     */
    private final Supplier<T> delegate;
    /**
     * Cached value.
     */
    private T cached;
    /**
     * Flag showing if the computation has been completed.
     */
    private boolean computed;

    /**
     * Create an instance from a supplier.
     */
    public LazyVal(Supplier<T> delegate) {
        this.delegate = delegate;
        this.computed = false;

    }

    /**
     * Get an instance from a throwing supplier.
     */
    public static <T> LazyVal<T> of(FunctionUtils.ThrowingSupplier<T, Exceptions.ClientException> delegate) {
        // The checked ClientException goes through FunctionUtils.sneakySupplier so the value fits
        // a plain Supplier.
        return new LazyVal<>(FunctionUtils.sneakySupplier(delegate));
    }
    
    /**
     * Get the value.
     */
    @Override
    public T get() {
        // The separate flag lets a null result be cached, so the delegate runs at most once after
        // it succeeds. If it throws, computed stays false and the next get retries.
        if (!computed) {
            cached = delegate.get();
            computed = true;
        }
        return cached;
    }
}
