package briravel.lootable.entities;

import briravel.lootable.ItemStacks;
import briravel.lootable.LootableBodies;
import briravel.lootable.config.LegacyConfiguration;
import briravel.lootable.graphics.CorpseContainer;
import briravel.lootable.graphics.GUIHandler;
import briravel.lootable.network.CorpseProfiles;
import briravel.lootable.upgrade.ItemMigration;
import briravel.lootable.upgrade.NativeNbt;
import briravel.lootable.upgrade.UpgradePreservation;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A dead player's body. Slots 0 to 5 hold the equipment in EQUIPMENT_SLOTS order and the rest is storage, as
 * CorpseContainer lays them out. Its save data keeps every key it does not know.
 */
public class EntityLootableBody extends Entity implements Container, MenuProvider {
	/** Armour head to feet, then main hand and off hand. */
	public static final EquipmentSlot[] EQUIPMENT_SLOTS = {
		EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
		EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
	};
	/** Six rows of six, enough for every inventory slot that is not equipment. */
	private static final int STORAGE = 36;
	private static final String UNRESOLVED = "LootableBodiesUnresolved";
	/** Keys read into fields; every other saved key is kept as it was. */
	private static final Set<String> OWN_KEYS = Set.of("id", "Pos", "UUID", "Invulnerable", "OwnerName", "OwnerUUID",
		"Health", "Age", "Equipment", "Items", "active_effects", "ActiveEffects", UNRESOLVED, UpgradePreservation.VERSION,
		UpgradePreservation.SOURCES, UpgradePreservation.ITEMS_PENDING);

	private final ItemStack[] items = new ItemStack[EQUIPMENT_SLOTS.length + STORAGE];
	private GameProfile owner = CorpseProfiles.placeholder("");
	private float health;
	private int age;
	private double fallSpeed;
	private ListTag effects = new ListTag();
	private ListTag unresolved = new ListTag();
	private CompoundTag sources = new CompoundTag();
	private CompoundTag unknown = new CompoundTag();

	public EntityLootableBody(EntityType<? extends EntityLootableBody> type, Level level) {
		super(type, level);
		Arrays.fill(items, ItemStack.EMPTY);
		health = (float) rule("corpse damage", "corpse_HP").getDouble();
	}

	private static LegacyConfiguration.Property rule(String category, String key) {
		return LootableBodies.getConfiguration().getCategory(category).get(key);
	}

	/** Takes the player's equipment and items where they died; item_decay_rate takes its share of each stack here. */
	public static EntityLootableBody fromPlayer(ServerPlayer player) {
		EntityLootableBody corpse = LootableBodies.CORPSE.create(player.level());
		corpse.setPos(player.getX(), player.getY(), player.getZ());
		corpse.owner = player.getGameProfile();
		double decay = rule("corpse decay", "item_decay_rate").getDouble();
		Inventory inventory = player.getInventory();
		int next = EQUIPMENT_SLOTS.length;
		for (int slot = 0; slot < EQUIPMENT_SLOTS.length; slot++) {
			corpse.items[slot] = decayed(player.getItemBySlot(EQUIPMENT_SLOTS[slot]), decay);
			player.setItemSlot(EQUIPMENT_SLOTS[slot], ItemStack.EMPTY);
		}
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = decayed(inventory.removeItemNoUpdate(slot), decay);
			if (!stack.isEmpty()) {
				corpse.items[next++] = stack;
			}
		}
		if (rule("corpse recovery", "add_bones_to_corpse").getBoolean()) {
			corpse.retainItem(new ItemStack(ForgeRegistries.ITEMS.getValue(Identifier.withDefaultNamespace("bone")), 3));
		}
		return corpse;
	}

	private static ItemStack decayed(ItemStack stack, double rate) {
		stack.shrink((int) Math.floor(stack.getCount() * rate));
		return stack.isEmpty() ? ItemStack.EMPTY : stack;
	}

	public GameProfile getOwner() {
		return owner;
	}

	public float getHealth() {
		return health;
	}

	@Override
	public Component getName() {
		return Component.literal(owner.name());
	}

	@Override
	public boolean shouldShowName() {
		return rule("options", "display_nametag").getBoolean();
	}

	/** Resolves the owner's profile with the game's lookup; an unknown name keeps the placeholder. */
	public void refreshClientSkin() {
		CorpseProfiles.resolve(owner, Minecraft.getInstance().profileResolver()::fetchByName)
			.thenAccept(resolved -> owner = resolved);
	}

	@Override
	public boolean interact(Player player) {
		GUIHandler.open(player, this);
		return true;
	}

	@Override
	public void tick() {
		super.tick();
		if (isRemoved() || !(level() instanceof ServerLevel level)) {
			return;
		}
		move(level);
		age++;
		if (rule("corpse decay", "enable_corpse_decay").getBoolean() && age >= decayTicks(rule("corpse decay", "corpse_decay_time").getString())
				&& (!rule("corpse decay", "empty_only_decay").getBoolean() || isEmpty())) {
			dropContents(level);
			discard();
		}
	}

	/** Falls onto solid blocks; in water it sinks slowly, or floats up with enable_corpse_buoyancy. */
	private void move(ServerLevel level) {
		int x = (int) Math.floor(getX());
		int z = (int) Math.floor(getZ());
		if (level.isWaterAt(x, (int) Math.floor(getY()), z)) {
			fallSpeed = rule("corpse recovery", "enable_corpse_buoyancy").getBoolean() ? 0.1 : -0.02;
		} else {
			fallSpeed = Math.max(fallSpeed - 0.08, -3.0);
		}
		double y = getY() + fallSpeed;
		// Lands on top of the first solid block between the old and the new height.
		for (int below = (int) Math.floor(getY()); fallSpeed < 0 && below >= (int) Math.floor(y); below--) {
			if (level.isSolidAt(x, below, z)) {
				y = below + 1;
				fallSpeed = 0;
			}
		}
		setPos(getX(), y, getZ());
	}

	/** "h:m" or "h:m:s", as CorpseConfigGui.isValidDecayTime accepts, in ticks at 20 a second. */
	static int decayTicks(String time) {
		String[] parts = time.trim().split(":");
		int seconds = 0;
		int[] multiplier = {3600, 60, 1};
		for (int i = 0; i < parts.length; i++) {
			seconds += Integer.parseInt(parts[i].trim()) * multiplier[i];
		}
		return seconds * 20;
	}

	@Override
	protected void onBelowWorld() {
		hurtServer((ServerLevel) level(), level().damageSources().fellOutOfWorld(), 4F);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (isRemoved() || CorpseDamageRules.isWall(source) || !CorpseDamageRules.allows(source, isInvulnerable(),
				rule("corpse damage", "hurt_by_weapons").getBoolean(), rule("corpse damage", "hurt_by_environment").getBoolean(),
				rule("corpse damage", "hurt_by_misc").getBoolean())) {
			return false;
		}
		boolean fellOut = CorpseDamageRules.kind(source) == CorpseDamageRules.Kind.VOID;
		if (fellOut && rule("corpse recovery", "prevent_void_loss").getBoolean()) {
			recoverFromVoid(level);
			return false;
		}
		health -= amount;
		if (health <= 0) {
			// What falls out of the world is gone with the corpse.
			if (!fellOut) {
				dropContents(level);
			}
			discard();
		}
		return true;
	}

	/**
	 * Brings the corpse back above the bottom of the world onto a one-block platform: in its own dimension with
	 * dim_specific_platform, otherwise in the overworld.
	 */
	private void recoverFromVoid(ServerLevel level) {
		ServerLevel target = rule("corpse recovery", "dim_specific_platform").getBoolean() ? level : level.getServer().overworld();
		int x = (int) Math.floor(getX());
		int z = (int) Math.floor(getZ());
		target.setBlock(x, target.getMinY(), z, ForgeRegistries.BLOCKS.getValue(Identifier.withDefaultNamespace("stone")));
		teleportTo(target, getX(), target.getMinY() + 1, getZ());
		fallSpeed = 0;
	}

	private void dropContents(ServerLevel level) {
		for (int slot = 0; slot < items.length; slot++) {
			spawnAtLocation(level, removeItemNoUpdate(slot));
		}
	}

	/** Puts a stack back into storage, topping up equal stacks first; what does not fit drops beside the corpse. */
	public void retainItem(ItemStack stack) {
		for (int slot = EQUIPMENT_SLOTS.length; slot < items.length && !stack.isEmpty(); slot++) {
			if (ItemStacks.canMerge(items[slot], stack) && items[slot].isStackable()) {
				int moved = Math.min(stack.getCount(), Math.min(items[slot].getMaxStackSize(), getMaxStackSize()) - items[slot].getCount());
				items[slot].grow(Math.max(0, moved));
				stack.shrink(Math.max(0, moved));
			}
		}
		for (int slot = EQUIPMENT_SLOTS.length; slot < items.length && !stack.isEmpty(); slot++) {
			if (items[slot].isEmpty()) {
				items[slot] = stack.split(stack.getCount());
			}
		}
		if (!stack.isEmpty() && level() instanceof ServerLevel level) {
			spawnAtLocation(level, stack.split(stack.getCount()));
		}
	}

	@Override
	public int getContainerSize() {
		return items.length;
	}

	@Override
	public boolean isEmpty() {
		return Arrays.stream(items).allMatch(ItemStack::isEmpty);
	}

	@Override
	public ItemStack getItem(int slot) {
		return items[slot];
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		ItemStack removed = items[slot].split(amount);
		if (items[slot].isEmpty()) {
			items[slot] = ItemStack.EMPTY;
		}
		return removed;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		ItemStack removed = items[slot];
		items[slot] = ItemStack.EMPTY;
		return removed;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		items[slot] = stack;
	}

	@Override
	public void setChanged() {
	}

	/** Open while the corpse is there and the player within eight blocks. */
	@Override
	public boolean stillValid(Player player) {
		return isAlive() && player.distanceToSqr(this) <= 64.0;
	}

	@Override
	public void clearContent() {
		Arrays.fill(items, ItemStack.EMPTY);
	}

	@Override
	public AbstractContainerMenu createMenu(int windowId, Inventory inventory, Player player) {
		return new CorpseContainer(windowId, inventory, this);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		CompoundTag tag = UpgradePreservation.restore(NativeNbt.rawTags(input));
		String name = tag.getStringOr("OwnerName", "");
		owner = NativeNbt.hasUuid(tag, "OwnerUUID") ? new GameProfile(NativeNbt.readUuid(tag, "OwnerUUID"), name)
			: CorpseProfiles.placeholder(name);
		health = tag.getFloatOr("Health", health);
		age = tag.getIntOr("Age", 0);
		sources = tag.getCompoundOrEmpty(UpgradePreservation.SOURCES).copy();
		unresolved = new ListTag();
		// Every stack in its own slot first; then the displaced ones take free storage slots, or stay as records.
		List<CompoundTag> displaced = new ArrayList<>();
		for (String source : List.of("Equipment", "Items")) {
			for (Tag item : NativeNbt.typedList(tag, source, Tag.TAG_COMPOUND)) {
				if (!place((CompoundTag) item, source.equals("Equipment"), true)) {
					displaced.add(record(source, (CompoundTag) item));
				}
			}
		}
		for (CompoundTag record : displaced) {
			if (!place(record.getCompoundOrEmpty("Data"), record.getStringOr("Source", "").equals("Equipment"), false)) {
				unresolved.add(record);
			}
		}
		for (Tag record : NativeNbt.typedList(tag, UNRESOLVED, Tag.TAG_COMPOUND)) {
			if (!migrate((CompoundTag) record)) {
				unresolved.add(record.copy());
			}
		}
		effects = new ListTag();
		for (String key : List.of("active_effects", "ActiveEffects")) {
			for (Tag effect : NativeNbt.typedList(tag, key, Tag.TAG_COMPOUND)) {
				effects.add(resolvedEffect((CompoundTag) effect));
			}
		}
		unknown = new CompoundTag();
		for (String key : tag.keySet()) {
			if (!OWN_KEYS.contains(key)) {
				unknown.put(key, tag.get(key).copy());
			}
		}
	}

	/**
	 * Equipment goes to its Slot (0-5), storage to its Slot past the equipment, otherwise (unless ownSlotOnly) to a
	 * free storage slot; false when the stack is unreadable or has no place, so that the caller keeps it.
	 */
	private boolean place(CompoundTag saved, boolean equipment, boolean ownSlotOnly) {
		Optional<ItemStack> stack = ItemStack.parse(saved);
		int slot = saved.getByteOr("Slot", (byte) -1) + (equipment ? 0 : EQUIPMENT_SLOTS.length);
		boolean inRange = equipment ? slot >= 0 && slot < EQUIPMENT_SLOTS.length : slot >= EQUIPMENT_SLOTS.length && slot < items.length;
		if (stack.isEmpty() || !ItemMigration.sameSavedComponents(saved.getCompoundOrEmpty("components"),
				stack.get().save().getCompoundOrEmpty("components"))) {
			return false;
		}
		if (inRange && items[slot].isEmpty()) {
			items[slot] = stack.get();
			return true;
		}
		int free = ownSlotOnly ? -1 : firstFreeStorage();
		if (free < 0) {
			return false;
		}
		items[free] = stack.get();
		return true;
	}

	/** A stack that could not be placed, kept as it was saved at the current version. */
	private static CompoundTag record(String source, CompoundTag saved) {
		CompoundTag record = new CompoundTag();
		record.putString("Source", source);
		record.put("Data", saved.copy());
		CompoundTag versions = new CompoundTag();
		versions.putInt("DataVersion", UpgradePreservation.MINECRAFT_VERSION);
		record.put("SourceVersions", versions);
		return record;
	}

	private int firstFreeStorage() {
		for (int slot = EQUIPMENT_SLOTS.length; slot < items.length; slot++) {
			if (items[slot].isEmpty()) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * An unresolved record holding an item and its source versions is converted; true when the converted stack took
	 * its place (Equipment records in their Slot, others in storage).
	 */
	private boolean migrate(CompoundTag record) {
		CompoundTag versions = record.contains("SourceVersions") ? record.getCompoundOrEmpty("SourceVersions") : sources;
		if (!NativeNbt.hasType(record, "Data", Tag.TAG_COMPOUND) || versions.isEmpty()) {
			return false;
		}
		CompoundTag converted = ItemMigration.convert(record.getCompoundOrEmpty("Data"), versions);
		if (converted == null) {
			return false;
		}
		if (!record.getStringOr("Source", "").equals("Equipment")) {
			converted.remove("Slot");
		}
		return place(converted, record.getStringOr("Source", "").equals("Equipment"), false);
	}

	/** A record that resolves is saved under its registry id; one that does not is kept as it was. */
	private static CompoundTag resolvedEffect(CompoundTag record) {
		Long legacyId = record.get("Id") instanceof NumericTag number ? number.longValue() : null;
		Holder<MobEffect> effect = SavedEffectIdentity.resolve(record, legacyId);
		if (effect == null) {
			return record.copy();
		}
		CompoundTag resolved = record.copy();
		resolved.remove("Id");
		resolved.remove("forge:id");
		resolved.putString("id", effect.unwrapKey().orElseThrow().identifier().toString());
		return resolved;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		CompoundTag tag = unknown.copy();
		tag.putString("OwnerName", owner.name());
		if (CorpseProfiles.isResolved(owner)) {
			NativeNbt.writeUuid(tag, "OwnerUUID", owner.id());
		}
		tag.putFloat("Health", health);
		tag.putInt("Age", age);
		ListTag equipment = new ListTag();
		ListTag storage = new ListTag();
		for (int slot = 0; slot < items.length; slot++) {
			if (!items[slot].isEmpty()) {
				CompoundTag saved = items[slot].save();
				boolean worn = slot < EQUIPMENT_SLOTS.length;
				saved.putByte("Slot", (byte) (worn ? slot : slot - EQUIPMENT_SLOTS.length));
				(worn ? equipment : storage).add(saved);
			}
		}
		tag.put("Equipment", equipment);
		tag.put("Items", storage);
		if (!effects.isEmpty()) {
			tag.put("active_effects", effects.copy());
		}
		// Records that could not be converted stay for a later version; so do the versions they may need.
		if (!unresolved.isEmpty()) {
			tag.put(UNRESOLVED, unresolved.copy());
			if (!sources.isEmpty()) {
				tag.put(UpgradePreservation.SOURCES, sources.copy());
			}
		}
		tag.putInt(UpgradePreservation.VERSION, UpgradePreservation.DATA_VERSION);
		NativeNbt.writeRawTags(output, tag);
		UpgradePreservation.clearTransient(output);
	}
}
