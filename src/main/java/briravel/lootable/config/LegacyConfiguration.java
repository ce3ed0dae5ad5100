package briravel.lootable.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mod's settings: typed properties in four categories, kept in a plain text file of lines
 * {@code T:key=value} (T is B, I, D or S) inside {@code "category" { ... }} blocks. Lines starting
 * with # are comments.
 */
public final class LegacyConfiguration {
	private static final Pattern ENTRY = Pattern.compile("([BIDS]):([^=]+)=(.*)");
	private static final Pattern DECAY_TIME = Pattern.compile("\\s*[0-9]+\\s*:\\s*[0-9]+\\s*(?::\\s*[0-9]+\\s*)?");

	private final Path file;
	private final Map<String, Category> categories = new LinkedHashMap<>();

	public LegacyConfiguration(Path file) {
		this.file = file;
		Category options = category("options");
		options.add(bool("local_texture", false, "Draw corpses with the local default skin instead of their owner's"));
		options.add(bool("display_nametag", true, "Show the owner's name above a corpse"));
		Category damage = category("corpse damage");
		damage.add(new Property("corpse_HP", 'D', "20.0", 1, 1024, "Health of a corpse"));
		damage.add(bool("hurt_by_environment", false, "Falls, fire, lava, cactus, lightning, magic and falling blocks hurt corpses"));
		damage.add(bool("hurt_by_weapons", false, "Attacks by players, mobs and their projectiles hurt corpses"));
		damage.add(bool("hurt_by_misc", false, "Any other damage hurts corpses (suffocation in walls never does)"));
		Category decay = category("corpse decay");
		decay.add(bool("enable_corpse_decay", false, "Corpses disappear after corpse_decay_time, dropping their items"));
		decay.add(bool("empty_only_decay", true, "Only corpses without items decay"));
		decay.add(new Property("corpse_decay_time", 'S', "1:0:0", 0, 0, "Time before a corpse decays, as h:m or h:m:s"));
		decay.add(new Property("item_decay_rate", 'D', "0.0", 0, 1,
			"Fraction of each stack a corpse loses when it is created (0 keeps everything)"));
		Category recovery = category("corpse recovery");
		recovery.add(bool("add_bones_to_corpse", false, "New corpses also hold bones"));
		recovery.add(bool("enable_corpse_buoyancy", true, "Corpses float up in water"));
		recovery.add(bool("prevent_void_loss", true, "Corpses that fall into the void are brought back"));
		recovery.add(bool("dim_specific_platform", true,
			"A corpse saved from the void lands in its own dimension, not the overworld"));
	}

	private Category category(String name) {
		Category category = new Category(name);
		categories.put(name, category);
		return category;
	}

	private static Property bool(String name, boolean value, String comment) {
		return new Property(name, 'B', Boolean.toString(value), 0, 1, comment);
	}

	public Path getFile() {
		return file;
	}

	/** The category of that name, or an empty one (not kept) when there is none. */
	public Category getCategory(String name) {
		Category category = categories.get(name);
		return category != null ? category : new Category(name);
	}

	public Collection<Category> getCategories() {
		return Collections.unmodifiableCollection(categories.values());
	}

	/**
	 * Reads the file. A missing file, or one lacking a property or holding a value its type
	 * rejects, is rewritten with the defaults filled in. Unknown lines are ignored.
	 */
	public void load() {
		for (Category category : categories.values()) {
			for (Property property : category.properties()) {
				property.set(property.getDefault());
			}
		}
		if (!Files.exists(file)) {
			save();
			return;
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException failure) {
			throw new UncheckedIOException("Cannot read " + file, failure);
		}
		int found = 0;
		boolean rewrite = false;
		Category current = null;
		for (String raw : lines) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.endsWith("{")) {
				current = categories.get(unquote(line.substring(0, line.length() - 1).trim()));
			} else if (line.equals("}")) {
				current = null;
			} else {
				Matcher entry = ENTRY.matcher(line);
				Property property = current == null || !entry.matches() ? null : current.get(entry.group(2).trim());
				if (property != null && property.getType() == entry.group(1).charAt(0)) {
					found++;
					if (property.isValid(entry.group(3).trim())) {
						property.set(entry.group(3).trim());
					} else {
						rewrite = true;
					}
				}
			}
		}
		int total = 0;
		for (Category category : categories.values()) {
			total += category.properties().size();
		}
		if (rewrite || found != total) {
			save();
		}
	}

	/** Writes every property; the file is replaced whole, so a failed write leaves the old one. */
	public void save() {
		StringBuilder text = new StringBuilder("# ModMaker's Lootable Bodies configuration\n")
			.append("# Each setting is TYPE:name=value, TYPE being B (true/false), I (whole number), D (number) or S (text).\n");
		for (Category category : categories.values()) {
			text.append('\n').append('"').append(category.getName()).append("\" {\n");
			for (Property property : category.properties()) {
				text.append("\t# ").append(property.comment);
				if (property.getType() == 'D' || property.getType() == 'I') {
					text.append(" [range: ").append(property.getMin()).append(" ~ ").append(property.getMax()).append(']');
				}
				text.append(" [default: ").append(property.getDefault()).append("]\n\t")
					.append(property.getType()).append(':').append(property.getName()).append('=')
					.append(property.getString()).append('\n');
			}
			text.append("}\n");
		}
		try {
			Path parent = file.toAbsolutePath().getParent();
			Files.createDirectories(parent);
			Path temporary = Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
			Files.writeString(temporary, text, StandardCharsets.UTF_8);
			Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException failure) {
			throw new UncheckedIOException("Cannot write " + file, failure);
		}
	}

	private static String unquote(String name) {
		return name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name;
	}

	/** A named group of properties, in the order they were defined. */
	public static final class Category {
		private final String name;
		private final Map<String, Property> properties = new LinkedHashMap<>();

		private Category(String name) {
			this.name = name;
		}

		private void add(Property property) {
			properties.put(property.getName(), property);
		}

		public String getName() {
			return name;
		}

		/** The property of that name, or null. */
		public Property get(String key) {
			return properties.get(key);
		}

		public List<Property> properties() {
			return new ArrayList<>(properties.values());
		}
	}

	/** One setting, held as its text; the typed getters fall back to the default for text of another type. */
	public static final class Property {
		private final String name;
		private final char type;
		private final String defaultValue;
		private final double min;
		private final double max;
		private final String comment;
		private String value;

		private Property(String name, char type, String defaultValue, double min, double max, String comment) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
			this.min = min;
			this.max = max;
			this.comment = comment;
			this.value = defaultValue;
		}

		public String getName() {
			return name;
		}

		/** 'B' boolean, 'I' integer, 'D' double or 'S' string. */
		public char getType() {
			return type;
		}

		public String getLanguageKey() {
			return "lootablebodies.config." + name;
		}

		public String getDefault() {
			return defaultValue;
		}

		public double getMin() {
			return min;
		}

		public double getMax() {
			return max;
		}

		public String getString() {
			return value;
		}

		public void set(String value) {
			this.value = value;
		}

		public boolean getBoolean() {
			return Boolean.parseBoolean(isValid(value) ? value : defaultValue);
		}

		public double getDouble() {
			return Double.parseDouble(isValid(value) && (type == 'D' || type == 'I') ? value.trim() : defaultValue);
		}

		/** Whether the text suits the type: true/false, a finite number within min and max, or an h:m[:s] time. */
		public boolean isValid(String text) {
			if (text == null) {
				return false;
			}
			switch (type) {
				case 'B':
					return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false");
				case 'I':
				case 'D':
					try {
						double number = Double.parseDouble(text.trim());
						return Double.isFinite(number) && number >= min && number <= max
							&& (type == 'D' || number == Math.rint(number));
					} catch (NumberFormatException invalid) {
						return false;
					}
				default:
					return !name.equals("corpse_decay_time") || validDecayTime(text);
			}
		}

		/**
		 * What CorpseConfigGui.isValidDecayTime accepts, without loading that client screen: h:m[:s] of at most
		 * Integer.MAX_VALUE / 20 seconds, so that the time in ticks fits an int.
		 */
		private static boolean validDecayTime(String text) {
			if (!DECAY_TIME.matcher(text).matches()) {
				return false;
			}
			String[] parts = text.trim().split(":");
			int[] multiplier = {3600, 60, 1};
			BigInteger seconds = BigInteger.ZERO;
			for (int i = 0; i < parts.length; i++) {
				seconds = seconds.add(new BigInteger(parts[i].trim()).multiply(BigInteger.valueOf(multiplier[i])));
			}
			return seconds.compareTo(BigInteger.valueOf(Integer.MAX_VALUE / 20)) <= 0;
		}
	}
}
