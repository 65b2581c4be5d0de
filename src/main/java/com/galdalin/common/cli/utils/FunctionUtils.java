package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Using a checked lambda inside 'map' function fails to compile.
 *   Example:
 *      myStream.map(value -> {
 *      try {
 *          return value.getJsonArray().identifiers.stream().map(Identifier::getJson).collect(Collectors.toList());
 *      } catch (ClientException e) {
 *          // Identifier::getJson throws ClientException
 *      }
 *      return null;
 *   });
 * Our lambdas throw ClientException which is not allowed by the standard functional interfaces, so these helpers
 *   wrap throwing lambdas so that the checked exception no longer has to be declared.
 *
 */
public final class FunctionUtils {
    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private FunctionUtils() {}

    /**
     * Throwing function.
     *
     * @param <T> the type of the input to the function
     * @param <R> the type of the result of the function
     * @param <E> the type of checked exception the function may throw
     */
    @FunctionalInterface
    public interface ThrowingFunction<T, R, E extends Exception> {

        /**
         * Applies this function to the given argument.
         * @param t the function argument
         * @return the function result
         */
        R apply(T t) throws E;
    }

    /**
     * Throwing supplier.
     * <p>
     * This is a functional interface whose functional method is {@link #get()}.
     *
     * @param <R> the type of results supplied by this supplier
     * @param <E> the type of checked exception the function may throw
     */
    @FunctionalInterface
    public interface ThrowingSupplier<R, E extends Exception> {

        /**
         * Gets a result.
         *
         * @return a result
         */
        R get() throws E;
    }

    /**
     * Throwing supplier that may throw two kinds of checked exceptions.
     *
     * @param <R> the type of results supplied by this supplier
     * @param <E1> the first type of checked exception the function may throw
     * @param <E2> the second type of checked exception the function may throw
     */
    @FunctionalInterface
    public interface ThrowingSupplier2<R, E1 extends Exception, E2 extends Exception> {

        /**
         * Gets a result.
         *
         * @return a result
         */
        R get() throws E1, E2;
    }

    /**
     * Throwing consumer.
     *
     * @param <T> the type of the input to the operation
     * @param <E> the type of checked exception the function may throw
     */
    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {

        /**
         * Accepts the given argument.
         * @param t the input argument
         */
        void accept(T t) throws E;
    }

    /**
     * Throwing consumer.
     *
     * @param <T> the type of the input to the operation on the first argument
     * @param <U> the type of the input to the operation on the second argument
     * @param <E> the type of checked exception the function may throw
     */
    @FunctionalInterface
    public interface ThrowingBiConsumer<T, U, E extends Exception> {

        /**
         * Accepts the given arguments.
         * @param t the input argument
         * @param u the second input argument
         */
        void accept(T t, U u) throws E;
    }

    /**
     * Throwing function with 2 arguments.
     *
     * @param <T> the type of the input to the function on the first argument
     * @param <U> the type of the input to the function on the second argument
     * @param <R> the type of the result of the function
     * @param <E> the type of checked exception the function may throw
     */
    @FunctionalInterface
    public interface ThrowingBiFunction<T, U, R, E extends Exception> {

        /**
         * Applies this function to the given arguments.
         * @param t the function first argument
         * @param u the function second argument
         * @return the function result
         */
        R apply(T t, U u) throws E;
    }

    /**
     * Predicate (boolean-valued function of one argument.)
     *
     * @param <T> the type of the input to the predicate
     * @param <E> the type of the checked exception.
     */
    @FunctionalInterface
    public interface ThrowingPredicate<T, E extends Exception> {

        /**
         * Returns whether matches this predicate.
         * @param t the argument
         * @return true if matched
         */
        boolean test(T t) throws E;
    }

    /**
     * Bi-predicate (boolean-valued function of two arguments.)
     *
     * @param <T> the type of the input to the predicate on the first argument
     * @param <U> the type of the input to the predicate on the second argument
     * @param <E> the type of the checked exception.
     */
    @FunctionalInterface
    public interface ThrowingBiPredicate<T, U, E extends Exception> {

        /**
         * Returns whether matches this predicate.
         * @param t the first argument
         * @param u the second argument
         * @return true if matched
         */
        boolean test(T t, U u) throws E;
    }

    /**
     * Convert a throwing function to an unchecked function. Any exception is wrapped in a {@link RuntimeException}.
     */
    public static <T, R, E extends Exception> Function<T, R>
    unchecked(ThrowingFunction<T, R, E> throwingFunction) {
        // Every Exception is wrapped, including a RuntimeException thrown by the function, so
        // callers catching a specific runtime type must look at getCause().
        return s -> {
            try {
                return throwingFunction.apply(s);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Utility for convenience that will execute the supplied supplier, wrapping any exceptions into a {@code ClientException}.
     * @param supplier The supplier
     * @return The exequted return value
     * @throws Exceptions.ClientException if any exception is raised by the supplier
     */
    public static <R> R asClientExceptions(ThrowingSupplier<R, Exception> supplier) throws Exceptions.ClientException {
        // The result is returned unchanged; only the failure path rewrites exceptions.
        try {
            return supplier.get();
        } catch (Exception e) {
            // A ClientException is rethrown as is, so its message is not rewritten or extended.
            if (e instanceof Exceptions.ClientException) {
                throw (Exceptions.ClientException) e;
            }
            // Only the immediate cause is added, not deeper causes. The new ClientException
            // carries only the text; e is not attached as its cause.
            String message = CliUtils.endWithPeriod(e);
            Throwable cause = e.getCause();
            if (cause != null) {
                String append = CliUtils.endWithPeriod(cause);
                // Skips the cause's text when the message already ends with it, so a wrapper whose
                // message repeats its cause shows that text once.
                if (!message.endsWith(append)) {
                    message += ' ' + append;
                }
            }
            throw new Exceptions.ClientException(message);
        }
    }

    /**
     * Throw a client exception with the supplied message. Obviously, the returned value is never useful, but is a handy
     *   way of allowing exceptions in bodies of lambdas in, say, in ternary expressions or as method refs.
     */
    public static <R> Supplier<R> throwClientException(String message) {
        // The exception is created and thrown each time get() is called, not when the supplier is
        // built.
        return () -> sneakyThrow(new Exceptions.ClientException(message));
    }

    /**
     * Wrap a throwing {@link Supplier} as a sneaky {@link Supplier}.
     */
    public static <T> Supplier<T> sneakySupplier(ThrowingSupplier<T, ? extends Exceptions.ClientException> supplier) {
        // Only ClientException and its subtypes are caught; runtime exceptions pass through
        // untouched. The caught exception is rethrown as the same object, unwrapped, even though
        // Supplier.get() declares no checked exception.
        return () -> {
            try {
                return supplier.get();
            } catch (Exceptions.ClientException t) {
                // The return exists only to satisfy the compiler; sneakyThrow never returns
                // normally.
                return sneakyThrow(t);
            }
        };
    }

    /**
     * Wrap a throwing {@link Function} as a sneaky {@link Function}.
     */
    public static <T, R> Function<T, R> sneakyFunction(ThrowingFunction<T, R, ? extends Exceptions.ClientException> consumer) {
        // Same pattern as sneakySupplier: a ClientException escapes apply() unwrapped and
        // undeclared.
        return (arg) -> {
            try {
                return consumer.apply(arg);
            } catch (Exceptions.ClientException t) {
                return sneakyThrow(t);
            }
        };
    }

    /**
     * Wrap a throwing {@link BiFunction} as a sneaky {@link BiFunction}.
     */
    public static <T, U, R> BiFunction<T, U, R> sneakyBiFunction(ThrowingBiFunction<T, U, R, ? extends Exceptions.ClientException> consumer) {
        // Same pattern as sneakyFunction, for two arguments.
        return (arg0, arg1) -> {
            try {
                return consumer.apply(arg0, arg1);
            } catch (Exceptions.ClientException t) {
                return sneakyThrow(t);
            }
        };
    }

    /**
     * Wrap a throwing {@link Consumer} as a sneaky {@link Consumer}.
     */
    public static <T> Consumer<T> sneakyConsumer(ThrowingConsumer<T, ? extends Exceptions.ClientException> consumer) {
        return arg -> {
            try {
                consumer.accept(arg);
            } catch (Exceptions.ClientException t) {
                // There is no return value, so the call alone is enough to rethrow.
                sneakyThrow(t);
            }
        };
    }

    /**
     * Wrap a throwing {@link BiConsumer} as a sneaky {@link BiConsumer}.
     */
    public static <T, U> BiConsumer<T, U> sneakyBiConsumer(ThrowingBiConsumer<T, U, ? extends Exceptions.ClientException> consumer) {
        return (arg1, arg2) -> {
            try {
                consumer.accept(arg1, arg2);
            } catch (Exceptions.ClientException t) {
                sneakyThrow(t);
            }
        };
    }

    /**
     * Wrap a throwing {@link Predicate} as a sneaky {@link Predicate}.
     */
    public static <T> Predicate<T> sneakyPredicate(ThrowingPredicate<T, ? extends Exceptions.ClientException> predicate) {
        return arg -> {
            try {
                return predicate.test(arg);
            } catch (Exceptions.ClientException t) {
                // R is inferred as Boolean here; no unboxing happens because sneakyThrow always
                // throws.
                return sneakyThrow(t);
            }
        };
    }

    /**
     * Wrap a throwing {@link BiPredicate} as a sneaky {@link BiPredicate}.
     */
    public static <T, U> BiPredicate<T, U> sneakyBiPredicate(ThrowingBiPredicate<T, U, ? extends Exceptions.ClientException> predicate) {
        return (arg1, arg2) -> {
            try {
                return predicate.test(arg1, arg2);
            } catch (Exceptions.ClientException t) {
                return sneakyThrow(t);
            }
        };
    }

    /**
     * Throw methods are not really useful as they will not return anything. Doing a sneaky throw like this is one way to
     *   signal that this method will actually be throwing. Handy with lambdas.
     */
    @SuppressWarnings({"RedundantSuppression", "unchecked", "UnusedReturnValue"})
    public static <R, E extends Throwable> R sneakyThrow(Throwable e) throws E {
        // The cast to E is unchecked and erased, so no ClassCastException occurs and e is thrown
        // as is. At call sites E is inferred as RuntimeException, which is why callers need not
        // declare it. A null e makes the throw raise NullPointerException.
        throw (E) e;
    }

}
