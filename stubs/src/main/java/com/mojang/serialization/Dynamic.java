// Stand-in for DataFixerUpper's com.mojang.serialization.Dynamic: a value paired with the ops that read it.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (Objects.equals(ops, outOps)) return (Dynamic<R>) this;
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <U> U cast(DynamicOps<U> outOps) {
        return convert(outOps).getValue();
    }

    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, ops.get(value, key).map(found -> new Dynamic<>(ops, found)));
    }

    public Dynamic<T> set(String key, Dynamic<?> entry) {
        return new Dynamic<>(ops, ops.set(value, key, entry.cast(ops)));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Dynamic<?> dynamic && ops.equals(dynamic.ops) && value.equals(dynamic.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        return ops + " " + value;
    }
}
