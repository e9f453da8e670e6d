package de.synetra.propwash.content;

import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.PartCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A part's health: stored on the stack, rendered as a ten-segment bar and a percentage.
 */
public final class PartCondition {

    /** The bar's width, in segments. */
    public static final int BAR_SEGMENTS = 10;

    /**
     * One glyph per filled segment and one per empty segment of the bar.
     */
    public static final String FILLED = "\u25A0";
    public static final String EMPTY = "\u25A1";

    private static final String KEY = "propwash.help.status.condition";

    private PartCondition() {
    }

    /** The stored condition, {@code 1.0} when it was never touched. */
    public static float of(ItemStack stack) {
        // A missing component means full health. Stored values are quantized again on read, so
        // they compare the same way as freshly stored ones.
        Float stored = stack.get(CoreComponents.PART_CONDITION.get());
        return stored == null ? 1f : PartWear.quantize(stored);
    }

    /** Whether there is anything to say about this part's health. */
    public static boolean worn(ItemStack stack) {
        return of(stack) < 1f;
    }

    /** Whether the part no longer flies. */
    public static boolean broken(ItemStack stack) {
        return PartWear.broken(of(stack));
    }

    /** Whether the part is about to give out. */
    public static boolean critical(ItemStack stack) {
        return PartWear.critical(of(stack));
    }

    /**
     * Store a condition, dropping the component entirely at full health.
     */
    public static void store(ItemStack stack, float condition) {
        float quantized = PartWear.quantize(condition);
        // At full health the component is removed rather than set to 1. A healed stack then
        // carries the same components as an untouched one, and still reads 1.0.
        if (quantized >= 1f) {
            stack.remove(CoreComponents.PART_CONDITION.get());
        } else {
            stack.set(CoreComponents.PART_CONDITION.get(), quantized);
        }
    }

    /** The stack carrying {@code condition}. */
    public static ItemStack with(ItemStack stack, float condition) {
        store(stack, condition);
        return stack;
    }

    /** The condition as a whole percentage, rounded to what a screen shows. */
    public static int percent(float condition) {
        // A NaN or infinite condition reads as full.
        if (!Float.isFinite(condition)) {
            return 100;
        }
        float clamped = Math.max(0f, Math.min(1f, condition));
        int rounded = Math.round(clamped * 100f);
        // Never show 0 % or 100 % for a condition strictly between the ends.
        if (clamped > 0f && rounded == 0) {
            return 1;
        }
        if (clamped < 1f && rounded == 100) {
            return 99;
        }
        return rounded;
    }

    /** The graduated state a condition reads as. */
    public enum State {
        /** Full health. */
        NEW,
        /** Below full health, but not yet damaged. */
        USED,
        /** Damaged. */
        WORN,
        /** Still flying, and on its last legs. */
        CRITICAL,
        /** No longer flies. */
        BROKEN
    }

    /**
     * The state a condition reads as.
     */
    public static State state(float condition) {
        // Checked from worst to best and the first match wins, so a condition that meets several
        // tests reads as the worst of them.
        if (PartWear.broken(condition)) {
            return State.BROKEN;
        }
        if (PartWear.critical(condition)) {
            return State.CRITICAL;
        }
        if (PartWear.damaged(condition)) {
            return State.WORN;
        }
        // NEW only at 1.0 or above; anything below that and not damaged reads USED.
        return condition >= 1f ? State.NEW : State.USED;
    }

    /** The colour a state's percentage reads in: green to yellow to red, then dark red when broken. */
    public static ChatFormatting color(float condition) {
        return switch (state(condition)) {
            case NEW, USED -> ChatFormatting.GREEN;
            case WORN -> ChatFormatting.YELLOW;
            case CRITICAL -> ChatFormatting.RED;
            case BROKEN -> ChatFormatting.DARK_RED;
        };
    }

    /** The bar colour, as a packed RGB for {@link net.minecraft.world.item.Item#getBarColor}. */
    public static int barColor(float condition) {
        return switch (state(condition)) {
            case NEW, USED -> 0x55ff55;
            case WORN -> 0xffff55;
            case CRITICAL -> 0xff5555;
            case BROKEN -> 0xaa0000;
        };
    }

    /** Whole segments filled, a part with condition left always showing at least one. */
    public static int filledSegments(float condition) {
        if (PartWear.broken(condition)) {
            return 0;
        }
        // A part that is not broken always shows at least one segment: 0.04 rounds to 0 and shows
        // 1, 0.96 shows all 10.
        return Math.max(1, Math.min(BAR_SEGMENTS, Math.round(condition * BAR_SEGMENTS)));
    }

    /** The coloured bar: filled segments in the state's colour, empty ones grey. */
    public static Component bar(float condition) {
        int filled = filledSegments(condition);
        MutableComponent bar = Component.literal(FILLED.repeat(filled)).withStyle(color(condition));
        // A full bar gets no empty grey run appended.
        if (filled < BAR_SEGMENTS) {
            bar.append(Component.literal(EMPTY.repeat(BAR_SEGMENTS - filled))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return bar;
    }

    /**
     * The value in the same colour as the bar: the percentage, or the broken label.
     */
    public static Component value(float condition) {
        if (state(condition) == State.BROKEN) {
            return Component.translatable(KEY + ".broken").withStyle(ChatFormatting.DARK_RED);
        }
        return Component.translatable(KEY + ".percent", percent(condition)).withStyle(color(condition));
    }

    /** The condition line for a stack: bar and value. */
    public static Component line(float condition) {
        return Component.translatable(KEY, bar(condition), value(condition)).withStyle(ChatFormatting.GRAY);
    }

    /** The same, behind a name. */
    public static Component named(Component name, float condition) {
        return Component.translatable(KEY + ".named", name, bar(condition), value(condition))
                .withStyle(ChatFormatting.GRAY);
    }

    /** The worst condition among one component's parts. */
    public static float worst(PartWear wear, PartCategory component) {
        // The switch covers every category, so a new category must be mapped here before this
        // compiles.
        return switch (component) {
            case FRAME -> wear.frame();
            case STACK -> wear.stack();
            case MOTOR -> wear.worstMotor();
            case PROP -> wear.worstProp();
            case VIDEO -> wear.video();
            case BATTERY -> wear.battery();
            // Accessories carry no condition.
            case ACCESSORY -> 1f;
        };
    }

    /** Whichever component wears worst. */
    public static PartCategory worstCategory(PartWear wear) {
        // Any finite condition replaces the starting PROP on the first pass. Strict < keeps the
        // earlier category in enum order on a tie. PROP is returned only if no value compares
        // lower, for example when all are NaN.
        PartCategory worst = PartCategory.PROP;
        float worstValue = Float.MAX_VALUE;
        for (PartCategory category : PartCategory.values()) {
            float value = worst(wear, category);
            if (value < worstValue) {
                worstValue = value;
                worst = category;
            }
        }
        return worst;
    }

    public static Component categoryName(PartCategory category) {
        return Component.translatable(KEY + ".part." + category.key());
    }

    public static List<Component> categoryLines(PartWear wear) {
        return categoryLines(wear, null);
    }

    /**
     * Every worn component's condition except the worst one's, which the summary already shows.
     */
    public static List<Component> detailLines(PartWear wear) {
        return categoryLines(wear, worstCategory(wear));
    }

    private static List<Component> categoryLines(PartWear wear, @Nullable PartCategory skip) {
        List<Component> out = new ArrayList<>();
        for (PartCategory category : PartCategory.values()) {
            float condition = worst(wear, category);
            // The skipped category and those at full health get no line; a null skip keeps every
            // worn category.
            if (category != skip && condition < 1f) {
                out.add(named(categoryName(category), condition));
            }
        }
        return out;
    }

    /**
     * The whole frame's state in one line: the worst component's bar, value and name.
     */
    public static Component summary(PartWear wear) {
        // With nothing worn this shows the first category in enum order at full health.
        PartCategory category = worstCategory(wear);
        float condition = worst(wear, category);
        return Component.translatable(
                KEY + ".summary", bar(condition), value(condition), categoryName(category))
                .withStyle(ChatFormatting.GRAY);
    }
}
