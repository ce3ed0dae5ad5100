package briravel.lootable.upgrade;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import briravel.lootable.TestGame;

import com.mojang.datafixers.DataFixer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.datafix.DataFixers;

import org.junit.jupiter.api.Test;

class DataFixerWrapperTest {
	@Test
	void everyHolderOfTheDataFixerGetsTheWrapper() {
		List<DataFixer> fixers = List.of(DataFixers.getDataFixer(), TestGame.server().getFixerUpper(),
			TestGame.server().getPlayerDataStorage().getFixerUpper(), Minecraft.getInstance().getFixerUpper(),
			Minecraft.getInstance().getLevelSource().getFixerUpper());
		for (DataFixer fixer : fixers) {
			assertInstanceOf(NativeSafeFixer.class, fixer);
		}
	}
}
