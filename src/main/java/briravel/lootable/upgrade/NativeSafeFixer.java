/*
 * Converts saved game data through a wrapped DataFixer while keeping corpse entities, and spawn
 * eggs that hold corpses, away from the delegate's conversion. update() works out a provable
 * source version, and convert() rewrites each corpse into the current format and swaps it for an
 * armor-stand placeholder (or an egg for a token-marked corpse egg). The delegate then runs, and
 * restore() puts the staged corpses back by token. Delegate runs are split at fixed versions (705,
 * 1458, 1493, 2202) so that identifiers, nameable inventories, flagged structure data and
 * 1024-entry biome arrays are handled outside the main pass. A Tokens instance lives for one
 * convert call, and any token that is not restored exactly once aborts the conversion.
 */
package briravel.lootable.upgrade;

import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.schemas.Schema;
import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.LenientJsonParser;
import net.minecraft.util.datafix.fixes.References;

/**
 * DataFixer wrapper that keeps Lootable Bodies corpses out of vanilla conversion: corpses are staged into
 * the current format and replaced by placeholder tokens, vanilla converts the rest, and the staged corpses
 * are restored afterwards.
 */
final class NativeSafeFixer implements DataFixer {
/** Thrown when a chunk conversion fails, so that the failure is not swallowed as an ordinary exception. */
private static final class UnsafeChunkUpgrade extends Error {
private static final long serialVersionUID = 1L;
UnsafeChunkUpgrade(final Throwable cause) {
super("Lootable Bodies stopped an unsafe chunk conversion. Keep the original world and upgrade journal.", cause);
}}

/** A corpse payload held aside during conversion; {@code egg} marks a spawn-egg entity payload. */
private static final class Protected {final CompoundTag data;final boolean egg;
Protected(final CompoundTag data,final boolean egg){this.data=data;this.egg=egg;}}

/**
 * Per-conversion registry of staged payloads. key is a field name with a random UUID suffix, so a
 * placeholder is only recognised by the Tokens instance that wrote it. values maps each token
 * string to its payload, and restored counts how many times restore() consumed each token.
 */
private static final class Tokens {
final String key = "LootableBodiesMigration_" + UUID.randomUUID().toString().replace("-", "");
final Map<String,Protected> values = new HashMap<>();
final Map<String,Integer> restored = new HashMap<>();
String put(final CompoundTag data,final boolean egg){
	// Tokens are the decimal entry count so far (0, 1, 2, ...), and values only grows, so a token
	// is never reused within one instance.
	final var value = Integer.toString(this.values.size());
	this.values.put(value,new Protected(data,egg));return value;
}}

/**
 * Scans the compounds in Level.Sections and returns true as soon as one of them has key with the
 * given tag type.
 */
private static boolean sections(final CompoundTag chunk,final String key,final int type){
final var sections=NativeNbt.typedList(chunk.getCompoundOrEmpty("Level"),"Sections",Tag.TAG_COMPOUND);
for(var i=0;i<sections.size();i++) if(NativeNbt.hasType(sections.getCompoundOrEmpty(i),key,type)) return true;
return false;
}

/**
 * A version passes when it lies between 512 and the running game version. It must also be below
 * 1451 for chunks with Blocks byte-array sections, and at least 1451 for chunks with Palette
 * sections. For example, 1343 passes for a Blocks chunk but fails for a Palette chunk, and 1631
 * does the reverse.
 */
private static boolean compatible(final int value,final boolean legacy,final boolean palette){
return value >= 512 && value <= UpgradePreservation.MINECRAFT_VERSION
        && (!legacy || value < 1451)
        && (!palette || value >= 1451);
}

/**
 * Picks the version the delegate starts from. The stored DataVersion (or input when it is absent)
 * can be replaced by one agreed source version from the journal originals of this chunk's corpses,
 * or else by a lower compatible world version. Failing both, a per-layout fallback applies.
 */
private static int chunkVersion(final CompoundTag chunk,final int input){
	// When payload() returns the chunk itself, flattenedVersion alone decides, and the journal and
	// section logic below is skipped.
	if(TerrainChunkData.payload(chunk)==chunk) return TerrainChunkData.flattenedVersion(chunk);
final boolean legacy=sections(chunk,"Blocks",Tag.TAG_BYTE_ARRAY);
final boolean palette=sections(chunk,"Palette",Tag.TAG_LIST);
// A chunk with both section kinds could never satisfy compatible(), because it would need a
// version both below and at least 1451.
if(legacy&&palette) throw new IllegalStateException("Mixed old and flattened sections cannot be converted safely");
var version=NativeNbt.hasType(chunk,"DataVersion",Tag.TAG_INT)?chunk.getIntOr("DataVersion",0):input;
final var journal = UpgradePreservation.journal();
int preserved=-1;final var level=chunk.getCompoundOrEmpty("Level");
// Each corpse that the journal knows at this chunk's xPos/zPos offers its recorded source chunk
// version. Ambiguous or incompatible ones are skipped, and two different usable versions abort.
for(final var located:UpgradeJournal.corpses(NativeNbt.typedList(level,"Entities",Tag.TAG_COMPOUND))){
try{final var original=journal==null||!CorpseIdentity.present(located.entity)?null:
	journal.originalFor(CorpseIdentity.read(located.entity),level.getIntOr("xPos",0),level.getIntOr("zPos",0));
if(original==null)continue;final var context=original.getCompoundOrEmpty("SourceVersions");
final int candidate=UpgradePreservation.chunkSourceVersion(context);
if(context.getBooleanOr("Ambiguous",false)||!compatible(candidate,legacy,palette))continue;
if(preserved>=0&&preserved!=candidate)throw new IllegalStateException("Conflicting preserved chunk versions");
preserved=candidate;
}catch(final java.io.IOException exception){throw new IllegalStateException("Chunk source context could not be verified",exception);}}
if(preserved>=0)version=preserved;
else if(journal!=null){final var world=journal.worldVersions();int candidate=UpgradePreservation.chunkSourceVersion(world);
if(!compatible(candidate,legacy,palette))candidate=world.getIntOr("WorldDataVersion",0);
if(!compatible(candidate,legacy,palette)&&NativeNbt.hasType(world.getCompoundOrEmpty("WorldVersion"),"Id",Tag.TAG_INT))
	candidate=world.getCompoundOrEmpty("WorldVersion").getIntOr("Id",0);
if(compatible(candidate,legacy,palette)&&(!compatible(version,legacy,palette)||candidate<version))
	version=candidate;}
// Last resort: palette chunks assume 1631, Blocks-array chunks refuse, and chunks with neither
// section kind fall back to the caller's input version.
if(!compatible(version,legacy,palette)){
	if(palette)version=1631;
	else if(legacy)throw new IllegalStateException("Stored legacy terrain has no safe source-version context; originals have been preserved");
	else version=input;
}
return version;
}

/**
 * Performs all real conversion steps in convert, nativeConvert and the identifier and inventory
 * bridges. shieldEntity instead converts passengers through this wrapper, so nested corpses stay
 * protected.
 */
final DataFixer delegate;
/** Applied to chunks flagged with {@code hasLegacyStructureData} once they have been converted to 1493. */
private final UnaryOperator<CompoundTag> structures;
/**
 * Journal used by entityChunkVersion and sourceContext; when it is null they read
 * UpgradePreservation.journal(). chunkVersion is static and always reads the global journal.
 */
private final UpgradeJournal preserved;

/**
 * Leaves the journal unset, so every journal lookup goes through UpgradePreservation.journal().
 */
NativeSafeFixer(final DataFixer delegate,final UnaryOperator<CompoundTag> structures){this(delegate,structures,null);}

NativeSafeFixer(final DataFixer delegate,final UnaryOperator<CompoundTag> structures,final UpgradeJournal preserved){
	this.delegate=delegate; this.structures=structures; this.preserved=preserved;
}

/**
 * Schemas come straight from the delegate, so schema lookups see no protection at all.
 */
@Override public Schema getSchema(final int version){return this.delegate.getSchema(version);}

@Override
public <T> Dynamic<T> update(final DSL.TypeReference type,final Dynamic<T> input,final int version,final int newVersion){
// Values that are not a CompoundTag skip version proving, corpse staging and token checks
// entirely.
if(!(input.getValue() instanceof CompoundTag))return this.delegate.update(type,input,version,newVersion);
final var source=(CompoundTag)input.getValue();
final var typeName=type.typeName();
// Chunks and entity chunks get a version proven from their contents, which may differ from the
// caller's version. All other types keep the caller's version.
try{final int fromChunk=typeName.equals("chunk")?chunkVersion(source,version)
			:typeName.equals("entity_chunk")?entityChunkVersion(source):version;
final CompoundTag result;
// Old chunks stop at 1493 so that flagged legacy structure data can be handled before conversion continues.
if(typeName.equals("chunk")&&fromChunk<1493&&newVersion>1493){
// Each leg is a full convert() call on a fresh copy, so corpses are staged, converted and restored
// separately in both legs.
final var flat=convert(type,source,fromChunk,1493);
final var prepared=flat.getCompoundOrEmpty("Level").getBooleanOr("hasLegacyStructureData",false)&&this.structures!=null
		?this.structures.apply(flat):flat;
result=convert(type,prepared,1493,newVersion);
}else result=convert(type,source,fromChunk,newVersion);
return new Dynamic(input.getOps(),result);}
catch(final RuntimeException failure){
	// Only chunk failures are escalated to the Error subclass; other types rethrow the original
	// RuntimeException unchanged.
	if(typeName.equals("chunk"))throw new UnsafeChunkUpgrade(failure);
	throw failure;
}
}

/**
 * Works on a copy of source, in this order: set aside current-shape settings and 1024-entry
 * biomes, swap corpses for placeholders, turn corpse eggs into tokens, and run nativeConvert. It
 * then restores the tokens, checks that each came back once, and writes chunk DataVersion and
 * corpse position data.
 */
private CompoundTag convert(final DSL.TypeReference type,final CompoundTag source,final int from,final int to){
var working=source.copy();final var tokens=new Tokens();final var typeName=type.typeName();
// World generation settings already in the current shape only run the fixers from 2586 on.
if(typeName.equals("world_gen_settings")&&currentWorldSettings(working))
	return updateCurrentWorldSettings(working,from,to);
// For level data, a WorldGenSettings that is already in the current shape is removed before the
// delegate runs. It is converted on its own from 2586 onward, then reinserted under
// world_gen_settings when to is at least 4771, otherwise under WorldGenSettings.
final var currentSettings=typeName.equals("level")&&NativeNbt.hasType(working,"WorldGenSettings",Tag.TAG_COMPOUND)&&currentWorldSettings(working.getCompoundOrEmpty("WorldGenSettings"))
		?working.get("WorldGenSettings").copy():null;
if(currentSettings!=null)working.remove("WorldGenSettings");
Tag protectedBiomes=null;
if(typeName.equals("chunk")){
final var chunkLevel=TerrainChunkData.payload(working);
// A 1024-entry biome array is held aside and put back after vanilla's conversion.
if(from<2202&&to>=2202&&NativeNbt.hasType(chunkLevel,"Biomes",Tag.TAG_INT_ARRAY)
        && chunkLevel.getIntArray("Biomes").orElseGet(() -> new int[0]).length == 1024){
	protectedBiomes=chunkLevel.get("Biomes").copy();
	chunkLevel.remove("Biomes");
}
// Chunks older than 1493 that hold content are marked as populated.
if(from<1493&&(nonempty(chunkLevel,"Sections")||nonempty(chunkLevel,"Entities")
        || nonempty(chunkLevel,"TileEntities"))){
	chunkLevel.putBoolean("TerrainPopulated",true);
	chunkLevel.putBoolean("LightPopulated",true);
}
// Chunk corpses are shielded as saved corpses, so each one needs a journal original, or
// sourceContext throws.
shieldList(NativeNbt.typedList(chunkLevel,TerrainChunkData.entityKey(working),Tag.TAG_COMPOUND),from,tokens,
	chunkLevel.getIntOr("xPos",0),chunkLevel.getIntOr("zPos",0),true);
}
else if(typeName.equals("entity_chunk")){
// entityChunkVersion, which update() runs before this, has already required Position to be an int
// array of exactly two values.
final var position=working.getIntArray("Position").orElseGet(() -> new int[0]);
shieldList(NativeNbt.typedList(working,"Entities",Tag.TAG_COMPOUND),from,tokens,position[0],position[1],true);
}else if(typeName.equals("entity")||typeName.equals("entity_tree"))
	working=shieldEntity(working,from,tokens,0,0,false);
else if(typeName.equals("player")){
// Only the root vehicle's entity and the two shoulder entities are shielded, as unsaved corpses
// with coordinates 0,0 and no journal requirement.
final var root=working.getCompoundOrEmpty("RootVehicle");
if(NativeNbt.hasType(root,"Entity",Tag.TAG_COMPOUND))root.put("Entity",shieldEntity(root.getCompoundOrEmpty("Entity"),from,tokens,0,0,false));
for(final var key:new String[]{"ShoulderEntityLeft","ShoulderEntityRight"})
	if(NativeNbt.hasType(working,key,Tag.TAG_COMPOUND))working.put(key,shieldEntity(working.getCompoundOrEmpty(key),from,tokens,0,0,false));
}
// prepareEggs walks the whole tag for every type. Name bridging is only requested when the
// conversion starts at 1458 or later, starts below 4290 and ends at 4290 or later. For example,
// 1976 to 4400 bridges names, but 1343 to 4400 does not.
prepareEggs(working,from,tokens,from>=1458&&from<4290&&to>=4290);
CompoundTag converted;
// When biomes were held and the target is 2832 or more, the delegate first stops at 2202, the
// biomes go back into Level, and the rest runs with them present. For lower targets the biomes
// stay out and are reattached after restore.
if(protectedBiomes!=null&&to>=2832){
	converted=nativeConvert(type,working,from,2202);
	if(!NativeNbt.hasType(converted,"Level",Tag.TAG_COMPOUND))
		throw new IllegalStateException("Native biome prefix lost the legacy Level payload");
	converted.getCompoundOrEmpty("Level").put("Biomes",protectedBiomes);
	protectedBiomes=null;
	converted=nativeConvert(type,converted,2202,to);
}else converted=nativeConvert(type,working,from,to);
// restore swaps every placeholder for its staged corpse and refills corpse eggs, counting each
// token it consumes.
final var restored=(CompoundTag)restore(converted,tokens);
if(protectedBiomes!=null){
	if(!NativeNbt.hasType(restored,"Level",Tag.TAG_COMPOUND))
		throw new IllegalStateException("Protected legacy biomes require staged native height conversion");
	restored.getCompoundOrEmpty("Level").put("Biomes",protectedBiomes);
}
if(currentSettings!=null)restored.put(to>=4771?"world_gen_settings":"WorldGenSettings",
	updateCurrentWorldSettings((CompoundTag)currentSettings,from,to));
// Every protected corpse must have been restored exactly once.
for(final var value:tokens.values.keySet())if(!Integer.valueOf(1).equals(tokens.restored.get(value)))
	throw new IllegalStateException("Native conversion lost or duplicated protected Lootable Bodies data");
if(typeName.equals("chunk")){
// Taking the larger of from and to means that a target below the proven source never lowers the
// recorded version.
restored.putInt("DataVersion",Math.max(from,to));
final var restoredLevel=TerrainChunkData.payload(restored);
final var liveEntities=NativeNbt.typedList(restoredLevel,TerrainChunkData.entityKey(restored),Tag.TAG_COMPOUND);
// SavedCorpsePosition.prepare needs the chunk's xPos/zPos, so a chunk holding corpses without both
// int fields is refused rather than passed on.
if(!UpgradeJournal.corpses(liveEntities).isEmpty()){
	if(!NativeNbt.hasType(restoredLevel,"xPos",Tag.TAG_INT)||!NativeNbt.hasType(restoredLevel,"zPos",Tag.TAG_INT))
		throw new IllegalStateException("Saved terrain has no containing coordinates for corpse recovery");
	SavedCorpsePosition.prepare(liveEntities,restoredLevel.getIntOr("xPos",0),restoredLevel.getIntOr("zPos",0));
}
}else if(typeName.equals("entity_chunk")){
	final var position = restored.getIntArray("Position").orElseGet(() -> new int[0]);
	SavedCorpsePosition.prepare(
		NativeNbt.typedList(restored, "Entities", Tag.TAG_COMPOUND), position[0], position[1]);
}
if(typeName.equals("chunk")||typeName.equals("entity_chunk"))restored.putInt("DataVersion",Math.max(from,to));
return restored;
}

/**
 * Runs the delegate in up to three forward legs. A conversion from below 704 to 705 or later stops
 * at 703 for the identifier bridge and resumes at 705. Chunks with nameable inventories cross 1458
 * via crossBlockEntityNameBoundary. The remaining leg only runs while from is still below to.
 */
private CompoundTag nativeConvert(final DSL.TypeReference type,CompoundTag converted,int from,int to){
// Identifiers are renamed through vanilla's 703 -> 705 fixers in one pass before the rest of the conversion.
if(from<704&&to>=705){
converted=NativeNbt.update(this.delegate,type,converted,from,703);bridgeIdentifiers(converted,type.typeName());
// Resuming at 705 means the delegate never runs 704 over the whole tree; bridgeIdentifiers covers
// that step object by object.
from=705;
}
// Inventories of nameable block entities are converted to 1458 on their own, detached from the chunk.
if(type==References.CHUNK&&from<1458&&to>=1458
        && legacyNamedInventoryPresent(converted)) {
// The detached leg starts no earlier than 1456. From 1300 the chunk first goes to 1456 as a whole,
// while from 1457 the detached leg starts directly at 1457.
var beforeNames=Math.max(from,1456);
if(from<beforeNames)converted=NativeNbt.update(this.delegate,type,converted,from,beforeNames);
converted=crossBlockEntityNameBoundary(converted,beforeNames);
from=1458;
}
return from<to?NativeNbt.update(this.delegate,type,converted,from,to):converted;
}

/**
 * Block entity ids whose Items lists are detached and converted as standalone item stacks when a
 * chunk crosses 1458.
 */
private static final Set<String> LEGACY_NAMEABLE_INVENTORIES = Set.of(
        "minecraft:brewing_stand", "minecraft:chest", "minecraft:trapped_chest",
        "minecraft:dispenser", "minecraft:dropper", "minecraft:furnace",
        "minecraft:hopper", "minecraft:shulker_box");

private static boolean legacyNamedInventoryPresent(final CompoundTag chunk) {
    return NativeNbt.typedList(chunk.getCompoundOrEmpty("Level"), "TileEntities", Tag.TAG_COMPOUND).stream()
            .map(CompoundTag.class::cast).anyMatch(NativeSafeFixer::hasLegacyNamedInventory);
}

/**
 * Only a listed id with at least one compound in Items qualifies, so empty inventories stay in the
 * chunk.
 */
private static boolean hasLegacyNamedInventory(final CompoundTag block) {
    return LEGACY_NAMEABLE_INVENTORIES.contains(block.getStringOr("id", ""))
            && !NativeNbt.typedList(block, "Items", Tag.TAG_COMPOUND).isEmpty();
}

/**
 * Each qualifying block entity has its stacks converted one by one to 1458, which must keep id,
 * Slot and Count, and then has Items removed. The chunk is converted without them. Block entities
 * are matched back by list index, checked against their pre-conversion id and x/y/z, and given
 * their converted stacks. The delegate must therefore keep the list length and position of each
 * block entity.
 */
private CompoundTag crossBlockEntityNameBoundary(final CompoundTag start, final int from) {
    final var blocks = NativeNbt.typedList(start.getCompoundOrEmpty("Level"), "TileEntities", Tag.TAG_COMPOUND);
    final var inventories = new LinkedHashMap<Integer, ListTag>();
    final var identities = new HashMap<Integer, CompoundTag>();
    for (var index = 0; index < blocks.size(); index++) {
        final var block = blocks.getCompoundOrEmpty(index);
        if (!hasLegacyNamedInventory(block)) continue;
        final var protectedItems = new ListTag();
        for (final var value : NativeNbt.typedList(block, "Items", Tag.TAG_COMPOUND)) {
            final var original = (CompoundTag) value;
            final var converted = NativeNbt.update(this.delegate,
                    References.ITEM_STACK, original.copy(), from, 1458);
            // A converted stack must keep its id, slot and count.
            if (!NativeNbt.hasType(converted, "id", Tag.TAG_STRING)
                    || !Objects.equals(original.get("Slot"), converted.get("Slot"))
                    || !Objects.equals(original.get("Count"), converted.get("Count")))
                throw new IllegalStateException("Native legacy block inventory name conversion changed a stack");
            protectedItems.add(converted);
        }
        block.remove("Items");
        inventories.put(index, protectedItems);
        // The copy is taken after Items is removed, so the baseline holds only the remaining
        // fields.
        identities.put(index, block.copy());
    }
    // start itself, already stripped of the detached Items, is what the delegate converts.
    final var converted = NativeNbt.update(this.delegate, References.CHUNK,
            start, from, 1458);
    final var convertedBlocks = NativeNbt.typedList(converted.getCompoundOrEmpty("Level"), "TileEntities", Tag.TAG_COMPOUND);
    if (convertedBlocks.size() != blocks.size())
        throw new IllegalStateException("Native name conversion changed block entities");
    for (final var inventory : inventories.entrySet()) {
        final var block = convertedBlocks.getCompoundOrEmpty(inventory.getKey());
        final var original = identities.get(inventory.getKey());
        for (final var key : List.of("id", "x", "y", "z"))
            if (!Objects.equals(block.get(key), original.get(key)))
                throw new IllegalStateException("Native name conversion changed block entity identity");
        // A converted block that has Items again would have its contents overwritten by the
        // detached list, so the conversion stops instead.
        if (block.contains("Items")) throw new IllegalStateException("Native name conversion replaced a detached inventory");
        block.put("Items", inventory.getValue());
    }
    return converted;
}

/** True for settings with a seed and a non-empty dimension map whose every entry has a type and a typed generator. */
private static boolean currentWorldSettings(final CompoundTag settings){
	if(!NativeNbt.hasType(settings,"seed",Tag.TAG_LONG)||!NativeNbt.hasType(settings,"dimensions",Tag.TAG_COMPOUND))return false;
	final var dimensions=settings.getCompoundOrEmpty("dimensions");
	if(dimensions.isEmpty())return false;
	for(final var key:dimensions.keySet()){
		if(!NativeNbt.hasType(dimensions,key,Tag.TAG_COMPOUND))return false;
		final var stem=dimensions.getCompoundOrEmpty(key);
		if(!(NativeNbt.hasType(stem,"type",Tag.TAG_STRING)||NativeNbt.hasType(stem,"type",Tag.TAG_COMPOUND))
				||!NativeNbt.hasType(stem,"generator",Tag.TAG_COMPOUND)
				||!NativeNbt.hasType(stem.getCompoundOrEmpty("generator"),"type",Tag.TAG_STRING))return false;
	}
	return true;
}

/**
 * Settings never go through conversion steps below 2586. For example, from 1900 to 3000 runs 2586
 * to 3000. A target at or below the effective start returns the given tag itself, not a copy.
 */
private CompoundTag updateCurrentWorldSettings(final CompoundTag settings,final int from,final int to){
	final int effectiveFrom=Math.max(from,2586);
	return effectiveFrom<to?NativeNbt.update(this.delegate,
			References.WORLD_GEN_SETTINGS,settings.copy(),effectiveFrom,to):settings;
}

/**
 * Starts from DataVersion (or -1 when absent) and refuses a version newer than the game. A
 * current-format corpse raises the version to the game version, and journal originals raise it to
 * the largest in-range source version. A result below 512 refuses. For example, no DataVersion and
 * in-range journal sources 1343 and 1976 give 1976.
 */
private int entityChunkVersion(final CompoundTag chunk){
	final var position=chunk.getIntArray("Position").orElseGet(() -> new int[0]);final var entities=chunk.get("Entities");
	if(!NativeNbt.hasType(chunk,"Position",Tag.TAG_INT_ARRAY)||position.length!=2||!NativeNbt.isListOf(entities,Tag.TAG_COMPOUND))
		throw new IllegalStateException("Malformed saved entity chunk; refusing unsafe construction");
	var version=NativeNbt.hasType(chunk,"DataVersion",Tag.TAG_INT)?chunk.getIntOr("DataVersion",0):-1;
if(version>UpgradePreservation.MINECRAFT_VERSION)throw new IllegalStateException("Saved entity chunk comes from a newer Minecraft version");
	final var journal = this.preserved != null ? this.preserved
			: UpgradePreservation.journal();
	// The cast is guarded by the isListOf check above.
	for(final var located:UpgradeJournal.corpses((ListTag)entities)){
		// A corpse already in the current format proves the current version.
		if(located.entity.getStringOr("id","").equals("lootablebodies:corpse")&&NativeNbt.hasType(located.entity,"LootableBodiesDataVersion",Tag.TAG_INT)
				&&located.entity.getIntOr("LootableBodiesDataVersion",0)==UpgradePreservation.DATA_VERSION){
			version=Math.max(version,UpgradePreservation.MINECRAFT_VERSION);continue;}
	if(journal==null||!CorpseIdentity.present(located.entity))continue;
	try{
		final var original=journal.originalFor(CorpseIdentity.read(located.entity),position[0],position[1]);
		if(original==null)continue;
		final int candidate=UpgradePreservation.chunkSourceVersion(original.getCompoundOrEmpty(
			"SourceVersions"));
		// Journal versions only ever raise the result; unlike chunkVersion, differing corpse
		// versions do not abort here.
		if(candidate>=512&&candidate<=UpgradePreservation.MINECRAFT_VERSION)version=Math.max(version,candidate);
	}catch(final java.io.IOException e){throw new IllegalStateException("Entity chunk source context could not be verified",e);}
	}
	if(version<512)throw new IllegalStateException("Cannot prove saved entity chunk source version");
	return version;
}

/** Renames identifiers in the given object and the nested objects of the listed kinds. */
private void bridgeIdentifiers(final CompoundTag root,final String rootType){
	switch(rootType){
	case "item_stack": {
		final var nested=root.getCompoundOrEmpty("tag");
		bridgeField(nested,"EntityTag","entity_tree");
		bridgeField(nested,"BlockEntityTag","block_entity");
		return;}
	case "block_entity":
		renameIdentifier(root,References.BLOCK_ENTITY);
		bridgeList(root,"Items","item_stack");
		bridgeField(root,"RecordItem","item_stack");
		bridgeSpawner(root);
		return;
	case "entity":
	case "entity_tree":
		renameIdentifier(root,References.ENTITY_TREE);
		bridgeList(root,"Passengers","entity_tree");bridgeField(root,"Riding","entity_tree");
		for(final var key:new String[]{"Equipment","ArmorItems","HandItems","Items","Inventory"})
			bridgeList(root,key,"item_stack");
		for(final var key:new String[]{"Item","FireworksItem","Potion","SaddleItem","ArmorItem","DecorItem"})
			bridgeField(root,key,"item_stack");
		bridgeField(root,"TileEntityData","block_entity");
		for(final var recipe:NativeNbt.typedList(root.getCompoundOrEmpty("Offers"),"Recipes",Tag.TAG_COMPOUND))
			for(final var key:new String[]{"buy","buyB","sell"}) bridgeField((CompoundTag)recipe,key,"item_stack");
		bridgeSpawner(root);
		return;
	case "structure":
		for(final var structure:NativeNbt.typedList(root,"entities",Tag.TAG_COMPOUND))
			bridgeField((CompoundTag)structure,"nbt","entity_tree");
		for(final var structure:NativeNbt.typedList(root,"blocks",Tag.TAG_COMPOUND))
			bridgeField((CompoundTag)structure,"nbt","block_entity");
		return;
	case "chunk": {
		final var level=root.getCompoundOrEmpty("Level");
		bridgeList(level,"Entities","entity_tree");bridgeList(level,"TileEntities","block_entity");return;}
	case "player":
		bridgeList(root,"Inventory","item_stack");bridgeList(root,"EnderItems","item_stack");
		bridgeField(root.getCompoundOrEmpty("RootVehicle"),"Entity","entity_tree");
		for(final var key:new String[]{"ShoulderEntityLeft","ShoulderEntityRight"})
			bridgeField(root,key,"entity_tree");
	}
}

/** Runs the object's id alone through vanilla's 703 to 705 fixers and writes back the renamed id. */
private void renameIdentifier(final CompoundTag root,final DSL.TypeReference type){
	if(!NativeNbt.hasType(root,"id",Tag.TAG_STRING))return;
	// The delegate receives a compound holding only id, so nothing but the id is taken from its
	// result, and an object without a string id is left untouched.
	final var id=new CompoundTag();id.putString("id",root.getStringOr("id",""));
	final var converted=NativeNbt.update(this.delegate,type,id,703,705);
	if(!NativeNbt.hasType(converted,"id",Tag.TAG_STRING))throw new IllegalStateException("Vanilla identifier conversion lost its type");
	root.putString("id",converted.getStringOr("id",""));
}

private void bridgeField(final CompoundTag root,final String key,final String type){
	if(NativeNbt.hasType(root,key,Tag.TAG_COMPOUND))bridgeIdentifiers(root.getCompoundOrEmpty(key),type);
}

private void bridgeList(final CompoundTag root,final String key,final String type){
	for(final var value:NativeNbt.typedList(root,key,Tag.TAG_COMPOUND))bridgeIdentifiers((CompoundTag)value,type);
}

private void bridgeSpawner(final CompoundTag root){
	bridgeField(root,"SpawnData","entity_tree");
	for(final var value:NativeNbt.typedList(root,"SpawnPotentials",Tag.TAG_COMPOUND))
		bridgeField((CompoundTag)value,"Entity","entity_tree");
}

/**
 * True only for a list tag that has at least one compound element.
 */
private static boolean nonempty(final CompoundTag root,final String key){
	return NativeNbt.hasType(root,key,Tag.TAG_LIST)&&!NativeNbt.typedList(root,key,Tag.TAG_COMPOUND).isEmpty();
}

/**
 * Each entry is replaced in place, so corpses become placeholders inside the caller's own list.
 */
private void shieldList(final ListTag entities,final int version,final Tokens tokens,
final int chunkX,final int chunkZ,final boolean savedCorpse){
for(var i=0;i<entities.size();i++)
entities.set(i,shieldEntity(entities.getCompoundOrEmpty(i),version,tokens,chunkX,chunkZ,savedCorpse));
}

/**
 * A non-corpse is returned as is after its Passengers are shielded recursively. A corpse is staged
 * to the current format, and its passengers are converted to the game version immediately: nested
 * corpses through a private Tokens that is restored right away, others through this wrapper. Every
 * passenger is therefore already current when the staged corpse is reinserted after the delegate
 * runs.
 */
private CompoundTag shieldEntity(final CompoundTag entity,final int version,final Tokens tokens,
final int chunkX,final int chunkZ,final boolean savedCorpse){
if(!UpgradeJournal.corpse(entity)){shieldList(NativeNbt.typedList(entity,"Passengers",Tag.TAG_COMPOUND),version,
	tokens,chunkX,chunkZ,savedCorpse);return entity;}
// The corpse is staged, its passengers converted in place, and an armor stand carrying a token takes its spot.
final var context=sourceContext(entity,version,chunkX,chunkZ,savedCorpse);
final var staged=stageCorpse(entity,context);
final var passengers=NativeNbt.typedList(staged,"Passengers",Tag.TAG_COMPOUND);
for(var index=0;index<passengers.size();index++){
	final var passenger=passengers.getCompoundOrEmpty(index);final CompoundTag converted;
	if(UpgradeJournal.corpse(passenger)){
		// A separate Tokens means nested corpses are restored here and never appear in the outer
		// conversion's restore count.
		final var nestedTokens=new Tokens();
		final var nestedPlaceholder=shieldEntity(passenger,version,nestedTokens,chunkX,chunkZ,savedCorpse);
		converted=(CompoundTag)restore(nestedPlaceholder,nestedTokens);
	}else{converted=NativeNbt.update(this,
			References.ENTITY_TREE,passenger.copy(),version,UpgradePreservation.MINECRAFT_VERSION);}
	passengers.set(index,converted);
}
final var token = tokens.put(staged,false);
final var placeholder=new CompoundTag();
// The placeholder id matches what the delegate expects at that version: the unnamespaced form
// below 704, the namespaced id from 704 on.
placeholder.putString("id",version<704?"ArmorStand":"minecraft:armor_stand");
placeholder.putString(tokens.key,token);
return placeholder;
}

/**
 * Current-format corpses get only the game version as their context. Corpses from saved chunks
 * must have a journal original and take a copy of its SourceVersions. All others get a DataVersion
 * derived from their format marker.
 */
private CompoundTag sourceContext(final CompoundTag entity,final int version,
final int chunkX,final int chunkZ,final boolean savedCorpse){
if(entity.getStringOr("id","").equals("lootablebodies:corpse")&&NativeNbt.hasType(entity,"LootableBodiesDataVersion",Tag.TAG_INT)
		&&entity.getIntOr("LootableBodiesDataVersion",0)==UpgradePreservation.DATA_VERSION){
	final var context=new CompoundTag();context.putInt("DataVersion",UpgradePreservation.MINECRAFT_VERSION);return context;
}
final var journal = this.preserved != null ? this.preserved
		: UpgradePreservation.journal();
if(savedCorpse){
	try{
	final var original=journal!=null&&CorpseIdentity.present(entity)
		?journal.originalFor(CorpseIdentity.read(entity),chunkX,chunkZ):null;
	if(original==null)throw new IllegalStateException("Unpreserved corpse in saved chunk; refusing unsafe conversion");
	return original.getCompoundOrEmpty("SourceVersions").copy();
	}catch(final java.io.IOException damaged){
		throw new IllegalStateException("Corpse preservation could not be verified",damaged);
	}
}
final var context=new CompoundTag();
// Older corpse format markers map to the DataVersion they were written under.
final int marker=entity.getIntOr("LootableBodiesDataVersion",0);
// The lootablebodies.Corpse id maps to 512, and markers 1 to 14 each map to a fixed version; for
// example, marker 3 gives 1631 and marker 9 gives 3337. Marker 0 or any other value uses the
// conversion's own version.
context.putInt("DataVersion",entity.getStringOr("id","").equals("lootablebodies.Corpse")?512:
	marker==1?922:marker==2?1343:marker==3?1631:marker==4?1976:marker==5?2230:marker==6?2586
	:marker==7?2730:marker==8?2975:marker==9?3337:marker==10?3465:marker==11?3839:marker==12?3955
	:marker==13?4671:marker==14?4790:version);
return context;
}

/**
 * Rewrites a corpse into the current format. Older corpses have their equipment and any unresolved
 * records moved into recovery records that carry the source versions.
 */
static CompoundTag stageCorpse(final CompoundTag original,final CompoundTag proposedContext){
	// Markers above the current format refuse. A lootablebodies:corpse at exactly the current
	// marker returns after only id, marker and UUID are normalised.
	if(NativeNbt.hasType(original,"LootableBodiesDataVersion",Tag.TAG_INT)&&original.getIntOr("LootableBodiesDataVersion",0)>UpgradePreservation.DATA_VERSION)
		throw new IllegalStateException("This corpse was saved by a newer Lootable Bodies format");
	final var cleared=original.copy();
	final var current=original.getStringOr("id","").equals("lootablebodies:corpse")&&NativeNbt.hasType(original,"LootableBodiesDataVersion",
		Tag.TAG_INT)&&original.getIntOr("LootableBodiesDataVersion",0)==UpgradePreservation.DATA_VERSION;
	// The identity CorpseIdentity reads is written under UUID, and the split Most/Least fields are
	// dropped.
	if(CorpseIdentity.present(original)){NativeNbt.writeUuid(cleared,"UUID",CorpseIdentity.read(original));
	cleared.remove("UUIDMost");cleared.remove("UUIDLeast");}
	cleared.putString("id","lootablebodies:corpse");cleared.putInt("LootableBodiesDataVersion",UpgradePreservation.DATA_VERSION);
	if(current)return cleared;
	cleared.put("LootableBodiesSourceVersions",proposedContext.copy());
	final var unresolved=new ListTag();
	// customEquipment is true only when Equipment is a list of compounds. A non-list Equipment is
	// still kept, as an EquipmentList record, but it does not stop ArmorItems and HandItems from
	// being kept too.
	final var customEquipment = list(original.get("Equipment"));
	retainInventory(unresolved,"Equipment",original.get("Equipment"),proposedContext);
	retainInventory(unresolved,"Aux",original.get("Aux"),proposedContext);
	// Armor and hand items are only kept when there is no Equipment list.
	if(!customEquipment){
		// ArmorItems entries 0 to 3 get slots 3, 2, 1, 0, and HandItems entries 0 and 1 get slots
		// 4 and 5. Entries beyond the slot array and empty compounds are dropped.
		retainMirror(unresolved,NativeNbt.typedList(original,"ArmorItems",Tag.TAG_COMPOUND),new int[]{3,2,1,0},proposedContext);
		retainMirror(unresolved,NativeNbt.typedList(original,"HandItems",Tag.TAG_COMPOUND),new int[]{4,5},proposedContext);
	}
	final var recovery=original.get("LootableBodiesUnresolved");
	// An existing compound list of unresolved records is carried over record by record; any other
	// tag stored there becomes one Recovery record.
	if(list(recovery))
		for(final var value:(ListTag)recovery){
			final var record=((CompoundTag)value).copy();
			// Equipment and Aux records without source versions get the current context.
			if(NativeNbt.hasType(record,"Source",Tag.TAG_STRING)&&NativeNbt.hasType(record,"Data",Tag.TAG_COMPOUND)
					&&!record.contains("SourceVersions")
					&&(record.getStringOr("Source","").equals("Equipment")||record.getStringOr("Source","").equals("Aux")))
				record.put("SourceVersions",proposedContext.copy());
			unresolved.add(record);
		}
	else if(recovery!=null)retain(unresolved,"Recovery",recovery,proposedContext);
	// The inventory fields are emptied because their contents now live only in the unresolved
	// records.
	cleared.put("Equipment",new ListTag());cleared.remove("Aux");
	cleared.remove("ArmorItems");cleared.remove("HandItems");
	if(!unresolved.isEmpty())cleared.put("LootableBodiesUnresolved",unresolved);
	else cleared.remove("LootableBodiesUnresolved");
	cleared.remove("LootableBodiesUpgradePayload");cleared.remove("LootableBodiesInventorySource");
	// Names saved before 1514 are plain text; store them as a JSON string.
	if(NativeNbt.hasType(cleared,"CustomName",Tag.TAG_STRING)&&proposedContext.getIntOr("DataVersion",0)<1514)
		cleared.putString("CustomName",new JsonPrimitive(cleared.getStringOr("CustomName","")).toString());
	return cleared;
}

private static boolean list(final Tag value){return NativeNbt.isListOf(value,Tag.TAG_COMPOUND);}

/**
 * A compound list yields one record per element under source; any other tag becomes a single
 * record under source plus List, such as AuxList.
 */
private static void retainInventory(final ListTag records,final String source,
final Tag data,final CompoundTag context){
	if(data==null)return;
	if(list(data)){
		for(final var value:(ListTag)data)retain(records,source,value,context);
		return;
	}
	retain(records,source+"List",data,context);
}

private static void retainMirror(final ListTag records,final ListTag items,final int[] slots,final CompoundTag context){
for(var i=0;i<Math.min(items.size(),slots.length);i++){
final var item=items.getCompoundOrEmpty(i).copy();
if(item.isEmpty())continue;
item.putByte("Slot",(byte)slots[i]);retain(records,"Equipment",item,context);
}}

/**
 * Each record holds a copy of data, and gets SourceVersions only when the context is non-empty.
 */
private static void retain(final ListTag records,final String source,final Tag data,final CompoundTag context){
final var record=new CompoundTag();record.putString("Source",source);record.put("Data",data.copy());
if(!context.isEmpty())record.put("SourceVersions",context.copy());records.add(record);
}

/** Turns spawn eggs holding a corpse into corpse spawn eggs whose staged entity is held by token. */
private void prepareEggs(final Tag value,final int version,final Tokens tokens,final boolean bridgeNames){
// Recurses into every compound value and list element, so eggs nested inside containers and item
// lists are found at any depth.
if(value instanceof final CompoundTag tag){
if(tag.getStringOr("id","").equals("minecraft:spawn_egg")
		&&NativeNbt.hasType(tag.getCompoundOrEmpty("tag"),"EntityTag",Tag.TAG_COMPOUND)
		&&UpgradeJournal.corpse(tag.getCompoundOrEmpty("tag").getCompoundOrEmpty("EntityTag"))){
	final var corpse=tag.getCompoundOrEmpty("tag").getCompoundOrEmpty("EntityTag");
	// Eggs are not saved chunk corpses, so no journal original is required and coordinates are
	// 0,0.
	final var context=sourceContext(corpse,version,0,0,false);
	final var staged=stageCorpse(corpse,context);
	tag.putString("id","lootablebodies:corpse_spawn_egg");
	tag.getCompoundOrEmpty("tag").remove("EntityTag");
	// The egg keeps its other item fields. The staged corpse is stored with the egg flag, so
	// restore reinserts it as the item's entity data instead of replacing the whole compound.
	tag.putString(tokens.key,tokens.put(staged,true));
	}
	if(bridgeNames)bridgeSpawnEggName(tag);
	for(final var key:new ArrayList<>(tag.keySet()))prepareEggs(tag.get(key),version,tokens,bridgeNames);
}else if(value instanceof final ListTag list)for(final var tag:list)prepareEggs(tag,version,tokens,bridgeNames);
}

/** Stores a plain-text custom name on a vanilla spawn egg's entity as a JSON string. */
private static void bridgeSpawnEggName(final CompoundTag item){
	final var id=item.getStringOr("id","");
	// Only minecraft: ids that end in _spawn_egg, or equal minecraft:spawn_egg, are touched. A
	// lowercase count selects the components layout with minecraft:entity_data; an uppercase Count
	// selects tag.EntityTag; items with neither are skipped. A CustomName string that the lenient
	// parser rejects is replaced by its JSON string form.
	if(!id.startsWith("minecraft:")||!(id.endsWith("_spawn_egg")||id.equals("minecraft:spawn_egg")))return;
	final CompoundTag entity;
	if(NativeNbt.hasType(item,"count",Tag.TAG_ANY_NUMERIC))
		entity=item.getCompoundOrEmpty("components").getCompoundOrEmpty("minecraft:entity_data");
	else{
		if(!NativeNbt.hasType(item,"Count",Tag.TAG_ANY_NUMERIC))return;
		entity=item.getCompoundOrEmpty("tag").getCompoundOrEmpty("EntityTag");
	}
	if(NativeNbt.hasType(entity,"id",Tag.TAG_STRING)&&entity.get("CustomName") instanceof final StringTag name){
		try{
			LenientJsonParser.parse(name.value());
		}catch(final JsonSyntaxException plainText){
			entity.putString("CustomName",new JsonPrimitive(name.value()).toString());
		}
	}
}

/**
 * Rebuilds the tree depth first. A compound carrying the token key is replaced whole by a copy of
 * its staged corpse. An egg instead loses the key and gets the corpse under
 * components.minecraft:entity_data or tag.EntityTag, chosen by count versus Count. An unknown
 * token throws, and every use is counted for convert's exactly-once check.
 */
private Tag restore(final Tag value,final Tokens tokens){
if(value instanceof final CompoundTag tag){
if(NativeNbt.hasType(tag,tokens.key,Tag.TAG_STRING)){
	final var identifier = tag.getStringOr(tokens.key,"");
	final var preserved=tokens.values.get(identifier);
	if(preserved==null)throw new IllegalStateException("Unknown preservation token");
tokens.restored.merge(identifier,1,Integer::sum);
// Placeholders return immediately, so the staged corpse, whose passengers shieldEntity already
// converted, is never walked again.
if(!preserved.egg)return preserved.data.copy();
tag.remove(tokens.key);
if(NativeNbt.hasType(tag,"count",Tag.TAG_ANY_NUMERIC)){
	final var components=tag.getCompoundOrEmpty("components");components.put("minecraft:entity_data",preserved.data.copy());
	tag.put("components",components);
}else{final var itemTag=tag.getCompoundOrEmpty("tag");itemTag.put("EntityTag",preserved.data.copy());tag.put("tag",itemTag);}
}
for(final var key:new ArrayList<>(tag.keySet()))tag.put(key,restore(tag.get(key),tokens));
return tag;
}
if(value instanceof final ListTag list)for(var i=0;i<list.size();i++)list.set(i,restore(list.get(i),tokens));
return value;
}}
