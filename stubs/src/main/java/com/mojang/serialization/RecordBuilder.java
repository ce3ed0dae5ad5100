// Stand-in for DataFixerUpper's com.mojang.serialization.RecordBuilder: collects map entries, then builds them onto a prefix.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    /** Merges the collected entries into the prefix map (which may be ops().empty()). */
    DataResult<T> build(T prefix);

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();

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
        public DataResult<T> build(T prefix) {
            return ops.mergeToMap(prefix, entries);
        }
    }
}
