/*
 * Config screen that edits setting values as strings in a pending map before they reach the
 * configuration. The root loads every key's current value and opens two subpages, appearance and
 * rules, each given a copy of that map. Text boxes are copied into pending before every rebuild,
 * toggle, page change or close. Done on a subpage validates and merges its copy into the root's
 * map; Done on the root validates, writes every key and applies client changes; Cancel discards.
 */
package briravel.lootable.graphics;

import briravel.lootable.LootableBodies;
import briravel.lootable.config.LegacyConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class CorpseConfigGui extends Screen {
	private static final String[] APPEARANCE = {"local_texture", "display_nametag"};
	private static final String[] RULES = {
		"corpse_HP", "add_bones_to_corpse", "item_decay_rate",
		"hurt_by_environment", "hurt_by_weapons", "hurt_by_misc",
		"enable_corpse_decay", "empty_only_decay", "corpse_decay_time",
		"enable_corpse_buoyancy", "prevent_void_loss", "dim_specific_platform"
	};

	private final Screen parent;
	private final String group;
	private final Map<String, String> pending;
	private final Map<String, EditBox> fields = new LinkedHashMap<>();
	private final Map<String, Integer> rows = new LinkedHashMap<>();
	private int page;
	private int perPage;
	private boolean invalid;

	public CorpseConfigGui(Screen parent) {
		// Only the root fills pending from the configuration; subpages receive theirs through the
		// private constructor.
		this(parent, null, new LinkedHashMap<>(), 0);
		for (String key : keys()) {
			pending.put(key, property(key).getString());
		}
	}

	private CorpseConfigGui(Screen parent, String group, Map<String, String> pending, int page) {
		super(Component.literal("ModMaker's Lootable Bodies"));
		this.parent = parent;
		this.group = group;
		// Copied so a subpage's edits reach the root only through Done.
		this.pending = new LinkedHashMap<>(pending);
		this.page = page;
	}

	private static List<String> keys() {
		List<String> result = new ArrayList<>(Arrays.asList(APPEARANCE));
		result.addAll(Arrays.asList(RULES));
		return result;
	}

	/**
	 * Searches the categories in order and takes the first match; a key found in none of them
	 * throws.
	 */
	private static LegacyConfiguration.Property property(String key) {
		for (String category : new String[] {"options", "corpse damage", "corpse decay", "corpse recovery"}) {
			LegacyConfiguration.Property value = LootableBodies.getConfiguration().getCategory(category).get(key);
			if (value != null) {
				return value;
			}
		}
		throw new IllegalArgumentException(key);
	}

	private Button button(int id, int x, int y, int width, String label, Runnable click) {
		return addRenderableWidget(new SettingButton(id, x, y, width, label, click));
	}

	public static final class SettingButton extends Button.Plain {
		public final int id;

		SettingButton(int id, int x, int y, int width, String label, Runnable action) {
			super(x, y, width, 20, Component.literal(label), button -> action.run(), DEFAULT_NARRATION);
			this.id = id;
		}
	}

	@Override
	protected void init() {
		// init runs again on every rebuildWidgets and resize, so the old maps are cleared first.
		fields.clear();
		rows.clear();
		int left = width / 2 - 155;
		if (group == null) {
			button(1, left, 65, 310, I18n.get("lootablebodies.config.appearance"),
				() -> minecraft.gui.setScreen(new CorpseConfigGui(this, "appearance", pending, 0)));
			// The rules page stays disabled while a world is loaded.
			button(2, left, 95, 310, I18n.get("lootablebodies.config.rules"),
				() -> minecraft.gui.setScreen(new CorpseConfigGui(this, "rules", pending, 0)))
				.active = minecraft.level == null;
		} else {
			String[] keys = group.equals("appearance") ? APPEARANCE : RULES;
			// Rows sit 26 pixels apart below a top of 48; a height of 240 gives (240 - 112) / 26 =
			// 4 rows, and never fewer than 2.
			perPage = Math.max(2, (height - 112) / 26);
			// Clamps the page after a resize: 12 rules at 4 per page allow pages 0 to 2, so page 5
			// becomes 2.
			page = Math.min(page, (keys.length - 1) / perPage);
			int start = page * perPage;
			int end = Math.min(keys.length, start + perPage);
			for (int i = start; i < end; i++) {
				String key = keys[i];
				LegacyConfiguration.Property value = property(key);
				int y = 48 + (i - start) * 26;
				rows.put(key, y);
				// Type 'B' gets an on/off toggle; every other type gets a text box.
				if (value.getType() == 'B') {
					button(20 + i, width / 2 + 70, y, 85, booleanLabel(key), () -> {
						// Typed text is saved first because the rebuild recreates the boxes.
						capture();
						// Any value other than "true", ignoring case, reads as false and so flips
						// to true.
						pending.put(key, Boolean.toString(!Boolean.parseBoolean(pending.get(key))));
						rebuildWidgets();
					});
				} else {
					EditBox field = new EditBox(font, width / 2 + 60, y + 1, 95, 18,
						Component.translatable(property(key).getLanguageKey()));
					field.setMaxLength(64);
					field.setValue(pending.get(key));
					fields.put(key, field);
					addWidget(field);
				}
			}
			if (page > 0) {
				button(3, left, height - 56, 80, "<", () -> changePage(-1));
			}
			if (end < keys.length) {
				button(4, width / 2 + 75, height - 56, 80, ">", () -> changePage(1));
			}
			button(5, width / 2 - 65, height - 56, 130, I18n.get("controls.reset"),
				() -> {
					// Resets every key of the group, including those on other pages, without
					// capturing, so typed text is dropped.
					for (String resetKey : keys) {
						pending.put(resetKey, property(resetKey).getDefault());
					}
					rebuildWidgets();
				});
		}
		button(200, width / 2 - 155, height - 28, 150, I18n.get("gui.done"), () -> {
			capture();
			// Validation covers all keys, not only this group's, and a failure keeps the screen
			// open with the warning shown.
			if (!validPending()) {
				invalid = true;
				return;
			}
			if (group == null) {
				for (String savedKey : keys()) {
					property(savedKey).set(pending.get(savedKey));
				}
				ClientConfigChanges.apply();
			} else if (parent instanceof CorpseConfigGui root) {
				root.pending.putAll(pending);
			}
			minecraft.gui.setScreen(parent);
		});
		// Leaves without merging, so this screen's edits are lost.
		button(201, width / 2 + 5, height - 28, 150, I18n.get("gui.cancel"), () -> minecraft.gui.setScreen(parent));
	}

	@Override
	public void resize(Minecraft minecraft, int width, int height) {
		// A resize rebuilds the edit boxes from pending too.
		capture();
		super.resize(minecraft, width, height);
	}

	private void capture() {
		// Only the text boxes on the current page are read; toggles already write to pending.
		for (Map.Entry<String, EditBox> entry : fields.entrySet()) {
			pending.put(entry.getKey(), entry.getValue().getValue());
		}
	}

	private void changePage(int change) {
		capture();
		page += change;
		rebuildWidgets();
	}

	private String booleanLabel(String key) {
		return I18n.get(Boolean.parseBoolean(pending.get(key)) ? "options.on" : "options.off");
	}

	private boolean validPending() {
		for (String key : keys()) {
			LegacyConfiguration.Property property = property(key);
			String value = pending.get(key);
			if (key.equals("corpse_decay_time")) {
				if (!isValidDecayTime(value)) {
					return false;
				}
				continue;
			}
			// Both numeric types are parsed as double and checked against the property's min and
			// max. NaN and infinities are rejected, and so is a fraction for an integer.
			if (property.getType() != 'D' && property.getType() != 'I') {
				// Other types, such as booleans and strings, pass unchecked.
				continue;
			}
			try {
				// For example "1e3" parses to 1000 and passes when in range, while "2.5" fails for
				// an integer because its rint is 2.0.
				double number = Double.parseDouble(value);
				if (!Double.isFinite(number) || number < property.getMin() || number > property.getMax()
						|| (property.getType() == 'I' && number != Math.rint(number))) {
					return false;
				}
			} catch (NumberFormatException error) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
		graphics.centeredText(font, "ModMaker's Lootable Bodies", width / 2, 12, -1);
		graphics.centeredText(font,
			I18n.get(group == null ? "lootablebodies.config.local_file"
				: "lootablebodies.config." + group), width / 2, 28, -3355444);
		for (Map.Entry<String, Integer> row : rows.entrySet()) {
			String text = I18n.get(property(row.getKey()).getLanguageKey());
			// Labels are cut to 205 pixels so they end before the controls, which start 215 pixels
			// from the left edge.
			graphics.text(font, font.plainSubstrByWidth(text, 205), width / 2 - 155, row.getValue() + 6, -1);
		}
		for (EditBox field : fields.values()) {
			field.extractRenderState(graphics, mouseX, mouseY, partialTicks);
		}
		for (Map.Entry<String, Integer> row : rows.entrySet()) {
			// The tooltip area spans the full 310-pixel row and 22 pixels down from the row's top.
			if (mouseX >= width / 2 - 155 && mouseX < width / 2 + 155 && mouseY >= row.getValue()
					&& mouseY < row.getValue() + 22) {
				graphics.renderComponentTooltip(font,
					Collections.singletonList(Component.translatable(
						property(row.getKey()).getLanguageKey() + ".tooltip")),
					mouseX, mouseY, ItemStack.EMPTY);
			}
		}
		// At the root, the rules button's area shows its tooltip even while the button is
		// disabled.
		if (group == null && mouseX >= width / 2 - 155 && mouseX < width / 2 + 155 && mouseY >= 95 && mouseY < 115) {
			graphics.renderComponentTooltip(font,
				Collections.singletonList(Component.translatable("lootablebodies.config.rules.tooltip")),
				mouseX, mouseY, ItemStack.EMPTY);
		}
		if (invalid) {
			graphics.centeredText(font, I18n.get("lootablebodies.config.invalid"),
				width / 2, height - 72, 0xFFFF5555);
		}
	}

	@Override
	public void onClose() {
		// Escape returns to the parent without merging or saving, like Cancel.
		capture();
		minecraft.gui.setScreen(parent);
	}

	public static boolean isValidDecayTime(String value) {
		// Accepts hours:minutes or hours:minutes:seconds, digits only, with spaces around each
		// part.
		if (!value.matches("\\s*[0-9]+\\s*:\\s*[0-9]+\\s*(?::\\s*[0-9]+\\s*)?")) {
			return false;
		}
		String[] parts = value.trim().split(":");
		long total = 0L;
		int[] multiplier = {3600, 60, 1};
		// Upper bound for the total in seconds; each part is checked first so the sum cannot overflow.
		long limit = Integer.MAX_VALUE / 20L;
		try {
			for (int i = 0; i < parts.length; i++) {
				// A part too long for a long throws and is rejected.
				long part = Long.parseLong(parts[i].trim());
				if (part > limit / multiplier[i]) {
					return false;
				}
				total += part * multiplier[i];
			}
		} catch (NumberFormatException invalid) {
			return false;
		}
		// The limit is 2147483647 / 20 = 107374182 seconds, so the total times 20 still fits in an
		// int; "1:30" gives 3600 + 1800 = 5400.
		return total <= limit;
	}
}
