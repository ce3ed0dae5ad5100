// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a value, or an error with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final boolean hasValue;
    private final Supplier<String> message;

    private DataResult(R value, boolean hasValue, Supplier<String> message) {
        this.value = value;
        this.hasValue = hasValue;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, true, message);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(message.get());
        return value;
    }

    public R orElse(R other) {
        return isSuccess() ? value : other;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (isSuccess()) return success(function.apply(value));
        return hasValue ? new DataResult<>(function.apply(value), true, message) : new DataResult<>(null, false, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        if (!hasValue) return new DataResult<>(null, false, message);
        DataResult<T> next = function.apply(value);
        if (isSuccess()) return next;
        Supplier<String> combined = next.isError() ? () -> message.get() + "; " + next.message.get() : message;
        return new DataResult<>(next.value, next.hasValue, combined);
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.success[" + value + "]" : "DataResult.error[" + message.get() + "]";
    }
}
