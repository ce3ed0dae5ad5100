package briravel.lootable.graphics;

import briravel.lootable.LootableBodies;
import briravel.lootable.entities.EntityLootableBody;
import briravel.lootable.network.CorpseProfiles;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

/**
 * Draws a corpse as a player model in its owner's skin, or in the game's default skin for the owner's UUID with
 * local_texture or while the owner's profile is a placeholder; the owner's name above it when shouldShowName.
 */
public final class CorpseRenderer extends EntityRenderer<EntityLootableBody> {
	public CorpseRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public void render(EntityLootableBody corpse, GuiGraphicsExtractor graphics) {
		GameProfile owner = corpse.getOwner();
		Identifier skin = LootableBodies.useLocalSkin || !CorpseProfiles.isResolved(owner)
			? DefaultPlayerSkin.getDefaultSkin(owner.id()) : Minecraft.getInstance().getSkinManager().getInsecureSkinLocation(owner);
		renderPlayerModel(corpse, skin, graphics);
		if (corpse.shouldShowName()) {
			renderNameTag(corpse, corpse.getName(), graphics);
		}
	}
}
