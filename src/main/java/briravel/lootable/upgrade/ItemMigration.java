/*
 * Converts one saved item stack, held as NBT, from the data version recorded in its envelope up to
 * the current game version, and returns null whenever it cannot show that nothing was lost on the
 * way. convert picks a route by version: ambiguous envelopes try every candidate version and need
 * identical results, component-era versions go through convertReleasedComponents and
 * convertModernComponents, and legacy versions go first through convertNbt and then through the
 * component steps. After every fixer step a matching survive check builds the expected result from
 * the input, applies only the rewrites it allows, and compares that with the fixer's output. The
 * shared DataFixer must be set through register first; without it every path that needs the fixer
 * returns null.
 */
package briravel.lootable.upgrade;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.JsonOps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.fixes.ItemStackTheFlatteningFix;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.DyeColor;

/**
 * Migrates stored item stacks through the game's data fixer.
 */
public final class ItemMigration {
    /**
     * Shared by every conversion path and set only by register; while it is null, each path that
     * would run the fixer returns null instead.
     */
    private static DataFixer pipeline;
    /**
     * Legacy stacks are first updated to this version by convertNbt, and legacy input above it is
     * rejected.
     */
    private static final int LAST_LEGACY_ITEM_VERSION = 3817;
    /**
     * Component-era input is accepted only at exactly these versions or at
     * UpgradePreservation.MINECRAFT_VERSION; any other version above LAST_LEGACY_ITEM_VERSION
     * makes convert return null.
     */
    private static final int RELEASED_COMPONENT_VERSION = 3839;
    private static final int RELEASED_121_VERSION = 3955;
    private static final int RELEASED_12111_VERSION = 4671;
    private static final int RELEASED_2612_VERSION = 4790;

    private ItemMigration() {}

    /**
     * Must run before any conversion that needs the fixer; the most recent call replaces any
     * earlier fixer.
     */
    static void register(DataFixer fixer) {
        pipeline = fixer;
    }

    /** Converts one saved stack from its recorded data version, or returns null if data would be lost. */
    public static CompoundTag convert(CompoundTag item, CompoundTag envelope) {
        // With no recorded version there is nothing to migrate, so the stack comes back as a copy
        // and the caller may change it without touching the input.
        if (envelope == null || envelope.isEmpty()) return item.copy();
        // Each candidate version is converted on its own, and every one must succeed with the same
        // result. For example, candidates [3955, 4671] succeed only if both give equal tags. An
        // empty or missing candidate array leaves previous as null, so null is returned.
        if (envelope.getBooleanOr("Ambiguous", false)) {
            CompoundTag previous = null;
            int[] evidence = envelope.getIntArray("CandidateDataVersions").orElseGet(() -> new int[0]);
            for (int evidenceVersion : evidence) {
                // The fresh envelope carries only DataVersion, so the recursive call cannot take
                // the Ambiguous branch again.
                CompoundTag updateEnvelope = new CompoundTag();
                updateEnvelope.putInt("DataVersion", evidenceVersion);
                CompoundTag candidate = convert(item, updateEnvelope);
                if (candidate == null || previous != null && !previous.equals(candidate)) {
                    return null;
                }
                previous = candidate;
            }
            return previous;
        }
        // DataVersion must be stored as an int tag; any other type is rejected rather than read as
        // the default 0.
        if (!NativeNbt.hasType(envelope, "DataVersion", Tag.TAG_INT)) return null;
        int version = envelope.getIntOr("DataVersion", 0);
        if (version == UpgradePreservation.MINECRAFT_VERSION) return item.copy();
        // This version needs two checked steps: convertReleasedComponents brings the stack to
        // RELEASED_121_VERSION, and the modern path carries on from there.
        if (version == RELEASED_COMPONENT_VERSION) {
            CompoundTag saved = convertReleasedComponents(item);
            return saved == null ? null : convertModernComponents(saved, RELEASED_121_VERSION);
        }
        if (version == RELEASED_121_VERSION || version == RELEASED_12111_VERSION
                || version == RELEASED_2612_VERSION) {
            return convertModernComponents(item, version);
        }
        // Legacy input must lie in 512 to 3817 inclusive; a version such as 3900 matches no
        // released constant and falls out here.
        if (version < 512 || version > LAST_LEGACY_ITEM_VERSION
                || pipeline == null) return null;
        CompoundTag legacy = convertNbt(item, envelope);
        // convertNbt only updates within the legacy era; supportedLegacyStack then limits the
        // top-level keys and count before the component step.
        if (legacy == null || !supportedLegacyStack(legacy)) return null;
        try {
            CompoundTag vanilla = legacy.copy();
            // supportedLegacyStack has already required the top-level Damage to equal tag.Damage
            // (or 0), so removing it from the fixer's input drops no value; legacy keeps it for
            // the comparison.
            vanilla.remove("Damage");
            CompoundTag updated = NativeNbt.update(pipeline, References.ITEM_STACK, vanilla,
                    LAST_LEGACY_ITEM_VERSION, RELEASED_121_VERSION);
            // retainedField is true, so the top-level Slot must come through unchanged before the
            // modern step carries the stack to the current version.
            return componentsSurvive(legacy, updated, true) ? convertModernComponents(updated, RELEASED_121_VERSION) : null;
        } catch (RuntimeException invalidNbt) {
            return null;
        }
    }

    /**
     * Accepts only stacks whose keys are a subset of id, count, components and Slot, with id a
     * string that parses as an Identifier and components a compound when present. A stack with an
     * extra tag key, for example, gives null.
     */
    private static CompoundTag convertReleasedComponents(CompoundTag item) {
        if (pipeline == null || !Set.of("id", "count", "components", "Slot").containsAll(item.keySet())
                || !NativeNbt.hasType(item, "id", Tag.TAG_STRING)
                || Identifier.tryParse(item.getStringOr("id", "")) == null
                || item.contains("components") && !NativeNbt.hasType(item, "components", Tag.TAG_COMPOUND)) return null;
        // A missing count is taken as 1; a present count must be an integral tag from 1 to 127, so
        // 64 passes while 128 or a float count fails.
        Long count = item.contains("count") ? integral(item.get("count")) : Long.valueOf(1L);
        if (count == null || count <= 0L || count > 127L) return null;
        try {
            CompoundTag updated = NativeNbt.update(pipeline, References.ITEM_STACK, item.copy(),
                    RELEASED_COMPONENT_VERSION, RELEASED_121_VERSION);
            // componentStackSurvives allows only the component rewrites that step is expected to
            // make.
            return componentStackSurvives(item, updated) ? updated : null;
        } catch (RuntimeException invalidNbt) {
            return null;
        }
    }

    /**
     * Uses the same shape and count rules as convertReleasedComponents, then runs one or two fixer
     * steps, each followed by its own survive check.
     */
    private static CompoundTag convertModernComponents(CompoundTag item, int version) {
        if (pipeline == null || !Set.of("id", "count", "components", "Slot").containsAll(item.keySet())
                || !NativeNbt.hasType(item, "id", Tag.TAG_STRING)
                || Identifier.tryParse(item.getStringOr("id", "")) == null
                || item.contains("components") && !NativeNbt.hasType(item, "components", Tag.TAG_COMPOUND)) return null;
        Long count = item.contains("count") ? integral(item.get("count")) : Long.valueOf(1L);
        if (count == null || count <= 0L || count > 127L) return null;
        try {
            CompoundTag source = item;
            // Input at RELEASED_121_VERSION first goes to RELEASED_12111_VERSION, where tooltip
            // envelopes and text encodings change, and components121Survive must accept that step.
            if (version == RELEASED_121_VERSION) {
                source = NativeNbt.update(pipeline, References.ITEM_STACK, item.copy(), version,
                        RELEASED_12111_VERSION);
                if (!components121Survive(item, source)) return null;
            }
            // The second step starts at max(version, 4671): input at 3955 starts from the
            // intermediate result at 4671, while input at 4790 starts at 4790.
            CompoundTag updated = NativeNbt.update(pipeline, References.ITEM_STACK, source.copy(),
                    Math.max(version, RELEASED_12111_VERSION), UpgradePreservation.MINECRAFT_VERSION);
            // The check compares against source, the intermediate result, so each step is judged
            // only on its own changes.
            return components262Survive(source, updated) ? updated : null;
        } catch (RuntimeException invalidNbt) {
            return null;
        }
    }

    /**
     * Expected is built from a copy of before with two allowed changes: a bed's block entity data
     * holding only its id is removed, and any modifier type nameplate_distance becomes
     * name_tag_distance. Every other difference fails the check.
     */
    private static boolean components262Survive(CompoundTag before, CompoundTag after) {
        if (before.equals(after)) return true;
        CompoundTag expected = before.copy();
        // When components is present, the compound returned is the copy's own child, so the edits
        // below change expected in place.
        CompoundTag components = expected.getCompoundOrEmpty("components");
        // Bed block-entity data holding nothing but its id is expected to be dropped.
        if (components.get("minecraft:block_entity_data") instanceof CompoundTag blockEntity
                && blockEntity.getStringOr("id", "").equals("minecraft:bed")) {
            // Bed data with any key besides id would lose that key when the component is dropped,
            // so the conversion is refused.
            if (!blockEntity.keySet().equals(Set.of("id"))) return false;
            components.remove("minecraft:block_entity_data");
        }
        if (components.get("minecraft:attribute_modifiers") instanceof ListTag modifiers) {
            for (Tag rawModifier : modifiers) {
                // Non-compound entries are left as they are; the final equality decides about
                // them.
                if (!(rawModifier instanceof CompoundTag modifier)) continue;
                if (modifier.getStringOr("type", "").equals("minecraft:nameplate_distance")) {
                    modifier.putString("type", "minecraft:name_tag_distance");
                }
            }
        }
        return expected.equals(after);
    }

    /**
     * Checks the step to RELEASED_12111_VERSION. Besides the chain id rename, only components may
     * change, and each changed component must match one of the rewrites listed in the switch
     * below.
     */
    private static boolean components121Survive(CompoundTag before, CompoundTag after) {
        if (before.equals(after)) return true;
        CompoundTag expected = before.copy();
        if (before.getStringOr("id", "").equals("minecraft:chain")) {
            expected.putString("id", "minecraft:iron_chain");
        }
        if (expected.equals(after)) return true;
        if (!equalExcept(expected, after, "components") || !NativeNbt.hasType(expected, "components", Tag.TAG_COMPOUND)
                || !NativeNbt.hasType(after, "components", Tag.TAG_COMPOUND)) return false;
        CompoundTag old = expected.getCompoundOrEmpty("components");
        CompoundTag updated = after.getCompoundOrEmpty("components");
        // Components hidden with show_in_tooltip=false must reappear in tooltip_display.
        Set<String> expectedKeys = new HashSet<>(old.keySet());
        Set<String> hidden = new HashSet<>();
        for (String key : List.of("minecraft:attribute_modifiers", "minecraft:enchantments",
                "minecraft:stored_enchantments")) {
            // Only these three components may carry a show_in_tooltip flag; it must be a byte of 0
            // or 1, and 0 marks the component as hidden.
            if (!(old.get(key) instanceof CompoundTag envelope)
                    || !envelope.contains("show_in_tooltip")) continue;
            if (!NativeNbt.hasType(envelope, "show_in_tooltip", Tag.TAG_BYTE)) return false;
            byte flag = envelope.getByteOr("show_in_tooltip", (byte) -1);
            if (flag != 0 && flag != 1) return false;
            if (flag == 0) hidden.add(key);
        }
        // If the old components already had tooltip_display, add returns false and the conversion
        // is refused.
        if (!hidden.isEmpty() && (!expectedKeys.add("minecraft:tooltip_display")
                || !preservesHiddenComponents(updated, hidden))) return false;
        if (!expectedKeys.equals(updated.keySet())) return false;
        // tooltip_display is not among the old keys, so it is checked only through
        // preservesHiddenComponents.
        for (String key : old.keySet()) {
            Tag oldComponent = old.get(key);
            Tag newComponent = updated.get(key);
            if (oldComponent.equals(newComponent)) continue;
            boolean preserved = switch (key) {
                case "minecraft:custom_name", "minecraft:item_name" ->
                        componentTextSurvives(oldComponent, newComponent);
                case "minecraft:lore" -> loreSurvives(oldComponent, newComponent);
                // The old value must be an envelope of levels plus an optional show_in_tooltip,
                // and the new value must equal the bare levels compound. For example,
                // {levels:{"minecraft:sharpness":3}, show_in_tooltip:0b} must become
                // {"minecraft:sharpness":3}.
                case "minecraft:enchantments", "minecraft:stored_enchantments" ->
                        oldComponent instanceof CompoundTag levels
                                && unwrappedTooltipField(levels, "levels") instanceof CompoundTag expectedLevels
                                && expectedLevels.equals(newComponent);
                case "minecraft:attribute_modifiers" ->
                        attributeComponentsSurvive(oldComponent, newComponent);
                case "minecraft:entity_data" ->
                        entityDataNameSurvives(oldComponent, newComponent);
                // Container entries keep a slot wrapper around item, while bundle and projectile
                // lists hold bare stacks; in both cases nested stacks are checked again by
                // components121Survive.
                case "minecraft:container" ->
                        componentItemsSurvive(oldComponent, newComponent, true, true);
                case "minecraft:bundle_contents", "minecraft:charged_projectiles" ->
                        componentItemsSurvive(oldComponent, newComponent, false, true);
                // Any other component that changed in any way fails the check.
                default -> false;
            };
            if (!preserved) return false;
        }
        return true;
    }

    /**
     * Returns the field only when the envelope has no keys other than field and show_in_tooltip;
     * otherwise it returns null, which makes the callers' instanceof tests fail.
     */
    private static Tag unwrappedTooltipField(CompoundTag envelope, String field) {
        if (!Set.of(field, "show_in_tooltip").containsAll(envelope.keySet())) return null;
        return envelope.get(field);
    }

    /**
     * tooltip_display must hold exactly hide_tooltip as the byte 0 and hidden_components as a list
     * of strings that names exactly the hidden set.
     */
    private static boolean preservesHiddenComponents(CompoundTag components, Set<String> hidden) {
        CompoundTag display = components.getCompoundOrEmpty("minecraft:tooltip_display");
        if (!display.keySet().equals(Set.of("hide_tooltip", "hidden_components"))
                || !NativeNbt.hasType(display, "hide_tooltip", Tag.TAG_BYTE)
                || display.getByteOr("hide_tooltip", (byte) -1) != 0) return false;
        ListTag list = NativeNbt.typedList(display, "hidden_components", Tag.TAG_STRING);
        // Comparing sizes first rejects duplicates that the set would collapse, for example
        // [enchantments, enchantments] against a hidden set of one.
        if (list.size() != hidden.size()) return false;
        Set<String> actual = new HashSet<>();
        // The list is read with element type TAG_STRING, so each element is cast to StringTag.
        for (Tag value : list) actual.add(((StringTag) value).value());
        return actual.equals(hidden);
    }

    /**
     * The old envelope's modifier list and the new bare list must match in length and order; each
     * pair must be equal or differ only in type.
     */
    private static boolean attributeComponentsSurvive(Tag before, Tag after) {
        if (!(before instanceof CompoundTag envelope)
                || !(unwrappedTooltipField(envelope, "modifiers") instanceof ListTag oldModifiers)
                || !(after instanceof ListTag newModifiers)
                || oldModifiers.size() != newModifiers.size()) return false;
        for (int i = 0; i < oldModifiers.size(); i++) {
            if (!(oldModifiers.get(i) instanceof CompoundTag oldModifier)
                    || !(newModifiers.get(i) instanceof CompoundTag newModifier)) return false;
            if (oldModifier.equals(newModifier)) continue;
            // The only accepted type change is to the identifier canonicalAttributeId returns for
            // the old type; when that is null or the same, the modifier must be unchanged.
            Identifier oldType = Identifier.tryParse(oldModifier.getStringOr("type", ""));
            Identifier newType = LegacyRegistryMappings.canonicalAttributeId(oldType);
            CompoundTag expected = oldModifier.copy();
            if (newType != null && !newType.equals(oldType)) expected.putString("type", newType.toString());
            if (!expected.equals(newModifier)) return false;
        }
        return true;
    }

    /**
     * Only CustomName may differ, and it must be the NBT form of the old JSON text.
     */
    private static boolean entityDataNameSurvives(Tag before, Tag after) {
        return before instanceof CompoundTag old && after instanceof CompoundTag updated
                && equalExcept(old, updated, "CustomName") && updated.contains("CustomName")
                && componentTextSurvives(old.get("CustomName"), updated.get("CustomName"));
    }

    /**
     * Parses the old string as JSON and converts it to NBT with JsonOps and NbtOps; the result
     * must equal the new tag. A JSON parse error is a RuntimeException, which the convert paths
     * catch and turn into null.
     */
    private static boolean componentTextSurvives(Tag before, Tag after) {
        if (!(before instanceof StringTag old)) return false;
        JsonElement json = JsonParser.parseString(old.value());
        Tag expected = JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, json);
        return expected.equals(after);
    }

    /**
     * Lines are matched by position; each line must be unchanged or be the NBT form of its old
     * JSON.
     */
    private static boolean loreSurvives(Tag before, Tag after) {
        if (!(before instanceof ListTag old) || !(after instanceof ListTag updated)
                || old.size() != updated.size()) return false;
        for (int i = 0; i < old.size(); i++) {
            if (!old.get(i).equals(updated.get(i))
                    && !componentTextSurvives(old.get(i), updated.get(i))) return false;
        }
        return true;
    }

    /** Determines the attribute identity created by one released legacy modifier. */
    public static Identifier legacyModifierId(UUID id, String name) {
        CompoundTag modifier = new CompoundTag();
        NativeNbt.writeUuid(modifier, "uuid", id);
        modifier.putString("name", name);
        ListTag modifiers = new ListTag();
        modifiers.add(modifier);
        CompoundTag attributes = new CompoundTag();
        CompoundTag components = new CompoundTag();
        CompoundTag stack = new CompoundTag();
        attributes.put("modifiers", modifiers);
        components.put("minecraft:attribute_modifiers", attributes);
        stack.putString("id", "minecraft:stick");
        stack.putInt("count", 1);
        stack.put("components", components);
        CompoundTag converted = convertReleasedComponents(stack);
        // Missing levels along the path are read as empty defaults, and tryParse decides the
        // result.
        return converted == null ? null : Identifier.tryParse(converted.getCompoundOrEmpty("components")
                .getCompoundOrEmpty("minecraft:attribute_modifiers").getListOrEmpty("modifiers")
                .getCompoundOrEmpty(0).getStringOr("id", ""));
    }

    /**
     * Checks the step from RELEASED_COMPONENT_VERSION to RELEASED_121_VERSION: only components may
     * differ, the set of component keys must stay the same, and each changed component must be a
     * listed rewrite.
     */
    private static boolean componentStackSurvives(CompoundTag before, CompoundTag after) {
        if (before.equals(after)) return true;
        if (!equalExcept(before, after, "components")
                || !NativeNbt.hasType(before, "components", Tag.TAG_COMPOUND)
                || !NativeNbt.hasType(after, "components", Tag.TAG_COMPOUND)) return false;
        CompoundTag oldComponents = before.getCompoundOrEmpty("components");
        CompoundTag newComponents = after.getCompoundOrEmpty("components");
        if (!oldComponents.keySet().equals(newComponents.keySet())) return false;
        for (String type : oldComponents.keySet()) {
            Tag oldValue = oldComponents.get(type);
            Tag newValue = newComponents.get(type);
            if (oldValue.equals(newValue)) continue;
            boolean preserved = switch (type) {
                case "minecraft:attribute_modifiers" ->
                        oldValue instanceof CompoundTag a && newValue instanceof CompoundTag b
                                && modifiersSurvive(a, b);
                case "minecraft:container" -> componentItemsSurvive(oldValue, newValue, true);
                case "minecraft:bundle_contents", "minecraft:charged_projectiles" ->
                        componentItemsSurvive(oldValue, newValue, false);
                // Food may differ only in using_converts_to, which holds a whole stack and is
                // checked again by this method.
                case "minecraft:food" ->
                        oldValue instanceof CompoundTag a && newValue instanceof CompoundTag b
                                && equalExcept(a, b, "using_converts_to")
                                && NativeNbt.hasType(a, "using_converts_to", Tag.TAG_COMPOUND)
                                && NativeNbt.hasType(b, "using_converts_to", Tag.TAG_COMPOUND)
                                && componentStackSurvives(
                                        a.getCompoundOrEmpty("using_converts_to"),
                                        b.getCompoundOrEmpty("using_converts_to"));
                default -> false;
            };
            if (!preserved) return false;
        }
        return true;
    }

    /**
     * Works on copies, so the inputs are never changed; a key missing on one side and removed on
     * the other does not count as a difference.
     */
    private static boolean equalExcept(CompoundTag before, CompoundTag after, String... removed) {
        CompoundTag oldCopy = before.copy();
        CompoundTag newCopy = after.copy();
        for (String key : removed) {
            oldCopy.remove(key);
            newCopy.remove(key);
        }
        return oldCopy.equals(newCopy);
    }

    /**
     * Defaults to the componentStackSurvives rules for nested stacks.
     */
    private static boolean componentItemsSurvive(Tag before, Tag after, boolean keepSlots) {
        return componentItemsSurvive(before, after, keepSlots, false);
    }

    /**
     * Lists must match in length and order. With keepSlots, each entry may differ only in its item
     * compound, so a slot field must stay equal.
     */
    private static boolean componentItemsSurvive(Tag before, Tag after, boolean keepSlots,
            boolean modernComponents) {
        if (!(before instanceof ListTag oldItems) || !(after instanceof ListTag newItems)
                || oldItems.size() != newItems.size()) return false;
        for (int i = 0; i < oldItems.size(); i++) {
            if (!(oldItems.get(i) instanceof CompoundTag oldItem)
                    || !(newItems.get(i) instanceof CompoundTag newItem)) return false;
            if (keepSlots) {
                if (!equalExcept(oldItem, newItem, "item") || !NativeNbt.hasType(oldItem, "item", Tag.TAG_COMPOUND)
                        || !NativeNbt.hasType(newItem, "item", Tag.TAG_COMPOUND)
                        || !nestedComponentStackSurvives(oldItem.getCompoundOrEmpty("item"),
                                newItem.getCompoundOrEmpty("item"), modernComponents)) return false;
            } else if (!nestedComponentStackSurvives(oldItem, newItem, modernComponents)) return false;
        }
        return true;
    }

    /**
     * Picks the rule set that matches the era of the fixer step being checked.
     */
    private static boolean nestedComponentStackSurvives(CompoundTag before, CompoundTag after,
            boolean modernComponents) {
        return modernComponents ? components121Survive(before, after)
                : componentStackSurvives(before, after);
    }

    /**
     * Each old modifier must have a uuid and a string name but no id; its new form must have a
     * parseable id and neither uuid nor name, with every other field equal.
     */
    private static boolean modifiersSurvive(CompoundTag before, CompoundTag after) {
        if (!equalExcept(before, after, "modifiers")
                || !(before.get("modifiers") instanceof ListTag oldModifiers)
                || !(after.get("modifiers") instanceof ListTag newModifiers)
                || oldModifiers.size() != newModifiers.size()) return false;
        // Collects the new ids so that two modifiers ending up with the same id fail the check.
        Set<Identifier> identities = new HashSet<>();
        for (int i = 0; i < oldModifiers.size(); i++) {
            if (!(oldModifiers.get(i) instanceof CompoundTag oldModifier)
                    || !(newModifiers.get(i) instanceof CompoundTag newModifier)) return false;
            Identifier id = NativeNbt.hasType(newModifier, "id", Tag.TAG_STRING)
                    ? Identifier.tryParse(newModifier.getStringOr("id", "")) : null;
            if (oldModifier.contains("id") || !NativeNbt.hasUuid(oldModifier, "uuid")
                    || !NativeNbt.hasType(oldModifier, "name", Tag.TAG_STRING)
                    || id == null || !identities.add(id)
                    || newModifier.contains("uuid") || newModifier.contains("name")
                    || !equalExcept(oldModifier, newModifier, "uuid", "name", "id")) return false;
        }
        return true;
    }

    /**
     * Updates a legacy stack to the last pre-component version. If the fixer changes a value
     * that cannot be kept, conversion fails.
     */
    static CompoundTag convertNbt(CompoundTag item, CompoundTag envelope) {
        if (envelope == null || envelope.isEmpty()) return item.copy();
        if (envelope.getBooleanOr("Ambiguous", false)) {
            CompoundTag previous = null;
            int[] evidence = envelope.getIntArray("CandidateDataVersions").orElseGet(() -> new int[0]);
            for (int evidenceVersion : evidence) {
                CompoundTag candidate = envelope.copy();
                candidate.remove("Ambiguous");
                candidate.remove("CandidateDataVersions");
                candidate.putInt("DataVersion", evidenceVersion);
                CompoundTag converted = convertNbt(item, candidate);
                if (converted == null || previous != null && !previous.equals(converted)) return null;
                previous = converted;
            }
            return previous;
        }
        if (pipeline == null || !NativeNbt.hasType(envelope, "DataVersion", Tag.TAG_INT)) return null;

        int fromVersion = envelope.getIntOr("DataVersion", 0);
        // Count must be an integral tag before the fixer runs, since it is compared by value
        // afterwards.
        if (fromVersion < 512
                || fromVersion > LAST_LEGACY_ITEM_VERSION || integral(item.get("Count")) == null) return null;
        try {
            CompoundTag updated = NativeNbt.update(pipeline, References.ITEM_STACK, item.copy(),
                    fromVersion, LAST_LEGACY_ITEM_VERSION);
            // Count is compared by value, so a byte 5 that becomes the int 5 passes, while Slot
            // and ForgeCaps must be identical tags.
            if (!Objects.equals(integral(item.get("Count")), integral(updated.get("Count")))
                    || !Objects.equals(item.get("Slot"), updated.get("Slot"))
                    || !Objects.equals(item.get("ForgeCaps"), updated.get("ForgeCaps"))
                    || !flatteningSurvives(item, updated, fromVersion)) return null;
            for (String key : item.keySet()) {
                // These keys are checked by the count and slot tests above or by the two tree
                // walks; every other top-level key must come through unchanged.
                if (Arrays.asList("id", "Count", "Damage", "Slot", "tag").contains(key)) continue;
                if (!Objects.equals(item.get(key), updated.get(key))) return null;
            }
            return nestedInventoriesSurvive(item, updated) ? updated : null;
        } catch (RuntimeException invalidNbt) {
            return null;
        }
    }

    /**
     * Walks old and new trees side by side. In any compound from before version 1451 that has both
     * id and Count, a damage value must be integral and between 0 and 32767, with a missing Damage
     * taken as 0.
     */
    private static boolean flatteningSurvives(Tag before, Tag after, int fromVersion) {
        if (before instanceof CompoundTag oldCompound) {
            if (!(after instanceof CompoundTag newCompound)) return false;
            if (oldCompound.contains("id") && oldCompound.contains("Count") && fromVersion < 1451) {
                Long oldDamage = oldCompound.contains("Damage")
                        ? integral(oldCompound.get("Damage")) : 0L;
                if (oldDamage == null || oldDamage < 0L || oldDamage > 32767L) return false;
                // A nonzero damage must either move into tag.Damage or select a distinct flattened id.
                if (oldDamage != 0L) {
                    String renamed = ItemStackTheFlatteningFix.updateItem(
                            oldCompound.getStringOr("id", ""), oldDamage.intValue());
                    String withoutDamage = ItemStackTheFlatteningFix.updateItem(
                            oldCompound.getStringOr("id", ""), 0);
                    boolean durability = Objects.equals(oldDamage,
                            integral(newCompound.getCompoundOrEmpty("tag").get("Damage")));
                    if (!durability && (renamed == null || renamed.equals(withoutDamage))) return false;
                }
            }
            for (String key : oldCompound.keySet()) {
                Tag oldValue = oldCompound.get(key);
                Tag newValue = newCompound.get(key);
                // Enchantment lists are checked with enchantmentsSurvive instead of plain
                // recursion, and ench is matched against the renamed Enchantments key.
                if (key.equals("ench") || key.equals("StoredEnchantments")) {
                    String newKey = key.equals("ench") ? "Enchantments" : key;
                    if (!enchantmentsSurvive(oldValue, newCompound.get(newKey))) return false;
                    continue;
                }
                // Keys missing from the new tree are skipped here; other tags and mismatched
                // shapes count as surviving.
                if (newValue != null && !flatteningSurvives(oldValue, newValue, fromVersion)) return false;
            }
        } else if (before instanceof ListTag oldList && after instanceof ListTag newList) {
            if (oldList.size() != newList.size()) return false;
            for (int i = 0; i < oldList.size(); i++) {
                if (!flatteningSurvives(oldList.get(i), newList.get(i), fromVersion)) return false;
            }
        }
        return true;
    }

    /**
     * Lists must match in length; each new entry needs a string id that is not the text null, and
     * every old field other than id must be equal. Values that are not lists must be equal.
     */
    private static boolean enchantmentsSurvive(Tag old, Tag updated) {
        if (old instanceof ListTag oldList && updated instanceof ListTag newList) {
            if (oldList.size() != newList.size()) return false;
            for (int i = 0; i < oldList.size(); i++) {
                if (!(oldList.get(i) instanceof CompoundTag)
                        || !(newList.get(i) instanceof CompoundTag)) return false;
                CompoundTag oldEntry = oldList.getCompoundOrEmpty(i);
                CompoundTag newEntry = newList.getCompoundOrEmpty(i);
                if (!NativeNbt.hasType(newEntry, "id", Tag.TAG_STRING)
                        || newEntry.getStringOr("id", "").equals("null")) return false;
                for (String key : oldEntry.keySet()) {
                    if (!key.equals("id") && !Objects.equals(
                            oldEntry.get(key), newEntry.get(key))) return false;
                }
            }
            return true;
        }
        return Objects.equals(old, updated);
    }

    /**
     * NBT type ids TAG_BYTE to TAG_LONG are byte, short, int and long. Floats, doubles and any
     * other type give null.
     */
    private static Long integral(Tag value) {
        // For example, an int 7 gives 7, while a float or a null tag gives null.
        return value instanceof NumericTag && value.getId() >= Tag.TAG_BYTE && value.getId() <= Tag.TAG_LONG
                         ? ((NumericTag) value).longValue() : null;
    }

    /**
     * Keys must be a subset of id, Count, Damage, Slot and tag. A top-level Damage must equal
     * tag.Damage, read as 0 when absent: Damage 5 with tag {Damage:5} passes, while Damage 5 with
     * no tag fails.
     */
    private static boolean supportedLegacyStack(CompoundTag item) {
        if (!Set.of("id", "Count", "Damage", "Slot", "tag").containsAll(item.keySet())
                || !NativeNbt.hasType(item, "id", Tag.TAG_STRING)
                || item.contains("tag") && !NativeNbt.hasType(item, "tag", Tag.TAG_COMPOUND)) return false;
        Long count = integral(item.get("Count"));
        if (count == null || count <= 0L || count > 127L) return false;
        if (item.contains("Damage")) {
            Long damage = integral(item.get("Damage"));
            CompoundTag tag = item.getCompoundOrEmpty("tag");
            Long tagDamage = tag.contains("Damage") ? integral(tag.get("Damage")) : Long.valueOf(0L);
            if (!Objects.equals(damage, tagDamage)) return false;
        }
        return true;
    }

    /**
     * Checks the step from the last legacy version to RELEASED_121_VERSION. Count and id must be
     * equal by value, Slot too when retainedField is set, and every key of the legacy tag must
     * show up either unchanged in custom_data or as its matching component.
     */
    private static boolean componentsSurvive(CompoundTag legacy, CompoundTag converted,
            boolean retainedField) {
        if (!supportedLegacyStack(legacy)
                || !Objects.equals(integral(legacy.get("Count")), integral(converted.get("count")))
                || !Objects.equals(Identifier.tryParse(legacy.getStringOr("id", "")),
                        Identifier.tryParse(converted.getStringOr("id", "")))
                || retainedField && !Objects.equals(legacy.get("Slot"), converted.get("Slot"))) return false;
        CompoundTag tag = legacy.getCompoundOrEmpty("tag");
        CompoundTag components = converted.getCompoundOrEmpty("components");
        CompoundTag customData = components.getCompoundOrEmpty("minecraft:custom_data");
        for (String key : tag.keySet()) {
            Tag value = tag.get(key);
            // An unknown key such as foo passes only if custom_data holds foo with the same value;
            // otherwise the switch default fails it.
            if (value.equals(customData.get(key))) continue;
            boolean preserved = switch (key) {
                case "Damage" -> sameDamage(value, components.get("minecraft:damage"));
                case "display" -> displaySurvives(value, components,
                        customData.getCompoundOrEmpty("display"));
                case "Enchantments" -> enchantmentLevelsSurvive(value,
                        components.get("minecraft:enchantments"), components);
                case "StoredEnchantments" -> enchantmentLevelsSurvive(value,
                        components.get("minecraft:stored_enchantments"), components);
                case "BlockEntityTag" -> blockEntitySurvives(value, components);
                case "EntityTag" -> value.equals(components.get("minecraft:entity_data"));
                case "Potion" -> potionSurvives(value,
                        components.getCompoundOrEmpty("minecraft:potion_contents"));
                case "RepairCost" -> sameDamage(value, components.get("minecraft:repair_cost"));
                case "CustomModelData" -> value.equals(components.get("minecraft:custom_model_data"));
                default -> false;
            };
            if (!preserved) return false;
        }
        return true;
    }
    /** Compares saved components with their re-encoded form, tolerating only equivalent text and tooltip encodings. */
    public static boolean sameSavedComponents(CompoundTag expected, CompoundTag actual) {
        if (expected.equals(actual)) return true;
        if (!expected.keySet().equals(actual.keySet())) return false;
        for (String key : expected.keySet()) {
            Tag saved = expected.get(key);
            Tag decoded = actual.get(key);
            if (saved.equals(decoded)) continue;
            boolean accepted = switch (key) {
                case "minecraft:custom_name", "minecraft:item_name" -> sameText(saved, decoded);
                case "minecraft:lore" -> sameLore(saved, decoded);
                case "minecraft:tooltip_display" -> sameTooltipDisplay(saved, decoded);
                default -> false;
            };
            if (!accepted) return false;
        }
        return true;
    }

    /**
     * Both values must be compounds; apart from an omitted false hide_tooltip, they must be equal.
     */
    private static boolean sameTooltipDisplay(Tag saved, Tag decoded) {
        if (!(saved instanceof CompoundTag savedDisplay)
                || !(decoded instanceof CompoundTag decodedDisplay)) return false;
        CompoundTag expected = savedDisplay.copy();
        if (NativeNbt.hasType(savedDisplay, "hide_tooltip", Tag.TAG_BYTE)
                && savedDisplay.getByteOr("hide_tooltip", (byte) -1) == 0) {
            // A false hide_tooltip may be left out of the encoded form.
            expected.remove("hide_tooltip");
        }
        return expected.equals(decodedDisplay);
    }

    private static boolean sameLore(Tag saved, Tag decoded) {
        if (!(saved instanceof ListTag savedLines) || !(decoded instanceof ListTag decodedLines)
                || savedLines.size() != decodedLines.size()) return false;
        for (int i = 0; i < savedLines.size(); i++) {
            if (!sameText(savedLines.get(i), decodedLines.get(i))) return false;
        }
        return true;
    }

    private static boolean sameText(Tag saved, Tag decoded) {
        return nativeLiteralText(saved).equals(nativeLiteralText(decoded));
    }

    /**
     * A compound whose only key is a string text is replaced by that string, so {text:"Hi"} and
     * "Hi" compare equal; other shapes are compared as they are.
     */
    private static Tag nativeLiteralText(Tag tag) {
        if (tag instanceof CompoundTag component && component.keySet().equals(Set.of("text"))
                && NativeNbt.hasType(component, "text", Tag.TAG_STRING)) return component.get("text");
        return tag;
    }

    /**
     * The potion must be a string; minecraft:empty expects no potion key, and any other id must
     * equal contents.potion.
     */
    private static boolean potionSurvives(Tag potion, CompoundTag contents) {
        if (!(potion instanceof StringTag potionId)) return false;
        if (potionId.value().equals("minecraft:empty")) return !contents.contains("potion");
        return potion.equals(contents.get("potion"));
    }

    /**
     * Used for damage and repair cost: the value must be integral and between 0 and 32767, and a
     * missing component is accepted only for 0. Damage 12, for example, needs a component equal to
     * 12.
     */
    private static boolean sameDamage(Tag old, Tag modern) {
        Long value = integral(old);
        return value != null && value >= 0L && value <= 32767L
                && (modern == null ? value == 0L : Objects.equals(value, integral(modern)));
    }

    private static boolean enchantmentLevelsSurvive(Tag old, Tag modern,
            CompoundTag components) {
        if (!(old instanceof ListTag oldEnchantments)) return false;
        // An empty list survives only as a true glint override.
        if (oldEnchantments.isEmpty()) {
            return components.getBooleanOr("minecraft:enchantment_glint_override", false);
        }
        if (!(modern instanceof CompoundTag modernEnchantments)) return false;
        CompoundTag levels = modernEnchantments.getCompoundOrEmpty("levels");
        // Each entry must hold only id and lvl, with a unique string id and a level from 0 to 255
        // that equals levels[id]; the size check rules out extra levels. For example,
        // [{id:"minecraft:sharpness",lvl:3s}] needs levels {"minecraft:sharpness":3}.
        if (levels.size() != oldEnchantments.size()) return false;
        Set<String> names = new HashSet<>();
        for (Tag rawEntry : oldEnchantments) {
            if (!(rawEntry instanceof CompoundTag entry) || !Set.of("id", "lvl").containsAll(entry.keySet())
                    || !NativeNbt.hasType(entry, "id", Tag.TAG_STRING)) return false;
            String id = entry.getStringOr("id", "");
            Long level = integral(entry.get("lvl"));
            if (!names.add(id) || level == null || level < 0L || level > 255L
                    || !Objects.equals(level, integral(levels.get(id)))) return false;
        }
        return true;
    }

    /**
     * Each display key must be copied into custom_data.display, or be Name or Lore equal to its
     * component.
     */
    private static boolean displaySurvives(Tag old, CompoundTag components, CompoundTag custom) {
        if (!(old instanceof CompoundTag display)) return false;
        for (String key : display.keySet()) {
            Tag value = display.get(key);
            if (value.equals(custom.get(key))) continue;
            String componentName = switch (key) {
                case "Name" -> "minecraft:custom_name";
                case "Lore" -> "minecraft:lore";
                default -> null;
            };
            if (componentName == null || !value.equals(components.get(componentName))) return false;
        }
        return true;
    }

    /**
     * Each block entity key must be copied into block_entity_data or be one of the mapped cases:
     * Base, Items, or a dropped id.
     */
    private static boolean blockEntitySurvives(Tag old, CompoundTag components) {
        if (!(old instanceof CompoundTag blockEntity)) return false;
        CompoundTag oldEntry = components.getCompoundOrEmpty("minecraft:block_entity_data");
        ListTag modernItems = NativeNbt.typedList(components, "minecraft:container", Tag.TAG_COMPOUND);
        for (String key : blockEntity.keySet()) {
            Tag value = blockEntity.get(key);
            if (value.equals(oldEntry.get(key))) continue;
            if (key.equals("Base")) {
                Long base = integral(value);
                // Base must be 0 to 15 and equal the name that DyeColor.byId gives as
                // minecraft:base_color.
                if (base == null || base < 0L || base > 15L
                        || !components.getStringOr("minecraft:base_color", "")
                        .equals(DyeColor.byId(base.intValue()).getName())) return false;
                continue;
            }
            if (key.equals("Items") && value instanceof ListTag oldItems) {
                if (oldItems.size() != modernItems.size()) return false;
                Set<Long> seenSlots = new HashSet<>();
                // Items map in order onto container entries; for example, {Slot:2b,...} must
                // become {slot:2,item:{...}}. Slots must be unique and in 0 to 255, and a
                // non-compound entry reads as empty, has no Slot and fails.
                for (int i = 0; i < oldItems.size(); i++) {
                    CompoundTag legacy = oldItems.getCompoundOrEmpty(i);
                    CompoundTag modern = modernItems.getCompoundOrEmpty(i);
                    Long slot = integral(legacy.get("Slot"));
                    if (slot == null || slot < 0L || slot > 255L || !seenSlots.add(slot)
                            || !Objects.equals(slot, integral(modern.get("slot")))
                            || !componentsSurvive(legacy, modern.getCompoundOrEmpty("item"), false)) return false;
                }
                continue;
            }
            // A leftover id passes only when block_entity_data is empty and the id starts with
            // minecraft: or equals Chest.
            if (!key.equals("id") || !oldEntry.isEmpty()
                    || !blockEntity.getStringOr("id", "").startsWith("minecraft:")
                    && !blockEntity.getStringOr("id", "").equals("Chest")) return false;
        }
        return true;
    }

    /**
     * Walks old and new trees side by side. In each Items or Inventory list, compound entries must
     * keep Count by value and Slot as the same tag, and a vanished Items, Inventory, Equipment or
     * Aux list is accepted only if it was empty.
     */
    private static boolean nestedInventoriesSurvive(Tag before, Tag after) {
        if (before instanceof CompoundTag oldCompound) {
            if (!(after instanceof CompoundTag newCompound)) return false;
            for (String oldKey : oldCompound.keySet()) {
                Tag oldValue = oldCompound.get(oldKey);
                Tag newValue = newCompound.get(oldKey);
                if ((oldKey.equals("Items") || oldKey.equals("Inventory"))
                        && oldValue instanceof ListTag oldList) {
                    if (!(newValue instanceof ListTag newList) || oldList.size() != newList.size()) return false;
                    for (int i = 0; i < oldList.size(); i++) {
                        // Non-compound entries are not checked here; the recursion below still
                        // compares them.
                        if (!(oldList.get(i) instanceof CompoundTag)) continue;
                        CompoundTag oldEntry = oldList.getCompoundOrEmpty(i);
                        CompoundTag newEntry = newList.getCompoundOrEmpty(i);
                        if (!Objects.equals(integral(oldEntry.get("Count")), integral(newEntry.get("Count")))
                                || !Objects.equals(oldEntry.get("Slot"), newEntry.get("Slot"))) return false;
                    }
                }
                if (newValue != null && !nestedInventoriesSurvive(oldValue, newValue)) return false;
                if (newValue == null && Arrays.asList("Items", "Inventory", "Equipment", "Aux")
                        .contains(oldKey) && oldValue instanceof ListTag oldList && !oldList.isEmpty()) return false;
            }
        } else if (before instanceof ListTag oldList && after instanceof ListTag newList) {
            if (oldList.size() != newList.size()) return false;
            for (int i = 0; i < oldList.size(); i++) {
                if (!nestedInventoriesSurvive(oldList.get(i), newList.get(i))) return false;
            }
        }
        return true;
    }
}
