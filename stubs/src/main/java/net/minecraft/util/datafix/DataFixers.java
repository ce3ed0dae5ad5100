// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixers: one shared fixer that only rewrites legacy item stacks, alone or nested.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.schemas.Schema;
import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.fixes.ItemStackTheFlatteningFix;
import net.minecraft.util.datafix.fixes.References;

public final class DataFixers {
    private static final DataFixer DATA_FIXER = new StandInFixer();

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return DATA_FIXER;
    }

    /**
     * Passes every value through unchanged, except item stacks, alone or nested in chunk, entity-chunk and
     * entity data: crossing 1451 applies the flattening (renamed ids, other nonzero Damage copied to tag.Damage,
     * tag.ench renamed to Enchantments with namespaced ids), and crossing from 3817 or lower to 3839 or higher
     * moves Count, tag.Damage, tag.EntityTag and the rest of tag into the component format.
     */
    private static final class StandInFixer implements DataFixer {
        private static final int FLATTENING = 1451;
        private static final int LAST_LEGACY_ITEM = 3817;
        private static final int FIRST_COMPONENT_ITEM = 3839;
        /** The kinds of data whose nested item stacks are fixed too. */
        private static final Set<String> HOLDING_STACKS = Set.of("chunk", "entity_chunk", "entity", "entity_tree");
        /** The 1.12 numeric enchantment ids; an unknown one becomes "null", as in the game. */
        private static final Map<Integer, String> ENCHANTMENTS = new HashMap<>();

        static {
            String[] names = {"0 protection", "1 fire_protection", "2 feather_falling", "3 blast_protection",
                "4 projectile_protection", "5 respiration", "6 aqua_affinity", "7 thorns", "8 depth_strider",
                "9 frost_walker", "10 binding_curse", "16 sharpness", "17 smite", "18 bane_of_arthropods", "19 knockback",
                "20 fire_aspect", "21 looting", "22 sweeping", "32 efficiency", "33 silk_touch", "34 unbreaking",
                "35 fortune", "48 power", "49 punch", "50 flame", "51 infinity", "61 luck_of_the_sea", "62 lure",
                "70 mending", "71 vanishing_curse"};
            for (String name : names) {
                String[] parts = name.split(" ");
                ENCHANTMENTS.put(Integer.parseInt(parts[0]), "minecraft:" + parts[1]);
            }
        }

        @Override
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            boolean flattening = version < FLATTENING && newVersion >= FLATTENING;
            boolean components = version <= LAST_LEGACY_ITEM && newVersion >= FIRST_COMPONENT_ITEM;
            boolean stack = References.ITEM_STACK.typeName().equals(type.typeName());
            // Any type other than a stack or the four holders comes back unchanged, while the
            // game's fixer also rewrites those between versions.
            if (!stack && !HOLDING_STACKS.contains(type.typeName()) || !flattening && !components) return input;
            Tag value = input.getOps().convertTo(NbtOps.INSTANCE, input.getValue());
            if (!(value instanceof CompoundTag compound)) return input;
            Tag fixed = stack ? fixStack(compound.copy(), flattening, components) : fixNested(compound.copy(), flattening, components);
            return new Dynamic<>(input.getOps(), NbtOps.INSTANCE.convertTo(input.getOps(), fixed));
        }

        private static CompoundTag fixStack(CompoundTag stack, boolean flattening, boolean components) {
            if (flattening) flatten(stack);
            return components ? toComponents(stack) : stack;
        }

        /**
         * Fixes every legacy stack (a string id with a numeric Count) in the value, innermost first. An entity or
         * block entity of another namespace is left whole: the game does not know its fields.
         */
        private static Tag fixNested(Tag value, boolean flattening, boolean components) {
            if (value instanceof ListTag list) {
                for (int i = 0; i < list.size(); i++) list.set(i, fixNested(list.get(i), flattening, components));
            } else if (value instanceof CompoundTag compound && (compound.contains("Count")
                    || !compound.getStringOr("id", "").contains(":") || compound.getStringOr("id", "").startsWith("minecraft:"))) {
                for (String key : new ArrayList<>(compound.keySet())) compound.put(key, fixNested(compound.get(key), flattening, components));
                if (compound.get("id") instanceof StringTag && compound.get("Count") instanceof NumericTag) {
                    return fixStack(compound, flattening, components);
                }
            }
            return value;
        }

        private static void flatten(CompoundTag stack) {
            int damage = stack.get("Damage") instanceof NumericTag number ? number.intValue() : 0;
            String renamed = ItemStackTheFlatteningFix.updateItem(stack.getStringOr("id", ""), damage);
            if (renamed != null) {
                stack.putString("id", renamed);
            } else if (damage != 0 && (!stack.contains("tag") || stack.get("tag") instanceof CompoundTag)) {
                CompoundTag tag = stack.getCompoundOrEmpty("tag");
                tag.putInt("Damage", damage);
                stack.put("tag", tag);
            }
            if (stack.get("tag") instanceof CompoundTag tag && tag.get("ench") instanceof ListTag enchantments) {
                tag.remove("ench");
                for (Tag enchantment : enchantments) {
                    if (enchantment instanceof CompoundTag entry) {
                        entry.putString("id", ENCHANTMENTS.getOrDefault(entry.get("id") instanceof NumericTag id ? id.intValue() : -1, "null"));
                    }
                }
                tag.put("Enchantments", enchantments);
            }
        }

        private static CompoundTag toComponents(CompoundTag stack) {
            CompoundTag result = new CompoundTag();
            for (String key : stack.keySet()) {
                Tag value = stack.get(key);
                switch (key) {
                    case "Count" -> result.put("count", value instanceof NumericTag number ? IntTag.valueOf(number.intValue()) : value);
                    case "Damage" -> {
                    }
                    case "tag" -> {
                        if (!(value instanceof CompoundTag tag)) {
                            result.put(key, value);
                            break;
                        }
                        CompoundTag components = new CompoundTag();
                        CompoundTag customData = new CompoundTag();
                        for (String entry : tag.keySet()) {
                            if (entry.equals("Damage") && tag.get(entry) instanceof NumericTag damage) {
                                components.putInt("minecraft:damage", damage.intValue());
                            } else if (entry.equals("EntityTag")) {
                                components.put("minecraft:entity_data", tag.get(entry));
                            } else {
                                customData.put(entry, tag.get(entry));
                            }
                        }
                        if (!customData.isEmpty()) components.put("minecraft:custom_data", customData);
                        if (!components.isEmpty()) result.put("components", components);
                    }
                    default -> result.put(key, value);
                }
            }
            return result;
        }

        @Override
        public Schema getSchema(int key) {
            // Builds a fresh schema with no parent for any key; the game's fixer returns the
            // registered schema at or below that version.
            return new Schema(key, null);
        }
    }
}
