// Stand-in for Minecraft's DefaultPlayerSkin: the game's own skins, one chosen from a player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {
    }

    /** One of the 18 default skins (each name slim, then each wide), picked by the UUID's hash. */
    public static Identifier getDefaultSkin(UUID id) {
        int index = Math.floorMod(id.hashCode(), NAMES.length * 2);
        return Identifier.withDefaultNamespace("entity/player/" + (index < NAMES.length ? "slim/" : "wide/")
                + NAMES[index % NAMES.length]);
    }
}
