// Stand-in for DFU's DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public sealed interface DataResult<R> {
    record Success<R>(R value) implements DataResult<R> {
    }

    /**
     * Errors carry no partial result here, unlike DFU's, so result and resultOrPartial give an
     * empty Optional for every error.
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "']";
        }
    }

    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    default Optional<R> result() {
        return this instanceof Success<R> s ? Optional.of(s.value()) : Optional.empty();
    }

    default Optional<Error<R>> error() {
        return this instanceof Error<R> e ? Optional.of(e) : Optional.empty();
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return this instanceof Success<R> s ? success(f.apply(s.value())) : new Error<>(((Error<R>) this).messageSupplier());
    }

    default <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        return this instanceof Success<R> s ? f.apply(s.value()) : new Error<>(((Error<R>) this).messageSupplier());
    }

    default R getOrThrow() {
        if (this instanceof Error<R> e) throw new IllegalStateException(e.message());
        return ((Success<R>) this).value();
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) onError.accept(e.message());
        return result();
    }
}
