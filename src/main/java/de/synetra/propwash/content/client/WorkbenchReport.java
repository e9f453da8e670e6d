package de.synetra.propwash.content.client;

import de.synetra.propwash.build.Accessories;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.content.BuildSlots;
import de.synetra.propwash.content.BuildTexts;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.content.PartCondition;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.sim.BuildAnalysis;
import de.synetra.propwash.sim.BuildWarning;
import de.synetra.propwash.sim.CameraOcclusion;
import de.synetra.propwash.sim.FpvRig;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.client.FpvImage;
import de.synetra.propwash.video.client.FpvLens;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Everything the bench GUI shows about one {@link BuildSlots.Check}: the stat rows
 * with their colours, the detail rows, the issue lines, and which part slots are
 * marked in which colour.
 */
public final class WorkbenchReport {
	// Colours are packed ARGB.
	public static final int COLOR_LABEL = 0xFFB0B0B0;
	public static final int COLOR_VALUE = 0xFFE8E8E8;
	public static final int COLOR_ACCENT = 0xFFFFBB00;
	public static final int COLOR_GOOD = 0xFF5BC85B;
	public static final int COLOR_WARN = 0xFFF0A030;
	public static final int COLOR_BAD = 0xFFF2665E;
	/** Colour of the performance-analysis lines. */
	public static final int COLOR_NOTE = 0xFFFFBB00;

	/** Bundle keys of the stat rows, in display order. */
	public static final List<String> STAT_KEYS = List.of(
			"dry_weight", "takeoff_weight", "thrust_to_weight", "hover_throttle", "top_speed",
			"flight_time");

	private final BuildSlots.Check check;
	private final PartWear wear;
	private final PartCompatibility rule;
	private final @Nullable DroneBuild build;
	private final @Nullable BuildAnalysis analysis;
	private final List<Line> issues = new ArrayList<>();
	private final Map<PartCategory, Integer> highlights = new EnumMap<>(PartCategory.class);
	/** Boxed props-in-view, computed on first request and cached. */
	private double boxedProps = Double.NaN;

	/** The fisheye variant of the above, cached against the lens strength that made it. */
	private double fisheyeProps = Double.NaN;
	/**
	 * -1 is never a real strength, so it matches no request.
	 */
	private int fisheyePropsStrength = -1;

	/** Aspect ratios passed to the fisheye occlusion: the 16:9 screen and the boxed 4:3 view. */
	private static final double FISHEYE_SQ_SCREEN_16_9 = 16.0 / 9.0;
	private static final double FISHEYE_SQ_BOXED_4_3 = 4.0 / 3.0;

	/**
	 * @param rule which compatibility problems count as blocking; the lifted ones get
	 *             their own section
	 */
	private WorkbenchReport(BuildSlots.Check check, PartWear wear, boolean droneItemAvailable,
			PartCompatibility rule) {
		this.check = check;
		this.wear = wear;
		this.rule = rule;
		this.build = check.build().orElse(null);
		// Null when there is no build, or when the analysis throws; the stat rows then show the
		// none value and the details stay empty.
		this.analysis = build == null ? null : analyse(build);
		// The issues need the analysis set first, since the performance warnings read it. The wear
		// lines come after, so they follow all build issues in the list.
		collectIssues(droneItemAvailable);
		collectWear();
	}

	/** Props-in-view percentage for the boxed 4:3 rectilinear view, cached on the report. */
	private double boxedPropsInView(DroneBuild build) {
		// NaN means not computed yet. If the occlusion result is itself NaN, it is recomputed on
		// every call.
		if (Double.isNaN(boxedProps)) {
			FpvRig rig = FpvRig.of(build);
			// This is the 4:3 aspect of the boxed view, not the screen's.
			boxedProps = CameraOcclusion.percent(rig, rig.tiltDeg(),
					rig.horizontalFovDeg(), 4.0 / 3.0, 1080);
		}
		return boxedProps;
	}

	/**
	 * The same, seen through the fisheye lens at the given strength. {@code boxed}
	 * picks the aspect the mapping works in.
	 */
	private double fisheyePropsInView(DroneBuild build, boolean boxed, int strength) {
		// The cache is keyed only on the strength. The first call always computes, because the
		// value starts as NaN.
		if (Double.isNaN(fisheyeProps) || fisheyePropsStrength != strength) {
			FpvRig rig = FpvRig.of(build);
			fisheyeProps = CameraOcclusion.fisheyePercent(rig, rig.tiltDeg(),
					rig.horizontalFovDeg(), boxed ? FISHEYE_SQ_BOXED_4_3 : FISHEYE_SQ_SCREEN_16_9,
					180, strength / 100.0);
			fisheyePropsStrength = strength;
		}
		return fisheyeProps;
	}

	/** Pristine wear, the current drone item availability and the enforced rule. */
	public static WorkbenchReport of(BuildSlots.Check check) {
		// Availability is read once, when the report is built; a later change needs a new report.
		return new WorkbenchReport(check, PartWear.PRISTINE, DroneAssembly.droneItemAvailable(),
				PartCompatibility.ENFORCED);
	}

	/** The wear lines join the issues. */
	public static WorkbenchReport of(BuildSlots.Check check, PartWear wear) {
		return new WorkbenchReport(check, wear, DroneAssembly.droneItemAvailable(),
				PartCompatibility.ENFORCED);
	}

	/** With the given rule: what no longer blocks appears, marked, as its own section. */
	public static WorkbenchReport of(BuildSlots.Check check, PartWear wear, PartCompatibility rule) {
		return new WorkbenchReport(check, wear, DroneAssembly.droneItemAvailable(), rule);
	}

	/** With an explicit drone item availability. */
	public static WorkbenchReport of(BuildSlots.Check check, boolean droneItemAvailable) {
		return new WorkbenchReport(check, PartWear.PRISTINE, droneItemAvailable,
				PartCompatibility.ENFORCED);
	}

	/** {@link #of(BuildSlots.Check, boolean)} with the rule. */
	public static WorkbenchReport of(BuildSlots.Check check, boolean droneItemAvailable,
			PartCompatibility rule) {
		return new WorkbenchReport(check, PartWear.PRISTINE, droneItemAvailable, rule);
	}

	/**
	 * This uses the enforced rule.
	 */
	public static WorkbenchReport of(BuildSlots.Check check, PartWear wear,
			boolean droneItemAvailable) {
		return new WorkbenchReport(check, wear, droneItemAvailable, PartCompatibility.ENFORCED);
	}

	/** The rule these lines were produced under. */
	public PartCompatibility rule() {
		return rule;
	}

	/** Whether there are no blocking issues under the rule these lines were produced under. */
	public boolean buildable() {
		return check.buildable(rule);
	}

	/** What this rule lifted: the second section's content. */
	public List<DroneBuild.Issue> liftedProblems() {
		DroneBuild build = this.build;
		// With no build there is nothing lifted, so the list is empty.
		return build == null ? List.of() : build.liftedProblems(rule);
	}

	public PartWear wear() {
		return wear;
	}

	private void collectWear() {
		// New parts produce no wear lines or marks.
		if (wear.isNew()) return;
		for (PartCategory category : PartCategory.values()) {
			float worst = PartCondition.worst(wear, category);
			// Undamaged categories are skipped. A critical category is bad, and a merely damaged
			// one is a warning.
			if (!PartWear.damaged(worst)) continue;
			int color = PartWear.critical(worst) ? COLOR_BAD : COLOR_WARN;
			issues.add(new Line(Component.translatable(
					"propwash.content.workbench.wear",
					PartCondition.categoryName(category),
					PartCondition.value(worst).getString()),
					color));
			mark(category, color);
		}
	}

	private static @Nullable BuildAnalysis analyse(DroneBuild build) {
		try {
			return BuildAnalysis.of(build);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public BuildSlots.Check check() {
		return check;
	}

	public @Nullable DroneBuild build() {
		return build;
	}

	public @Nullable BuildAnalysis analysis() {
		return analysis;
	}

	public List<Line> issues() {
		// This is the report's own list, not a copy. It holds mixed parts, then the drone-item
		// line, blocking problems, the lifted section, warnings, analysis notes and finally wear.
		return issues;
	}

	/** 0 = unmarked; otherwise the slot's highlight colour. */
	public int highlight(PartCategory category) {
		// Every colour constant has a full alpha byte, so no mark can be confused with 0.
		return highlights.getOrDefault(category, 0);
	}

	private void collectIssues(boolean droneItemAvailable) {
		for (PartCategory category : check.mixed()) {
			issues.add(new Line(
					Component.translatable("propwash.content.workbench.mixed." + category.key()),
					COLOR_BAD));
			mark(category, COLOR_BAD);
		}
		// Mixed-part lines need only the check; everything below needs an assembled build.
		if (build == null) return;
		if (!droneItemAvailable) {
			issues.add(new Line(Component.translatable("propwash.content.workbench.no_drone_item"),
					COLOR_BAD));
		}
		for (DroneBuild.Issue issue : build.problems(rule)) {
			issues.add(new Line(Component.translatable(issue.translationKey()), COLOR_BAD));
			for (PartCategory category : BuildSlots.affectedBy(issue)) mark(category, COLOR_BAD);
		}
		// Problems the rule no longer blocks: the same lines, in their own section.
		List<DroneBuild.Issue> lifted = build.liftedProblems(rule);
		// The header appears only when something was lifted, so an empty section gets no heading.
		if (!lifted.isEmpty()) {
			issues.add(new Line(
					Component.translatable("propwash.content.workbench.lifted_header"), COLOR_WARN,
					true));
		}
		for (DroneBuild.Issue issue : lifted) {
			issues.add(new Line(Component.translatable(issue.translationKey()), COLOR_WARN));
			for (PartCategory category : BuildSlots.affectedBy(issue)) mark(category, COLOR_WARN);
		}
		// Non-blocking findings, in the warning colour like the lifted section.
		List<DroneBuild.Issue> warnings = build.warnings();
		for (DroneBuild.Issue issue : warnings) {
			issues.add(new Line(Component.translatable(issue.translationKey()), COLOR_WARN));
			for (PartCategory category : BuildSlots.affectedBy(issue)) mark(category, COLOR_WARN);
		}
		// Performance-analysis lines: "cannot hover" is shown as bad, the rest as notes.
		for (BuildWarning warning : BuildTexts.analysisWarnings(build, analysis)) {
			// Only the hover failure is blocking in colour. The other analysis warnings use the
			// note colour and mark no slot.
			int color = warning == BuildWarning.CANNOT_HOVER ? COLOR_BAD : COLOR_NOTE;
			issues.add(new Line(BuildTexts.warning(warning), color));
		}
	}

	/** A slot already marked bad keeps that colour; any other mark is replaced. */
	private void mark(PartCategory category, int color) {
		Integer existing = highlights.get(category);
		// Bad always wins, so marking order does not matter for bad slots: a later warning or wear
		// mark never softens a slot marked bad, while a bad wear mark does replace an earlier
		// warning.
		if (existing != null && existing == COLOR_BAD) return;
		highlights.put(category, color);
	}

	public List<Row> rows() {
		List<Row> rows = new ArrayList<>();
		BuildAnalysis a = analysis;
		if (a == null) {
			for (String key : STAT_KEYS) {
				rows.add(new Row(Component.translatable("propwash.content.workbench.stat." + key),
						Component.translatable("propwash.content.number.none"), COLOR_LABEL));
			}
			return rows;
		}
		double dry = build == null ? a.massGrams() : build.flight().dryMassGrams();
		rows.add(new Row(label("dry_weight"),
				unit("grams", Numbers.of(dry, 0)), COLOR_VALUE));
		rows.add(new Row(label("takeoff_weight"), unit("grams", Numbers.of(a.massGrams(), 0)),
				COLOR_VALUE));
		double tw = a.thrustToWeight();
		rows.add(new Row(label("thrust_to_weight"), unit("ratio", Numbers.fixed(tw, 1)),
				tw < 1.15 ? COLOR_BAD : tw < 2.5 ? COLOR_WARN : COLOR_GOOD));
		double hover = a.hoverThrottlePercent();
		rows.add(new Row(label("hover_throttle"),
				Double.isFinite(hover)
						? unit("percent", Numbers.of(hover, 0))
						: none(),
				!Double.isFinite(hover) || hover > 75 ? COLOR_BAD
						: hover > 55 ? COLOR_WARN : COLOR_VALUE));
		// Top speed in acro mode.
		rows.add(new Row(label("top_speed"), unit("kmh", Numbers.of(a.topSpeedAcroKmh(), 0)),
				COLOR_VALUE));
		// A flight time that is not finite is shown as bad.
		double time = a.mixedFlightTimeMin();
		rows.add(new Row(label("flight_time"),
				Double.isFinite(time) ? unit("minutes", Numbers.minutes(time)) : none(),
				!Double.isFinite(time) ? COLOR_BAD : time < 1.5 ? COLOR_WARN : COLOR_VALUE));
		return rows;
	}

	private static Component minutes(double value) {
		return Double.isFinite(value)
				? unit("minutes", Numbers.minutes(value))
				: none();
	}

	private static Component amps(double value) {
		return Double.isFinite(value)
				? unit("amps", Numbers.of(value, 1))
				: none();
	}

	/** The detail lines: the numbers behind the stat rows. */
	public List<Component> details() {
		List<Component> lines = new ArrayList<>();
		BuildAnalysis a = analysis;
		// Without an analysis there are no detail lines at all, not even the title.
		if (a == null) return lines;
		lines.add(Component.translatable("propwash.content.workbench.details.title"));
		DroneBuild build = this.build;
		if (build != null) {
			lines.add(detail("takeoff_weight", unit("grams", Numbers.of(a.massGrams(), 0))));
			lines.add(detail("dry_weight",
					unit("grams", Numbers.of(build.flight().dryMassGrams(), 0)),
					unit("grams", Numbers.of(build.flight().battery().massGrams(), 0))));
		}
		lines.add(detail("max_current", unit("amps", Numbers.of(a.fullThrottleCurrentA(), 0))));
		lines.add(detail("max_thrust", unit("grams", Numbers.of(a.maxThrustPerMotorGrams(), 0))));
		lines.add(detail("hover_time", minutes(a.hoverFlightTimeMin())));
		lines.add(detail("cruise_time", minutes(a.cruiseFlightTimeMin()),
				Double.isFinite(a.cruiseSpeedKmh())
						? unit("kmh", Numbers.of(a.cruiseSpeedKmh(), 0))
						: none()));
		lines.add(detail("mixed_time", minutes(a.mixedFlightTimeMin())));
		lines.add(detail("aggressive_time", minutes(a.aggressiveFlightTimeMin())));
		lines.add(detail("currents", amps(a.hoverCurrentA()), amps(a.mixedCurrentA())));
		lines.add(detail("landing_voltage",
				Double.isFinite(a.landingCellVoltage())
						? unit("volts", Numbers.fixed(a.landingCellVoltage(), 2))
						: none()));
		lines.add(detail("avionics_power", unit("watts", Numbers.of(a.avionicsPowerW(), 1))));
		lines.add(detail("angle_speed", unit("kmh", Numbers.of(a.topSpeedAngleKmh(), 0))));
		lines.add(detail("cell_voltage", unit("volts", Numbers.fixed(a.fullThrottleCellVoltage(), 2))));
		lines.add(detail("esc_load", unit("percent", Numbers.of(a.escLoadPercent(), 0))));
		lines.add(detail("battery_load", unit("percent", Numbers.of(a.batteryLoadPercent(), 0))));
		lines.add(detail("motor_response", unit("ms", Numbers.of(a.motorResponseMs(), 0))));
		lines.add(detail("roll_accel", unit("dps2", Numbers.of(a.rollAccelDps2(), 0))));
		lines.add(detail("crash_speed", unit("mps", Numbers.of(a.crashSpeedMs(), 1))));
		// Temperature lines are left out entirely when not finite, rather than shown as none.
		if (Double.isFinite(a.motorTempMinuteC())) {
			lines.add(detail("motor_temp", unit("celsius", Numbers.of(a.motorTempMinuteC(), 0))));
		}
		// Motor temperature over a mixed flight, when known.
		if (Double.isFinite(a.mixedMotorTempC())) {
			lines.add(detail("motor_temp_flight", unit("celsius", Numbers.of(a.mixedMotorTempC(), 0))));
		}
		// Props in view: for the boxed view when the video system is boxed, and through
		// the fisheye when a lens strength is set.
		if (Double.isFinite(a.propsInViewPercent()) && build != null) {
			// The row's key follows the boxed flag, so the label names the aspect the percentage
			// was computed for.
			boolean boxed = FpvImage.formatFor(build.video().system).boxed();
			int strength = FpvLens.INSTANCE.strengthPercent();
			// Any positive lens strength takes priority. Without it, a boxed system gets its own
			// 4:3 figure, and otherwise the analysis value is used as it is.
			double props = strength > 0
					? fisheyePropsInView(build, boxed, strength)
					: boxed ? boxedPropsInView(build) : a.propsInViewPercent();
			lines.add(detail(boxed ? "props_in_view_4_3" : "props_in_view",
					unit("percent", Numbers.of(props, 1)),
					unit("fov", Numbers.of(FovMath.cameraHorizontalDegrees(build.video()), 0)),
					unit("fov", Numbers.of(CameraMount.defaultUptilt(build.frame()), 0))));
		}
		// The accessories' mass, power and camera.
		if (build != null && !build.accessories().isEmpty()) {
			accessoryDetails(build.accessories(), lines);
		}
		return lines;
	}

	private void accessoryDetails(Accessories accessories, List<Component> lines) {
		lines.add(detail("accessory_mass", unit("grams", Numbers.of(accessories.massGrams(), 0))));
		// The power line appears only when the accessories draw on the flight battery.
		if (accessories.flightBatteryWatts() > 0) {
			lines.add(detail("accessory_power", unit("watts", Numbers.of(accessories.flightBatteryWatts(), 1))));
		}
		// A camera line appears only when there is a camera accessory and that accessory actually
		// has a camera.
		accessories.camera().ifPresent(type -> type.camera().ifPresent(camera -> {
			lines.add(detail("camera",
					Component.translatable(type.translationKey()),
					Component.translatable("propwash.content.workbench.unit.video_format",
							camera.maxHeight(), camera.maxFps())));
			// A self-powered camera reports run time; otherwise it reports the draw it puts on the
			// flight battery at its highest resolution.
			if (camera.ownBattery()) {
				// The record time is stated for a 1080p capture.
				lines.add(detail("camera_record_time",
						unit("minutes_whole", Numbers.of(camera.recordMinutes(1080), 0))));
			} else {
				lines.add(detail("camera_flight_battery",
						unit("watts", Numbers.of(camera.recordWatts(camera.maxHeight()), 1))));
			}
		}));
	}

	private static Component label(String key) {
		return Component.translatable("propwash.content.workbench.stat." + key);
	}

	private static Component detail(String key, Component... values) {
		// The cast passes each value as its own format argument instead of one array argument.
		return Component.translatable("propwash.content.workbench.details." + key,
				(Object[]) values);
	}

	private static Component unit(String unit, Component value) {
		return Component.translatable("propwash.content.workbench.unit." + unit, value);
	}

	private static Component none() {
		return Component.translatable("propwash.content.number.none");
	}

	public record Row(Component label, Component value, int color) {}

	/** {@code heading} lines are section labels (the lift list's header), not problems. */
	public record Line(Component text, int color, boolean heading) {
		public Line(Component text, int color) {
			this(text, color, false);
		}
	}
}
