// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: reads and writes a value as entries of a map.
package com.mojang.serialization;

import java.util.stream.Stream;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    public abstract <T> Stream<T> keys(DynamicOps<T> ops);

    /** The same value read from and written to a whole map. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, ops.mapBuilder()).build(ops.empty());
            }
        };
    }
}
