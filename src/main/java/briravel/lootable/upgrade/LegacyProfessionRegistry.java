/*
 * Creates a registry under the old minecraft:villagerprofessions name that is neither saved nor
 * synced, with IDs from 0 to 32767, and fills it with six empty entries, one for each legacy
 * profession name.
 */
package briravel.lootable.upgrade;

import net.minecraft.resources.Identifier;
import net.minecraftforge.registries.NewRegistryEvent;
import net.minecraftforge.registries.RegistryBuilder;

public final class LegacyProfessionRegistry
{
	private LegacyProfessionRegistry()
	{
	}

	public static void create(NewRegistryEvent event)
	{
		RegistryBuilder<Entry> builder = new RegistryBuilder<Entry>()
				.setName(Identifier.parse("minecraft:villagerprofessions"))
				.setIDRange(0, Short.MAX_VALUE)
				.disableSaving()
				.disableSync();
		event.create(builder, registry ->
		{
			for (String name : new String[] {
					"farmer", "librarian", "priest", "smith", "butcher", "nitwit"})
				registry.register(Identifier.fromNamespaceAndPath("minecraft", name), new Entry());
		});
	}

	public static final class Entry
	{
	}
}
