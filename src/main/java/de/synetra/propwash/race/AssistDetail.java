package de.synetra.propwash.race;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.sim.HoldMode;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * One specific assist contribution: which reason, which subject, and the values behind it.
 * {@link LapAssist#OTHER} details carry addon assist ids, cleaned by {@link #cleanId}; every
 * other subject is cleaned by {@link #clean}.
 *
 * For world physics {@link #value} is the rule value and {@link #reference} the rule's default;
 * for zone physics {@link #reference} holds the zone id. Other details use them as their
 * factories below describe, or leave both 0.
 */
public record AssistDetail(LapAssist reason, String subject, int value, int reference) {
    /** Length cap for subjects. */
    public static final int MAX_SUBJECT = 48;

    public static final String ALTITUDE = "altitude";
    public static final String POSITION = "position";
    public static final String SWITCH = "switch";
    public static final String KEY = "key";
    public static final String FAILSAFE = "failsafe";
    public static final String CLIENT = "client";
    public static final String CREATIVE_FC = "creative_fc";
    public static final String LATENCY = "latency";

    /**
     * The reason is stored by its key. Decoding goes through the constructor, so stored subjects
     * are cleaned again.
     */
    public static final Codec<AssistDetail> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("reason").forGetter(d -> d.reason.key()),
            Codec.STRING.optionalFieldOf("subject", "").forGetter(AssistDetail::subject),
            Codec.INT.optionalFieldOf("value", 0).forGetter(AssistDetail::value),
            Codec.INT.optionalFieldOf("reference", 0).forGetter(AssistDetail::reference)
    ).apply(i, (reason, subject, value, reference) -> new AssistDetail(
            LapAssist.byKey(reason), subject, value, reference)));

    /**
     * Every path, the codec included, passes through here, so subjects are always cleaned. OTHER
     * gets the wider id charset.
     */
    public AssistDetail {
        Objects.requireNonNull(reason, "reason");
        subject = reason == LapAssist.OTHER ? cleanId(subject) : clean(subject);
    }

    /**
     * Cleans an addon id: lowercases it, keeps only the resource-id charset
     * ({@code a-z 0-9 _ : . - /}) and caps the length at {@link #MAX_SUBJECT}.
     */
    public static String cleanId(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(raw.length(), MAX_SUBJECT));
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String lower = raw.toLowerCase(java.util.Locale.ROOT);
        // The cap counts kept characters only: a 60-character input with 20 rejected characters
        // keeps all 40 valid ones.
        for (int i = 0; i < lower.length() && out.length() < MAX_SUBJECT; i++) {
            char c = lower.charAt(i);
            // Lowercasing happens first, so uppercase ASCII survives as lowercase; non-ASCII
            // letters are dropped, not transliterated.
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '_' || c == ':' || c == '.' || c == '-' || c == '/') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Cleans a detail subject: lowercases it, keeps only {@code a-z 0-9 _} and caps the length
     * at {@link #MAX_SUBJECT}.
     */
    public static String clean(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(raw.length(), MAX_SUBJECT));
        String lower = raw.toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < lower.length() && out.length() < MAX_SUBJECT; i++) {
            char c = lower.charAt(i);
            // Unlike cleanId, this drops ':' '.' '-' '/', so "mod:thing" becomes "modthing".
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_') {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static AssistDetail rule(RuleSpec spec, int value) {
        // rule() looks the subject back up by name, so a rule name must come through clean()
        // unchanged to be found again.
        return new AssistDetail(LapAssist.WORLD_PHYSICS, spec.name(), value, spec.defaultValue());
    }

    /**
     * One rule the zone {@code zoneId} deviates: the deviating value in {@code value}, the zone
     * id in {@code reference}.
     */
    public static AssistDetail zone(int zoneId, RuleSpec spec, int value) {
        // Several zones deviating the same rule stay distinct because key() includes the zone id.
        return new AssistDetail(LapAssist.ZONE_PHYSICS, spec.name(), value, zoneId);
    }

    public static AssistDetail clientPhysics() {
        return new AssistDetail(LapAssist.WORLD_PHYSICS, CLIENT, 0, 0);
    }

    public static AssistDetail hold(HoldMode mode) {
        // Any mode other than POSHOLD is reported as altitude hold.
        return new AssistDetail(LapAssist.HOLD_MODE,
                mode == HoldMode.POSHOLD ? POSITION : ALTITUDE, 0, 0);
    }

    public static AssistDetail rescue(String trigger) {
        return new AssistDetail(LapAssist.RESCUE, trigger, 0, 0);
    }

    public static AssistDetail creative() {
        return new AssistDetail(LapAssist.CREATIVE_DRONE, CREATIVE_FC, 0, 0);
    }

    public static AssistDetail issue(String issue) {
        return new AssistDetail(LapAssist.PARTS_MISMATCH, issue, 0, 0);
    }

    /** An addon's declared assist id. */
    public static AssistDetail addon(String id) {
        return new AssistDetail(LapAssist.OTHER, id, 0, 0);
    }

    /**
     * Goggles latency: the goggles' own latency in {@code value}, the transmitter's in
     * {@code reference}.
     */
    public static AssistDetail goggles(int craftProtocolMs, int transmitterProtocolMs) {
        return new AssistDetail(LapAssist.GOGGLES_LATENCY, LATENCY,
                craftProtocolMs, transmitterProtocolMs);
    }

    /** Stable key for dedup: reason plus subject, plus zone for zone physics. */
    public String key() {
        // For example, "zone_physics/<rule>/3" and "zone_physics/<rule>/7" both survive dedup,
        // while world details with one subject collapse.
        String base = reason.key() + "/" + subject;
        return reason == LapAssist.ZONE_PHYSICS ? base + "/" + reference : base;
    }

    /** The rule this detail deviates, when it is a physics detail naming a known rule. */
    public Optional<RuleSpec> rule() {
        // Other reasons never map to a rule, even when their subject matches a rule name.
        if (reason != LapAssist.WORLD_PHYSICS && reason != LapAssist.ZONE_PHYSICS) {
            return Optional.empty();
        }
        return WorldRuleSpecs.byName(subject);
    }
}
