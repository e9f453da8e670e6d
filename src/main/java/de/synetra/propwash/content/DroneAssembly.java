package de.synetra.propwash.content;

import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.core.PartRef;
import de.synetra.propwash.creative.CreativeModule;
import de.synetra.propwash.creative.CreativeSpec;
import de.synetra.propwash.drone.bind.BindComponents;
import de.synetra.propwash.drone.coating.CoatingComponents;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Setzt Drohnen aus den Bauteilen im Werkbank-Raster zusammen und zerlegt sie
 * wieder.
 */
public final class DroneAssembly {
    /** Voller Ladestand. */
    public static final float FULL_CHARGE = 1.0F;

    private DroneAssembly() {
    }

    /** Welches Bauteil hier steckt — oder nichts, wenn der Slot leer ist. */
    public static Optional<PartInfo> part(ItemStack stack) {
        // An empty slot, a stack without a part component and an unresolvable reference all give
        // empty.
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        PartRef ref = stack.get(CoreComponents.PART.get());
        return ref == null ? Optional.empty() : ref.resolve();
    }

    /** Die Kategorie des Bauteils im Stapel, falls es eines ist. */
    public static Optional<PartCategory> category(ItemStack stack) {
        return part(stack).map(PartCategory::of);
    }

    public static boolean fits(ItemStack stack, PartCategory category) {
        return category(stack).filter(c -> c == category).isPresent();
    }

    public static boolean isDrone(ItemStack stack) {
        return ContentIds.is(stack, ContentIds.DRONE);
    }

    /** Ob der Drohnen-Gegenstand registriert ist. */
    public static boolean droneItemAvailable() {
        return ContentIds.item(ContentIds.DRONE).isPresent();
    }

    /** Der Baustil — ohne Stempel: Freestyle. */
    public static DroneBuild buildOf(ItemStack drone) {
        return drone.getOrDefault(CoreComponents.DRONE_BUILD.get(), DroneBuild.FREESTYLE);
    }

    /** Die Bauteile der Slots, leere als {@code null}. */
    public static List<@Nullable PartInfo> read(Container parts) {
        // The list has exactly BuildSlots.COUNT entries, indexed by slot, so positions stay
        // aligned with the grid.
        List<@Nullable PartInfo> result = new java.util.ArrayList<>(BuildSlots.COUNT);
        for (int slot = 0; slot < BuildSlots.COUNT; slot++) {
            result.add(part(parts.getItem(slot)).orElse(null));
        }
        return result;
    }

    public static BuildSlots.Check check(Container parts) {
        BuildSlots.Check check = BuildSlots.check(read(parts));
        // Ein Creative-Bau übernimmt die Gestaltung, die das Teil im
        // Stack-Slot trägt.
        CreativeSpec spec = parts.getItem(1).get(CreativeModule.SPEC.get());
        // The spec in slot 1 applies only when a build was found and it is creative. Otherwise the
        // check is returned unchanged.
        if (spec == null || check.build().isEmpty() || !check.build().get().isCreative()) {
            return check;
        }
        // Only the build changes. Missing, mixed and filled slots are carried over.
        return new BuildSlots.Check(
                check.build().map(build -> build.withCreative(spec)),
                check.missing(), check.mixed(), check.filledSlots());
    }

    /** Die neue Drohne — leer, wenn der Bau nicht möglich ist. */
    public static ItemStack assemble(Container parts) {
        return assemble(parts, PartCompatibility.ENFORCED);
    }

    public static ItemStack assemble(Container parts, PartCompatibility rule) {
        BuildSlots.Check check = check(parts);
        // The result is empty when the rule rejects the grid, and also when the drone item is not
        // registered.
        if (!check.buildable(rule)) {
            return ItemStack.EMPTY;
        }
        // Slot 1: Stack, Slot 0: Rahmen, Slot 11: Akku.
        ItemStack drone = createDrone(check.build().orElseThrow(),
                parts.getItem(1),
                parts.getItem(0),
                parts.getItem(11),
                parts.getItem(BuildSlots.accessorySlot(AccessoryMount.TOP)));
        // Wear is stamped only on a real drone.
        if (!drone.isEmpty()) {
            storeWear(drone, wearOf(parts));
        }
        return drone;
    }

    /** Der Akku der Kamera — ein frisches Bauteil ist voll. */
    public static float cameraCharge(ItemStack stack) {
        Float stored = stack.get(CoreComponents.CAMERA_CHARGE.get());
        // Missing and NaN count as full. Other values are clamped to 0..1, so 1.3 becomes 1 and
        // -0.2 becomes 0.
        return stored == null || stored.isNaN()
                ? FULL_CHARGE
                : Math.max(0F, Math.min(1F, stored));
    }

    /** Voll trägt keinen Stempel. */
    public static void storeCameraCharge(ItemStack stack, float charge) {
        // The comparison happens after quantizing, so a value that rounds up to full drops the
        // component and the part matches a fresh one.
        float quantized = Batteries.quantize(charge);
        if (quantized >= FULL_CHARGE) {
            stack.remove(CoreComponents.CAMERA_CHARGE.get());
        } else {
            stack.set(CoreComponents.CAMERA_CHARGE.get(), quantized);
        }
    }

    /** Ob die Kamera der Drohne einen eigenen Akku hat. */
    public static boolean hasOwnCameraBattery(DroneBuild build) {
        return build.accessories().camera()
                .flatMap(AccessoryType::camera)
                .map(ActionCamSpec::ownBattery)
                .orElse(false);
    }

    /** Der Zustand der ersten zwölf Slots; leere zählen als neu. */
    public static float[] conditions(Container parts) {
        // Covers slots 0 to 11 only, so the container needs at least twelve slots. An empty slot
        // counts as 1.0, which means new.
        float[] conditions = new float[12];
        for (int slot = 0; slot < 12; slot++) {
            ItemStack stack = parts.getItem(slot);
            conditions[slot] = stack.isEmpty() ? 1.0F : PartCondition.of(stack);
        }
        return conditions;
    }

    public static PartWear wearOf(Container parts) {
        return PartWear.fromSlots(conditions(parts));
    }

    /** Der Verschleiß der Drohne — leer heißt: neu. */
    public static PartWear wear(ItemStack drone) {
        PartWear wear = drone.get(CoreComponents.PART_WEAR.get());
        return wear == null ? PartWear.PRISTINE : wear;
    }

    /** Neu trägt keinen Stempel. */
    public static void storeWear(ItemStack drone, PartWear wear) {
        // Null or new wear leaves no component, so an unworn drone matches a fresh one.
        if (wear == null || wear.isNew()) {
            drone.remove(CoreComponents.PART_WEAR.get());
        } else {
            drone.set(CoreComponents.PART_WEAR.get(), wear);
        }
    }

    /** Der Ladestand des Akkus — ohne Stempel voll. */
    public static float charge(ItemStack stack) {
        Float stored = stack.get(CoreComponents.BATTERY_CHARGE.get());
        return stored == null || stored.isNaN()
                ? FULL_CHARGE
                : Math.max(0F, Math.min(1F, stored));
    }

    /** Drohnen ohne Stempel haben ihren Akku eingesetzt. */
    public static boolean hasBattery(ItemStack drone) {
        // A missing component means the battery is installed.
        return drone.getOrDefault(CoreComponents.BATTERY_INSTALLED.get(), Boolean.TRUE);
    }

    /** Baustil, Stack, der ganze Rahmen (samt Tuning) und Akku wandern in die Drohne. */
    public static ItemStack createDrone(
            DroneBuild build, ItemStack stackPart, ItemStack framePart, ItemStack batteryPart) {
        // With no camera part, a build whose camera has its own battery starts with the camera
        // full.
        return createDrone(build, stackPart, framePart, batteryPart, ItemStack.EMPTY);
    }

    /** Die volle Fuhre — das Kamera-Bauteil gibt seinen Ladestand an die Drohne weiter. */
    public static ItemStack createDrone(DroneBuild build, ItemStack stackPart,
                                        ItemStack framePart, ItemStack batteryPart,
                                        ItemStack cameraPart) {
        java.util.Optional<net.minecraft.world.item.Item> item = ContentIds.item(ContentIds.DRONE);
        // Returns empty when the drone item is not registered.
        if (item.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack drone = new ItemStack(item.get());
        drone.set(CoreComponents.DRONE_BUILD.get(), build);
        // A battery part without a stored charge gives a fully charged drone.
        drone.set(CoreComponents.BATTERY_CHARGE.get(), charge(batteryPart));
        FlightTune tune = assembledTune(stackPart.get(CoreComponents.FLIGHT_TUNE.get()), framePart, build);
        // An empty tune is not stamped, so such drones carry no tune component.
        if (!tune.equals(FlightTune.EMPTY)) {
            drone.set(CoreComponents.FLIGHT_TUNE.get(), tune);
        }
        // Die Drohnen-Kennung des Stack-Teils geht auf die Drohne über.
        UUID id = stackPart.get(CoreComponents.DRONE_ID.get());
        if (id != null) {
            drone.set(CoreComponents.DRONE_ID.get(), id);
        }
        // Die Bindung wandert mit.
        BindComponents.copy(stackPart, drone);
        // Auch die Beschichtung reist mit.
        CoatingComponents.fromPart(stackPart, drone, build);
        // Ein Name am Rahmen geht auf die Drohne über.
        net.minecraft.network.chat.Component name = framePart.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (name != null) {
            drone.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, name);
        }
        // Der Ladestand der Kamera kommt vom Kamera-Bauteil.
        if (hasOwnCameraBattery(build)) {
            storeCameraCharge(drone, cameraCharge(cameraPart));
        }
        // Der Lack kommt vom Rahmen.
        de.synetra.propwash.content.paint.PaintItems.store(
                drone, de.synetra.propwash.content.paint.PaintItems.paint(framePart));
        return drone;
    }

    /**
     * Das Tuning der fertigen Drohne: das des Stack-Teils, dazu die
     * Kameraneigung des Rahmens, bereinigt für den Baustil.
     */
    public static FlightTune assembledTune(@Nullable FlightTune stackTune, ItemStack framePart, DroneBuild build) {
        // Works on a sorted copy, so the stack tune's map is never changed. The frame's uptilt
        // overrides any uptilt the stack part carries.
        Map<String, Float> values = new java.util.TreeMap<>(
                stackTune == null ? Map.of() : stackTune.values());
        Float uptilt = frameUptilt(framePart);
        if (uptilt != null) {
            values.put("camera.uptiltDeg", uptilt);
        }
        Map<String, Float> result = de.synetra.propwash.drone.CameraMount.sanitize(values, build);
        // Returns the EMPTY constant so that equality checks against it hold.
        return result.isEmpty() ? FlightTune.EMPTY : new FlightTune(result);
    }

    /**
     * Die Kameraneigung, die der Rahmen in seinem Tuning trägt — nur endliche
     * Werte.
     */
    public static @Nullable Float frameUptilt(ItemStack framePart) {
        FlightTune frame = framePart.isEmpty() ? null : framePart.get(CoreComponents.FLIGHT_TUNE.get());
        Float value = frame == null ? null : frame.values().get("camera.uptiltDeg");
        // NaN and infinite values count as absent.
        return value == null || !Float.isFinite(value) ? null : value;
    }

    /** Ob das Tuning nur die Kameraneigung enthält. */
    public static boolean onlyCameraUptilt(FlightTune tune) {
        return tune.values().size() == 1
                && tune.values().containsKey("camera.uptiltDeg");
    }

    /** Eine neue Drohne des Baustils, voll geladen. */
    public static ItemStack preset(DroneBuild build) {
        java.util.Optional<net.minecraft.world.item.Item> item = ContentIds.item(ContentIds.DRONE);
        if (item.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack drone = new ItemStack(item.get());
        drone.set(CoreComponents.DRONE_BUILD.get(), build);
        // Frisch aus der Packung.
        drone.set(CoreComponents.BATTERY_CHARGE.get(), FULL_CHARGE);
        return drone;
    }

    /**
     * Das Zerlegen: die Bauteile des Baustils in Slotreihenfolge, mit
     * Verschleiß, Tuning, Name, Lack und Ladeständen zurück an ihre Teile.
     */
    public static List<ItemStack> disassemble(ItemStack drone) {
        DroneBuild build = buildOf(drone);
        List<@Nullable PartInfo> layout = BuildSlots.layout(build);
        PartWear wear = wear(drone);
        List<ItemStack> stacks = new java.util.ArrayList<>(layout.size());
        for (int slot = 0; slot < layout.size(); slot++) {
            PartInfo part = layout.get(slot);
            // Empty placeholders keep every stack at its slot index.
            if (part == null || part.missing()) {
                stacks.add(ItemStack.EMPTY);
            } else if (slot < 12) {
                // Die Teile der ersten zwölf Slots tragen ihren Verschleiß zurück.
                ItemStack partStack = ContentItems.stack(part);
                // Only slots below 12 carry wear, matching conditions().
                stacks.add(partStack.isEmpty() ? partStack : PartCondition.with(partStack, wear.slot(slot)));
            } else {
                stacks.add(ContentItems.stack(part));
            }
        }
        // These are the list's own stacks, so everything set on them below ends up in the returned
        // list. The layout must have at least two slots.
        ItemStack stack = stacks.get(1);
        ItemStack frame = stacks.get(0);
        // Die Kameraneigung geht zurück an den Rahmen, der Rest des Tunings an
        // das Stack-Teil.
        FlightTune tune = drone.get(CoreComponents.FLIGHT_TUNE.get());
        if (tune != null && !tune.equals(FlightTune.EMPTY)) {
            java.util.Map<String, Float> rest = new java.util.TreeMap<>(tune.values());
            // Without a frame, the uptilt stays in rest and goes to the stack part.
            Float uptilt = frame.isEmpty()
                    ? null
                    : rest.remove("camera.uptiltDeg");
            if (uptilt != null) {
                frame.set(CoreComponents.FLIGHT_TUNE.get(),
                        new FlightTune(java.util.Map.of("camera.uptiltDeg", uptilt)));
            }
            if (!rest.isEmpty() && !stack.isEmpty()) {
                stack.set(CoreComponents.FLIGHT_TUNE.get(), new FlightTune(rest));
            }
        }
        // Die Drohnen-Kennung zurück ins Stack-Teil.
        UUID id = drone.get(CoreComponents.DRONE_ID.get());
        if (id != null && !stack.isEmpty()) {
            stack.set(CoreComponents.DRONE_ID.get(), id);
        }
        // Die Bindung reist ins Stack-Teil.
        BindComponents.copy(drone, stack);
        // Die Beschichtung reist mit ins Stack-Teil.
        CoatingComponents.toPart(drone, stack);
        // Eine bearbeitete Gestaltung bleibt am Stack-Teil.
        if (build.edited() && !stack.isEmpty()) {
            stack.set(CreativeModule.SPEC.get(), build.creative());
        }
        // Der Name geht zurück an den Rahmen.
        Component name = drone.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (name != null && !frame.isEmpty()) {
            frame.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, name);
        }
        // Der Lack schlägt sich auf den Rahmen nieder.
        if (!frame.isEmpty()) {
            de.synetra.propwash.content.paint.PaintItems.store(
                    frame, de.synetra.propwash.content.paint.PaintItems.paint(drone));
        }
        // Der Ladestand der Kamera geht zurück ans Kamera-Bauteil.
        if (hasOwnCameraBattery(build)) {
            // Uses the same top accessory slot that assemble reads the camera from.
            ItemStack camera = stacks.get(BuildSlots.accessorySlot(AccessoryMount.TOP));
            if (!camera.isEmpty()) {
                storeCameraCharge(camera, cameraCharge(drone));
            }
        }
        // Slot 11 is the battery, as in assemble.
        if (!hasBattery(drone)) {
            // Ohne eingesetzten Akku bleibt der Slot leer.
            stacks.set(11, ItemStack.EMPTY);
        } else if (!stacks.get(11).isEmpty()) {
            // Der Ladestand geht zurück an den Akku.
            Batteries.storeCharge(stacks.get(11), charge(drone));
        }
        return stacks;
    }
}
