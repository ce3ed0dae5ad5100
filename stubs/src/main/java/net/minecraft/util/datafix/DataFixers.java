// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixers: one shared fixer that only rewrites legacy item stacks.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.schemas.Schema;
import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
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
     * Passes every value through unchanged, except top-level item stacks: crossing 1451 applies the
     * flattening (renamed ids, other nonzero Damage copied to tag.Damage), and crossing from 3817 or
     * lower to 3839 or higher moves Count, tag.Damage and the rest of tag into the component format.
     */
    private static final class StandInFixer implements DataFixer {
        private static final int FLATTENING = 1451;
        private static final int LAST_LEGACY_ITEM = 3817;
        private static final int FIRST_COMPONENT_ITEM = 3839;

        @Override
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            boolean flattening = version < FLATTENING && newVersion >= FLATTENING;
            boolean components = version <= LAST_LEGACY_ITEM && newVersion >= FIRST_COMPONENT_ITEM;
            if (!References.ITEM_STACK.typeName().equals(type.typeName()) || !flattening && !components) return input;
            Tag value = input.getOps().convertTo(NbtOps.INSTANCE, input.getValue());
            if (!(value instanceof CompoundTag stack)) return input;
            CompoundTag fixed = stack.copy();
            if (flattening) flatten(fixed);
            if (components) fixed = toComponents(fixed);
            return new Dynamic<>(input.getOps(), NbtOps.INSTANCE.convertTo(input.getOps(), fixed));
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
            return new Schema(key, null);
        }
    }
}
