/*
 * Starts the mod when the loader constructs it: the configuration file is read, world-upgrade
 * preservation is hooked into the data fixer, and the corpse entity, its menu and a spawn egg item
 * are registered. Server start, level load and server stop drive the upgrade hooks in that order,
 * and each server player's death spawns a corpse holding their items. On the client it adds the
 * config screen, renderer, menu screen and a login guard that runs every tick. Other code reads
 * the static configuration and useLocalSkin, which are set here.
 */
package briravel.lootable;

import briravel.lootable.config.LegacyConfiguration;
import briravel.lootable.entities.EntityLootableBody;
import briravel.lootable.graphics.CorpseConfigGuiFactory;
import briravel.lootable.graphics.CorpseContainer;
import briravel.lootable.graphics.CorpseGUIContainer;
import briravel.lootable.graphics.CorpseRenderer;
import briravel.lootable.network.ClientLoginReadGuard;
import briravel.lootable.upgrade.ChunkVersionContext;
import briravel.lootable.upgrade.EarlyWorldPreservation;
import briravel.lootable.upgrade.LegacyProfessionRegistry;
import briravel.lootable.upgrade.LegacyRegistryMappings;
import briravel.lootable.upgrade.UpgradePreservation;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.IForgeMenuType;
import net.minecraftforge.registries.NewRegistryEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The mod's start: it loads the configuration, guards world loading and joins every part to the game's events.
 */
@Mod(LootableBodies.MODID)
public final class LootableBodies {
	/**
	 * Serves as the namespace of every registry id here and as the config file's base name, giving
	 * lootablebodies.cfg.
	 */
	public static final String MODID = "lootablebodies";

	/**
	 * Built once, when the class loads; the RegisterEvent supplier hands this same instance to the
	 * registry.
	 */
	public static final EntityType<EntityLootableBody> CORPSE =
		EntityType.Builder.of(EntityLootableBody::new, MobCategory.MISC).build();

	/** The client menu reads the entity id that GUIHandler.open writes. */
	public static final MenuType<CorpseContainer> CORPSE_CONTAINER = IForgeMenuType.create((windowId, inventory, data) ->
		inventory.player.level().getEntity(data.readVarInt()) instanceof EntityLootableBody corpse
			? new CorpseContainer(windowId, inventory, corpse) : null);

	/** Kept in step with local_texture whenever the configuration is loaded or saved. */
	public static volatile boolean useLocalSkin;

	/**
	 * Set only by the constructor, so getConfiguration returns null until the mod has been
	 * constructed.
	 */
	private static LegacyConfiguration configuration;

	public LootableBodies() {
		configuration = new LegacyConfiguration(FMLPaths.CONFIGDIR.get().resolve(MODID + ".cfg"));
		configuration.load();
		// Read after load, so it holds the file's value, or the default when the file was missing
		// or rewritten.
		useLocalSkin = configuration.getCategory("options").get("local_texture").getBoolean();
		// Before any world is read, and before anything else asks for the data fixer.
		EarlyWorldPreservation.install();
		// Runs right after the preservation install, while the constructor is still running and
		// before any world is loaded.
		UpgradePreservation.register(DataFixers.getDataFixer());
		LegacyRegistryMappings.register();
		NewRegistryEvent.BUS.addListener(LegacyProfessionRegistry::create);
		RegisterEvent.BUS.addListener(LegacyRegistryMappings::retiredMemories);
		RegisterEvent.BUS.addListener(event -> {
			event.register(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(MODID, "corpse"), () -> CORPSE);
			event.register(Registries.MENU, Identifier.fromNamespaceAndPath(MODID, "corpse"), () -> CORPSE_CONTAINER);
			// NativeSafeFixer turns an old spawn egg holding a corpse into this item.
			event.register(Registries.ITEM, Identifier.fromNamespaceAndPath(MODID, "corpse_spawn_egg"), () -> new Item(new Item.Properties()));
		});
		// Installs the chunk version context first, then prepares preservation with the world root
		// and the server's fixer.
		ServerAboutToStartEvent.BUS.addListener(event -> {
			ChunkVersionContext.installServer(event.getServer());
			try {
				UpgradePreservation.prepareForStart(event.getServer().getWorldPath(LevelResource.ROOT),
					event.getServer().getFixerUpper());
			} catch (IOException failure) {
				// Rethrown unchecked because the listener cannot declare IOException.
				throw new UncheckedIOException(failure);
			}
		});
		LevelEvent.Load.BUS.addListener(event -> {
			// Client levels are skipped; only server levels get a version context.
			if (event.getLevel() instanceof ServerLevel level) {
				ChunkVersionContext.installWorld(level);
			}
		});
		// Closes what prepareForStart opened, once the server has stopped.
		ServerStoppedEvent.BUS.addListener(event -> UpgradePreservation.close());
		LivingDeathEvent.BUS.addListener(event -> {
			// Only server players make corpses; the deaths of mobs and of client-side entities are
			// ignored. fromPlayer empties the player's slots into the corpse.
			if (event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
				level.addFreshEntity(EntityLootableBody.fromPlayer(player));
			}
		});
		// Client-only classes are used only inside this branch, so a dedicated server never
		// registers them.
		if (FMLEnvironment.dist == Dist.CLIENT) {
			ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
				() -> new ConfigScreenHandler.ConfigScreenFactory(new CorpseConfigGuiFactory()));
			FMLClientSetupEvent.BUS.addListener(event -> clientSetup());
			EntityRenderersEvent.RegisterRenderers.BUS.addListener(event -> event.registerEntityRenderer(CORPSE, CorpseRenderer::new));
		}
	}

	private static void clientSetup() {
		// Runs on client setup, after the menu type has been registered, and binds it to the
		// corpse screen.
		MenuScreens.register(CORPSE_CONTAINER, CorpseGUIContainer::new);
		Minecraft minecraft = Minecraft.getInstance();
		ChunkVersionContext.installClient(minecraft, minecraft.getLevelSource());
		// One guard for the whole session; its tick runs after every client tick.
		ClientLoginReadGuard guard = new ClientLoginReadGuard();
		TickEvent.ClientTickEvent.Post.BUS.addListener(guard::tick);
	}

	public static LegacyConfiguration getConfiguration() {
		return configuration;
	}

	/** Saves the file and brings useLocalSkin in step with the saved local_texture. */
	public static void saveClientConfiguration() {
		// Saved first, so useLocalSkin follows the written file; if save throws, useLocalSkin
		// keeps its old value.
		configuration.save();
		useLocalSkin = configuration.getCategory("options").get("local_texture").getBoolean();
	}
}
