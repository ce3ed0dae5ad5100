// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: the UUID codec as four ints, most significant first.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.UUID;
import java.util.stream.IntStream;

public final class UUIDUtil {
    /** Encodes as an int list (an IntArrayTag in NBT); decoding rejects anything but exactly four ints. */
    public static final Codec<UUID> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<UUID> parse(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input).flatMap(stream -> {
                int[] values = stream.toArray();
                return values.length == 4 ? DataResult.success(uuidFromIntArray(values))
                        : DataResult.error(() -> "A UUID needs 4 ints, found " + values.length);
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, UUID input) {
            return DataResult.success(ops.createIntList(IntStream.of(uuidToIntArray(input))));
        }
    };

    private UUIDUtil() {
    }

    public static UUID uuidFromIntArray(int[] values) {
        return new UUID((long) values[0] << 32 | values[1] & 0xFFFFFFFFL, (long) values[2] << 32 | values[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
