package de.synetra.propwash.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the legacy {@code partWear} setting from an older server settings file.
 *
 * <p>The file is only read, never written.
 */
public final class LegacyServerSettings {

	/** The legacy key. */
	public static final String PART_WEAR = "partWear";

	private LegacyServerSettings() {
	}

	/**
	 * Whether this text turned wear off.
	 *
	 * <p>Only an explicit {@code false} returns {@code true}; a missing key, a non-boolean value or
	 * unparsable text all return {@code false}.
	 */
	public static boolean partWearOff(String json) {
		try {
			JsonElement root = JsonParser.parseString(json);
			if (!root.isJsonObject()) {
				return false;
			}
			JsonElement value = root.getAsJsonObject().get(PART_WEAR);
			// Only a JSON boolean counts, so the string "false" or the number 0 leaves wear on.
			return value != null && value.isJsonPrimitive()
					&& value.getAsJsonPrimitive().isBoolean()
					&& !value.getAsBoolean();
		} catch (JsonParseException | IllegalStateException e) {
			// Unparsable content counts as no opt-out.
			return false;
		}
	}

	/**
	 * Missing and unreadable files both mean {@code false}.
	 */
	public static boolean partWearOff(Path file) {
		// Directories and missing paths return false before any read.
		if (!Files.isRegularFile(file)) {
			return false;
		}
		try {
			// Bytes that are not valid UTF-8 fail as an IOException and so also mean false.
			return partWearOff(Files.readString(file, StandardCharsets.UTF_8));
		} catch (IOException e) {
			return false;
		}
	}
}
