/*
 * Checks that the mod's fixer wrapper ends up on the client and a dedicated server even when they
 * were built holding the plain fixer. The test runs main in a child JVM on the client side, with a
 * temporary folder as its argument. main reports through its exit status, which the test expects
 * to be 0, using the child's output as the failure message.
 */
package briravel.lootable.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.datafixers.DataFixer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFixerWrapperTest {
	@TempDir
	Path dir;

	/** In a JVM of its own, so that the client is built before the mod's client setup runs. */
	@Test
	void holdersBuiltWithThePlainFixerGetTheWrapper() throws Exception {
		StringBuilder log = new StringBuilder();
		assertEquals(0, OldWorlds.run("CLIENT", log, List.of(DataFixerWrapperTest.class.getName(), dir.toString())),
			log::toString);
	}

	/** The client and a server hold the fixer under the wrapper; exits 1 when the start leaves one of them plain. */
	public static void main(String[] args) throws Exception {
		// The cast fails unless the global fixer is already wrapped; delegate is the plain fixer
		// inside it.
		DataFixer plain = ((NativeSafeFixer) DataFixers.getDataFixer()).delegate;
		Minecraft minecraft = Minecraft.getInstance();
		// Both client holders get the plain fixer before the mods load, so the client setup has to
		// wrap them itself.
		usePlainFixer(minecraft, plain);
		usePlainFixer(minecraft.getLevelSource(), plain);
		ModLoader.loadMods(Dist.CLIENT);
		Files.createDirectories(Path.of(args[0], "world"));
		// The server and its player storage are also built with the plain fixer and have to hold
		// the wrapper after start.
		LevelStorageSource.LevelStorageAccess access = new LevelStorageSource(Path.of(args[0]), plain).createAccess("world");
		DedicatedServer server = new DedicatedServer(access, plain, new PlayerDataStorage(access, plain));
		server.startServer();
		List<DataFixer> fixers = List.of(server.getFixerUpper(), server.getPlayerDataStorage().getFixerUpper(),
			minecraft.getFixerUpper(), minecraft.getLevelSource().getFixerUpper());
		System.out.println("Fixers: " + fixers);
		System.exit(fixers.stream().allMatch(NativeSafeFixer.class::isInstance) ? 0 : 1);
	}

	private static void usePlainFixer(Object owner, DataFixer plain) throws ReflectiveOperationException {
		// getDeclaredField looks only at the runtime class, so the field has to be declared there
		// and not in a superclass.
		var field = owner.getClass().getDeclaredField("fixerUpper");
		field.setAccessible(true);
		field.set(owner, plain);
	}
}
