package de.synetra.propwash.guide;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.PartAvailability;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scenes.ActionCamScene;
import de.synetra.propwash.guide.scenes.BatteryScene;
import de.synetra.propwash.guide.scenes.BindScene;
import de.synetra.propwash.guide.scenes.ConfiguratorScene;
import de.synetra.propwash.guide.scenes.CourseElementsScene;
import de.synetra.propwash.guide.scenes.DroneBuildScene;
import de.synetra.propwash.guide.scenes.FlightViewScene;
import de.synetra.propwash.guide.scenes.GateFreeScene;
import de.synetra.propwash.guide.scenes.GripperScene;
import de.synetra.propwash.guide.scenes.HoldScene;
import de.synetra.propwash.guide.scenes.Mode3dScene;
import de.synetra.propwash.guide.scenes.RaceScene;
import de.synetra.propwash.guide.scenes.RecoveryScene;
import de.synetra.propwash.guide.scenes.RepairScene;
import de.synetra.propwash.guide.scenes.RescueScene;
import de.synetra.propwash.guide.scenes.SurvivalScene;
import de.synetra.propwash.guide.scenes.TricksScene;
import de.synetra.propwash.guide.scenes.VideoScene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Registry, Itemverknüpfung und Sichtbarkeit der Flugschul-Szenen.
 *
 * <p>{@link #bootstrap()} (via {@link GuideModule#init}) trägt alle Basisszenen ein und ist idempotent.
 * Weitere Szenen lassen sich über {@link #register} anhängen, jeweils mit einem Sichtbarkeitsprädikat.
 *
 * <p><b>Verknüpfen</b>: Über {@link #linkItems} werden einzelne Items, über {@link #linkParts} ganze
 * Teilearten (optional auf einen Namensraum beschränkt) mit einer Szene verbunden. {@link #forItem}
 * führt die Items der Szene selbst und diese Verknüpfungen zusammen.
 *
 * <p><b>Sichtbarkeit</b>: {@link #all()} liefert nur Szenen, deren Namensraum aktiv ist und deren
 * Prädikat {@code true} liefert; wirft das Prädikat, gilt die Szene als unsichtbar.
 *
 * <p>Alle Zugriffe auf die Registry sind synchronisiert.
 */
public final class GuideScenes {

    /** Sichtbarkeit der Basisszenen: immer sichtbar. */
    private static final BooleanSupplier ALWAYS = () -> true;

    private record Entry(Scene scene, BooleanSupplier visibility) {
        boolean visible() {
            if (!PartAvailability.activeNamespacedId(scene.id())) return false;
            try { return visibility.getAsBoolean(); }
            catch (RuntimeException e) {
                Constants.LOG.error("Sichtbarkeit der Flugschul-Szene {} konnte nicht geprüft werden", scene.id(), e);
                return false;
            }
        }
    }

    private static final Map<String, Entry> SCENES = new LinkedHashMap<>();
    private static final Map<String, Set<String>> ITEM_LINKS = new LinkedHashMap<>();
    private static final List<PartLink> PART_LINKS = new ArrayList<>();

    private static boolean bootstrapped;

    private GuideScenes() {}

    /**
     * Trägt die Basisszenen und ihre Teileverknüpfungen ein. Idempotent: ein zweiter Aufruf darf
     * keine doppelten Szene-ids erzeugen.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;

        add(DroneBuildScene::create, ALWAYS);
        add(BindScene::create, ALWAYS);
        add(FlightViewScene::create, ALWAYS);
        add(BatteryScene::create, ALWAYS);
        add(RaceScene::create, ALWAYS);
        add(GateFreeScene::create, ALWAYS);
        add(CourseElementsScene::create, ALWAYS);
        add(TricksScene::create, ALWAYS);
        add(VideoScene::create, ALWAYS);
        add(ActionCamScene::create, ALWAYS);
        add(GripperScene::create, ALWAYS);
        add(ConfiguratorScene::create, ALWAYS);
        add(RescueScene::create, ALWAYS);
        add(HoldScene::create, ALWAYS);
        add(Mode3dScene::create, ALWAYS);
        add(RecoveryScene::create, ALWAYS);
        add(RepairScene::create, ALWAYS);
        add(SurvivalScene::create, ALWAYS);

        // Teilearten, die in jedem Namensraum auf eine Basisszene verweisen
        PART_LINKS.add(new PartLink("battery", null, EnumSet.of(PartKind.BATTERY)));
        PART_LINKS.add(new PartLink("video", null, EnumSet.of(PartKind.VIDEO)));
        PART_LINKS.add(new PartLink("configurator", null, EnumSet.of(PartKind.STACK)));
        PART_LINKS.add(new PartLink("repair", null, EnumSet.of(PartKind.PROP)));
    }

    /**
     * Registriert eine immer sichtbare Szene.
     *
     * @return die registrierte Szene
     * @throws IllegalArgumentException bei doppelter Szene-id
     */
    public static synchronized Scene register(Supplier<Scene> factory) {
        return register(factory, ALWAYS);
    }

    /**
     * Registriert eine Szene und entscheidet live, ob sie in {@link #all()} erscheint.
     *
     * @throws IllegalArgumentException bei doppelter Szene-id
     */
    public static synchronized Scene register(Supplier<Scene> factory, BooleanSupplier visible) {
        bootstrap();
        return add(factory, visible);
    }

    private static Scene add(Supplier<Scene> factory, BooleanSupplier visible) {
        Scene scene = Objects.requireNonNull(factory.get(), "scene");
        if (SCENES.putIfAbsent(scene.id(), new Entry(scene, Objects.requireNonNull(visible, "visible"))) != null) {
            throw new IllegalArgumentException("Doppelte Flugschul-Szene " + scene.id());
        }
        return scene;
    }

    /** Die derzeit sichtbaren Szenen in Registrierungsreihenfolge. */
    public static synchronized List<Scene> all() {
        bootstrap();
        List<Scene> visible = new ArrayList<>(SCENES.size());
        for (Entry entry : SCENES.values()) if (entry.visible()) visible.add(entry.scene());
        return List.copyOf(visible);
    }

    /** Alle registrierten Szenen ohne Sichtbarkeitsprüfung. */
    public static synchronized List<Scene> registered() {
        bootstrap();
        List<Scene> scenes = new ArrayList<>(SCENES.size());
        for (Entry entry : SCENES.values()) scenes.add(entry.scene());
        return List.copyOf(scenes);
    }

    /** Die Szene zu einer id, sofern ihr Namensraum aktiv ist, sonst {@code null}. */
    public static synchronized @Nullable Scene byId(String id) {
        bootstrap();
        Entry entry;
        try {
            entry = SCENES.get(Scene.canonicalId(id));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return entry != null && PartAvailability.activeNamespacedId(entry.scene().id()) ? entry.scene() : null;
    }

    /**
     * Verknüpft Items mit einer Szene. Geprüft wird nur die Gültigkeit der ids, nicht ob das Item existiert.
     *
     * @throws IllegalArgumentException bei ungültiger Szene- oder Item-id
     */
    public static synchronized void linkItems(String sceneId, Collection<String> itemIds) {
        bootstrap();
        String scene = Scene.canonicalId(sceneId);
        Set<String> ids = new LinkedHashSet<>();
        for (String itemId : Objects.requireNonNull(itemIds, "itemIds")) {
            net.minecraft.resources.Identifier id = itemId == null ? null : net.minecraft.resources.Identifier.tryParse(itemId);
            if (id == null) throw new IllegalArgumentException("Ungültige Item-Id für die Flugschul-Szene " + sceneId + ": " + itemId);
            ids.add(id.toString());
        }
        ITEM_LINKS.computeIfAbsent(scene, key -> new LinkedHashSet<>()).addAll(ids);
    }

    /**
     * Verknüpft alle Teile eines Namensraums ({@code null} = beliebig) bzw. einer Teileart-Menge
     * (leer = alle Arten) mit einer Szene.
     *
     * @throws IllegalArgumentException bei ungültig geschriebenem {@code namespace}
     */
    public static synchronized void linkParts(String sceneId, @Nullable String namespace, Set<PartKind> kinds) {
        bootstrap();
        String scene = Scene.canonicalId(sceneId);
        if (namespace != null && (namespace.isEmpty() || !net.minecraft.resources.Identifier.isValidNamespace(namespace))) {
            throw new IllegalArgumentException("Ungültiger Namensraum für die Flugschul-Szene " + sceneId + ": " + namespace);
        }
        Set<PartKind> copy = Objects.requireNonNull(kinds, "kinds").isEmpty() ? EnumSet.allOf(PartKind.class) : EnumSet.copyOf(kinds);
        PART_LINKS.add(new PartLink(scene, namespace, copy));
    }

    /**
     * Die sichtbaren Szenen zu einem Item. Bei Teilen wird die Teileart über den Teile-Index ermittelt.
     */
    public static List<Scene> forItem(String itemId, boolean isPart) {
        return forItem(itemId, isPart, isPart ? kindOf(itemId) : null);
    }

    /**
     * Die sichtbaren Szenen zu einem Item: Items der Szene selbst, verknüpfte Items und über
     * {@code kind} verknüpfte Teilearten.
     */
    public static synchronized List<Scene> forItem(String itemId, boolean isPart, @Nullable PartKind kind) {
        if (itemId == null || itemId.isEmpty()) return List.of();
        String namespace = namespaceOf(itemId);
        List<Scene> matches = new ArrayList<>();
        for (Scene scene : all()) {
            if (scene.items().matches(itemId, isPart) || linked(scene.id(), itemId, namespace, kind))
                matches.add(scene);
        }
        return matches;
    }

    private static boolean linked(String sceneId, String itemId, String namespace, @Nullable PartKind kind) {
        Set<String> items = ITEM_LINKS.get(sceneId);
        if (items != null && items.contains(itemId)) return true;
        if (kind == null) return false;
        for (PartLink link : PART_LINKS) {
            if (link.scene().equals(sceneId) && link.kinds().contains(kind)
                    && (link.namespace() == null || link.namespace().equals(namespace))) return true;
        }
        return false;
    }

    private static String namespaceOf(String itemId) {
        int colon = itemId.indexOf(':');
        return colon < 0 ? net.minecraft.resources.Identifier.DEFAULT_NAMESPACE : itemId.substring(0, colon);
    }

    private static @Nullable PartKind kindOf(String itemId) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(itemId);
        return id == null ? null : de.synetra.propwash.build.PartIndex.byId(id)
                .map(part -> de.synetra.propwash.core.PartCategory.of(part).kind())
                .orElse(null);
    }

    /** Teile in einem Namensraum (oder beliebigem) mit einer der angegebenen Teilearten. */
    private record PartLink(String scene, @Nullable String namespace, Set<PartKind> kinds) {}
}
