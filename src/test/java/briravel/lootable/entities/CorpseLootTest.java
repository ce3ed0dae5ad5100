/*
 * Tests looting a corpse through its container menu. Before each test a player dies in the
 * overworld with items that should all land in the corpse, and a second player opens it; each test
 * then clicks menu slots as the client would. A listener on the item toss bus cancels every toss
 * while refuseTosses is set, so a test can force throws and drops to fail and check what the menu
 * does instead.
 */
package briravel.lootable.entities;

import static briravel.lootable.TestGame.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import briravel.lootable.TestGame;
import briravel.lootable.graphics.CorpseContainer;
import briravel.lootable.graphics.CorpseGUIContainer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemTossEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CorpseLootTest {
	/** Corpse slots: 0 helmet, 4 sword, 6 the first storage slot (30 cobblestone); the looter's slots follow at 42. */
	private static final int HELMET = 0;
	/**
	 * The iron sword the owner held in the main hand is expected in this slot.
	 */
	private static final int SWORD = 4;
	private static final int STORAGE = 6;
	/**
	 * Skipping the 27 main-inventory slots that follow 42 gives 69, the looter's inventory slot 0,
	 * where equipmentSlotsAcceptOnlyMatchingGear puts its cobblestone.
	 */
	private static final int LOOTER_HOTBAR = 42 + 27;
	/**
	 * Static because the listener below is registered once per class load and reads it on every
	 * toss; each test clears it in dieAndLoot.
	 */
	private static boolean refuseTosses;

	static {
		// Sets the canceled flag to the current value of refuseTosses, so flipping the field
		// mid-test changes the outcome of the next toss.
		ItemTossEvent.BUS.addListener(event -> event.setCanceled(refuseTosses));
	}

	private ServerLevel level;
	private EntityLootableBody corpse;
	private ServerPlayer looter;

	@BeforeEach
	void dieAndLoot() {
		// With no pairs, every rule goes back to its default, so settings from another test class
		// cannot leak in.
		TestGame.rules();
		refuseTosses = false;
		level = TestGame.overworld();
		// Clearing the level makes the corpse the only EntityLootableBody for the lookup below and
		// makes dropped() see only this test's item entities.
		level.getEntities().clear();
		ServerPlayer owner = TestGame.player("Owner");
		owner.setItemSlot(EquipmentSlot.HEAD, stack("iron_helmet", 1));
		owner.setItemSlot(EquipmentSlot.MAINHAND, stack("iron_sword", 1));
		owner.getInventory().setItem(9, stack("cobblestone", 30));
		// 100 damage kills the owner, which is what spawns the corpse.
		owner.hurtServer(level, level.damageSources().generic(), 100F);
		corpse = (EntityLootableBody) level.getEntities().stream().filter(EntityLootableBody.class::isInstance)
			.findFirst().orElseThrow();
		looter = TestGame.player("Looter");
		// Opens the corpse menu on the server and the screen on the client; menu() then casts the
		// looter's open menu.
		looter.interactOn(corpse);
	}

	private CorpseContainer menu() {
		return (CorpseContainer) looter.containerMenu;
	}

	private List<ItemStack> dropped() {
		return level.getEntities().stream().filter(ItemEntity.class::isInstance).map(e -> ((ItemEntity) e).getItem()).toList();
	}

	@Test
	void deathLeavesCorpseWithItemsInTheirSlots() {
		assertEquals("Owner", corpse.getName().getString());
		assertEquals("1 minecraft:iron_helmet", corpse.getItem(HELMET).toString());
		assertEquals("1 minecraft:iron_sword", corpse.getItem(SWORD).toString());
		assertEquals("30 minecraft:cobblestone", corpse.getItem(STORAGE).toString());
		// Nothing should fall to the ground; every item goes into the corpse.
		assertTrue(dropped().isEmpty());
	}

	@Test
	void usingCorpseOpensServerMenuAndClientScreen() {
		assertInstanceOf(CorpseContainer.class, looter.containerMenu);
		CorpseGUIContainer screen = assertInstanceOf(CorpseGUIContainer.class, Minecraft.getInstance().gui.screen());
		assertEquals("Owner", screen.getTitle().getString());
		assertTrue(TestGame.drawn(screen).contains("lootablebodies:textures/gui/corpse.png"));
	}

	@Test
	void shiftClickMovesSwordToPlayer() {
		menu().clicked(SWORD, 0, ContainerInput.QUICK_MOVE, looter);
		assertTrue(corpse.getItem(SWORD).isEmpty());
		assertEquals("1 minecraft:iron_sword", looter.getInventory().getItem(8).toString());
	}

	@Test
	void throwDropsOneOrRestoresWhenRefused() {
		// Button 0 throws one item, leaving 29 in the slot and one cobblestone entity on the
		// ground.
		menu().clicked(STORAGE, 0, ContainerInput.THROW, looter);
		assertEquals(29, corpse.getItem(STORAGE).getCount());
		assertEquals("1 minecraft:cobblestone", dropped().get(0).toString());
		refuseTosses = true;
		// Once the toss is refused, the item goes back, so the count stays 29 and the state id
		// still advances by exactly one.
		int state = menu().getStateId();
		menu().clicked(STORAGE, 1, ContainerInput.THROW, looter);
		assertEquals(29, corpse.getItem(STORAGE).getCount());
		assertEquals(state + 1, menu().getStateId());
	}

	@Test
	void clickOutsideDropsCarriedStackOrOne() {
		menu().clicked(STORAGE, 0, ContainerInput.PICKUP, looter);
		// Button 1 outside drops one of the 30 carried; button 0 then drops the remaining 29, in
		// that order.
		menu().clicked(AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, 1, ContainerInput.PICKUP, looter);
		assertEquals(29, menu().getCarried().getCount());
		menu().clicked(AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, 0, ContainerInput.PICKUP, looter);
		assertTrue(menu().getCarried().isEmpty());
		assertEquals("[1 minecraft:cobblestone, 29 minecraft:cobblestone]", dropped().toString());
	}

	@Test
	void numberKeySwapOntoFilledEquipmentSlotTakesOnlyOne() {
		looter.getInventory().setItem(0, stack("carved_pumpkin", 16));
		// Swapping with hotbar slot 0 moves only one of the 16 pumpkins into the helmet slot; the
		// helmet goes to the first free inventory slot, 1.
		menu().clicked(HELMET, 0, ContainerInput.SWAP, looter);
		assertEquals("1 minecraft:carved_pumpkin", corpse.getItem(HELMET).toString());
		assertEquals(15, looter.getInventory().getItem(0).getCount());
		assertEquals("1 minecraft:iron_helmet", looter.getInventory().getItem(1).toString());
	}

	@Test
	void equipmentSlotsAcceptOnlyMatchingGear() {
		looter.getInventory().setItem(0, stack("cobblestone", 5));
		// The cobblestone cannot enter equipment slot 1, so it merges into storage: 30 + 5 = 35.
		menu().clicked(LOOTER_HOTBAR, 0, ContainerInput.QUICK_MOVE, looter);
		assertEquals(35, corpse.getItem(STORAGE).getCount());
		assertTrue(corpse.getItem(1).isEmpty());
	}

	@Test
	void closingWithCarriedStackDropsItOrKeepsItSafe() {
		menu().clicked(STORAGE, 0, ContainerInput.PICKUP, looter);
		// Closing while carrying 30 cobblestone drops the whole stack.
		looter.closeContainer();
		assertEquals("[30 minecraft:cobblestone]", dropped().toString());

		looter.interactOn(corpse);
		menu().clicked(SWORD, 0, ContainerInput.PICKUP, looter);
		refuseTosses = true;
		// Slots 0 to 40 are all filled and tosses are refused, so the carried sword can go neither
		// to the looter nor to the ground; it is expected back in storage slot 6, which is empty
		// after the first half of the test.
		for (int slot = 0; slot < 41; slot++) {
			looter.getInventory().setItem(slot, stack("iron_helmet", 1));
		}
		looter.closeContainer();
		assertEquals("1 minecraft:iron_sword", corpse.getItem(STORAGE).toString());
	}

	@Test
	void anotherClickDuringDragCancelsIt() {
		menu().clicked(STORAGE, 0, ContainerInput.PICKUP, looter);
		// Starts a drag; the plain pickup on slot 7 that follows should end it without placing
		// anything, leaving all 30 carried.
		menu().clicked(-999, AbstractContainerMenu.QUICKCRAFT_HEADER_START, ContainerInput.QUICK_CRAFT, looter);
		menu().clicked(7, 0, ContainerInput.PICKUP, looter);
		assertTrue(corpse.getItem(7).isEmpty());
		assertEquals(30, menu().getCarried().getCount());
	}

	@Test
	void clicksAreIgnoredOnceTheLooterWalksAway() {
		// 100 blocks away from the corpse, the quick move should change nothing.
		looter.setPos(100, 64, 100);
		menu().clicked(SWORD, 0, ContainerInput.QUICK_MOVE, looter);
		assertEquals("1 minecraft:iron_sword", corpse.getItem(SWORD).toString());
	}
}
