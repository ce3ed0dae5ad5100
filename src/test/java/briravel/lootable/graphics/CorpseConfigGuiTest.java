/*
 * Drives the mod's configuration screen without a real window, through the Main harness: each test
 * presses labelled buttons, types into named fields and reads back a text dump of the drawn
 * widgets, then checks the client config file on disk. Setup loads the client mods and leaves no
 * level loaded. It resets every property to its default and writes that to the file before opening
 * the screen the mod registered, so file checks start from known text. Teardown puts the saved
 * values back and writes them again. A sub-page's Done leaves the file as it was and the root's
 * Done writes it, which is why many tests press Done twice.
 */
package briravel.lootable.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import briravel.lootable.LootableBodies;
import briravel.lootable.config.LegacyConfiguration;
import briravel.lootable.entities.EntityLootableBody;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CorpseConfigGuiTest {
	/**
	 * Each property's value as a string from before the test, keyed by property, so teardown can
	 * put back what the config held before setup reset it.
	 */
	private final Map<LegacyConfiguration.Property, String> saved = new HashMap<>();
	private Minecraft minecraft;
	private Screen parent;
	/**
	 * Config file path, read after setup has written the defaults; tests search its text for the
	 * saved form, such as B:local_texture=true.
	 */
	private Path file;

	@BeforeEach
	void open() throws Exception {
		ModLoader.loadMods(Dist.CLIENT);
		minecraft = Minecraft.getInstance();
		// No level may be loaded here: the rules button is active only while no world is loaded.
		minecraft.disconnect();
		// The window size fixes the layout the assertions rely on: at 320 wide the buttons are 310
		// pixels wide, and at 240 high the rules take three pages.
		minecraft.setWindowSize(320, 240);
		for (LegacyConfiguration.Category category : LootableBodies.getConfiguration().getCategories()) {
			for (LegacyConfiguration.Property property : category.properties()) {
				saved.put(property, property.getString());
				// Every property goes back to its default, so decay time starts as 1:0:0, health
				// as 20.0 and the local texture toggle as OFF.
				property.set(property.getDefault());
			}
		}
		// Written before the screen opens so the file holds these defaults; the load test below
		// rewrites the file by searching for the default decay string.
		LootableBodies.saveClientConfiguration();
		file = LootableBodies.getConfiguration().getFile();
		parent = new Screen(net.minecraft.network.chat.Component.literal("parent")) {};
		minecraft.gui.setScreen(parent);
		ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.getExtensionPoint("lootablebodies",
			ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
		minecraft.gui.setScreen(factory.screenFunction().apply(minecraft, parent));
	}

	@AfterEach
	void restore() {
		// Reapplies each saved string and writes the file again, then drops the level and the
		// screen so the next setup starts with nothing loaded.
		saved.forEach(LegacyConfiguration.Property::set);
		LootableBodies.saveClientConfiguration();
		minecraft.disconnect();
		minecraft.gui.setScreen(null);
	}

	private Screen screen() {
		return minecraft.gui.screen();
	}

	private void press(String label) {
		assertTrue(Main.press(screen(), label), label);
	}

	private String drawn() {
		// Text dump of the current screen, one widget per line; the point -1,-1 lies outside the
		// window, unlike the points that tests pass when they expect a hint drawn.
		return String.join("\n", Main.render(screen(), -1, -1).lines());
	}

	@Test
	void rootShowsTwoCategoriesAndRulesOnlyWithoutALevel() {
		assertTrue(Main.widget(screen(), "Appearance").active);
		assertTrue(Main.widget(screen(), "Corpse Rules").active);
		assertTrue(Main.render(screen(), 160, 100).shows(
			"Corpse rules can be changed only while no world is loaded"));
		// Joining any level is enough to lock the rules; the root screen is built again
		// afterwards, and that new screen is the one checked.
		minecraft.joinLevel(new Level(Level.OVERWORLD, false) {}, null);
		minecraft.gui.setScreen(new CorpseConfigGuiFactory().apply(minecraft, parent));
		// Pressing an inactive button reports false instead of failing, so the press() helper,
		// which asserts true, is not used here.
		assertFalse(Main.press(screen(), "Corpse Rules"));
		// At width 320 the button starts 5 pixels in and is 310 wide, 5 + 310 + 5 = 320; on
		// failure the message shows the whole dump.
		assertTrue(drawn().contains("button  \"Corpse Rules\" at 5,95 310x20 inactive"), drawn());
		press("Appearance");
		assertTrue(drawn().contains("Use local skins"));
	}

	@Test
	void appearanceTogglesLocalTextureAndDoneOnBothSaves() throws Exception {
		press("Appearance");
		// The toggle's label shows its current state, so pressing OFF switches the local texture
		// on.
		press("OFF");
		assertTrue(Main.render(screen(), 10, 50).shows(
			"Draw corpses with this game's default skin instead of fetching each owner's skin"));
		// Done on the Appearance page returns to the root without writing, so the file still lacks
		// the true value until the root's Done.
		press("Done");
		assertFalse(Files.readString(file).contains("B:local_texture=true"));
		press("Done");
		assertSame(parent, screen());
		assertTrue(Files.readString(file).contains("B:local_texture=true"));
		assertTrue(LootableBodies.useLocalSkin);
	}

	@Test
	void rulesPageAtTheScreenHeight() {
		press("Corpse Rules");
		String first = drawn();
		assertTrue(first.contains("Corpse health") && first.contains("Hurt by environment"), first);
		// Button labels appear quoted in the dump, so "<" with quotes matches the previous-page
		// button and not any other angle bracket.
		assertFalse(first.contains("Hurt by weapons") || first.contains("\"<\""), first);
		// Two presses reach the last page at height 240, which holds Decay time and offers no
		// further ">".
		press(">");
		press(">");
		String last = drawn();
		assertTrue(last.contains("Decay time") && last.contains("Platform in own dimension") && last.contains("\"<\""), last);
		assertFalse(last.contains("\">\""), last);
		// The taller window lays the pages out again: the current page no longer shows Decay time,
		// and one press back leads to a first page that reaches down to Save corpses from the
		// void.
		minecraft.setWindowSize(320, 400);
		assertFalse(drawn().contains("Decay time"), drawn());
		press("<");
		assertTrue(drawn().contains("Corpse health") && drawn().contains("Save corpses from the void"), drawn());
		assertFalse(drawn().contains("Platform in own dimension") || drawn().contains("\"<\""), drawn());
	}

	@Test
	void decayTimeIsWrittenByDoneOnBothScreens() throws Exception {
		press("Corpse Rules");
		press(">");
		press(">");
		// Main.type fills the field labelled Decay time; the value stays in the screen until the
		// root's Done writes it.
		Main.type(screen(), "Decay time", "1:30");
		press("Done");
		// The rules page's Done has gone back to the root, and the file still holds the default.
		assertTrue(Files.readString(file).contains("S:corpse_decay_time=1:0:0"));
		press("Done");
		assertTrue(Files.readString(file).contains("S:corpse_decay_time=1:30"));
	}

	@Test
	void typedTextSurvivesAResize() throws Exception {
		press("Corpse Rules");
		Main.type(screen(), "Corpse health", "300");
		// Resizing rebuilds the layout; the typed 300, not yet saved, has to survive that to reach
		// the file.
		minecraft.setWindowSize(320, 300);
		press("Done");
		press("Done");
		assertTrue(Files.readString(file).contains("D:corpse_HP=300"));
	}

	@Test
	void decayTimeTooLongForTheScreenFallsBackToItsDefaultOnLoad() throws Exception {
		// This relies on setup having written the default 1:0:0 to the file; the replaced value is
		// refused on load and the property reads its default instead.
		Files.writeString(file, Files.readString(file).replace("corpse_decay_time=1:0:0", "corpse_decay_time=30000:0"));
		LootableBodies.getConfiguration().load();
		assertEquals("1:0:0", LootableBodies.getConfiguration().getCategory("corpse decay").get("corpse_decay_time").getString());
	}

	@Test
	void invalidHealthShowsTheWarningAndStays() throws Exception {
		press("Corpse Rules");
		Screen rules = screen();
		// Letters, a negative, a value too high and NaN are each refused: Done keeps the same
		// rules screen up and the dump shows Invalid value.
		for (String bad : new String[] {"abc", "-5", "2000", "NaN"}) {
			Main.type(rules, "Corpse health", bad);
			press("Done");
			assertSame(rules, screen());
			assertTrue(drawn().contains("Invalid value"), drawn());
		}
		// An accepted value then lets both Done presses through and reaches the file.
		Main.type(rules, "Corpse health", "50");
		press("Done");
		press("Done");
		assertTrue(Files.readString(file).contains("D:corpse_HP=50"));
	}

	@Test
	void resetRestoresThatGroupOnly() throws Exception {
		press("Appearance");
		press("OFF");
		press("Done");
		press("Corpse Rules");
		Main.type(screen(), "Corpse health", "50");
		press("OFF");
		// Reset on the rules page brings health back to 20.0 and the toggled option back off,
		// while the Appearance change made earlier is kept and still written.
		press("Reset");
		assertTrue(drawn().contains("field   \"20.0\"") && !drawn().contains("\"ON\""), drawn());
		press("Done");
		press("Done");
		String text = Files.readString(file);
		assertTrue(text.contains("B:local_texture=true") && text.contains("D:corpse_HP=20.0"), text);
	}

	@Test
	void cancelAndEscapeLeaveTheFile() throws Exception {
		byte[] before = Files.readAllBytes(file);
		press("Appearance");
		press("OFF");
		press("Cancel");
		press("Corpse Rules");
		Main.type(screen(), "Corpse health", "50");
		// Escape on the rules page goes back to the config GUI's root screen, not to the parent.
		screen().keyPressed(Screen.KEY_ESCAPE, 0, 0);
		assertTrue(screen() instanceof CorpseConfigGui);
		press("Cancel");
		assertSame(parent, screen());
		// Built with a null parent, two escapes, page and then root, leave no screen at all.
		minecraft.gui.setScreen(new CorpseConfigGuiFactory().apply(minecraft, null));
		press("Appearance");
		press("OFF");
		screen().keyPressed(Screen.KEY_ESCAPE, 0, 0);
		screen().keyPressed(Screen.KEY_ESCAPE, 0, 0);
		assertNull(screen());
		// Nothing was saved on any path, so the text matches the earlier bytes decoded with the
		// default charset.
		assertEquals(new String(before), Files.readString(file));
	}

	@Test
	void localTextureOffRefreshesCorpseSkins() {
		// Local texture starts on and saved, so on joining, the corpse for Alex does not take the
		// id remembered below.
		LootableBodies.getConfiguration().getCategory("options").get("local_texture").set("true");
		LootableBodies.saveClientConfiguration();
		Level level = new Level(Level.OVERWORLD, false) {};
		CompoundTag tag = new CompoundTag();
		tag.putString("id", "lootablebodies:corpse");
		tag.putString("OwnerName", "Alex");
		EntityLootableBody corpse = (EntityLootableBody) EntityType.create(tag, level).orElseThrow();
		level.addFreshEntity(corpse);
		UUID alex = UUID.randomUUID();
		// The resolver learns a fresh id for Alex after the corpse exists; only turning local
		// texture off is expected to bring it into the corpse.
		ProfileResolver.get().remember(new GameProfile(alex, "Alex"));
		minecraft.joinLevel(level, null);
		assertNotEquals(alex, corpse.getOwner().id());
		press("Appearance");
		press("ON");
		press("Done");
		press("Done");
		assertFalse(LootableBodies.useLocalSkin);
		// Saving from the root updates corpses in the loaded level: the owner now carries the
		// resolved id.
		assertEquals(alex, corpse.getOwner().id());
	}

	@Test
	void decayTimeValidation() {
		// Accepted: two or three colon-separated whole numbers, not negative, with spaces around
		// fields allowed; a third field of 107374182 passes and 107374183 does not.
		for (String good : new String[] {"1:30", "0:0:5", " 2 : 3 : 4 ", "0:0", "0:0:107374182"}) {
			assertTrue(CorpseConfigGui.isValidDecayTime(good), good);
		}
		// Refused: empty text, a single number, empty fields, four fields, letters, a sign, a
		// decimal and a number with more digits than a long can hold.
		for (String bad : new String[] {"", "90", "1:", ":30", "1:2:3:4", "a:b", "-1:30", "1.5:0", "0:0:107374183",
			"99999999999999999999:0"}) {
			assertFalse(CorpseConfigGui.isValidDecayTime(bad), bad);
		}
	}
}
