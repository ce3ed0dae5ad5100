// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: limits the bytes and nesting depth of one NBT read.
package net.minecraft.nbt;

public class NbtAccounter {
    private static final int DEFAULT_MAX_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    /**
     * Minecraft's class also offers unlimitedHeap() for reads with no byte quota, but this stub
     * has only this factory and the constructor.
     */
    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, DEFAULT_MAX_DEPTH);
    }

    /** Counts bytes read; throws NbtAccounterException once the total passes the quota. */
    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Negative byte count " + bytes);
        usage = bytes > Long.MAX_VALUE - usage ? Long.MAX_VALUE : usage + bytes;
        if (usage > quota) {
            throw new NbtAccounterException("NBT data is too big: read " + usage + " bytes, limit " + quota);
        }
    }

    public void accountBytes(long bytesEach, long count) {
        long total;
        try {
            total = Math.multiplyExact(bytesEach, count);
        } catch (ArithmeticException overflow) {
            total = Long.MAX_VALUE;
        }
        accountBytes(total);
    }

    public void pushDepth() {
        if (++depth > maxDepth) {
            throw new NbtAccounterException("NBT data is nested too deeply: depth > " + maxDepth);
        }
    }

    public void popDepth() {
        if (--depth < 0) throw new IllegalStateException("NBT depth went below zero");
    }

}
