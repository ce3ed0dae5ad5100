package briravel.lootable;

import net.minecraft.world.item.ItemStack;

public final class ItemStacks {
	private ItemStacks() {
	}

	/** A missing stack counts as empty. */
	public static boolean emptyStack(ItemStack stack) {
		return stack == null || stack.isEmpty();
	}

	/** Stacks merge only when they hold the same item with the same components. */
	public static boolean canMerge(ItemStack first, ItemStack second) {
		return !emptyStack(first) && !emptyStack(second) && ItemStack.isSameItemSameComponents(first, second);
	}
}
