/*
 * Loads the drone renderer's data from all resource namespaces on each reload and serves it as
 * lazily built, cached lookups: frame layouts and motor seats from the layout file, model
 * availability, paint groups from the paint file, resolved item render states with measured
 * heights, painted variants and whole assemblies. onResourceManagerReload swaps the volatile
 * snapshots, then under the instance lock clears the three plain-map caches and bumps generation.
 * The plain maps are only touched inside synchronized methods or that block. Layouts, availability
 * and warned are concurrent maps filled lazily.
 */
package de.synetra.propwash.drone.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PaintChannel;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class DroneRenderResources implements ResourceManagerReloadListener {
	/**
	 * Allowed range for element coordinates of models outside the builtin namespace, checked by
	 * withinModelBounds.
	 */
	static final float MODEL_MIN = -16f;
	static final float MODEL_MAX = 32f;

	public static final DroneRenderResources INSTANCE = new DroneRenderResources();

	public static final Identifier LAYOUT_FILE = Constants.id("drone_layout.json");
	public static final Identifier PAINT_FILE = Constants.id("drone_paint.json");
	public static final Identifier WHITE_TEXTURE = Constants.id("textures/entity/drone_render/white.png");

	/**
	 * Size caps for the assembly and painted-part caches: once reached, the whole map is cleared
	 * before the next insert.
	 */
	private static final int MAX_ASSEMBLIES = 64;
	private static final int MAX_PAINTED = 512;

	/**
	 * Largest accepted measured height (top minus bottom, box units times 128); taller
	 * measurements are discarded, e.g. a box 3.2 high gives 409.6 and is rejected.
	 */
	private static final float MAX_PART_HEIGHT_MM = 400f;

	/**
	 * Keys already logged by warnOnce; cleared on each reload so every lazy warning fires once
	 * again per generation.
	 */
	private final Set<String> warned = ConcurrentHashMap.newKeySet();
	private final Map<FrameType, DroneLayout> layouts = new ConcurrentHashMap<>();
	private final Map<PartModel, Boolean> availability = new ConcurrentHashMap<>();

	/**
	 * Replaced as whole immutable maps by the reload steps, so readers see either the old or the
	 * new snapshot, never a half-filled one.
	 */
	private volatile Map<Identifier, JsonElement> layoutEntries = Map.of();
	private volatile Map<Identifier, Float> motorSeats = Map.of();
	private volatile Map<String, List<TintGroup>> paintGroups = Map.of();
	private volatile Set<PartModel> missingModels = Set.of();
	private volatile @Nullable ResourceManager manager;
	private volatile boolean layoutFileFound;
	private volatile boolean loaded;
	private volatile int generation;

	/**
	 * Plain HashMaps: only read or written under this instance's lock.
	 */
	private final Map<PartModel, ResolvedPart> resolvedParts = new HashMap<>();
	private final Map<DroneBuild, DroneAssembly> assemblies = new HashMap<>();

	private final Map<PaintedKey, ResolvedPart> paintedParts = new HashMap<>();

	private DroneRenderResources() {}

	@Override
	public void onResourceManagerReload(ResourceManager manager) {
		// Stored first so hasModel can check parts that the reload itself did not check.
		this.manager = manager;
		this.layouts.clear();
		this.availability.clear();

		// Steps run in this order. If any step throws, the catch sets the fallback state: no
		// layout entries, every shipped model missing and every known part unavailable. motorSeats
		// and paintGroups are not reset there and keep whatever the completed steps or the
		// previous reload left.
		try {
			reloadLayouts(manager);
			reloadModels(manager);
			reloadPaint(manager);
		} catch (RuntimeException e) {
			Constants.LOG.error("Drohnen-Renderer: Ressourcen konnten nicht geladen werden, benutze eingebaute Maße und Ersatzformen", e);
			this.layoutEntries = Map.of();
			this.layouts.clear();
			this.missingModels = Set.copyOf(PartModel.all());
			for (PartModel model : PartModel.known()) {
				this.availability.put(model, Boolean.FALSE);
			}
		}
		this.warned.clear();

		// Locked so clearing the caches and bumping generation cannot interleave with item, top,
		// bottom, assembly or paintedItem.
		synchronized (this) {
			this.resolvedParts.clear();
			this.assemblies.clear();
			this.paintedParts.clear();
			this.loaded = true;
			this.generation++;
		}
	}

	/**
	 * Namensräume in Ladereihenfolge: der eingebaute zuerst, die übrigen alphabetisch; spätere überschreiben Einträge früherer.
	 */
	public static List<String> namespacesInOrder(Set<String> namespaces) {
		// Example: {"zeta", "propwash", "alpha"} gives [propwash, alpha, zeta]. Callers merge with
		// putAll in this order, so a later namespace overrides the builtin one for the same key.
		List<String> ordered = new ArrayList<>();
		if (namespaces.contains("propwash")) {
			ordered.add("propwash");
		}
		namespaces.stream().filter(ns -> !"propwash".equals(ns)).sorted().forEach(ordered::add);
		return ordered;
	}

	// --- Daten ----------------------------------------------------------------

	private void reloadLayouts(ResourceManager manager) {
		// Insertion-ordered; putAll from a later namespace replaces an earlier namespace's entry
		// with the same identifier.
		Map<Identifier, JsonElement> entries = new LinkedHashMap<>();
		Map<Identifier, Float> seats = new LinkedHashMap<>();
		boolean builtinFile = false;
		for (String namespace : namespacesInOrder(manager.getNamespaces())) {
			Identifier file = Identifier.fromNamespaceAndPath(namespace, LAYOUT_FILE.getPath());
			Optional<Resource> resource = manager.getResource(file);
			if (resource.isEmpty()) {
				continue;
			}
			try (Reader reader = resource.get().openAsReader()) {
				JsonElement json = JsonParser.parseReader(reader);
				DroneLayoutParser.Result result = DroneLayoutParser.parse(json, namespace);
				List<String> problems = new ArrayList<>(result.problems());
				// motorSeats may append to the same problem list, so parser and seat problems are
				// logged together per file.
				seats.putAll(DroneLayoutParser.motorSeats(json, namespace, problems));
				entries.putAll(result.entries());
				for (String problem : problems) {
					Constants.LOG.warn("Drohnen-Renderer: {}: {}", file, problem);
				}
				// Only a builtin file that parsed without an exception counts; files from other
				// namespaces never set this flag.
				builtinFile |= "propwash".equals(namespace);
			} catch (Exception e) {
				Constants.LOG.warn("Drohnen-Renderer: {} ist nicht lesbar ({}), benutze Anbaupunkte aus den Rahmen-Definitionen", file, e.toString());
			}
		}
		if (!builtinFile) {
			Constants.LOG.warn("Drohnen-Renderer: {} fehlt, benutze eingebaute Anbaupunkte aus den Rahmenmaßen", LAYOUT_FILE);
		}
		this.layoutFileFound = builtinFile;
		this.layoutEntries = Collections.unmodifiableMap(entries);
		this.motorSeats = Collections.unmodifiableMap(seats);
	}

	private void reloadModels(ResourceManager manager) {
		// all() is the shipped set; known() may contain more parts. Only shipped parts are
		// reported as missing, the others are just counted per namespace.
		Set<PartModel> shipped = new HashSet<>(PartModel.all());
		Set<PartModel> missing = new HashSet<>();
		Map<String, int[]> foreign = new TreeMap<>();
		for (PartModel part : PartModel.known()) {
			boolean present = checkModel(manager, part);
			availability.put(part, present);
			if (shipped.contains(part)) {
				if (!present) {
					missing.add(part);
				}
			} else {
				// Bauteil fremder Namensräume: nur zur Information je Namensraum gezählt
				foreign.computeIfAbsent(part.namespace(), ns -> new int[2])[present ? 0 : 1]++;
			}
		}
		this.missingModels = Set.copyOf(missing);
		if (!missing.isEmpty()) {
			// Sorted so the log line lists names in a stable order.
			List<String> names = missing.stream().map(PartModel::toString).sorted().toList();
			Constants.LOG.warn("Drohnen-Renderer: {} von {} Bauteil-Modellen fehlen, zeichne dafür einfache Formen: {}",
					missing.size(), shipped.size(), names);
		}
		for (Map.Entry<String, int[]> entry : foreign.entrySet()) {
			Constants.LOG.info("Drohnen-Renderer: Namensraum {}: {} Bauteil-Modelle vorhanden, {} ohne Modell (Form aus der Definition)",
					entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
		}
	}

	/**
	 * Ist das Bauteil nutzbar? Item-Modell und Modelldatei müssen vorhanden sein; Modelle außerhalb des eingebauten Namensraums müssen
	 * zudem in -16…32 liegen.
	 */
	static boolean checkModel(ResourceManager manager, PartModel part) {
		// The item model file is always required; a part without a modelFile needs nothing more.
		if (manager.getResource(part.itemModelFile()).isEmpty()) {
			return false;
		}
		Identifier model = part.modelFile();
		if (model == null) {
			return true;
		}
		Optional<Resource> resource = manager.getResource(model);
		if (resource.isEmpty()) {
			return false;
		}
		// Models in the builtin namespace skip the bounds check; all others must pass
		// withinModelBounds.
		return "propwash".equals(model.getNamespace()) || withinModelBounds(resource.get(), model);
	}

	/** @return true, wenn alle Eckpunkte der Modell-elements in -16…32 liegen; false bei Überschreitung oder unlesbarer Datei. */
	static boolean withinModelBounds(Resource resource, Identifier model) {
		try (Reader reader = resource.openAsReader()) {
			JsonElement root = JsonParser.parseReader(reader);
			// A root without its own elements, e.g. one that only names a parent, counts as in
			// bounds.
			if (!root.isJsonObject() || !root.getAsJsonObject().has("elements")) {
				return true; // Modelle ohne eigene elements gelten als in Grenzen
			}
			for (JsonElement element : root.getAsJsonObject().getAsJsonArray("elements")) {
				JsonObject cuboid = element.getAsJsonObject();
				for (String key : List.of("from", "to")) {
					for (JsonElement value : cuboid.getAsJsonArray(key)) {
						float coordinate = value.getAsFloat();
						// Written negated so NaN also fails, since both comparisons are false for
						// NaN. Example: 33 is rejected, -16 and 32 pass.
						if (!(coordinate >= MODEL_MIN && coordinate <= MODEL_MAX)) {
							Constants.LOG.warn("Drohnen-Renderer: Modell {} liegt außerhalb der Minecraft-Grenzen ({}…{}), zeichne die Form aus der Definition",
									model, MODEL_MIN, MODEL_MAX);
							return false;
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			Constants.LOG.warn("Drohnen-Renderer: Modell {} ist nicht lesbar ({}), zeichne die Form aus der Definition", model, e.toString());
			return false;
		}
	}

	/**
	 * Ohne Datei bleiben die Lackgruppen leer.
	 */
	private void reloadPaint(ResourceManager manager) {
		// Later namespaces replace whole per-model lists of earlier ones for the same key; lists
		// are not merged.
		Map<String, List<TintGroup>> groups = new HashMap<>();
		boolean builtinFile = false;
		for (String namespace : namespacesInOrder(manager.getNamespaces())) {
			Identifier file = Identifier.fromNamespaceAndPath(namespace, PAINT_FILE.getPath());
			Optional<Resource> resource = manager.getResource(file);
			if (resource.isEmpty()) {
				continue;
			}
			try (Reader reader = resource.get().openAsReader()) {
				groups.putAll(parsePaint(JsonParser.parseReader(reader), namespace));
				builtinFile |= "propwash".equals(namespace);
			} catch (Exception e) {
				Constants.LOG.warn("Drohnen-Renderer: {} ist nicht lesbar ({}), Lackierungen dieses Namensraums werden nicht gezeichnet", file, e.toString());
			}
		}
		if (!builtinFile) {
			Constants.LOG.warn("Drohnen-Renderer: {} fehlt, Lackierungen werden nicht gezeichnet", PAINT_FILE);
		}
		// Immutable snapshot, so paintGroups(PartModel) never sees a map being filled.
		this.paintGroups = Map.copyOf(groups);
	}

	/**
	 * Lackregeln parsen, die Schlüssel gegen den Namensraum der Datei bereinigt (ein Modell ohne Prefix gehört zum Namensraum der Datei).
	 */
	public static Map<String, List<TintGroup>> parsePaint(JsonElement json, String namespace) {
		Map<String, List<TintGroup>> out = new HashMap<>();
		// Keys are normalized so they match the lookup by PartModel name; keys for which paintKey
		// returns null are dropped.
		for (Map.Entry<String, List<TintGroup>> entry : parsePaint(json).entrySet()) {
			String key = paintKey(entry.getKey(), namespace);
			if (key != null) {
				out.put(key, entry.getValue());
			}
		}
		return Map.copyOf(out);
	}

	/**
	 * Schlüssel in der Form, in der {@link #paintGroups} sie nachschlägt: ohne Namensraum für eingebaute Modelle, mit voll
	 * qualifiziertem Prefix für andere; {@code null} bei leerem Schlüssel, Namensraum oder Namen.
	 */
	static @Nullable String paintKey(String key, @Nullable String namespace) {
		if (key == null || key.isEmpty()) {
			return null;
		}
		int colon = key.indexOf(':');
		// Examples: ("arm", "propwash") gives "arm"; ("arm", "extra") gives "extra:arm";
		// ("propwash:arm", "extra") gives "arm"; (":arm", any) gives null. A null namespace counts
		// as the builtin one.
		String ns = colon >= 0 ? key.substring(0, colon) : namespace == null ? "propwash" : namespace;
		String local = colon >= 0 ? key.substring(colon + 1) : key;
		if (ns.isEmpty() || local.isEmpty()) {
			return null;
		}
		return "propwash".equals(ns) ? local : ns + ":" + local;
	}

	public static Map<String, List<TintGroup>> parsePaint(JsonElement json) {
		Map<String, List<TintGroup>> out = new HashMap<>();
		// A root that is not an object throws here; reloadPaint catches it and skips that file.
		JsonObject models = json.getAsJsonObject().getAsJsonObject("models");
		if (models == null) {
			return Map.of();
		}
		for (Map.Entry<String, JsonElement> entry : models.entrySet()) {
			JsonArray array = entry.getValue().getAsJsonArray();
			List<TintGroup> groups = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				JsonObject group = element.getAsJsonObject();
				// A missing "channel" or "base" throws for the whole file. An unknown channel or
				// unparsable hex discards every group of that model, not just the one group. Empty
				// arrays are dropped too.
				Optional<PaintChannel> channel = PaintChannel.byKey(group.get("channel").getAsString());
				OptionalInt base = DronePaint.parseHex(group.get("base").getAsString());
				if (channel.isEmpty() || base.isEmpty()) {
					groups = null;
					break;
				}
				groups.add(new TintGroup(channel.get(), base.getAsInt()));
			}
			if (groups != null && !groups.isEmpty()) {
				out.put(entry.getKey(), List.copyOf(groups));
			}
		}
		return Map.copyOf(out);
	}

	/**
	 * Lackgruppen für das Bauteil - leer, wenn es keinen Lack kennt.
	 */
	public List<TintGroup> paintGroups(PartModel model) {
		// The name must be in the normalized form produced by paintKey.
		List<TintGroup> groups = paintGroups.get(model.name());
		return groups == null ? List.of() : groups;
	}

	/**
	 * Das lackierte Modell, zwischengespeichert nach Modell und Tönung; der Reload verwirft den Zwischenspeicher.
	 * {@code null}, wenn kein Lack-Modell vorbereitet werden konnte.
	 */
	public synchronized @Nullable ItemStackRenderState paintedItem(PartModel model, int[] tints) {
		// The tints are cloned so a caller reusing its array cannot alter a stored key; PaintedKey
		// compares array contents.
		PaintedKey key = new PaintedKey(model, tints.clone());
		ResolvedPart resolved = paintedParts.get(key);
		if (resolved == null) {
			resolved = resolvePainted(model, key.tints());
			if (paintedParts.size() >= MAX_PAINTED) {
				paintedParts.clear();
			}
			// MISSING results are cached too, so a failing variant is not retried until reload or
			// a cache flush.
			paintedParts.put(key, resolved);
		}
		return resolved.item();
	}

	private ResolvedPart resolvePainted(PartModel model, int[] tints) {
		// paintVariant returning the same instance means the part has no paint variant.
		PartModel variant = model.paintVariant();
		if (variant == model) {
			return ResolvedPart.MISSING;
		}
		try {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.getResourceManager().getResource(variant.itemModelFile()).isEmpty()) {
				warnOnce("paint-missing:" + variant, "Drohnen-Renderer: Lack-Modell {} fehlt, zeichne ungelackt", variant);
				return ResolvedPart.MISSING;
			}
			ItemModel itemModel = minecraft.getModelManager().getItemModel(variant.itemModelId());
			List<Integer> colors = new ArrayList<>(tints.length);
			for (int tint : tints) {
				colors.add(tint);
			}
			// Träger-Item mit der Tönung als Farben der CustomModelData
			ItemStack carrier = new ItemStack(Items.PAPER);
			// The tints travel as the color list of a paper stack's custom model data, where the
			// variant's item model can read them.
			carrier.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of(), colors));
			ItemStackRenderState item = new ItemStackRenderState();
			itemModel.update(item, carrier, minecraft.getItemModelResolver(), ItemDisplayContext.NONE, null, null, 0);
			if (item.isEmpty()) {
				return ResolvedPart.MISSING;
			}
			// Das Lack-Modell wird nicht vermessen.
			return new ResolvedPart(item, Float.NaN, Float.NaN);
		} catch (RuntimeException e) {
			warnOnce("paint:" + variant, "Drohnen-Renderer: Lack-Modell {} konnte nicht vorbereitet werden ({})", variant, e.toString());
			return ResolvedPart.MISSING;
		}
	}

	/**
	 * Sitzmaß des Motors aus der Anbaupunkt-Datei - {@code NaN} ohne Eintrag.
	 */
	public float motorSeat(MotorType motor) {
		// NaN marks a motor without a seat entry; callers must test with isNaN or isFinite.
		Float seat = motorSeats.get(motor.id());
		return seat == null ? Float.NaN : seat;
	}

	// --- Anbaupunkte ----------------------------------------------------------

	public DroneLayout layout(FrameType frame) {
		// Check-then-put is not atomic, so two threads may compute the same frame's layout; the
		// last put wins.
		DroneLayout layout = layouts.get(frame);
		if (layout == null) {
			layout = computeLayout(frame);
			layouts.put(frame, layout);
		}
		return layout;
	}

	private DroneLayout computeLayout(FrameType frame) {
		// Lookup by frame id in the merged entries. Parse problems are warned once each; a null
		// result or an exception falls back to the layout built from the frame definition.
		JsonElement entry = layoutEntries.get(frame.id());
		if (entry != null) {
			List<String> problems = new ArrayList<>();
			try {
				DroneLayout parsed = DroneLayoutParser.parseFrame(frame, entry, problems);
				for (String problem : problems) {
					warnOnce("layout:" + problem, "Drohnen-Renderer: {}: {}", LAYOUT_FILE.getPath(), problem);
				}
				if (parsed != null) {
					return parsed;
				}
			} catch (RuntimeException e) {
				warnOnce("layout:" + frame.id(), "Drohnen-Renderer: Anbaupunkte für {} nicht lesbar ({})", frame.id(), e.toString());
			}
		}
		return DroneLayout.fromDefinition(frame);
	}

	// --- Modelle --------------------------------------------------------------

	/**
	 * Ob für das Bauteil ein nutzbares Modell vorhanden ist; ohne Modell zeichnet der Renderer eine Ersatzform aus der Definition.
	 */
	public boolean hasModel(PartModel part) {
		// Filled for known parts during reload; other parts are checked lazily against the stored
		// manager and remembered. Before the first reload the manager is null and the answer is
		// false.
		Boolean known = availability.get(part);
		if (known != null) {
			return known;
		}
		// Bauteil, das beim Reload noch nicht geprüft wurde
		ResourceManager current = manager;
		if (current == null) {
			return false;
		}
		boolean present;
		try {
			present = checkModel(current, part);
		} catch (RuntimeException e) {
			present = false;
		}
		availability.put(part, present);
		return present;
	}

	/**
	 * Zwischengespeicherte Montage einer Drohne, beim Reload verworfen.
	 */
	public synchronized DroneAssembly assembly(DroneBuild build) {
		// Keyed by DroneBuild equality. DroneAssembly.create receives this instance and may call
		// back into synchronized methods, which is allowed because Java monitors are reentrant.
		DroneAssembly assembly = assemblies.get(build);
		if (assembly == null) {
			assembly = DroneAssembly.create(build, this);
			if (assemblies.size() >= MAX_ASSEMBLIES) {
				assemblies.clear();
			}
			assemblies.put(build, assembly);
		}
		return assembly;
	}

	/**
	 * Das Modell als Item-Render-State (zwischengespeichert) oder {@code null}, wenn es fehlt oder nicht dargestellt werden darf.
	 */
	public synchronized @Nullable ItemStackRenderState item(PartModel part) {
		// Goes through the uncapped resolvedParts cache; null when the part resolved to MISSING.
		return resolved(part).item();
	}

	/**
	 * Gemessene Oberkante des Modells (Modellhöhe mal 128) - ohne Messung: {@code fallback}.
	 */
	public synchronized float top(PartModel part, float fallback) {
		// NaN stands for no accepted measurement, so the caller's fallback is returned.
		float top = resolved(part).top();
		return Float.isFinite(top) ? top : fallback;
	}

	/**
	 * Gemessene Unterkante des Modells (Modellhöhe mal 128) - ohne Messung: {@code fallback}.
	 */
	public synchronized float bottom(PartModel part, float fallback) {
		float bottom = resolved(part).bottom();
		return Float.isFinite(bottom) ? bottom : fallback;
	}

	private ResolvedPart resolved(PartModel part) {
		ResolvedPart resolved = resolvedParts.get(part);
		if (resolved == null) {
			resolved = resolve(part);
			resolvedParts.put(part, resolved);
		}
		return resolved;
	}

	private ResolvedPart resolve(PartModel part) {
		// Parts without a usable model become MISSING without touching the model manager.
		if (!hasModel(part)) {
			return ResolvedPart.MISSING;
		}
		try {
			Minecraft minecraft = Minecraft.getInstance();
			ItemModel model = minecraft.getModelManager().getItemModel(part.itemModelId());
			ItemStackRenderState item = new ItemStackRenderState();
			// Rendered with an empty stack, i.e. without any stack components, no level and no
			// entity.
			model.update(item, ItemStack.EMPTY, minecraft.getItemModelResolver(), ItemDisplayContext.NONE, null, null, 0);
			if (item.isEmpty()) {
				warnOnce("empty:" + part, "Drohnen-Renderer: Modell {} ist leer, zeichne Ersatzform", part);
				return ResolvedPart.MISSING;
			}
			AABB box = item.getModelBoundingBox();
			// Example: a box from minY 0 to maxY 0.25 gives bottom 0 and top 32.
			float bottom = (float) box.minY * 128f;
			float top = (float) box.maxY * 128f;
			// Nur endliche und plausible Höhen übernehmen, sonst gelten die Ersatzwerte der Aufrufer.
			if (!Float.isFinite(bottom) || !Float.isFinite(top) || top - bottom > MAX_PART_HEIGHT_MM) {
				bottom = Float.NaN;
				top = Float.NaN;
			}
			return new ResolvedPart(item, bottom, top);
		} catch (RuntimeException e) {
			warnOnce("item:" + part, "Drohnen-Renderer: Modell {} konnte nicht vorbereitet werden ({}), zeichne Ersatzform", part, e.toString());
			return ResolvedPart.MISSING;
		}
	}

	/**
	 * Shipped parts lacking a model at the last reload; after a failed reload every shipped part.
	 */
	public Set<PartModel> missingModels() {
		return missingModels;
	}

	/** @return true, wenn die eingebaute Anbaupunkt-Datei vorhanden war. */
	public boolean layoutFileFound() {
		return layoutFileFound;
	}

	/** @return true, wenn die Rahmengeometrie aus der Datei stammt (sonst rechnet sie aus den Rahmenmaßen). */
	public boolean layoutFromFile(FrameType frame) {
		// Builds and caches the frame's layout if needed.
		return layout(frame).fromFile();
	}

	/** @return true, wenn die Datei einen Eintrag für den Rahmen enthält. */
	public boolean hasLayoutEntry(FrameType frame) {
		// Reflects only whether the raw entry exists, even if parsing it later fails.
		return layoutEntries.containsKey(frame.id());
	}

	public boolean loaded() {
		return loaded;
	}

	/**
	 * Zähler der Ressourcen-Reloads: Zwischengespeichertes gilt nur für die Generation, in der es entstand.
	 */
	public int generation() {
		// Callers caching derived data compare this value to notice a reload; it changes inside
		// the synchronized block, after loaded is set.
		return generation;
	}

	public void warnOnce(String key, String message, Object... args) {
		// Set.add returns false for a repeated key, so each key logs once per generation; callers
		// prefix keys by kind, e.g. "paint:" or "item:".
		if (warned.add(key)) {
			Constants.LOG.warn(message, args);
		}
	}

	/**
	 * Paint channel and base color of one tint group, parsed from the paint file's hex string.
	 */
	public record TintGroup(PaintChannel channel, int base) {}

	/** Modell plus Tönung als Schlüssel; das Modell wird nach Identität, die Tönung nach Inhalt verglichen. */
	private record PaintedKey(PartModel model, int[] tints) {
		@Override
		public boolean equals(Object other) {
			return other instanceof PaintedKey key && key.model == model && Arrays.equals(key.tints, tints);
		}

		@Override
		public int hashCode() {
			return 31 * System.identityHashCode(model) + Arrays.hashCode(tints);
		}
	}

	/**
	 * NaN bottom and top mean no usable measurement; MISSING is the shared result with no item and
	 * no measurement.
	 */
	private record ResolvedPart(@Nullable ItemStackRenderState item, float bottom, float top) {
		static final ResolvedPart MISSING = new ResolvedPart(null, Float.NaN, Float.NaN);
	}
}
