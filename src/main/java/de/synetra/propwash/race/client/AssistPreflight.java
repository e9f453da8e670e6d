/*
 * Builds the pre-flight assist checklist the pilot sees. check reads the current drone context: a
 * piloted drone gets its live flight evaluated through AssistText.evaluate, and otherwise the
 * garage build and goggles go through AssistText.preflight; in both cases a hold requested on the
 * radio is folded in afterwards. Each AssistChecklist item derived from those reasons becomes a
 * Row with a capitalised detail, followed by input and saving rows and, while world rules are not
 * yet synced, a sync row. The saving row, the saved flag and the summary all read the same
 * ClientWorldRules setting.
 */
package de.synetra.propwash.race.client;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.RadioSource;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.race.AssistChecklist;
import de.synetra.propwash.race.AssistReasons;
import de.synetra.propwash.race.AssistWords;
import de.synetra.propwash.race.LapAssist;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.sim.HoldMode;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.video.client.VideoConfig;
import de.synetra.propwash.video.client.VideoSettings;
import de.synetra.propwash.video.client.VideoState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Pre-flight assist check: evaluates the live flight (or the garage setup when not piloting) and
 * turns the findings into ordered checklist rows and a summary line.
 */
public final class AssistPreflight {
    /**
     * Prefix of every translation key built here; categories and suffixes are appended, so the
     * input row's label is KEY + "input" and its detail KEY + "input.ok" or KEY + "input.none".
     */
    private static final String KEY = "propwash.race.preflight.";

    private AssistPreflight() {
    }

    /** One probe row; {@code detail} is capitalized for sentence use. */
    public record Row(AssistChecklist.Status status, Component label, Component detail) {
    }

    /**
     * The result: the evaluated {@code reasons}, the ordered {@code rows}, a summary, whether the
     * world saves assisted laps, and whether a drone was being piloted.
     */
    public record Result(AssistReasons reasons, List<Row> rows,
                         Component summary, boolean saved, boolean piloting) {
        /**
         * Cleanliness depends only on the reasons, not on the rows or the saving flag, so
         * informational rows never make a result unclean.
         */
        public boolean clean() {
            return reasons.none();
        }
    }

    /** Run every probe against the current flight, falling back to the garage on the ground. */
    public static Result check(Minecraft minecraft) {
        DroneContext context = DroneContext.resolve(minecraft);
        PilotSession session = PilotSession.INSTANCE;
        // Only a piloted entity selects the live evaluation; a drone present in the context but
        // not flown leaves drone null while its build still feeds the garage check.
        QuadcopterEntity drone = context.piloting() ? context.entity() : null;
        DroneBuild build = context.hasDrone() ? context.build() : null;
        VideoSystem harness = VideoState.INSTANCE.goggles(minecraft.player);

        AssistReasons reasons = drone != null
                ? AssistText.evaluate(session, drone)
                : AssistText.preflight(build, harness, requestedHold());
        // a hold requested on the radio counts even when the live evaluation did not flag it
        if (drone != null && !reasons.has(LapAssist.HOLD_MODE)) {
            HoldMode requested = requestedHold();
            if (requested != HoldMode.OFF) {
                // The requested hold is evaluated with no build and no goggles and then masked to
                // the HOLD_MODE bit, so only that one reason is merged into the live reasons.
                reasons = reasons.plus(AssistText.preflight(null, null, requested)
                        .only(LapAssist.HOLD_MODE.bit()));
            }
        }

        boolean saved = ClientWorldRules.INSTANCE.on(WorldRuleSpecs.SAVE_ASSISTED_LAPS);

        List<Row> rows = new ArrayList<>();
        // The items depend on whether a build and goggles exist, which is why the details below
        // fall back to ".none" keys for an empty garage or missing goggles.
        for (AssistChecklist.Item item : AssistChecklist.items(
                reasons, build != null, harness != null)) {
            rows.add(new Row(item.status(),
                    Component.translatable(KEY + item.category().key()),
                    capitalized(detail(item, context, harness))));
        }
        // informational rows that are always shown
        rows.add(new Row(AssistChecklist.Status.INFO,
                Component.translatable(KEY + "input"), capitalized(input())));
        // Appended after the checklist items, so input, saving and sync always end the list in
        // that order.
        rows.add(new Row(AssistChecklist.Status.INFO,
                Component.translatable(KEY + "saving"),
                capitalized(Component.translatable(KEY + (saved ? "saving.on" : "saving.off")))));
        // the world rules have not been received from the server yet
        if (!ClientWorldRules.INSTANCE.known()) {
            rows.add(new Row(AssistChecklist.Status.INFO, Component.translatable(KEY + "sync"),
                    capitalized(Component.translatable(KEY + "sync.pending"))));
        }

        Component summary;
        if (reasons.none()) {
            summary = Component.translatable(KEY + "summary.clean");
        } else {
            // With reasons present, the summary chooses between the saved and unsaved assisted
            // wording from the same rule that sets the saved flag.
            summary = Component.translatable(KEY + (saved ? "summary.assisted_saved" : "summary.assisted"));
        }
        // The rows are copied into an unmodifiable list, and piloting is true exactly when the
        // live evaluation path was taken.
        return new Result(reasons, List.copyOf(rows), summary, saved, drone != null);
    }

    /** Upper-cases the first character of a text that starts lowercase. */
    static Component capitalized(Component text) {
        String plain = text.getString();
        // Empty text, or text starting with anything other than a lowercase code point, is
        // returned unchanged with its styling; otherwise it is flattened to a literal, so "no
        // drone" becomes "No drone". Code points keep a supplementary first character whole.
        if (plain.isEmpty() || !Character.isLowerCase(plain.codePointAt(0))) return text;
        int first = plain.codePointAt(0);
        return Component.literal(new StringBuilder()
                .appendCodePoint(Character.toUpperCase(first))
                .append(plain.substring(Character.charCount(first))).toString());
    }

    /** The hold mode in use, or the one the radio switches request when none is active. */
    public static HoldMode requestedHold() {
        HoldMode live = PilotSession.INSTANCE.holdMode();
        // A live hold wins over the switches; POS_HOLD is checked before ALT_HOLD, so with both
        // switches active the result is POSHOLD.
        if (live != HoldMode.OFF) return live;
        RadioState radio = RadioState.INSTANCE;
        if (radio.isActive(SwitchFunction.POS_HOLD)) return HoldMode.POSHOLD;
        return radio.isActive(SwitchFunction.ALT_HOLD) ? HoldMode.ALTHOLD : HoldMode.OFF;
    }

    private static Component detail(AssistChecklist.Item item, DroneContext context, @Nullable VideoSystem goggles) {
        // A flagged item lists each of its reasons with the separator key placed between
        // neighbours, so three reasons give reason, separator, reason, separator, reason; every
        // other status uses the fixed per-category wording below.
        if (item.status() == AssistChecklist.Status.FLAGGED) {
            MutableComponent out = Component.empty();
            List<LapAssist> reasons = item.reasons().list();
            for (int i = 0; i < reasons.size(); i++) {
                if (i > 0) out.append(Component.translatable("propwash.race.assist.separator"));
                out.append(AssistWords.reason(reasons.get(i), item.reasons().details(reasons.get(i)), true));
            }
            return out;
        }
        String key = KEY + item.category().key();
        return switch (item.category()) {
            case PHYSICS -> Component.translatable(key + ".ok");
            case DRONE -> context.hasDrone()
                    ? Component.translatable(key + ".ok", context.name())
                    : Component.translatable(key + ".none");
            // No goggles give the ".none" key, creative goggles report where their latency comes
            // from, and any other system is named through a key built from its lowercased enum
            // name.
            case GOGGLES -> goggles == null
                    ? Component.translatable(key + ".none")
                    : goggles == VideoSystem.CREATIVE
                    ? Component.translatable(key + ".creative_ok", creativeLatency())
                    : Component.translatable(key + ".ok",
                    Component.translatable("propwash.video.system." + goggles.name().toLowerCase(Locale.ROOT)));
            case HOLD -> Component.translatable(key + ".ok");
            case RESCUE -> Component.translatable(key + ".ok");
        };
    }

    private static Component creativeLatency() {
        VideoConfig config = VideoSettings.get();
        // The creative latency is described either as taken from the module or as the configured
        // millisecond value passed as an argument.
        return config.creativeLatencyFromModule
                ? Component.translatable(KEY + "goggles.from_module")
                : Component.translatable(KEY + "goggles.own", config.creativeLatencyMs);
    }

    private static Component input() {
        RadioSource source = RadioState.INSTANCE.source();
        // Without a radio source the ".none" key is used; otherwise the source's own translation
        // key is nested into the ".ok" text.
        if (source == RadioSource.NONE) return Component.translatable(KEY + "input.none");
        return Component.translatable(KEY + "input.ok", Component.translatable(source.translationKey()));
    }
}
