// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: reads and writes big-endian binary NBT with a named root compound.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * Reads a root compound (its name is ignored). Malformed data throws IOException; data past the
     * accounter's limits throws NbtAccounterException.
     */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        // Charges here count bytes as they appear in the stream, whereas Minecraft's tags charge
        // estimated in-memory sizes, such as a fixed overhead plus two bytes per char for a
        // string. The same quota therefore admits different data here than in the game.
        accounter.accountBytes(1);
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound, found type " + type);
        readString(input, accounter);
        return (CompoundTag) readPayload(input, type, accounter);
    }

    /** Writes the compound as a root with an empty name. A list whose elements differ in type throws IOException. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        writePayload(tag, output);
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return readCompressed(input, accounter);
        }
    }

    /**
     * This stub leaves the caller's stream open, whereas Minecraft's readCompressed closes the
     * stream it wraps once the read ends.
     */
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream output = Files.newOutputStream(file)) {
            writeCompressed(tag, output);
        }
    }

    /**
     * This stub leaves the caller's stream open after finishing the gzip data, whereas Minecraft's
     * writeCompressed closes the stream it wraps.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, data);
        data.flush();
        // Ends the gzip stream without closing the caller's stream.
        gzip.finish();
    }

    private static String readString(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(2);
        String value = input.readUTF();
        accounter.accountBytes(modifiedUtf8Length(value));
        return value;
    }

    private static long modifiedUtf8Length(String value) {
        long length = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            length += c >= 0x0001 && c <= 0x007F ? 1 : c <= 0x07FF ? 2 : 3;
        }
        return length;
    }

    private static int readLength(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(4);
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }

    private static Tag readPayload(DataInput input, byte type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(1);
                return ByteTag.valueOf(input.readByte());
            }
            case Tag.TAG_SHORT -> {
                accounter.accountBytes(2);
                return ShortTag.valueOf(input.readShort());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(4);
                return IntTag.valueOf(input.readInt());
            }
            case Tag.TAG_LONG -> {
                accounter.accountBytes(8);
                return LongTag.valueOf(input.readLong());
            }
            case Tag.TAG_FLOAT -> {
                accounter.accountBytes(4);
                return FloatTag.valueOf(input.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(8);
                return DoubleTag.valueOf(input.readDouble());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int length = readLength(input, accounter);
                accounter.accountBytes(1, length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING -> {
                return StringTag.valueOf(readString(input, accounter));
            }
            case Tag.TAG_LIST -> {
                accounter.accountBytes(1);
                byte elementType = input.readByte();
                int length = readLength(input, accounter);
                if (elementType == Tag.TAG_END && length > 0) throw new IOException("List of end tags with " + length + " elements");
                accounter.pushDepth();
                List<Tag> elements = new ArrayList<>(Math.min(length, 1024));
                for (int i = 0; i < length; i++) elements.add(readPayload(input, elementType, accounter));
                accounter.popDepth();
                return new ListTag(elements);
            }
            case Tag.TAG_COMPOUND -> {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                while (true) {
                    accounter.accountBytes(1);
                    byte entryType = input.readByte();
                    if (entryType == Tag.TAG_END) break;
                    String key = readString(input, accounter);
                    compound.put(key, readPayload(input, entryType, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            case Tag.TAG_INT_ARRAY -> {
                int length = readLength(input, accounter);
                accounter.accountBytes(4, length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int length = readLength(input, accounter);
                accounter.accountBytes(8, length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) data[i] = input.readLong();
                return new LongArrayTag(data);
            }
            default -> throw new IOException("Invalid NBT tag type " + type);
        }
    }

    private static void writePayload(Tag tag, DataOutput output) throws IOException {
        switch (tag.getId()) {
            case Tag.TAG_BYTE -> output.writeByte(((ByteTag) tag).value());
            case Tag.TAG_SHORT -> output.writeShort(((ShortTag) tag).value());
            case Tag.TAG_INT -> output.writeInt(((IntTag) tag).value());
            case Tag.TAG_LONG -> output.writeLong(((LongTag) tag).value());
            case Tag.TAG_FLOAT -> output.writeFloat(((FloatTag) tag).value());
            case Tag.TAG_DOUBLE -> output.writeDouble(((DoubleTag) tag).value());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] data = ((ByteArrayTag) tag).getAsByteArray();
                output.writeInt(data.length);
                output.write(data);
            }
            case Tag.TAG_STRING -> output.writeUTF(((StringTag) tag).value());
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) tag;
                int elementType = list.identifyElementType();
                // Mixed lists fail here, whereas Minecraft's ListTag writes them by wrapping each
                // element that is not a compound in a compound under an empty key.
                if (elementType < 0) throw new IOException("Cannot write a list whose elements have different types: " + list);
                output.writeByte(elementType);
                output.writeInt(list.size());
                for (Tag element : list) writePayload(element, output);
            }
            case Tag.TAG_COMPOUND -> {
                for (Map.Entry<String, Tag> entry : ((CompoundTag) tag).entrySet()) {
                    output.writeByte(entry.getValue().getId());
                    output.writeUTF(entry.getKey());
                    writePayload(entry.getValue(), output);
                }
                output.writeByte(Tag.TAG_END);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] data = ((IntArrayTag) tag).getAsIntArray();
                output.writeInt(data.length);
                for (int value : data) output.writeInt(value);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] data = ((LongArrayTag) tag).getAsLongArray();
                output.writeInt(data.length);
                for (long value : data) output.writeLong(value);
            }
            default -> throw new IOException("Cannot write NBT tag type " + tag.getId());
        }
    }
}
