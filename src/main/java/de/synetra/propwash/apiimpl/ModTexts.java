package de.synetra.propwash.apiimpl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.Services;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Text lookup in the mods' own language files.
 *
 * The language files of all mods are merged per language code and cached.
 */
public final class ModTexts {

	/**
	 * The cache is never cleared. Each language code is read from the mods at most once for the
	 * lifetime of the instance.
	 */
	public static final ModTexts INSTANCE = new ModTexts(ModTexts::readFromMods);

	/** Language codes as they show up on file names. */
	public static final Pattern LANGUAGE_CODE = Pattern.compile("[a-z0-9_]{2,16}");

	private final Function<String, List<byte[]>> source;
	private final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>();

	public ModTexts(Function<String, List<byte[]>> source) {
		this.source = Objects.requireNonNull(source, "source");
	}

	/**
	 * Looks up a key in the merged language files of a language.
	 *
	 * Returns {@code empty()} if no language file contains the key.
	 */
	public Optional<String> text(String languageCode, String key) {
		Objects.requireNonNull(languageCode, "languageCode");
		Objects.requireNonNull(key, "key");
		// The code is lowercased before validation and caching, so "EN_US" and "en_us" share one
		// entry. The pattern allows neither "/" nor ".", so the code cannot form extra path
		// segments.
		var code = languageCode.toLowerCase(Locale.ROOT);
		if (!LANGUAGE_CODE.matcher(code).matches()) {
			throw new IllegalArgumentException("Ungültiger Sprachcode: " + languageCode);
		}
		// If source throws, the exception propagates and nothing is cached for that code.
		var keys = this.cache.computeIfAbsent(code, c -> merge(this.source.apply(c)));
		return Optional.ofNullable(keys.get(key));
	}

	/** First entry wins; unparsable files and non-string values are skipped. */
	public static Map<String, String> merge(List<byte[]> files) {
		var keys = new HashMap<String, String>();
		for (var file : files) {
			JsonObject json;
			try {
				// Invalid UTF-8 bytes become replacement characters instead of failing.
				var element = JsonParser.parseString(new String(file, StandardCharsets.UTF_8));
				if (!element.isJsonObject()) {
					continue;
				}
				json = element.getAsJsonObject();
			} catch (JsonParseException | IllegalStateException e) {
				continue;
			}
			for (var entry : json.entrySet()) {
				var value = entry.getValue();
				if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
					// putIfAbsent keeps the value from the earliest file in list order.
					keys.putIfAbsent(entry.getKey(), value.getAsString());
				}
			}
		}
		return Collections.unmodifiableMap(keys);
	}

	/** Only {@code assets/<namespace>/lang/<code>.json}, nothing nested deeper. */
	public static boolean isLanguageFile(String path, String code) {
		// "assets/propwash/lang/en_us.json" splits into 4 segments and passes.
		// "assets/x/lang/sub/en_us.json" (5 segments) and a leading "/" (empty first segment) are
		// rejected.
		var segments = path.split("/");
		return segments.length == 4
				&& "assets".equals(segments[0])
				&& "lang".equals(segments[2])
				&& (code + ".json").equals(segments[3]);
	}

	private static List<byte[]> readFromMods(String code) {
		var files = new ArrayList<byte[]>();
		for (var modId : Services.PLATFORM.resourceModIds()) {
			try {
				// Every returned path is filtered again by isLanguageFile before it is used.
				var resources = Services.PLATFORM.readModResources(modId, "assets", "/lang/" + code + ".json");
				for (var file : resources.entrySet()) {
					if (isLanguageFile(file.getKey(), code)) {
						files.add(file.getValue());
					}
				}
			} catch (RuntimeException e) {
				// An unreadable mod is skipped and only logged at debug level.
				Constants.LOG.debug("Sprachdateien von {} nicht lesbar: {}", modId, e.getMessage());
			}
		}
		return files;
	}
}
