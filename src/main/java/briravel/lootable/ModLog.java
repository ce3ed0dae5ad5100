package briravel.lootable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's log. Messages given with arguments are formatted with String.format.
 */
public final class ModLog {
	private static final Logger LOGGER = LogManager.getLogger(LootableBodies.MODID);

	private ModLog() {
	}

	public static void log(Level level, Throwable failure, String message) {
		LOGGER.log(level, message, failure);
	}

	public static void warning(String format, Object... args) {
		LOGGER.warn(String.format(format, args));
	}
}
