package de.synetra.propwash.content;

import de.synetra.propwash.core.BoundDrone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Shared tooltip helpers: item help pages are composed from translation keys under
 * {@code propwash.help.*}. A summary and status lines are always shown; the remaining sections
 * appear only while {@link TooltipShift} is held.
 */
public final class ItemHelp {
    /**
     * Every help key is built from this prefix, as in propwash.help.<id>.summary or
     * propwash.help.<id>.use.1.
     */
    public static final String PREFIX = "propwash.help.";
    /** The hint line shown while shift is not held. */
    public static final String SHIFT_KEY = PREFIX + "shift";
    /** Section headers shared by every tooltip composed here. */
    public static final String SECTION_USE = "propwash.help.section.use";
    public static final String SECTION_FITS = "propwash.help.section.fits";
    public static final String SECTION_SPECS = "propwash.help.section.specs";
    /** The most numbered lines read per section; a key that is not translated ends the list earlier. */
    public static final int MAX_LINES = 8;

    private ItemHelp() {}

    /** Appends: summary, status, then what/use/fits/specs — shift-gated, told by a hint line. */
    public static void append(String id, Consumer<Component> out, List<Component> status,
            Consumer<Consumer<Component>> fits, Consumer<Consumer<Component>> specs) {
        builder(id).status(status).fits(fits).specs(specs).appendTo(out);
    }

    /** A builder anchored on {@code propwash.help.<id>.summary}, {@code .what} and {@code .use}. */
    public static Builder builder(String id) {
        // Both the "What" and "Use" prefixes are propwash.help.<id>.
        return new Builder(PREFIX + id + ".summary").what(PREFIX + id).use(PREFIX + id);
    }

    /** A builder with an explicit summary key and arguments. */
    public static Builder summary(String summaryKey, Object... args) {
        // Unlike builder, this adds no "What" or "Use" prefixes.
        return new Builder(summaryKey, args);
    }

    /**
     * The {@code .1}, {@code .2}, … keys under {@code prefix.section}, in order, stopping at the
     * first key that is not translated or after {@link #MAX_LINES}.
     */
    public static List<String> numbered(String prefix, String section) {
        List<String> found = new ArrayList<>();
        Language lang = Language.getInstance();
        for (int i = 1; i <= MAX_LINES; i++) {
            String key = prefix + '.' + section + '.' + i;
            // A gap ends the list: if .2 is untranslated, .3 is never read, and an untranslated .1
            // gives an empty list.
            if (!lang.has(key)) break;
            found.add(key);
        }
        return found;
    }

    /** The given components comma-separated on one line. */
    public static Component joined(List<? extends Component> parts) {
        // An empty list gives an empty component.
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(parts.get(i));
        }
        return out;
    }

    /** The bound/unbound status line for a stack that can be bound to a drone. */
    public static Component boundStatus(ItemStack stack) {
        Optional<BoundDrone> bound = ContentIds.boundDrone(stack);
        if (bound.isEmpty()) {
            return Component.translatable(PREFIX + "status.unbound").withStyle(ChatFormatting.DARK_GRAY);
        }
        BoundDrone drone = bound.get();
        MutableComponent name = drone.displayName().copy().withStyle(ChatFormatting.WHITE);
        // The frame's short name is added only to a custom-named drone, whose display name would
        // otherwise not show the frame.
        if (!drone.name().isEmpty()) {
            name.append(Component.literal(" (")
                    .append(PartTooltips.frameShortName(drone.frame()))
                    .append(")").withStyle(ChatFormatting.GRAY));
        }
        return Component.translatable(PREFIX + "status.bound", name).withStyle(ChatFormatting.AQUA);
    }

    /** One gray section line. */
    public static Component line(String key, Object... args) {
        return Component.translatable(key, args).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Composes one item's help tooltip: a gray summary and status lines, then — while shift is
     * held — up to four sections: "What" (facts about the item), "Use" (how to operate it),
     * "Fits" (what it goes with; its header can be changed with {@link #fitsHeader}) and "Specs".
     *
     * <p>Sections are dropped to stay within {@link TooltipShift#lineBudget()}: first "What", then
     * "Fits", then "Use". {@link #args} supplies translation arguments for individual keys.
     */
    public static final class Builder {
        private final String summaryKey;
        private final Object[] summaryArgs;
        private final List<Component> status = new ArrayList<>();
        private final List<String> whatPrefixes = new ArrayList<>();
        private final List<Component> extraWhat = new ArrayList<>();
        private final List<String> usePrefixes = new ArrayList<>();
        private final List<Component> useLines = new ArrayList<>();
        private final Map<String, Object[]> args = new HashMap<>();
        /**
         * Both default to no lines, so an unset section is skipped entirely.
         */
        private Consumer<Consumer<Component>> fits = out -> {};
        private Consumer<Consumer<Component>> specs = out -> {};
        private String fitsHeader = SECTION_FITS;

        private Builder(String summaryKey, Object... summaryArgs) {
            this.summaryKey = summaryKey;
            this.summaryArgs = summaryArgs;
        }

        /** A live status line under the summary. */
        public Builder status(Component line) {
            status.add(line);
            return this;
        }

        /** Already-composed status lines. */
        public Builder status(List<Component> lines) {
            status.addAll(lines);
            return this;
        }

        /**
         * Adds the {@code <prefix>.what.N} lines to the "What" section. Absent keys are skipped,
         * capped at {@link #MAX_LINES}.
         */
        public Builder what(String prefix) {
            whatPrefixes.add(prefix);
            return this;
        }

        /** Drops every "What" prefix gathered so far. */
        public Builder clearWhat() {
            whatPrefixes.clear();
            return this;
        }

        /** A single, already-composed "What" line. */
        public Builder whatLine(Component line) {
            extraWhat.add(line);
            return this;
        }

        /** Adds the {@code <prefix>.use.N} lines to the "Use" section. */
        public Builder use(String prefix) {
            usePrefixes.add(prefix);
            return this;
        }

        /** Drops every "Use" prefix gathered so far. */
        public Builder clearUse() {
            usePrefixes.clear();
            return this;
        }

        /** A single, already-composed "Use" line. */
        public Builder useLine(Component line) {
            useLines.add(line);
            return this;
        }

        /** Translation arguments for one numbered "What" or "Use" key. */
        public Builder args(String key, Object... values) {
            // The key is the full numbered translation key, such as propwash.help.<id>.use.2.
            args.put(key, values);
            return this;
        }

        /** The "Fits" section's lines. */
        public Builder fits(Consumer<Consumer<Component>> fits) {
            this.fits = fits;
            return this;
        }

        /** Overrides the "Fits" section title. */
        public Builder fitsHeader(String key) {
            this.fitsHeader = key;
            return this;
        }

        /** The "Specs" section's lines. */
        public Builder specs(Consumer<Consumer<Component>> specs) {
            this.specs = specs;
            return this;
        }

        /** Appends the whole composition into {@code out} according to the current shift state. */
        public void appendTo(Consumer<Component> out) {
            out.accept(Component.translatable(summaryKey, summaryArgs).withStyle(ChatFormatting.GRAY));
            for (Component line : status) out.accept(line);
            // Without shift, no section is built, so the fits and specs callbacks are never run.
            if (!TooltipShift.down()) {
                out.accept(Component.translatable(SHIFT_KEY).withStyle(ChatFormatting.DARK_GRAY));
                return;
            }
            List<Component> what = new ArrayList<>();
            for (String prefix : whatPrefixes) {
                for (String key : numbered(prefix, "what")) what.add(text(key));
            }
            what.addAll(extraWhat);
            List<Component> use = new ArrayList<>();
            for (String prefix : usePrefixes) {
                for (String key : numbered(prefix, "use")) use.add(text(key));
            }
            use.addAll(useLines);
            List<Component> fitsLines = new ArrayList<>();
            fits.accept(fitsLines::add);
            List<Component> specLines = new ArrayList<>();
            specs.accept(specLines::add);
            // Drop the least important sections until the rest fits the line budget:
            // "What" first, then "Fits", then "Use". "Specs" always stays.
            int budget = TooltipShift.lineBudget() - 1 - status.size();
            // "What" gets a lead blank but no header, so it costs one line fewer than sectionSize.
            int whatSize = what.isEmpty() ? 0 : what.size() + 1;
            int useSize = sectionSize(use);
            int fitsSize = sectionSize(fitsLines);
            int specSize = sectionSize(specLines);
            // "What" is dropped whenever everything together overflows, even if dropping "Fits"
            // alone would have been enough.
            if (whatSize + useSize + fitsSize + specSize > budget) {
                whatSize = 0;
                what.clear();
            }
            // Each check counts only what is left, so "Use" goes only if removing "Fits" was not
            // enough. "Specs" alone may still exceed the budget.
            if (useSize + fitsSize + specSize > budget) {
                fitsLines.clear();
                fitsSize = 0;
            }
            if (useSize + fitsSize + specSize > budget) use.clear();
            if (!what.isEmpty()) {
                out.accept(Component.empty());
                what.forEach(out);
            }
            section(out, SECTION_USE, use);
            section(out, fitsHeader, fitsLines);
            section(out, SECTION_SPECS, specLines);
        }

        /** The screen lines a section will occupy once printed: a lead blank, header, the lines. */
        private static int sectionSize(List<Component> lines) {
            return lines.isEmpty() ? 0 : lines.size() + 2;
        }

        private Component text(String key) {
            Object[] out = args.get(key);
            // A key without registered arguments is translated with none.
            return Component.translatable(key, out == null ? new Object[0] : out).withStyle(ChatFormatting.GRAY);
        }

        private static void section(Consumer<Component> out, String header, List<Component> lines) {
            if (lines.isEmpty()) return;
            out.accept(Component.empty());
            out.accept(Component.translatable(header).withStyle(ChatFormatting.GOLD));
            for (Component line : lines) out.accept(line);
        }
    }
}
