package de.synetra.propwash.api.client;

import de.synetra.propwash.accessory.client.AddonCamera;
import de.synetra.propwash.accessory.client.AddonHud;
import de.synetra.propwash.accessory.client.ClientInputImpl;
import de.synetra.propwash.api.build.BuildSpec;
import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.client.camera.GimbalProvider;
import de.synetra.propwash.api.client.hud.HudElement;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.apiimpl.BuildAccessImpl;
import de.synetra.propwash.apiimpl.client.ClientApiImpl;
import de.synetra.propwash.apiimpl.client.WorkbenchExtensions;
import de.synetra.propwash.build.PartAvailability;
import de.synetra.propwash.content.TooltipShift;
import de.synetra.propwash.guide.GuideScenes;
import de.synetra.propwash.guide.client.GuideOpener;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.ConfigTabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Der öffentliche Client-Eintrittspunkt.
 */
public final class PropwashClientApi {

    /**
     * Static entry point only; it is never instantiated.
     */
    private PropwashClientApi() {
    }

    /**
     * Ist das Propwash-Addon mit dieser Mod-Id aktiv?
     */
    public static boolean isAddonActive(String modId) {
        return PartAvailability.active(Objects.requireNonNull(modId, "modId"));
    }

    /** Registriert einen Reiter im Konfigurator. */
    public static void registerConfigTab(Supplier<? extends ConfigTab> factory) {
        ConfigTabs.register(Objects.requireNonNull(factory, "factory"));
    }

    /** Öffnet einen registrierten Reiter. */
    public static boolean openConfigTab(String tabId, @Nullable Screen parent) {
        return ClientApiImpl.openConfigTab(Objects.requireNonNull(tabId, "tabId"), parent);
    }

    /** Registriert eine Erweiterung der Werkbank. */
    public static void registerWorkbenchExtension(WorkbenchExtension extension) {
        WorkbenchExtensions.register(extension);
    }

    /** Alle registrierten Werkbank-Erweiterungen. */
    public static List<WorkbenchExtension> workbenchExtensions() {
        return WorkbenchExtensions.all();
    }

    /**
     * Registriert eine Addon-Szene in der Flugschule; ihre Id braucht einen eigenen Namensraum.
     */
    public static void registerFlightSchoolScene(Supplier<Scene> scene) {
        // Without a visibility check the scene is always shown.
        registerFlightSchoolScene(scene, () -> true);
    }

    /** Wie {@link #registerFlightSchoolScene(Supplier)}, aber mit Sichtbarkeitsprüfung. */
    public static void registerFlightSchoolScene(Supplier<Scene> scene, BooleanSupplier visible) {
        Objects.requireNonNull(scene, "scene");
        // The builtin check runs each time GuideScenes calls the supplier, not at registration. A
        // scene with a builtin id therefore fails later, when it is first built.
        GuideScenes.register(() -> requireAddonScene(scene.get()), visible);
    }

    /**
     * Baut den Drohnen-Akteur für eine Flugschul-Szene.
     */
    public static ActorSpec.Drone flightSchoolDrone(BuildSpec build, boolean assembled, float scale) {
        // The build is validated by requireBuild before the actor is created.
        return new ActorSpec.Drone(BuildAccessImpl.requireBuild(build), assembled, scale);
    }

    /**
     * Öffnet die Flugschul-Szene mit dieser Id; false, wenn es sie nicht gibt.
     */
    public static boolean openFlightSchoolScene(String sceneId, @Nullable Screen parent) {
        // A missing id returns false without opening anything.
        Scene scene = GuideScenes.byId(sceneId);
        if (scene == null) {
            return false;
        }
        GuideOpener.openScene(scene, parent);
        return true;
    }

    /**
     * Verknüpft Gegenstände mit einer Flugschul-Szene.
     */
    public static void linkFlightSchoolItems(String sceneId, String... itemIds) {
        // Only the array is null-checked here; the list is a fixed-size view of it.
        Objects.requireNonNull(itemIds, "itemIds");
        GuideScenes.linkItems(sceneId, Arrays.asList(itemIds));
    }

    /**
     * Wie {@link #linkFlightSchoolItems}, aber für Bauteile der genannten Arten aus einem Namensraum.
     */
    public static void linkFlightSchoolParts(String sceneId, String namespace, PartKind... kinds) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(kinds, "kinds");
        // EnumSet collapses duplicate kinds. The per-element check gives a null entry a named
        // message before add sees it.
        Set<PartKind> set = EnumSet.noneOf(PartKind.class);
        for (PartKind kind : kinds) {
            set.add(Objects.requireNonNull(kind, "kind"));
        }
        GuideScenes.linkParts(sceneId, namespace, set);
    }

    /**
     * Die Ids der Szenen zu einem Gegenstand; mitgelieferte Szenen mit dem Präfix "propwash:".
     */
    public static List<String> flightSchoolScenes(ItemStack stack) {
        List<String> ids = new ArrayList<>();
        for (Scene scene : GuideOpener.scenesFor(Objects.requireNonNull(stack, "stack"))) {
            // Builtin ids get the "propwash:" prefix so they equal the FlightSchoolScenes
            // constants. Addon ids already carry their own namespace.
            ids.add(scene.builtin() ? "propwash:" + scene.id() : scene.id());
        }
        // Returns an immutable copy, so callers cannot change the result.
        return List.copyOf(ids);
    }

    /**
     * Öffnet die Flugschule für einen Gegenstand; false, wenn keine Szene zu ihm gehört.
     */
    public static boolean openFlightSchool(ItemStack stack, @Nullable Screen parent) {
        // Checking first means false always signals that nothing was opened. scenesFor is called
        // again inside openFor.
        if (GuideOpener.scenesFor(Objects.requireNonNull(stack, "stack")).isEmpty()) {
            return false;
        }
        GuideOpener.openFor(stack, parent);
        return true;
    }

    /**
     * Client-Zugriff auf die OSD-Vorlage.
     */
    public static OsdLayoutAccess osd() {
        return ClientApiImpl.OSD;
    }

    /** Registriert ein HUD-Element unter der Id. */
    public static void registerHudElement(String id, HudElement element) {
        AddonHud.register(id, element);
    }

    /** Registriert einen Gimbal unter der Id. */
    public static void registerGimbal(String id, GimbalProvider provider) {
        AddonCamera.register(id, provider);
    }

    /**
     * Die aktuellen Steuereingaben.
     */
    public static ClientInput input() {
        return ClientInputImpl.INSTANCE;
    }

    /**
     * Client-Zugriff auf Stick-Rates, Expo und Motormapping.
     */
    public static ClientTune tune() {
        return ClientApiImpl.TUNE;
    }

    /**
     * Die gehaltene Drohne, sofern vorhanden.
     */
    public static Optional<DroneData> heldDrone() {
        return ClientApiImpl.heldDrone();
    }

    /**
     * Sendet eine Importanfrage.
     */
    public static CompletableFuture<ImportResult> sendImport(ImportRequest request) {
        return ClientApiImpl.sendImport(request);
    }

    /**
     * Legt aus den Daten eine neue Drohne an.
     */
    public static CompletableFuture<ImportResult> sendCreateDrone(DroneData data) {
        // Shortcut for sendImport with a createDrone request.
        return ClientApiImpl.sendImport(ImportRequest.createDrone(Objects.requireNonNull(data, "data")));
    }

    /**
     * Überschreibt, ob die Shift-Hilfe in Tooltips gezeigt wird.
     */
    public static void forceShiftHelp(@Nullable Boolean shown) {
        // Takes a nullable Boolean, and null is passed on unchanged to TooltipShift.
        TooltipShift.override(shown);
    }

    /**
     * Zeichnet eine Vorschau der Drohne in das Rechteck.
     */
    public static void renderPreview(GuiGraphicsExtractor graphics, DroneData drone,
                                     int x0, int y0, int x1, int y1, float yawDegrees) {
        // The rectangle runs from (x0, y0) to (x1, y1), and the drone is turned by yawDegrees.
        ClientApiImpl.renderPreview(graphics, drone, x0, y0, x1, y1, yawDegrees);
    }

    /**
     * Wie oben, aber mit festem Maßstab in Pixeln pro Millimeter.
     */
    public static void renderPreview(GuiGraphicsExtractor graphics, DroneData drone,
                                     int x0, int y0, int x1, int y1, float yawDegrees, float pixelsPerMillimetre) {
        // The scale is fixed by pixelsPerMillimetre instead of following the rectangle size.
        ClientApiImpl.renderPreview(graphics, drone, x0, y0, x1, y1, yawDegrees, pixelsPerMillimetre);
    }

    /**
     * Addon scenes may not use a builtin id, so they cannot shadow the shipped scenes.
     */
    private static Scene requireAddonScene(Scene scene) {
        Objects.requireNonNull(scene, "scene");
        if (scene.builtin()) {
            // The message names the scene id and an example id with its own namespace.
            throw new IllegalArgumentException(
                    "Flugschul-Szenen von Addons brauchen eine Id mit eigenem Namensraum (z. B. "
                            + "meinmod:rahmen): " + scene.id());
        }
        return scene;
    }
}
