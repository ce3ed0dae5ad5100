// Stand-in for DataFixerUpper's com.mojang.serialization.RecordBuilder: collects map entries, then builds them onto a prefix.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    /** Merges the collected entries into the prefix map (which may be ops().empty()). */
    DataResult<T> build(T prefix);

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();
        private Supplier<String> error;

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.put(key, value);
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial().ifPresent(present -> entries.put(key, present));
            value.error().ifPresent(failure -> error = error == null ? failure.messageSupplier()
                    : combine(error, failure.messageSupplier()));
            return this;
        }

        private static Supplier<String> combine(Supplier<String> first, Supplier<String> second) {
            return () -> first.get() + "; " + second.get();
        }

        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> result = ops.mergeToMap(prefix, entries);
            if (error == null) return result;
            Supplier<String> message = error;
            return result.resultOrPartial().map(value -> DataResult.error(message, value))
                    .orElseGet(() -> DataResult.error(message));
        }
    }
}
