// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.ItemStackTheFlatteningFix: a small table of 1.13 item ids chosen by damage.
package net.minecraft.util.datafix.fixes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.DyeColor;

public final class ItemStackTheFlatteningFix {
    /** Keys are "old_id.damage". */
    private static final Map<String, String> ITEMS = new HashMap<>();
    private static final Set<String> VARIANT_IDS;

    static {
        for (DyeColor color : DyeColor.values()) {
            String name = "minecraft:" + color.getName();
            ITEMS.put("minecraft:wool." + color.getId(), name + "_wool");
            ITEMS.put("minecraft:carpet." + color.getId(), name + "_carpet");
            ITEMS.put("minecraft:stained_glass." + color.getId(), name + "_stained_glass");
            ITEMS.put("minecraft:stained_hardened_clay." + color.getId(), name + "_terracotta");
            // Dye damage counts the colours in reverse.
            String dye = switch (color) {
                case BLACK -> "minecraft:ink_sac";
                case RED -> "minecraft:rose_red";
                case GREEN -> "minecraft:cactus_green";
                case BROWN -> "minecraft:cocoa_beans";
                case BLUE -> "minecraft:lapis_lazuli";
                case YELLOW -> "minecraft:dandelion_yellow";
                case WHITE -> "minecraft:bone_meal";
                default -> name + "_dye";
            };
            ITEMS.put("minecraft:dye." + (15 - color.getId()), dye);
        }
        String[] woods = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"};
        for (int i = 0; i < woods.length; i++) ITEMS.put("minecraft:planks." + i, "minecraft:" + woods[i] + "_planks");
        ITEMS.put("minecraft:coal.1", "minecraft:charcoal");
        ITEMS.put("minecraft:golden_apple.1", "minecraft:enchanted_golden_apple");
        Set<String> ids = new java.util.HashSet<>();
        for (String key : ITEMS.keySet()) ids.add(key.substring(0, key.lastIndexOf('.')));
        VARIANT_IDS = Set.copyOf(ids);
    }

    private ItemStackTheFlatteningFix() {
    }

    /**
     * The flattened id for an item whose damage picked a variant (minecraft:wool with 14 gives
     * minecraft:red_wool), or null when the id is not renamed. An unknown damage on a variant item
     * falls back to its damage 0 entry.
     */
    public static String updateItem(String id, int damage) {
        if (id == null || !VARIANT_IDS.contains(id)) return null;
        String renamed = ITEMS.get(id + "." + damage);
        return renamed != null ? renamed : ITEMS.get(id + ".0");
    }
}
