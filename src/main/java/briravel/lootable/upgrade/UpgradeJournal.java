/*
 * Finds the region and entity-region files under a world directory and pulls every corpse entity,
 * including nested passengers, out of their chunks. Each corpse becomes a gzip snapshot named by
 * the SHA-256 of its own bytes, and the raw compressed chunk it came from is stored beside it,
 * named by that chunk's digest. scan creates the journal and inspect walks the world, re-verifies
 * every snapshot on disk and reuses index records whose path and file digest still match. Any
 * other region is rescanned through scanRegion, and inspect then atomically rewrites a checksummed
 * index. The active map from corpse UUID to snapshot file is the shared state that originalFor and
 * validateEntityChunks read afterwards. sourceVersions estimates which data version wrote each
 * corpse from the chunk, the level header, the corpse marker and the mod list.
 */
package briravel.lootable.upgrade;

import com.mojang.datafixers.DataFixer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.fixes.References;

/**
 * Records the original NBT of every corpse in the world as checksummed snapshots, together with the
 * compressed chunk it came from, and keeps an index of those snapshots per region file.
 */
public final class UpgradeJournal {
	/**
	 * Stamped into snapshots, the index payload and its envelope; readIndex and readSnapshot
	 * reject any other value.
	 */
	private static final int FORMAT = 2;
	/**
	 * Byte budget of 64 MiB given to NbtAccounter for every NBT read in this class.
	 */
	private static final long MAX_NBT = 64L * 1024 * 1024;
	/**
	 * Signed region coordinates are captured in groups 1 and 2, so r.-1.2.mca gives rx -1 and rz
	 * 2.
	 */
	private static final Pattern REGION = Pattern.compile("r\\.(-?[0-9]+)\\.(-?[0-9]+)\\.mca");

	private final Path world;
	private final Path directory;
	private final Path snapshots;
	private final Path chunks;
	/**
	 * Filled only by inspect, which fails on a second snapshot for the same UUID, so each corpse
	 * maps to exactly one snapshot file.
	 */
	private final Map<UUID, Path> active = new HashMap<>();
	/**
	 * Replaced in inspect by either the pre-move context or the versions read from the level
	 * header; worldVersions hands out copies only.
	 */
	private CompoundTag worldContext = new CompoundTag();
	private final Path levelHeader;

	/**
	 * toRealPath needs the world to exist, which the private scan ensures first, and it gives the
	 * canonical root that the startsWith and identity checks compare against.
	 */
	private UpgradeJournal(Path world, Path levelHeader) throws IOException {
		this.world = world.toRealPath();
		this.levelHeader = levelHeader;
		this.directory = this.world.resolve("data/lootablebodies-upgrade");
		this.snapshots = this.directory.resolve("snapshots");
		this.chunks = this.directory.resolve("chunks");
	}

	/**
	 * level.dat_old is chosen whenever level.dat is not a regular file; if it is missing too,
	 * readWorldVersions simply yields an empty context.
	 */
	public static UpgradeJournal scan(Path world) throws IOException {
		Path header = world.resolve("level.dat");
		return scan(world, Files.isRegularFile(header) ? header : world.resolve("level.dat_old"));
	}

	static UpgradeJournal scan(Path world, Path levelHeader) throws IOException {
		return scan(world, levelHeader, null);
	}

	/**
	 * Compares canonical paths, then passes the earlier journal's world context on, so the level
	 * header is not reread and inspect may map relocated region paths back to their legacy index
	 * records.
	 */
	static UpgradeJournal scanAfterLayoutMove(Path world, Path levelHeader,
			UpgradeJournal before) throws IOException {
		if (!world.toRealPath().equals(before.world)) {
			throw new IOException("Native relocation must preserve the same world identity");
		}
		return scan(world, levelHeader, before.worldVersions());
	}

	/**
	 * After inspect has written the index, any active corpse whose marker is above
	 * UpgradePreservation.DATA_VERSION aborts the scan; the snapshots and index already written
	 * stay on disk.
	 */
	private static UpgradeJournal scan(Path world, Path levelHeader, CompoundTag preMoveContext)
			throws IOException {
		Files.createDirectories(world);
		UpgradeJournal journal = new UpgradeJournal(world, levelHeader);
		journal.inspect(preMoveContext);
		for (Path original : journal.active.values()) {
			CompoundTag corpse = journal.readSnapshot(original).getCompoundOrEmpty("Entity");
			if (NativeNbt.hasType(corpse, "LootableBodiesDataVersion", Tag.TAG_INT)
					&& corpse.getIntOr("LootableBodiesDataVersion", 0) > UpgradePreservation.DATA_VERSION) {
				throw new IOException(
						"This world contains a newer Lootable Bodies corpse format; originals have been preserved");
			}
		}
		return journal;
	}

	public int size() {
		return active.size();
	}

	CompoundTag worldVersions() {
		return worldContext.copy();
	}

	/**
	 * Dry-runs the DataFixer on every preserved entity chunk, so that a chunk that cannot be
	 * converted fails here with an IOException instead of during world loading.
	 */
	void validateEntityChunks(DataFixer fixer) throws IOException {
		Set<String> checked = new HashSet<>();
		List<Path> originals = new ArrayList<>(active.values());
		// Sorting by path string makes the order of checks, and so which failure is reported
		// first, deterministic.
		originals.sort(java.util.Comparator.comparing(Path::toString));
		for (Path original : originals) {
			CompoundTag snapshot = readSnapshot(original);
			// Region holds the forward-slash relative path written by inspect; snapshots from
			// terrain region folders are skipped by the parent-name test below.
			Path relative = Paths.get(snapshot.getStringOr("Region", ""));
			if (relative.getParent() == null
					|| !relative.getParent().getFileName().toString().equals("entities")) {
				continue;
			}
			// Several corpses can share one chunk, so the region path plus the chunk digest key
			// makes each saved chunk convert only once.
			String key = relative.toString() + ":" + snapshot.getStringOr("OriginalChunk", "");
			if (!checked.add(key)) {
				continue;
			}
			Path region = world.resolve(relative).normalize();
			// Rejects Region values that are absolute or whose normalized path climbs out of the
			// world root.
			if (relative.isAbsolute() || !region.startsWith(world)) {
				throw new IOException("Entity region is outside the world");
			}
			String expected = snapshot.getStringOr("RegionDigest", "");
			if (!expected.equals(fileDigest(region))) {
				throw new IOException("Entity region changed before conversion validation: " + relative);
			}
			byte[] bytes = Files.readAllBytes(
					chunks.resolve(snapshot.getStringOr("OriginalChunk", "") + ".bin"));
			// readSnapshot has already limited OriginalCompression to 1 or 2, so anything other
			// than 1 is zlib.
			InputStream stream = snapshot.getByteOr("OriginalCompression", (byte) 0)
					== 1 ? new GZIPInputStream(new ByteArrayInputStream(bytes))
					: new InflaterInputStream(new ByteArrayInputStream(bytes));
			CompoundTag root;
			try (DataInputStream input = new DataInputStream(stream)) {
				root = NbtIo.read(input, NbtAccounter.create(MAX_NBT));
			}
			try {
				// A chunk without an int DataVersion is passed as -1, and its converted result is
				// thrown away because only success matters.
				NativeNbt.update(fixer, References.ENTITY_CHUNK, root,
						NativeNbt.hasType(root, "DataVersion", Tag.TAG_INT)
								? root.getIntOr("DataVersion", 0) : -1,
						UpgradePreservation.MINECRAFT_VERSION);
			} catch (RuntimeException unsafe) {
				throw new IOException("Cannot safely convert preserved entity chunk before world loading: "
						+ relative, unsafe);
			}
			// The region digest is checked again after conversion, so a file modified while the
			// fixer ran is still reported.
			if (!expected.equals(fileDigest(region))) {
				throw new IOException("Entity region changed during conversion validation: " + relative);
			}
		}
	}

	/**
	 * Returns null both for an unknown UUID and when the snapshot was taken from a chunk other
	 * than the given coordinates.
	 */
	public CompoundTag originalFor(UUID id, int chunkX, int chunkZ) throws IOException {
		Path path = active.get(id);
		if (path == null) {
			return null;
		}
		CompoundTag original = readSnapshot(path);
		return original.getIntOr("ChunkX", 0) == chunkX && original.getIntOr("ChunkZ", 0) == chunkZ
				? original : null;
	}

	CompoundTag originalFor(UUID id) throws IOException {
		Path path = active.get(id);
		return path == null ? null : readSnapshot(path);
	}

	/**
	 * Both the namespaced id and the dotted legacy id count as corpses.
	 */
	static boolean corpse(CompoundTag entity) {
		String id = entity.getStringOr("id", "");
		return id.equals("lootablebodies:corpse") || id.equals("lootablebodies.Corpse");
	}

	/**
	 * root is the index in the top-level entity list and passengers is the index path through
	 * nested Passengers lists, empty for a top-level entity.
	 */
	static final class LocatedCorpse {
		final CompoundTag entity;
		final int root;
		final int[] passengers;
		LocatedCorpse(CompoundTag entity, int root, int[] passengers) {
			this.entity = entity;
			this.root = root;
			this.passengers = passengers;
		}
	}

	/**
	 * Depth-first, so a corpse is listed before any corpse riding on it.
	 */
	static List<LocatedCorpse> corpses(ListTag roots) {
		List<LocatedCorpse> result = new ArrayList<>();
		for (int root = 0; root < roots.size(); root++) {
			collect(roots.getCompoundOrEmpty(root), root, new int[0], result);
		}
		return result;
	}

	/**
	 * Each child receives its own extended copy of the path so sibling branches never share an
	 * array; the IllegalArgumentException for depth over 512 becomes an IOException in
	 * scanRegion's catch.
	 */
	private static void collect(CompoundTag entity, int root, int[] path,
			List<LocatedCorpse> result) {
		if (path.length > 512) {
			throw new IllegalArgumentException("Corpse passenger tree is too deep");
		}
		if (corpse(entity)) {
			result.add(new LocatedCorpse(entity, root, path));
		}
		ListTag passengers = NativeNbt.typedList(entity, "Passengers", Tag.TAG_COMPOUND);
		for (int i = 0; i < passengers.size(); i++) {
			int[] nested = java.util.Arrays.copyOf(path, path.length + 1);
			nested[path.length] = i;
			collect(passengers.getCompoundOrEmpty(i), root, nested, result);
		}
	}

	/**
	 * Order matters: every stored snapshot is verified, the old index is loaded, regions are
	 * reused or rescanned, active is filled, and only then is the new index written.
	 */
	private void inspect(CompoundTag preMoveContext) throws IOException {
		List<Path> regions = new ArrayList<>();
		// A linked journal or data folder could place the journal outside the world, so scanning
		// stops before anything is written.
		if (Files.isSymbolicLink(directory) || Files.isSymbolicLink(world.resolve("data"))) {
			throw new IOException("Lootable Bodies upgrade journal must be inside the world");
		}
		// Files.walk does not follow links by default, and any link found anywhere in the world
		// aborts the scan.
		try (Stream<Path> paths = Files.walk(world)) {
			for (Iterator<Path> it = paths.iterator(); it.hasNext(); ) {
				Path path = it.next();
				if (Files.isSymbolicLink(path)) {
					throw new IOException("Cannot preserve a world containing linked paths: "
							+ world.relativize(path));
				}
				// Any folder named region or entities at any depth counts, which covers both
				// legacy DIM folders and dimensions/ layouts.
				if (Files.isRegularFile(path)
					&& (path.getParent().getFileName().toString().equals("region")
					|| path.getParent().getFileName().toString().equals("entities"))
					&& REGION.matcher(path.getFileName().toString()).matches()) {
					regions.add(path);
				}
			}
		}
		// Sorting keeps the index record order stable between scans.
		regions.sort(java.util.Comparator.comparing(Path::toString));

		Files.createDirectories(snapshots);
		Files.createDirectories(chunks);
		// Every snapshot file on disk is verified, including ones no index refers to, so any
		// corrupted file aborts the scan. A .pending- file left by an unfinished atomic write is
		// not a snapshot.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(snapshots, "[!.]*.nbt")) {
			for (Path snapshotFile : files) {
				readSnapshot(snapshotFile);
			}
		}
		Map<String, CompoundTag> previous = readIndex();
		CompoundTag worldVersions = preMoveContext != null
				? preMoveContext : readWorldVersions();
		worldContext = worldVersions.copy();
		ListTag updated = new ListTag();
		for (Path region : regions) {
			// Backslashes become forward slashes so index keys and snapshot Region values are the
			// same on every platform.
			String relative = world.relativize(region).toString().replace('\\', '/');
			String hash = fileDigest(region);
			CompoundTag record = previous.get(relative);
			// After a layout move a record may still sit under its old path; if files exist at
			// both the old and the new location, the move is treated as inconsistent.
			if (record == null && preMoveContext != null) {
				String oldPath = legacyRegionPath(relative);
				if (oldPath != null) {
				if (Files.exists(world.resolve(oldPath), LinkOption.NOFOLLOW_LINKS)) {
					throw new IOException("Both old and relocated region paths exist: " + relative);
				}
				record = previous.get(oldPath);
				}
			}
			// A record is reused only when both its path and its digest match the current file;
			// otherwise the region is rescanned and the old record is handed in so its snapshots
			// can act as prior versions.
			if (record == null || !relative.equals(record.getStringOr("Path", ""))
					|| !hash.equals(record.getStringOr("Digest", ""))) {
				record = scanRegion(region, relative, hash, worldVersions, record);
			} else {
				record = record.copy();
			}
			// Each snapshot must name this region and digest, which catches an index whose records
			// point at snapshots from another file.
			ListTag originals = NativeNbt.typedList(record, "Snapshots", Tag.TAG_STRING);
			for (int i = 0; i < originals.size(); i++) {
				Path snapshotFile = snapshotPath(originals.getStringOr(i, ""));
				CompoundTag original = readSnapshot(snapshotFile);
				if (!relative.equals(original.getStringOr("Region", ""))
						|| !hash.equals(original.getStringOr("RegionDigest", ""))) {
					throw new IOException("Recovery index does not match its source region");
				}
				CompoundTag entity = original.getCompoundOrEmpty("Entity");
				UUID uuid = uuid(entity);
				if (active.put(uuid, snapshotFile) != null) {
					throw new IOException("Duplicate corpse UUID across saved chunks: " + uuid);
				}
			}
			// The digest is taken again after preservation, so a region written while it was
			// scanned fails rather than being indexed under a stale hash.
			if (!hash.equals(fileDigest(region))) {
				throw new IOException("Region changed during corpse preservation: " + relative);
			}
			updated.add(record);
		}

		// The index is gzipped into Payload and wrapped in an envelope holding the payload's
		// SHA-256; it is the only file written with replace.
		CompoundTag index = new CompoundTag();
		index.putInt("Format", FORMAT);
		index.put("Regions", updated);
		byte[] payload = compressed(index);
		CompoundTag envelope = new CompoundTag();
		envelope.putInt("Format", FORMAT);
		envelope.putString("Digest", digest(payload));
		envelope.putByteArray("Payload", payload);
		atomic(directory.resolve("index.nbt"), compressed(envelope), true);
	}

	/**
	 * Maps a dimensions/minecraft path to the older layout, e.g.
	 * dimensions/minecraft/the_nether/region/r.0.0.mca becomes DIM-1/region/r.0.0.mca and the
	 * overworld prefix is dropped; any other path yields null.
	 */
	static String legacyRegionPath(String path) {
		for (String store : new String[] { "region", "entities" }) {
			if (path.startsWith("dimensions/minecraft/overworld/" + store + "/")) {
				return path.substring("dimensions/minecraft/overworld/".length());
			}
			if (path.startsWith("dimensions/minecraft/the_nether/" + store + "/")) {
				return "DIM-1/" + path.substring("dimensions/minecraft/the_nether/".length());
			}
			if (path.startsWith("dimensions/minecraft/the_end/" + store + "/")) {
				return "DIM1/" + path.substring("dimensions/minecraft/the_end/".length());
			}
		}
		return null;
	}

	/**
	 * A missing index yields an empty map, so every region is scanned from scratch.
	 */
	private Map<String, CompoundTag> readIndex() throws IOException {
		Map<String, CompoundTag> records = new HashMap<>();
		Path index = this.directory.resolve("index.nbt");
		if (!Files.exists(index)) {
			return records;
		}
		CompoundTag envelope = readCompressed(index);
		// A missing Payload becomes an empty array only so the checks below can run; the type
		// check then rejects the envelope.
		byte[] payload = envelope.getByteArray("Payload").orElseGet(() -> new byte[0]);
		if (!NativeNbt.hasType(envelope, "Format", Tag.TAG_INT) || envelope.getIntOr("Format", 0) != FORMAT
				|| !NativeNbt.hasType(envelope, "Digest", Tag.TAG_STRING)
				|| !NativeNbt.hasType(envelope, "Payload", Tag.TAG_BYTE_ARRAY)
				|| !digest(payload).equals(envelope.getStringOr("Digest", ""))) {
			throw new IOException("Lootable Bodies upgrade index checksum mismatch");
		}
		CompoundTag nbt;
		try (DataInputStream input = new DataInputStream(
				new GZIPInputStream(new ByteArrayInputStream(payload)))) {
			nbt = NbtIo.read(input, NbtAccounter.create(MAX_NBT));
		}
		if (!NativeNbt.hasType(nbt, "Format", Tag.TAG_INT) || nbt.getIntOr("Format", 0) != FORMAT
				|| !compoundList(nbt.get("Regions"))) {
			throw new IOException("Invalid Lootable Bodies upgrade index");
		}
		ListTag regions = NativeNbt.typedList(nbt, "Regions", Tag.TAG_COMPOUND);
		for (int i = 0; i < regions.size(); i++) {
			CompoundTag record = regions.getCompoundOrEmpty(i);
			// Every record must carry a string Path, a 64-hex Digest and a Snapshots list of
			// strings before it is accepted.
			if (!NativeNbt.hasType(record, "Path", Tag.TAG_STRING)
					|| !NativeNbt.hasType(record, "Digest", Tag.TAG_STRING)
					|| !record.getStringOr("Digest", "").matches("[a-f0-9]{64}")
					|| !(record.get("Snapshots") instanceof ListTag list)) {
				throw new IOException("Invalid recovery region record");
			}
			if (!NativeNbt.isListOf(list, Tag.TAG_STRING)) {
				throw new IOException("Invalid recovery snapshot list");
			}
			// Two records for the same path make the index invalid instead of letting one silently
			// win.
			if (records.put(record.getStringOr("Path", ""), record) != null) {
				throw new IOException("Duplicate recovery region record");
			}
			// Every referenced snapshot is read here purely to verify its checksum and fields.
			for (int j = 0; j < list.size(); j++) {
				readSnapshot(snapshotPath(list.getStringOr(j, "")));
			}
		}
		return records;
	}

	/**
	 * Parses the region file directly, saves each corpse's snapshot and original chunk, and
	 * returns a fresh record for the region.
	 */
	private CompoundTag scanRegion(Path file, String relative, String hash,
			CompoundTag worldVersions, CompoundTag previous) throws IOException {
		boolean entityRegion = file.getParent().getFileName().toString().equals("entities");
		Matcher name = REGION.matcher(file.getFileName().toString());
		if (!name.matches()) {
			throw new IOException("Invalid region name");
		}
		long rx = Long.parseLong(name.group(1));
		long rz = Long.parseLong(name.group(2));
		// Bounds of ±2^26 keep chunk coordinates within int: (2^26 - 1) * 32 + 31 = 2^31 - 1 and
		// -2^26 * 32 = -2^31.
		if (rx < -(1L << 26) || rx > (1L << 26) - 1 || rz < -(1L << 26) || rz > (1L << 26) - 1) {
			throw new IOException("Region coordinates out of range");
		}
		ListTag preserved = new ListTag();
		Map<Long, CompoundTag> prior = new HashMap<>();
		Map<String, CompoundTag> priorLevels = new HashMap<>();
		Map<Long, Boolean> matchingChunks = new HashMap<>();
		// For each chunk, keeps the earlier snapshot with the highest chunkSourceVersion, skipping
		// ambiguous ones, as the reference for detecting an unchanged chunk.
		if (previous != null) {
			ListTag originals = NativeNbt.typedList(previous, "Snapshots", Tag.TAG_STRING);
			for (int i = 0; i < originals.size(); i++) {
				CompoundTag original = readSnapshot(snapshotPath(originals.getStringOr(i, "")));
				CompoundTag versions = original.getCompoundOrEmpty("SourceVersions");
				if (versions.getBooleanOr("Ambiguous", false)) {
					continue;
				}
				long key = chunkKey(original.getIntOr("ChunkX", 0), original.getIntOr("ChunkZ", 0));
				CompoundTag selected = prior.get(key);
				if (selected == null || UpgradePreservation.chunkSourceVersion(versions)
						> UpgradePreservation.chunkSourceVersion(
						selected.getCompoundOrEmpty("SourceVersions"))) {
					prior.put(key, original);
				}
			}
		}
		try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
			long length = input.length();
			// An empty region file is valid and produces a record with no snapshots.
			if (length == 0) {
				return regionRecord(relative, hash, preserved);
			}
			// A non-empty file needs the two 4096-byte header sectors (offset table and
			// timestamps) and must be made of whole sectors.
			if (length < 8192 || length % 4096 != 0) {
				throw new IOException("Incomplete region: " + relative);
			}
			// Each of the 1024 big-endian entries packs a start sector in its top 24 bits and a
			// sector count in its low 8, e.g. 0x00000201 is sector 2, count 1.
			int[] offsets = new int[1024];
			for (int i = 0; i < 1024; i++) {
				offsets[i] = input.readInt();
			}
			// Sectors 0 and 1 hold the header, so no chunk may claim them or share a sector with
			// another chunk.
			Set<Integer> allocated = new HashSet<>();
			allocated.add(0);
			allocated.add(1);
			for (int i = 0; i < 1024; i++) {
				if (offsets[i] == 0) {
					continue;
				}
				int sector = offsets[i] >>> 8;
				int count = offsets[i] & 0xFF;
				// Casting to long keeps sector + count from overflowing before it is compared with
				// the file's total sector count.
				if (sector < 2 || count == 0 || (long) sector + count > length / 4096) {
					throw new IOException("Invalid region allocation: " + relative);
				}
				for (int s = sector; s < sector + count; s++) {
					if (!allocated.add(s)) {
						throw new IOException("Overlapping region allocations: " + relative);
					}
				}
				input.seek((long) sector * 4096);
				// The length field counts the compression byte too, so the payload is bytes - 1
				// long, and the bound keeps it within the allocated sectors.
				int bytes = input.readInt();
				int compression = input.readUnsignedByte();
				if (bytes < 2 || bytes > count * 4096 - 4) {
					throw new IOException("Invalid compressed chunk size: " + relative);
				}
				byte[] payload = new byte[bytes - 1];
				input.readFully(payload);
				// 1 is GZip, 2 is zlib
				InputStream stream;
				if (compression == 1) {
					stream = new GZIPInputStream(new ByteArrayInputStream(payload));
				} else if (compression == 2) {
					stream = new InflaterInputStream(new ByteArrayInputStream(payload));
				} else {
					throw new IOException("Unknown chunk compression: " + relative);
				}
				CompoundTag chunk;
				try (DataInputStream nbt = new DataInputStream(stream)) {
					chunk = NbtIo.read(nbt, NbtAccounter.create(MAX_NBT));
				} catch (RuntimeException damaged) {
					throw new IOException("Unreadable chunk in " + relative, damaged);
				}
				// Entry i is the local chunk (i % 32, i / 32); for rx = -1 and i = 33 this gives x
				// = -31 and z = rz * 32 + 1.
				int x = (int) rx * 32 + i % 32;
				int z = (int) rz * 32 + i / 32;
				CompoundTag level;
				// Entity chunks must carry a two-int Position and terrain payloads int xPos and
				// zPos, each matching the slot's coordinates, so a misplaced chunk aborts the
				// scan.
				if (entityRegion) {
					int[] position = chunk.getIntArray("Position").orElseGet(() -> new int[0]);
					if (!NativeNbt.hasType(chunk, "Position", Tag.TAG_INT_ARRAY) || position.length != 2
							|| position[0] != x || position[1] != z) {
						throw new IOException("Entity chunk Position mismatch in " + relative);
					}
					level = chunk;
				} else {
					level = TerrainChunkData.payload(chunk);
					if (!NativeNbt.hasType(level, "xPos", Tag.TAG_INT) || !NativeNbt.hasType(level, "zPos", Tag.TAG_INT)
							|| level.getIntOr("xPos", 0) != x || level.getIntOr("zPos", 0) != z) {
						throw new IOException("Chunk coordinate mismatch in " + relative);
					}
				}
				// Entity chunks must have an Entities list, while a terrain chunk with no entity
				// list is skipped.
				String entityKey = entityRegion ? "Entities" : TerrainChunkData.entityKey(chunk);
				if (entityRegion && !level.contains(entityKey)) {
					throw new IOException("Missing native entity list in " + relative);
				}
				if (!level.contains(entityKey)) {
					continue;
				}
				if (!compoundList(level.get(entityKey))) {
					throw new IOException("Unreadable entity list in " + relative);
				}
				ListTag entities = NativeNbt.typedList(level, entityKey, Tag.TAG_COMPOUND);
				// The chunk file is named by the digest of the compressed bytes only, without
				// length or compression byte; one file is shared by every corpse in the chunk.
				String originalChunk = digest(payload);
				for (LocatedCorpse located : corpses(entities)) {
					CompoundTag entity = located.entity;
					// The UUID is validated before any file for this corpse is written.
					uuid(entity);
					CompoundTag snapshot = new CompoundTag();
					snapshot.putInt("Format", FORMAT);
					snapshot.putString("Region", relative);
					snapshot.putString("RegionDigest", hash);
					Path chunkFile = chunks.resolve(originalChunk + ".bin");
					if (!Files.exists(chunkFile)) {
						atomic(chunkFile, payload, false);
					} else if (!java.util.Arrays.equals(payload, Files.readAllBytes(chunkFile))) {
						throw new IOException("Original chunk checksum collision");
					}
					snapshot.putString("OriginalChunk", originalChunk);
					snapshot.putByte("OriginalCompression", (byte) compression);
					snapshot.putInt("EntityIndex", located.root);
					if (located.passengers.length > 0) {
						snapshot.putIntArray("PassengerPath", located.passengers);
					}
					// Dimension is the folder above region or entities relative to the world, e.g.
					// dimensions/minecraft/the_nether.
					snapshot.putString("Dimension", world.relativize(file.getParent().getParent())
							.toString().replace('\\', '/'));
					snapshot.putInt("ChunkX", x);
					snapshot.putInt("ChunkZ", z);
					snapshot.put("Entity", entity.copy());
					CompoundTag versions = sourceVersions(chunk, worldVersions, entity);
					// When a prior snapshot exists for this chunk, its saved chunk is decoded once
					// per chunk digest and compared once per chunk position, ignoring DataVersion;
					// an identical chunk lets the prior source version be recorded as verified.
					CompoundTag priorSnapshot = prior.get(chunkKey(x, z));
					if (priorSnapshot != null) {
						String savedChunk = priorSnapshot.getStringOr("OriginalChunk", "");
						CompoundTag oldLevel = priorLevels.get(savedChunk);
						if (oldLevel == null) {
							byte[] originalBytes = Files.readAllBytes(
									chunks.resolve(savedChunk + ".bin"));
							InputStream originalStream = priorSnapshot.getByteOr(
									"OriginalCompression", (byte) 0) == 1
									? new GZIPInputStream(new ByteArrayInputStream(originalBytes))
									: new InflaterInputStream(new ByteArrayInputStream(originalBytes));
							try (DataInputStream originalInput = new DataInputStream(originalStream)) {
								oldLevel = comparisonPayload(NbtIo.read(originalInput,
										NbtAccounter.create(MAX_NBT)), entityRegion);
							}
							priorLevels.put(savedChunk, oldLevel);
						}
						long key = chunkKey(x, z);
						Boolean same = matchingChunks.get(key);
						if (same == null) {
							same = sameNbt(oldLevel, comparisonPayload(chunk, entityRegion));
							matchingChunks.put(key, same);
						}
						if (same) {
							versions.putInt("VerifiedChunkDataVersion",
									UpgradePreservation.chunkSourceVersion(
											priorSnapshot.getCompoundOrEmpty("SourceVersions")));
						}
					}
					snapshot.put("SourceVersions", versions);
					// Naming by content means an identical snapshot is simply reused, while
					// differing bytes under the same name abort.
					byte[] original = compressed(snapshot);
					String filename = digest(original) + ".nbt";
					Path destination = snapshotPath(filename);
					if (Files.exists(destination)) {
						if (!java.util.Arrays.equals(original, Files.readAllBytes(destination))) {
							throw new IOException("Recovery snapshot collision");
						}
					} else {
						atomic(destination, original, false);
					}
					// These fields abort only after the snapshot and chunk are saved, so the
					// on-disk original stays recoverable.
					if (entity.contains("LootableBodiesUpgradePayload")
							|| entity.contains("LootableBodiesInventorySource")) {
						throw new IOException("Unexpected intermediate corpse migration data on disk; original chunk has been preserved");
					}
					preserved.add(StringTag.valueOf(filename));
				}
			}
		} catch (RuntimeException damaged) {
			throw new IOException("Cannot safely preserve " + relative, damaged);
		}
		return regionRecord(relative, hash, preserved);
	}

	private static CompoundTag regionRecord(String relative, String hash, ListTag preserved) {
		CompoundTag record = new CompoundTag();
		record.putString("Path", relative);
		record.putString("Digest", hash);
		record.put("Snapshots", preserved);
		return record;
	}

	/**
	 * A terrain chunk whose payload is a different tag is compared through that payload; otherwise
	 * a copy without DataVersion is used, so a version bump alone does not count as a change.
	 */
	private static CompoundTag comparisonPayload(CompoundTag chunk, boolean entityRegion) {
		if (!entityRegion) {
			CompoundTag payload = TerrainChunkData.payload(chunk);
			if (payload != chunk) {
				return payload;
			}
		}
		CompoundTag payload = chunk.copy();
		payload.remove("DataVersion");
		return payload;
	}

	/**
	 * Copies DataVersion and Version from Data, plus the first FML tag found in the order root
	 * FML, Data FML, root fml, Data fml.
	 */
	private CompoundTag readWorldVersions() throws IOException {
		CompoundTag context = new CompoundTag();
		if (Files.isRegularFile(this.levelHeader)) {
			CompoundTag root = readCompressed(this.levelHeader);
			CompoundTag data = root.getCompoundOrEmpty("Data");
			if (data.contains("DataVersion")) {
				context.put("WorldDataVersion", data.get("DataVersion").copy());
			}
			if (data.contains("Version")) {
				context.put("WorldVersion", data.get("Version").copy());
			}
			if (root.contains("FML")) {
				context.put("WorldFML", root.get("FML").copy());
			} else if (data.contains("FML")) {
				context.put("WorldFML", data.get("FML").copy());
			} else if (root.contains("fml")) {
				context.put("WorldFML", root.get("fml").copy());
			} else if (data.contains("fml")) {
				context.put("WorldFML", data.get("fml").copy());
			}
		}
		return context;
	}

	/**
	 * E.g. a chunk with DataVersion 1343, no marker, a non-legacy id and a lootablebodies version
	 * ending .111021 gives family 922; since 922 < 1125 and 1343 > 922, DataVersion becomes 922
	 * with Inferred set.
	 */
	private static CompoundTag sourceVersions(CompoundTag chunk, CompoundTag world, CompoundTag entity) {
		CompoundTag context = world.copy();
		if (chunk.contains("DataVersion")) {
			context.put("ChunkDataVersion", chunk.get("DataVersion").copy());
		}
		if (chunk.contains("ForgeDataVersion")) {
			context.put("ForgeDataVersion", chunk.get("ForgeDataVersion").copy());
		}
		// Out-of-range chunk versions, including -1 for a missing one, fall back to the world's
		// DataVersion.
		int version = NativeNbt.hasType(chunk, "DataVersion", Tag.TAG_INT)
				? chunk.getIntOr("DataVersion", 0) : -1;
		if (version < 512 || version > UpgradePreservation.MINECRAFT_VERSION) {
			version = NativeNbt.hasType(world, "WorldDataVersion", Tag.TAG_INT)
					? world.getIntOr("WorldDataVersion", 0) : -1;
		}
		// The legacy dotted id forces 512, overriding any marker, and sets Inferred only when that
		// changes the estimate.
		boolean legacy = entity.getStringOr("id", "").equals("lootablebodies.Corpse");
		int marker = NativeNbt.hasType(entity, "LootableBodiesDataVersion", Tag.TAG_INT)
				? entity.getIntOr("LootableBodiesDataVersion", 0) : 0;
		if (marker == 1) {
			version = 922;
		} else if (marker == 2) {
			version = 1343;
		} else if (marker == 3) {
			version = 1631;
		} else if (marker == 4) {
			version = 1976;
		} else if (marker == 5) {
			version = 2230;
		} else if (marker == 6) {
			version = 2586;
		} else if (marker == 7) {
			version = 2730;
		} else if (marker == 8) {
			version = 2975;
		} else if (marker == 9) {
			version = 3337;
		} else if (marker == 10) {
			version = 3465;
		} else if (marker == 11) {
			version = 3839;
		} else if (marker == 12) {
			version = 3955;
		} else if (marker == 13) {
			version = 4671;
		} else if (marker == 14) {
			version = 4790;
		} else if (marker == 15) {
			version = 4903;
		}
		if (legacy) {
			if (version != 512) {
				context.putBoolean("Inferred", true);
			}
			version = 512;
		}
		// The writer version is recorded only for legacy corpses or markers from 1 to
		// DATA_VERSION.
		if (legacy || (marker >= 1 && marker <= UpgradePreservation.DATA_VERSION)) {
			context.putInt("CorpseWriterDataVersion", version);
		}
		int family = -1;
		// family stays -1 unless a lootablebodies entry has a recognised version; if several
		// entries exist, the last one wins.
		ListTag mods = UpgradePreservation.modList(world.getCompoundOrEmpty("WorldFML"));
		for (int i = 0; i < mods.size(); i++) {
			CompoundTag mod = mods.getCompoundOrEmpty(i);
			if (mod.getStringOr("ModId", "").equals("lootablebodies")) {
				String release = mod.getStringOr("ModVersion", "");
				if (release.endsWith(".2602001")) {
					family = 4903;
				} else if (release.endsWith(".2601021")) {
					family = 4790;
				} else if (release.endsWith(".121111")) {
					family = 4671;
				} else if (release.endsWith(".121011")) {
					family = 3955;
				} else if (release.endsWith(".120061")) {
					family = 3839;
				} else if (release.endsWith(".120011")) {
					family = 3465;
				} else if (release.endsWith(".119041")) {
					family = 3337;
				} else if (release.endsWith(".118021")) {
					family = 2975;
				} else if (release.endsWith(".117011")) {
					family = 2730;
				} else if (release.endsWith(".116051")) {
					family = 2586;
				} else if (release.endsWith(".115021")) {
					family = 2230;
				} else if (release.endsWith(".114041")) {
					family = 1976;
				} else if (release.endsWith(".113021")) {
					family = 1631;
				} else if (release.endsWith(".112021")) {
					family = 1139;
				} else if (release.equals("2.4.0")) {
					// 2.4.0 only counts as a 1.12.2 writer when the world header confirms it
					family = hasOriginal1122Writer(world, mods) ? 1343 : 1139;
				} else if (release.endsWith(".111021") || release.equals("2.3.0")) {
					family = 922;
				} else if (release.endsWith(".110021") || release.equals("2.2.0")) {
					family = 512;
				}
			}
		}
		// When the chunk, world and marker give nothing in range, the mod-list family is used and
		// marked Inferred.
		if (version < 512 || version > UpgradePreservation.MINECRAFT_VERSION) {
			version = family;
			context.putBoolean("Inferred", true);
		} else if (marker == 0 && !legacy && family >= 512) {
			// Without a marker, the family overrides a chunk version that is later than a family
			// below 1125, or one at or above 1451 when the family is below 1451.
			if ((family < 1125 && version > family) || (family < 1451 && version >= 1451)) {
				version = family;
				context.putBoolean("Inferred", true);
			}
		}
		// If still out of range, e.g. family -1, the corpse is flagged Ambiguous with its
		// candidate versions and 922 is assumed; scanRegion never uses such snapshots as prior
		// references.
		if (version < 512 || version > UpgradePreservation.MINECRAFT_VERSION) {
			context.putBoolean("Ambiguous", true);
			context.putIntArray("CandidateDataVersions",
					new int[] { 922, 1343, 1631, 1976, 2230, 2586 });
			version = 922;
		}
		context.putInt("DataVersion", version);
		return context;
	}

	/**
	 * x fills the high 32 bits and z is masked to avoid sign extension, so x = 1, z = -1 gives
	 * 0x00000001FFFFFFFF.
	 */
	private static long chunkKey(int x, int z) {
		return ((long) x << 32) | (z & 0xffffffffL);
	}

	/**
	 * Floating values are compared by raw bits, so matching NaNs are equal while 0.0 and -0.0
	 * differ; compounds need equal key sets and lists the same order.
	 */
	private static boolean sameNbt(Tag a, Tag b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.getId() != b.getId()) {
			return false;
		}
		if (a instanceof DoubleTag) {
			return Double.doubleToRawLongBits(((DoubleTag) a).doubleValue())
					== Double.doubleToRawLongBits(((DoubleTag) b).doubleValue());
		}
		if (a instanceof FloatTag) {
			return Float.floatToRawIntBits(((FloatTag) a).floatValue())
					== Float.floatToRawIntBits(((FloatTag) b).floatValue());
		}
		if (a instanceof CompoundTag compound) {
			CompoundTag otherCompound = (CompoundTag) b;
			if (!compound.keySet().equals(otherCompound.keySet())) {
				return false;
			}
			for (String key : compound.keySet()) {
				if (!sameNbt(compound.get(key), otherCompound.get(key))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof ListTag list) {
			ListTag otherList = (ListTag) b;
			if (list.size() != otherList.size()) {
				return false;
			}
			for (int i = 0; i < list.size(); i++) {
				if (!sameNbt(list.get(i), otherList.get(i))) {
					return false;
				}
			}
			return true;
		}
		return a.equals(b);
	}

	/**
	 * Only 64 lowercase hex characters plus .nbt are accepted, so an index entry can never point
	 * outside the snapshots folder.
	 */
	private Path snapshotPath(String filename) throws IOException {
		if (!filename.matches("[a-f0-9]{64}\\.nbt")) {
			throw new IOException("Invalid recovery snapshot filename");
		}
		return this.snapshots.resolve(filename);
	}

	/**
	 * The file name must equal the SHA-256 of the file's bytes; the referenced chunk file must
	 * also match its own name and the corpse must have a valid UUID.
	 */
	private CompoundTag readSnapshot(Path path) throws IOException {
		if (!path.getFileName().toString().equals(digest(Files.readAllBytes(path)) + ".nbt")) {
			throw new IOException("Corpse recovery checksum mismatch");
		}
		CompoundTag nbt = readCompressed(path);
		if (!NativeNbt.hasType(nbt, "Format", Tag.TAG_INT) || nbt.getIntOr("Format", 0) != FORMAT
				|| !NativeNbt.hasType(nbt, "Entity", Tag.TAG_COMPOUND)
				|| !NativeNbt.hasType(nbt, "SourceVersions", Tag.TAG_COMPOUND)
				|| !NativeNbt.hasType(nbt, "ChunkX", Tag.TAG_INT)
				|| !NativeNbt.hasType(nbt, "ChunkZ", Tag.TAG_INT)
				|| !NativeNbt.hasType(nbt, "Region", Tag.TAG_STRING)
				|| !NativeNbt.hasType(nbt, "RegionDigest", Tag.TAG_STRING)
				|| !NativeNbt.hasType(nbt, "Dimension", Tag.TAG_STRING)
				|| !NativeNbt.hasType(nbt, "OriginalChunk", Tag.TAG_STRING)
				|| !NativeNbt.hasType(nbt, "OriginalCompression", Tag.TAG_BYTE)
				|| !NativeNbt.hasType(nbt, "EntityIndex", Tag.TAG_INT)
				|| !corpse(nbt.getCompoundOrEmpty("Entity"))) {
			throw new IOException("Invalid original corpse snapshot");
		}
		String original = nbt.getStringOr("OriginalChunk", "");
		if (!original.matches("[a-f0-9]{64}")
				|| (nbt.getByteOr("OriginalCompression", (byte) 0) != 1
				&& nbt.getByteOr("OriginalCompression", (byte) 0) != 2)
				|| nbt.getIntOr("EntityIndex", 0) < 0 || !original.equals(fileDigest(
						this.chunks.resolve(original + ".bin")))) {
			throw new IOException("Original compressed chunk checksum mismatch");
		}
		uuid(nbt.getCompoundOrEmpty("Entity"));
		return nbt;
	}

	/**
	 * Turns CorpseIdentity's IllegalArgumentException into an IOException so that any invalid UUID
	 * stops the scan.
	 */
	private static UUID uuid(CompoundTag entity) throws IOException {
		try {
			return CorpseIdentity.read(entity);
		} catch (IllegalArgumentException invalid) {
			throw new IOException(
					"Corpse UUID is missing, conflicting or malformed; original region has not been changed",
					invalid);
		}
	}

	private static boolean compoundList(Tag value) {
		return NativeNbt.isListOf(value, Tag.TAG_COMPOUND);
	}

	/**
	 * Runtime failures from malformed NBT or gzip data become IOExceptions that name the file.
	 */
	private static CompoundTag readCompressed(Path path) throws IOException {
		try (InputStream file = Files.newInputStream(path);
				DataInputStream input = new DataInputStream(new GZIPInputStream(file))) {
			return NbtIo.read(input, NbtAccounter.create(MAX_NBT));
		} catch (RuntimeException damaged) {
			throw new IOException("Unreadable preservation data: " + path.getFileName(), damaged);
		}
	}

	private static byte[] compressed(CompoundTag nbt) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
			NbtIo.write(nbt, out);
		}
		return bytes.toByteArray();
	}

	/**
	 * Returns SHA-256 as 64 lowercase hex characters, the form every name and digest check here
	 * expects.
	 */
	private static String digest(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
				hex.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Streams the file in 64 KiB blocks and yields the same hex form as digest.
	 */
	private static String fileDigest(Path file) throws IOException {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			try (InputStream input = Files.newInputStream(file)) {
				byte[] buffer = new byte[65536];
				int count;
				while ((count = input.read(buffer)) != -1) {
					sha.update(buffer, 0, count);
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : sha.digest()) {
				hex.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * The temporary file is created next to the destination so the atomic move stays within one
	 * directory, and its contents are forced to disk first. Only the index is written with
	 * replace. A failed write or move deletes the temporary file.
	 */
	private static void atomic(Path destination, byte[] bytes, boolean replace) throws IOException {
		Path temporary = Files.createTempFile(destination.getParent(), ".pending-", ".nbt");
		try {
			try (java.io.FileOutputStream output = new java.io.FileOutputStream(temporary.toFile())) {
				output.write(bytes);
				output.getChannel().force(true);
			}
			if (replace) {
				Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			} else {
				// Without REPLACE_EXISTING the move fails if the destination appeared meanwhile;
				// callers check existence before calling.
				Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
			}
		} catch (IOException | RuntimeException failed) {
			Files.deleteIfExists(temporary);
			throw failed;
		}
	}

	/**
	 * Requires WorldVersion Id 1343, Name 1.12.2 and a Snapshot byte that is false, then exactly
	 * one minecraft mod entry whose version is 1.12.2; a second minecraft entry returns false.
	 */
	private static boolean hasOriginal1122Writer(CompoundTag world, ListTag mods) {
		CompoundTag saved = world.getCompoundOrEmpty("WorldVersion");
		if (!NativeNbt.hasType(saved, "Id", Tag.TAG_INT) || saved.getIntOr("Id", 0) != 1343
				|| !saved.getStringOr("Name", "").equals("1.12.2")
				|| !NativeNbt.hasType(saved, "Snapshot", Tag.TAG_BYTE)
				|| saved.getBooleanOr("Snapshot", false)) {
			return false;
		}
		String minecraft = null;
		for (int i = 0; i < mods.size(); i++) {
			CompoundTag mod = mods.getCompoundOrEmpty(i);
			if (mod.getStringOr("ModId", "").equals("minecraft")) {
				if (minecraft != null) {
					return false;
				}
				minecraft = mod.getStringOr("ModVersion", "");
			}
		}
		return "1.12.2".equals(minecraft);
	}
}
