/*
 * Implements the build API as one shared instance that turns API values (BuildSpec, DroneData,
 * TuneSpec, PaintSpec) into core build objects through Conversions, then hands them to assembly,
 * compatibility, paint, simulation and import code. Methods that take an item first check isDrone,
 * and the edit methods work on a copy of the stack, so the caller's item keeps its old state.
 * Methods that take a spec resolve parts first and split unknown ids from accessories that don't
 * fit their slot: check and applyImport report these cases as results, while createDrone,
 * footprintMm and defaultTune throw. Camera views combine FpvRig geometry with the frame's uptilt
 * range. Import results and ESC burns go out through PropwashEvents, and a RuntimeException from a
 * listener is logged inside the callback rather than escaping from fire.
 */
package de.synetra.propwash.apiimpl;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.build.BuildAccess;
import de.synetra.propwash.api.build.BuildCheck;
import de.synetra.propwash.api.build.BuildSpec;
import de.synetra.propwash.api.build.BuildStats;
import de.synetra.propwash.api.build.CameraView;
import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.DronePreset;
import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.build.ImportStatus;
import de.synetra.propwash.api.build.PaintSpec;
import de.synetra.propwash.api.build.TuneSpec;
import de.synetra.propwash.api.event.PropwashEvents;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.Vec3Mm;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PaintCost;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.DronePresets;
import de.synetra.propwash.content.ImportService;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.drone.CraftNames;
import de.synetra.propwash.drone.DronePiloting;
import de.synetra.propwash.drone.TuneMapping;
import de.synetra.propwash.drone.led.LedSettings;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.BuildAnalysis;
import de.synetra.propwash.sim.BuildWarning;
import de.synetra.propwash.sim.CameraOcclusion;
import de.synetra.propwash.sim.FpvRig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Die Bau-Schnittstelle von außen — dünne Schicht über
 * {@link DroneAssembly}, {@link PartCompatibility}, {@link PaintCost},
 * {@link FpvRig} und {@link ImportService}.
 *
 * <ul>
 *   <li>{@link #createDrone} baut ein Drohnen-Item aus einem Bauplan
 *       ({@link DroneAssembly#preset}) samt Feinschliff, Lackierung und Name.</li>
 *   <li>{@link #withTune} und {@link #withPaint} liefern eine Kopie eines
 *       bestehenden Items mit neuem Feinschliff bzw. neuer Lackierung.</li>
 *   <li>{@link #check} prüft einen Bauplan ({@link DroneBuild#problems} blockieren,
 *       {@link DroneBuild#warnings} und {@link DroneBuild#liftedProblems} werden
 *       als Warnungen gemeldet).</li>
 *   <li>{@link #analyze}/{@link #cameraView} spiegeln den Sim-Status.</li>
 *   <li>{@link #applyImport} lässt den {@link ImportService} laufen und feuert
 *       {@link PropwashEvents#BUILD_IMPORTED}.</li>
 * </ul>
 */
public final class BuildAccessImpl implements BuildAccess {

    /**
     * The constructor is private, so this is the only instance; escBurned also reads drones
     * through it.
     */
    public static final BuildAccessImpl INSTANCE = new BuildAccessImpl();

    private BuildAccessImpl() {}

    @Override
    public boolean isDrone(ItemStack stack) {
        // Null and empty stacks are rejected before DroneAssembly is asked, so any stack may be
        // passed in, and every item method here uses this as its drone test.
        return stack != null && !stack.isEmpty() && DroneAssembly.isDrone(stack);
    }

    @Override
    public Optional<DroneData> read(ItemStack stack) {
        // A non-drone gives an empty result instead of an exception, unlike withTune and
        // withPaint, which throw.
        if (!isDrone(stack)) return Optional.empty();
        DroneBuild build = DroneAssembly.buildOf(stack);
        // A stack without a tune component reads as FlightTune.EMPTY, which matches storeTune
        // removing the component for an empty tune.
        var tune = stack.getOrDefault(CoreComponents.FLIGHT_TUNE.get(),
                FlightTune.EMPTY);
        // A name that CraftNames turns into an empty string is reported as no name rather than as
        // an empty one.
        String name = CraftNames.of(
                stack.get(DataComponents.CUSTOM_NAME));
        return Optional.of(new DroneData(Conversions.spec(build), Conversions.paint(PaintItems.paint(stack)),
                Conversions.tune(tune), name.isEmpty() ? Optional.empty() : Optional.of(name)));
    }

    @Override
    public ItemStack createDrone(DroneData data) {
        // Uses the current world's compatibility rule; the overload below takes the rule from the
        // caller.
        return createDrone(data, WorldRules.partCompatibility());
    }

    @Override
    public boolean partCompatibility() {
        return WorldRules.partCompatibility().enforced();
    }

    /**
     * Baufabrik mit expliziter {@link PartCompatibility}-Regel statt der des
     * Server-Weltregelwerks.
     */
    public ItemStack createDrone(DroneData data, PartCompatibility rule) {
        Objects.requireNonNull(data, "data");
        // Unknown parts or a misfitting accessory throw IllegalArgumentException here, before the
        // rule is looked at.
        DroneBuild build = requireBuild(data.build());
        // Only problems that the rule still enforces block the build; lifted problems do not stop
        // creation.
        List<String> problems = issues(build.problems(rule));
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException("Bauplan ist nicht baubar: " + problems);
        }
        ItemStack drone = DroneAssembly.preset(build);
        // An empty preset stack means the drone item could not be made, which is treated as a
        // setup error and not as bad input.
        if (drone.isEmpty()) {
            throw new IllegalStateException("Das Drohnen-Item von Propwash ist nicht angemeldet");
        }
        // The sanitiser gets FlightTune.EMPTY as its base, so a new drone starts only from the
        // requested tune, checked against its own build.
        storeTune(drone, DronePiloting.sanitize(FlightTune.EMPTY, Conversions.tune(data.tune()), build));
        PaintItems.store(drone, Conversions.paint(data.paint()));
        // The name is cleaned first, and a name that cleans down to an empty string leaves the
        // item without a custom name.
        String name = data.name().map(CraftNames::clean).orElse("");
        if (!name.isEmpty()) {
            drone.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }
        return drone;
    }

    @Override
    public ItemStack withTune(ItemStack drone, TuneSpec tune) {
        requireDrone(drone);
        Objects.requireNonNull(tune, "tune");
        // All changes go to the copy, so the caller's stack is left as it was.
        ItemStack copy = drone.copy();
        var stored = copy.getOrDefault(CoreComponents.FLIGHT_TUNE.get(),
                FlightTune.EMPTY);
        // Unlike createDrone, the stored tune is passed as the base, and the check uses the build
        // read from the item itself; if sanitising gives an empty tune, storeTune removes the
        // component.
        storeTune(copy, DronePiloting.sanitize(stored, Conversions.tune(tune), DroneAssembly.buildOf(copy)));
        return copy;
    }

    @Override
    public ItemStack withPaint(ItemStack drone, PaintSpec paint) {
        requireDrone(drone);
        Objects.requireNonNull(paint, "paint");
        ItemStack copy = drone.copy();
        PaintItems.store(copy, Conversions.paint(paint));
        return copy;
    }

    @Override
    public BuildCheck check(BuildSpec spec) {
        Objects.requireNonNull(spec, "spec");
        // Unknown ids come back on their own, with empty lists for problems and warnings, because
        // no DroneBuild can be made to check.
        List<Identifier> unknown = Conversions.unknownParts(spec);
        if (!unknown.isEmpty()) {
            return new BuildCheck(spec, unknown, List.of(), List.of());
        }
        Optional<DroneBuild> build = Conversions.build(spec);
        if (build.isEmpty()) {
            // Alle Teile sind bekannt, also passt nur ein Zubehör nicht in seinen Platz.
            return new BuildCheck(spec, List.of(), List.of(ACCESSORY_SLOT_ISSUE), List.of());
        }
        // Runs the full check under the world's current compatibility rule.
        return check(spec, build.get(), WorldRules.partCompatibility());
    }

    /** Prüfung mit expliziter Regel statt der des Servers. */
    public static BuildCheck check(BuildSpec spec, DroneBuild build, PartCompatibility rule) {
        // Von der Regel aufgehobene Probleme werden nur als Warnungen gemeldet.
        List<DroneBuild.Issue> warnings = new ArrayList<>(build.liftedProblems(rule));
        // The warnings list holds the lifted problems first, then the build's own warnings; both
        // are turned into lower-case names.
        warnings.addAll(build.warnings());
        return new BuildCheck(spec, List.of(), issues(build.problems(rule)), issues(warnings));
    }

    @Override
    public Optional<BuildStats> analyze(BuildSpec spec) {
        Objects.requireNonNull(spec, "spec");
        // An unresolvable spec gives an empty result instead of throwing; only a null spec throws.
        return Conversions.build(spec).map(BuildAccessImpl::stats);
    }

    @Override
    public Optional<CameraView> cameraView(BuildSpec spec) {
        Objects.requireNonNull(spec, "spec");
        return Conversions.build(spec).map(BuildAccessImpl::cameraView);
    }

    @Override
    public double footprintMm(BuildSpec spec) {
        // Unlike analyze, this throws through requireBuild when a part is unknown or an accessory
        // does not fit.
        return Footprints.of(FpvRig.of(requireBuild(spec)));
    }

    @Override
    public Optional<CameraView> cameraView(BuildSpec spec, double uptiltDeg) {
        Objects.requireNonNull(spec, "spec");
        return Conversions.build(spec).map(build -> cameraView(build, uptiltDeg));
    }

    @Override
    public Optional<CameraView.UptiltRange> uptiltRange(Identifier frame) {
        Objects.requireNonNull(frame, "frame");
        // Unknown ids and frame types marked missing both give an empty result.
        return FrameType.byId(frame).filter(t -> !t.missing())
                .map(t -> {
                    CameraMount.Range range =
                            CameraMount.range(t);
                    return new CameraView.UptiltRange(range.minDeg(), range.maxDeg(), range.defaultDeg());
                });
    }

    /** Die Kameraansicht beim Uptilt der {@link FpvRig} des Bauplans. */
    public static CameraView cameraView(DroneBuild build) {
        // Uses the rig's own tilt and the props-in-view percentage from BuildAnalysis, so this
        // view matches the stats from analyze.
        FpvRig rig = FpvRig.of(build);
        return cameraView(build, rig, rig.tiltDeg(),
                BuildAnalysis.of(build).propsInViewPercent());
    }

    /**
     * Die Kameraansicht bei einem vorgegebenen Uptilt (auf den Bereich des Rahmens
     * begrenzt); weicht er vom Uptilt der Rig ab, wird die Verdeckung über
     * {@link CameraOcclusion} neu berechnet.
     */
    public static CameraView cameraView(DroneBuild build, double uptiltDeg) {
        FpvRig rig = FpvRig.of(build);
        CameraMount.Range range =
                CameraMount.range(build.frame());
        // The requested tilt is clamped to the frame's range; if a frame allowed 20 to 40 degrees,
        // a request of 55 would become 40.
        float tilt = range.clamp((float) uptiltDeg);
        // The comparison is done on floats; when the clamped tilt equals the rig's tilt, the
        // analysed percentage is reused instead of being recomputed.
        if (tilt == (float) rig.tiltDeg()) return cameraView(build);
        // Occlusion is recomputed at the new tilt with the same horizontal field of view and 16:9
        // aspect that the returned view reports.
        double percent = CameraOcclusion.percent(
                rig, tilt, rig.horizontalFovDeg(), 16.0 / 9.0, 1080);
        return cameraView(build, rig, tilt, percent);
    }

    private static CameraView cameraView(DroneBuild build, FpvRig rig, double tiltDeg,
                                         double percent) {
        List<CameraView.PropDisc> props = new ArrayList<>();
        // One disc for each of the four prop slots, each with the rig's shared disc and hub radii.
        for (int slot = 0; slot < 4; slot++) {
            double[] c = rig.discCenterMm(slot);
            props.add(new CameraView.PropDisc(new Vec3Mm(c[0], c[1], c[2]),
                    rig.radiusMm(), rig.hubRadiusMm()));
        }
        double[] lens = rig.lensMm();
        // The uptilt range is attached to every view, so callers can limit their own tilt input.
        CameraMount.Range range =
                CameraMount.range(build.frame());
        return new CameraView(new Vec3Mm(lens[0], lens[1], lens[2]), tiltDeg,
                rig.horizontalFovDeg(), 16.0 / 9.0, props, percent,
                new CameraView.UptiltRange(range.minDeg(), range.maxDeg(), range.defaultDeg()));
    }

    @Override
    public TuneSpec defaultTune(BuildSpec spec) {
        // Standardwerte der Mechanik, Standard-Uptilt des Rahmens und LED-Standards.
        DroneBuild build = requireBuild(spec);
        // The result starts from the airframe's mechanical defaults; the frame's default uptilt
        // goes in next, and LED defaults are added last, so they win on any key they share.
        Map<String, Float> values = TuneMapping
                .defaults(AirframeSpec.of(build));
        values.put("camera.uptiltDeg",
                CameraMount.defaultUptilt(build.frame()));
        values.putAll(LedSettings.DEFAULT.values());
        return new TuneSpec(values);
    }

    @Override
    public List<DronePreset> presets() {
        List<DronePreset> out = new ArrayList<>();
        for (DroneBuild build : DroneBuild.PRESETS) {
            // Builds without a preset key all get the path custom, so more than one such build
            // would share the same id.
            String key = DronePresets.key(build).orElse("custom");
            out.add(DronePreset.of(Identifier.fromNamespaceAndPath("propwash", key),
                    DroneData.of(Conversions.spec(build))));
        }
        // Built-in presets come before registered ones, and the list returned cannot be changed.
        out.addAll(ApiExtensions.registeredPresets());
        return List.copyOf(out);
    }

    @Override
    public DronePreset registerPreset(DronePreset preset) {
        return ApiExtensions.registerPreset(preset);
    }

    @Override
    public ImportResult applyImport(ServerPlayer player, ImportRequest request) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(request, "request");
        ImportResult result;
        // Spectators are refused before the request is looked at.
        if (player.isSpectator()) {
            result = ImportResult.of(ImportStatus.NOT_ALLOWED);
        } else if (!Conversions.unknownParts(request.data().build()).isEmpty()) {
            // Vorprüfung: unbekannte Teile werden gesondert gemeldet.
            result = new ImportResult(ImportStatus.UNKNOWN_PARTS, null,
                    Conversions.unknownParts(request.data().build()), null);
        } else {
            try {
                // A null result from the service counts as INVALID, and a RuntimeException is
                // logged with the player's name and also gives INVALID.
                result = Objects.requireNonNullElse(
                        ImportService.apply(player, request), ImportResult.of(ImportStatus.INVALID));
            } catch (RuntimeException e) {
                Constants.LOG.error("Import für {} ist fehlgeschlagen",
                        player.getGameProfile().name(), e);
                result = ImportResult.of(ImportStatus.INVALID);
            }
        }
        // The event fires for every outcome, including NOT_ALLOWED and UNKNOWN_PARTS, and the same
        // result is returned.
        return imported(player, request, result);
    }

    @Override
    public OptionalDouble partCondition(ItemStack drone, PartKind kind) {
        Objects.requireNonNull(kind, "kind");
        // A non-drone gives an empty value; a drone without a wear component reads as PRISTINE.
        if (!isDrone(drone)) return OptionalDouble.empty();
        PartWear wear = drone.getOrDefault(CoreComponents.PART_WEAR.get(),
                PartWear.PRISTINE);
        // Motors and props report their worst value, and accessories report no condition.
        return switch (kind) {
            case FRAME -> OptionalDouble.of(wear.frame());
            case STACK -> OptionalDouble.of(wear.stack());
            case MOTOR -> OptionalDouble.of(wear.worstMotor());
            case PROP -> OptionalDouble.of(wear.worstProp());
            case VIDEO -> OptionalDouble.of(wear.video());
            case BATTERY -> OptionalDouble.of(wear.battery());
            case ACCESSORY -> OptionalDouble.empty();
        };
    }

    @Override
    public Map<String, Integer> paintCost(ItemStack drone, PaintSpec target) {
        Objects.requireNonNull(drone, "drone");
        Objects.requireNonNull(target, "target");
        // The cost is worked out from the drone's current paint to the target paint.
        return costMap(PaintCost.of(PaintItems.paint(drone), Conversions.paint(target)));
    }

    /** Farbstoffkosten je Farbe, eigene Farben zusammengefasst unter "custom". */
    public static Map<String, Integer> costMap(PaintCost cost) {
        // Dye entries keep the order PaintCost gives, and all custom colours count together as one
        // entry whose value is their number.
        Map<String, Integer> out = new LinkedHashMap<>(cost.dyes());
        if (!cost.custom().isEmpty()) out.put("custom", cost.custom().size());
        // The map returned cannot be changed by the caller.
        return Collections.unmodifiableMap(out);
    }

    /**
     * Feuert {@link PropwashEvents#BUILD_IMPORTED} mit dem Ergebnis und gibt es
     * zurück; Fehler einzelner Listener werden protokolliert.
     */
    public static ImportResult imported(ServerPlayer player, ImportRequest request,
                                        ImportResult result) {
        // Each listener call is wrapped on its own, so a failing listener is logged and the result
        // is still returned.
        PropwashEvents.BUILD_IMPORTED.fire(listener -> {
            try {
                listener.onBuildImported(player, request, result);
            } catch (RuntimeException e) {
                Constants.LOG.error("Listener für {} ist fehlgeschlagen",
                        PropwashEvents.BUILD_IMPORTED.name(), e);
            }
        });
        return result;
    }

    /**
     * Feuert {@link PropwashEvents#ESC_BURNED}, aber nur wenn ein Listener hängt.
     * Ein Item, das keine Drohne ist, feuert nicht.
     */
    public static void escBurned(ServerPlayer player, ItemStack drone, int cells) {
        // When no listener is registered, this returns before the drone is read or copied.
        if (!PropwashEvents.ESC_BURNED.hasListeners() || drone.isEmpty()) return;
        Optional<DroneData> data = INSTANCE.read(drone);
        // Stacks that are not drones end here without firing.
        if (data.isEmpty()) return;
        PropwashEvents.ESC_BURNED.fire(listener -> {
            try {
                // Each listener gets a fresh copy of the stack, so changes made by one listener
                // reach neither the others nor the caller's item.
                listener.onEscBurned(player, drone.copy(), data.get(), cells);
            } catch (RuntimeException e) {
                Constants.LOG.error("Listener für {} ist fehlgeschlagen",
                        PropwashEvents.ESC_BURNED.name(), e);
            }
        });
    }

    /** Das gemeldete Problem, wenn ein Zubehör nicht in seinen Platz passt. */
    public static final String ACCESSORY_SLOT_ISSUE = "accessory_mount";

    /** Der Bauplan zum Wert; wirft bei unbekannten Teilen oder unpassendem Zubehör. */
    public static DroneBuild requireBuild(BuildSpec spec) {
        Objects.requireNonNull(spec, "spec");
        List<Identifier> unknown = Conversions.unknownParts(spec);
        // Unknown ids are checked first, so the error below can only mean an accessory that does
        // not fit its slot.
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Unbekannte Teile im Bauplan: " + unknown);
        }
        return Conversions.build(spec).orElseThrow(() -> new IllegalArgumentException(
                "Zubehör passt nicht in den angegebenen Platz: " + spec.accessories()));
    }

    /** Die Kennwerte eines Bauplans aus Analyse und Flugwerk. */
    public static BuildStats stats(DroneBuild build) {
        // Computes both the analysis and the airframe; use the other overload when they already
        // exist.
        return stats(BuildAnalysis.of(build),
                AirframeSpec.of(build));
    }

    /** Die Kennwerte aus einer bereits berechneten Analyse. */
    public static BuildStats stats(BuildAnalysis analysis,
                                   AirframeSpec airframe) {
        List<String> warnings = new ArrayList<>();
        // Warnings are gathered by walking the enum in declaration order, so the list order is
        // fixed whatever order the analysis holds them in; names are in lower case.
        for (BuildWarning warning
                : BuildWarning.values()) {
            if (analysis.warnings().contains(warning)) {
                warnings.add(warning.name().toLowerCase(Locale.ROOT));
            }
        }
        return new BuildStats(
                analysis.massGrams(),
                analysis.thrustToWeight(),
                analysis.hoverThrottlePercent(),
                analysis.hoverFlightTimeMin(),
                analysis.cruiseFlightTimeMin(),
                analysis.topSpeedAcroKmh(),
                analysis.fullThrottleCurrentA(),
                analysis.escLoadPercent(),
                analysis.batteryLoadPercent(),
                analysis.motorResponseMs(),
                analysis.crashSpeedMs(),
                analysis.sustainedMotorTempC(),
                analysis.propsInViewPercent(),
                warnings,
                analysis.mixedFlightTimeMin(),
                analysis.aggressiveFlightTimeMin(),
                analysis.hoverCurrentA(),
                analysis.cruiseCurrentA(),
                analysis.mixedCurrentA(),
                analysis.cruiseSpeedKmh(),
                analysis.landingCellVoltage(),
                analysis.avionicsPowerW(),
                analysis.motorTempMinuteC(),
                analysis.mixedMotorTempC(),
                airframe.propwashNoiseFactor(),
                analysis.fullThrottleCellVoltage(),
                airframe.authorityRoll,
                airframe.authorityPitch,
                airframe.authorityYawSteady);
    }

    private static List<String> issues(List<DroneBuild.Issue> issues) {
        List<String> out = new ArrayList<>(issues.size());
        // Uses Locale.ROOT so the lower-case names do not change with the server's locale, and the
        // list returned cannot be changed.
        for (DroneBuild.Issue issue : issues) out.add(issue.name().toLowerCase(Locale.ROOT));
        return List.copyOf(out);
    }

    private void requireDrone(ItemStack drone) {
        if (!isDrone(drone)) {
            throw new IllegalArgumentException("Kein Propwash-Drohnen-Item: " + drone);
        }
    }

    /** Ein leerer Tune entfernt die Komponente statt sie zu setzen. */
    private static void storeTune(ItemStack drone, FlightTune tune) {
        // An empty tune removes the component, so drones without a tune carry none, and read falls
        // back to EMPTY.
        if (tune.values().isEmpty()) {
            drone.remove(CoreComponents.FLIGHT_TUNE.get());
        } else {
            drone.set(CoreComponents.FLIGHT_TUNE.get(), tune);
        }
    }
}
