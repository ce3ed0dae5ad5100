package briravel.lootable;

import briravel.lootable.config.LegacyConfiguration;
import briravel.lootable.upgrade.UpgradePreservation;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.DataFixer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The game as the start builds it, once per test run: the mod loaded by the loader, a dedicated server on a new
 * world with an overworld and a nether (stone under (0, 64, 0) in each), and the client joined as the newest player.
 */
public final class TestGame {
	private static final DedicatedServer SERVER = start();

	private TestGame() {
	}

	private static DedicatedServer start() {
		ModLoader.loadMods(Dist.CLIENT);
		try {
			Path world = Files.createTempDirectory("lootablebodies").resolve("world");
			Files.createDirectories(world.resolve("dimensions/minecraft/the_nether"));
			DataFixer fixer = DataFixers.getDataFixer();
			LevelStorageSource.LevelStorageAccess access = new LevelStorageSource(world.getParent(), fixer).createAccess("world");
			DedicatedServer server = new DedicatedServer(access, fixer, new PlayerDataStorage(access, fixer));
			server.startServer();
			server.loadLevels(UpgradePreservation.MINECRAFT_VERSION);
			for (ServerLevel level : server.getAllLevels()) {
				level.setBlock(0, 63, 0, ForgeRegistries.BLOCKS.getValue(Identifier.withDefaultNamespace("stone")));
			}
			return server;
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
	}

	public static DedicatedServer server() {
		return SERVER;
	}

	public static ServerLevel overworld() {
		return SERVER.overworld();
	}

	public static ServerLevel nether() {
		return SERVER.getLevel(Level.NETHER);
	}

	/** A player standing at (0.5, 64, 0.5) in the overworld, who is also the client's player from now on. */
	public static ServerPlayer player(String name) {
		ServerPlayer player = new ServerPlayer(overworld(),
			new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		player.setPos(0.5, 64, 0.5);
		overworld().addFreshEntity(player);
		Minecraft.getInstance().joinLevel(overworld(), player);
		return player;
	}

	public static ItemStack stack(String id, int count) {
		return new ItemStack(ForgeRegistries.ITEMS.getValue(Identifier.withDefaultNamespace(id)), count);
	}

	/** Every rule back to its default, then the given key and value pairs. */
	public static void rules(String... keysAndValues) {
		LegacyConfiguration configuration = LootableBodies.getConfiguration();
		for (LegacyConfiguration.Category category : configuration.getCategories()) {
			for (LegacyConfiguration.Property property : category.properties()) {
				property.set(property.getDefault());
			}
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			for (LegacyConfiguration.Category category : configuration.getCategories()) {
				if (category.get(keysAndValues[i]) != null) {
					category.get(keysAndValues[i]).set(keysAndValues[i + 1]);
				}
			}
		}
	}

	/** What the screen draws, one line a call. */
	public static String drawn(Screen screen) {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		screen.extractRenderState(graphics, 0, 0, 0F);
		return graphics.toString();
	}
}
