/*
 * Turns an ImportRequest into plain ints, strings and maps that can cross the network, and turns
 * them back. of() flattens the request: the target becomes its ordinal, the enum sets become
 * bitmasks, and the identifiers and slots become strings. CODEC writes and reads the record's
 * components in declaration order, and toRequest() checks every value before it rebuilds the typed
 * request. encodedBytes() measures the size by encoding into a temporary buffer.
 */
package de.synetra.propwash.apiimpl;

import de.synetra.propwash.api.build.BuildSpec;
import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.ImportLayer;
import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportTarget;
import de.synetra.propwash.api.build.PaintSpec;
import de.synetra.propwash.api.build.TuneGroup;
import de.synetra.propwash.api.build.TuneSpec;
import de.synetra.propwash.api.part.AccessorySlot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Wire format of a Build Planner import request, shared by client and server.
 *
 * Everything is sent as plain strings and numbers; the sizes of all strings,
 * lists and maps are capped.
 */
public record ImportWire(
		int target,
		int layers,
		int tuneGroups,
		List<String> parts,
		Map<String, String> accessories,
		Map<String, Integer> paint,
		Map<String, Float> tune,
		String name
) {
	/** A bauplan has a fixed number of parts. */
	public static final int PART_COUNT = 6;
	public static final int MAX_ID_LENGTH = 256;
	public static final int MAX_ACCESSORIES = 8;
	public static final int MAX_PAINT = 32;
	public static final int MAX_SLOT_KEY = 32;
	public static final int MAX_TUNE_KEY = 64;
	public static final int MAX_NAME = 96;
	/** Upper bound for one request, compared against {@link #encodedBytes()}. */
	public static final int MAX_ENCODED_BYTES = 30_000;

	/**
	 * The codec entries must stay in component order for ImportWire::new. On decode, the parts
	 * list is capped at PART_COUNT entries and each string at its maximum length. The tune map is
	 * capped at 256 entries.
	 */
	public static final StreamCodec<ByteBuf, ImportWire> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, ImportWire::target,
			ByteBufCodecs.VAR_INT, ImportWire::layers,
			ByteBufCodecs.VAR_INT, ImportWire::tuneGroups,
			ByteBufCodecs.stringUtf8(MAX_ID_LENGTH).apply(ByteBufCodecs.list(PART_COUNT)), ImportWire::parts,
			ByteBufCodecs.map(LinkedHashMap::new,
					ByteBufCodecs.stringUtf8(MAX_SLOT_KEY), ByteBufCodecs.stringUtf8(MAX_ID_LENGTH),
					MAX_ACCESSORIES), ImportWire::accessories,
			ByteBufCodecs.map(LinkedHashMap::new,
					ByteBufCodecs.stringUtf8(MAX_SLOT_KEY), ByteBufCodecs.INT, MAX_PAINT), ImportWire::paint,
			ByteBufCodecs.map(HashMap::new,
					ByteBufCodecs.stringUtf8(MAX_TUNE_KEY), ByteBufCodecs.FLOAT, 256), ImportWire::tune,
			ByteBufCodecs.stringUtf8(MAX_NAME), ImportWire::name,
			ImportWire::new);

	public ImportWire {
		parts = List.copyOf(parts);
		// Unmodifiable copies; insertion order is kept, tune is sorted by key.
		accessories = Collections.unmodifiableMap(new LinkedHashMap<>(accessories));
		paint = Collections.unmodifiableMap(new LinkedHashMap<>(paint));
		tune = Collections.unmodifiableMap(new TreeMap<>(tune));
		// A null name becomes empty. Both of() and toRequest() treat the empty string as no name,
		// so a missing name and an empty name look the same on the wire.
		name = name == null ? "" : name;
	}

	/** Encodes a request for the network. */
	public static ImportWire of(ImportRequest request) {
		var data = request.data();
		var build = data.build();
		// This order (frame, stack, motor, prop, video, battery) must match the positional
		// BuildSpec constructor call in toRequest().
		var parts = List.of(
				build.frame().toString(),
				build.stack().toString(),
				build.motor().toString(),
				build.prop().toString(),
				build.video().toString(),
				build.battery().toString());
		var accessories = new LinkedHashMap<String, String>();
		for (var entry : build.accessories().entrySet()) {
			// Each slot is sent by its key() string, and toRequest() resolves it back with
			// AccessorySlot.byKey.
			accessories.put(entry.getKey().key(), entry.getValue().toString());
		}
		// The target travels as an ordinal and is read back by indexing ImportTarget.values().
		// Both sides therefore need the same constant order.
		return new ImportWire(
				request.target().ordinal(),
				mask(request.layers()),
				mask(request.tuneGroups()),
				parts,
				accessories,
				data.paint().colors(),
				data.tune().values(),
				data.name().orElse(""));
	}

	/** Exact wire size of the request. */
	public int encodedBytes() {
		// The buffer is released in the finally block, so it is freed even if encode throws.
		var buffer = Unpooled.buffer();
		try {
			CODEC.encode(buffer, this);
			return buffer.readableBytes();
		} finally {
			buffer.release();
		}
	}

	/** Decodes and strictly validates the request. */
	public ImportRequest toRequest() {
		if (target < 0 || target >= ImportTarget.values().length) {
			throw new IllegalArgumentException("Unbekanntes Import-Ziel: " + target);
		}
		// This check comes after decoding because the codec accepts a list shorter than six
		// entries.
		if (parts.size() != PART_COUNT) {
			throw new IllegalArgumentException(
					"Bauplan braucht " + PART_COUNT + " Teile, gesendet: " + parts.size());
		}
		var ids = new ArrayList<Identifier>(PART_COUNT);
		for (var part : parts) {
			ids.add(parseId(part));
		}
		var accessories = new EnumMap<AccessorySlot, Identifier>(AccessorySlot.class);
		for (var entry : this.accessories.entrySet()) {
			// One unknown slot key fails the whole request rather than being dropped.
			var slot = AccessorySlot.byKey(entry.getKey()).orElseThrow(
					() -> new IllegalArgumentException("Unbekannter Zubehör-Platz: " + entry.getKey()));
			accessories.put(slot, parseId(entry.getValue()));
		}
		var build = new BuildSpec(ids.get(0), ids.get(1), ids.get(2), ids.get(3), ids.get(4), ids.get(5),
				accessories);
		var data = new DroneData(
				build,
				new PaintSpec(paint),
				new TuneSpec(tune),
				name.isEmpty() ? Optional.empty() : Optional.of(name));
		return new ImportRequest(
				data,
				unmask(ImportLayer.class, layers),
				unmask(TuneGroup.class, tuneGroups),
				ImportTarget.values()[target]);
	}

	private static Identifier parseId(String text) {
		var id = Identifier.tryParse(text);
		if (id == null) {
			throw new IllegalArgumentException("Ungültige Teil-Id: " + text);
		}
		return id;
	}

	/** A bit per enum constant, secured against mask overflow. */
	static <E extends Enum<E>> int mask(Set<E> values) {
		int mask = 0;
		for (var value : values) {
			// Ordinal 31 would set the sign bit, which unmask rejects as negative, so only
			// ordinals 0 to 30 are allowed. For example, ordinal 3 contributes 1 << 3 = 8.
			if (value.ordinal() >= Integer.SIZE - 1) {
				throw new IllegalArgumentException("Zu viele Werte für eine Bitmaske: " + value);
			}
			mask |= 1 << value.ordinal();
		}
		return mask;
	}

	/** Strict decoding: negative masks and unknown bits are rejected. */
	static <E extends Enum<E>> Set<E> unmask(Class<E> type, int mask) {
		var all = type.getEnumConstants();
		// A nonzero mask >>> all.length means a bit is set above the last constant. With 3
		// constants and mask 11 (binary 1011), 11 >>> 3 is 1, so the mask is rejected. The length
		// guard is needed because Java reduces the shift count mod 32, which would make the test
		// meaningless for 32 or more constants. With 31 or more constants the sign check alone
		// covers it.
		if (mask < 0 || all.length < Integer.SIZE - 1 && mask >>> all.length != 0) {
			throw new IllegalArgumentException(
					"Unbekannte Werte in der Bitmaske für " + type.getSimpleName() + ": " + mask);
		}
		var out = EnumSet.noneOf(type);
		for (var value : all) {
			// A mask of 5 (binary 101) yields the constants with ordinals 0 and 2.
			if ((mask & (1 << value.ordinal())) != 0) {
				out.add(value);
			}
		}
		return out;
	}
}
