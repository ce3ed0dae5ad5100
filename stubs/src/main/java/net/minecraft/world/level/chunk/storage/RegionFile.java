// Stand-in for Minecraft's RegionFile: the r.X.Z.mca format (4096-byte sectors, offset and timestamp tables, zlib chunks).
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Reads and writes whole region files as maps from slot to stored entry, and decode and encode
 * turn one entry into an NBT tag and back. The game's RegionFile writes single chunks into free
 * sectors of an open file. Here writeEntries rewrites the full file and gives every chunk the same
 * timestamp. An entry needing more than 255 sectors throws here, where the game stores it in a
 * separate .mcc file. A compression byte carrying the external-chunk flag is rejected here as
 * unknown.
 */
final class RegionFile {
    private static final int SECTOR = 4096;

    private RegionFile() {
    }

    /** The stored entries of a region file by slot (x & 31) + (z & 31) * 32: compression byte, then payload. */
    static Map<Integer, byte[]> readEntries(Path file) throws IOException {
        Map<Integer, byte[]> entries = new TreeMap<>();
        if (!Files.isRegularFile(file)) {
            return entries;
        }
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file));
        if (bytes.capacity() == 0) {
            return entries;
        }
        if (bytes.capacity() < 2 * SECTOR) {
            throw new IOException("Truncated region file " + file);
        }
        for (int slot = 0; slot < 1024; slot++) {
            int offset = bytes.getInt(slot * 4);
            if (offset == 0) {
                continue;
            }
            int start = (offset >>> 8) * SECTOR;
            int length = start + 4 <= bytes.capacity() ? bytes.getInt(start) : -1;
            if (start < 2 * SECTOR || length < 1 || start + 4 + length > bytes.capacity()) {
                throw new IOException("Damaged chunk entry " + slot + " in " + file);
            }
            byte[] entry = new byte[length];
            bytes.get(start + 4, entry);
            entries.put(slot, entry);
        }
        return entries;
    }

    static CompoundTag decode(byte[] entry) throws IOException {
        InputStream payload = new ByteArrayInputStream(entry, 1, entry.length - 1);
        InputStream stream = switch (entry[0]) {
            case 1 -> new GZIPInputStream(payload);
            case 2 -> new InflaterInputStream(payload);
            case 3 -> payload;
            default -> throw new IOException("Unknown chunk compression " + entry[0]);
        };
        try (DataInputStream in = new DataInputStream(stream)) {
            return NbtIo.read(in, NbtAccounter.create(64L * 1024 * 1024));
        }
    }

    static byte[] encode(CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(2);
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            NbtIo.write(tag, out);
        }
        return bytes.toByteArray();
    }

    /** Writes the entries as a whole new file, through a temporary file beside it. */
    static void writeEntries(Path file, Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        int sector = 2;
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (Map.Entry<Integer, byte[]> entry : entries.entrySet()) {
            int sectors = (entry.getValue().length + 4 + SECTOR - 1) / SECTOR;
            if (sectors > 255) {
                throw new IOException("Chunk too large for " + file);
            }
            header.putInt(entry.getKey() * 4, sector << 8 | sectors);
            header.putInt(SECTOR + entry.getKey() * 4, now);
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(entry.getValue().length);
            out.write(entry.getValue());
            out.write(new byte[sectors * SECTOR - entry.getValue().length - 4]);
            sector += sectors;
        }
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (var out = Files.newOutputStream(temporary)) {
            out.write(header.array());
            body.writeTo(out);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
