/*
 * Saves the client settings and, when local skins have just been switched off in a loaded world,
 * makes every rendered corpse refresh its skin.
 */
package briravel.lootable.graphics;

import briravel.lootable.LootableBodies;
import briravel.lootable.entities.EntityLootableBody;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ClientConfigChanges {
	private ClientConfigChanges() {
	}

	public static void apply() {
		// Read before saving so a change from on to off can be seen.
		boolean wasLocal = LootableBodies.useLocalSkin;
		LootableBodies.saveClientConfiguration();

		Minecraft mc = Minecraft.getInstance();
		if (wasLocal && !LootableBodies.useLocalSkin && mc.level != null) {
			for (Entity entity : mc.level.entitiesForRendering()) {
				if (entity instanceof EntityLootableBody body) {
					body.refreshClientSkin();
				}
			}
		}
	}
}
