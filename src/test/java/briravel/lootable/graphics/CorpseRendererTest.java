/*
 * Kills a player on the test game's overworld and draws the corpse that appears on the client,
 * checking which skin is drawn and whether the owner's name shows under two settings.
 * TestGame.rules sets config values and saveClientConfiguration applies them, which the test
 * repeats before the second draw.
 */
package briravel.lootable.graphics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import briravel.lootable.LootableBodies;
import briravel.lootable.TestGame;
import briravel.lootable.entities.EntityLootableBody;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CorpseRendererTest {
	@AfterEach
	void defaults() {
		TestGame.rules();
		LootableBodies.saveClientConfiguration();
	}

	@Test
	void corpseIsDrawnInItsOwnersSkinWithTheNameAsConfigured() {
		// Also called at the start, so the first draw uses the default rules whatever an earlier
		// test left behind.
		defaults();
		ServerLevel level = TestGame.overworld();
		TestGame.player("Painter").hurtServer(level, level.damageSources().generic(), 100F);
		EntityLootableBody corpse = null;
		// Keeps the last corpse in the client's render list; if none appeared, corpse stays null
		// and the owner lookup below fails.
		for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
			corpse = entity instanceof EntityLootableBody body ? body : corpse;
		}
		UUID owner = corpse.getOwner().id();
		GuiGraphicsExtractor drawn = Main.drawEntity(corpse);
		assertTrue(drawn.toString().contains("skin minecraft:skins/" + owner), drawn::toString);
		assertTrue(drawn.shows("Painter"), drawn::toString);

		// With local texture on and the name tag off, the same corpse has to draw the default skin
		// for its owner's id and no name.
		TestGame.rules("local_texture", "true", "display_nametag", "false");
		LootableBodies.saveClientConfiguration();
		drawn = Main.drawEntity(corpse);
		assertTrue(drawn.toString().contains("skin " + DefaultPlayerSkin.getDefaultSkin(owner)), drawn::toString);
		assertFalse(drawn.shows("Painter"), drawn::toString);
	}
}
