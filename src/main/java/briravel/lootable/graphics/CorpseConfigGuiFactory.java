/*
 * Supplies the root config screen for a given parent, so Done or Cancel there returns to that
 * parent.
 */
package briravel.lootable.graphics;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class CorpseConfigGuiFactory implements BiFunction<Minecraft, Screen, Screen> {
	@Override
	public Screen apply(Minecraft minecraft, Screen parent) {
		return new CorpseConfigGui(parent);
	}
}
