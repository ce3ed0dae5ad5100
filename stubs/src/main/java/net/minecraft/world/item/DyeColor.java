// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: the 16 dye colours with their ids and names.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY,
    LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    private static final DyeColor[] BY_ID = values();

    private final String name = name().toLowerCase(Locale.ROOT);

    /** Ids 0 (white) to 15 (black); any other id gives WHITE. */
    public static DyeColor byId(int id) {
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : WHITE;
    }

    public int getId() {
        return ordinal();
    }

    /** Lower case, such as "light_blue". */
    public String getName() {
        return name;
    }

}
