// Stand-in for Minecraft's SkinManager: a player's skin texture as their resolved profile names it (no download).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.Identifier;

public class SkinManager {
    public Identifier getInsecureSkinLocation(GameProfile profile) {
        return Identifier.withDefaultNamespace("skins/" + profile.id());
    }
}
