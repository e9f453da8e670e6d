package de.synetra.propwash.ui.client.search;

import de.synetra.propwash.Constants;
import de.synetra.propwash.ui.SettingsSearch;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.ui.client.TuneHost;
import de.synetra.propwash.ui.client.TuneModel;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.ConfigTabHost;
import de.synetra.propwash.ui.client.config.ConfigTabs;
import de.synetra.propwash.ui.client.tab.UiTab;
import de.synetra.propwash.ui.client.theme.LabeledValue;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.narration.NarrationThunk;
import net.minecraft.client.gui.narration.NarrationTrigger;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * The searchable corpus of one configurator: every tab and every labeled control of every tab.
 * Built by attaching freshly created tabs ({@link ConfigTabs}) to a recording host and reading
 * the widgets they add.
 */
public final class SettingsIndex {
    /** Id of the tab whose controls are indexed as world rules. */
    public static final String WORLD_RULES_TAB = "world_rules";
    /** Id of the tab whose controls are indexed as keys. */
    public static final String KEYS_TAB = "keys";

    /** Languages whose translations are indexed as aliases. */
    private static final List<String> INDEX_LANGUAGES = List.of("en_us", "de_de");
    private static final Identifier SYNONYMS = Identifier.fromNamespaceAndPath(
        "propwash",
        "search/synonyms.txt"
    );
    private static final int MAX_LABEL = 64;

    /** Where a setting entry lives: its tab, its widget's position in that tab's probe order. */
    public record Target(String tabId, int widgetIndex, String foldedLabel) {}

    /**
     * Static cache shared by every build. Language files and synonyms are reread only when
     * Language.getInstance() returns a different instance.
     */
    private static @Nullable Language cachedFor;
    private static Map<String, Map<String, String>> languages = Map.of();
    private static SettingsSearch.Synonyms synonyms = SettingsSearch.Synonyms.NONE;

    private final List<SettingsSearch.Entry> entries;
    private final Map<String, Target> targets;
    private final List<String> failedTabs;
    private final long buildMillis;

    private SettingsIndex(
        List<SettingsSearch.Entry> entries,
        Map<String, Target> targets,
        List<String> failedTabs,
        long buildMillis
    ) {
        // Copied so the index cannot change after build().
        this.entries = List.copyOf(entries);
        this.targets = Map.copyOf(targets);
        this.failedTabs = List.copyOf(failedTabs);
        this.buildMillis = buildMillis;
    }

    /** Tabs whose probe failed; the index still works for all other tabs. */
    public List<String> failedTabs() {
        return failedTabs;
    }

    public List<SettingsSearch.Entry> entries() {
        return entries;
    }

    /** Where {@code entry} lives, or null for entries without a control (tab entries). */
    public @Nullable Target target(SettingsSearch.Entry entry) {
        return targets.get(entry.id());
    }

    /** How long the build took in ms. */
    public long buildMillis() {
        return buildMillis;
    }

    /** The synonyms feeding this index. */
    public SettingsSearch.Synonyms synonyms() {
        return synonyms;
    }

    /** Shorthand for {@link SettingsSearch#search} against this corpus and synonyms. */
    public List<SettingsSearch.Hit> search(String query, int limit) {
        return SettingsSearch.search(query, entries, synonyms, limit);
    }

    /**
     * Builds the index: reloads the language files and the synonyms file when the active
     * language changed, then adds an entry for every tab of the screen and probes a fresh
     * instance of each tab for its controls.
     */
    public static SettingsIndex build(ConfiguratorScreen screen) {
        long start = System.nanoTime();
        refreshResources(screen.minecraft());
        List<SettingsSearch.Entry> entries = new ArrayList<>();
        Map<String, Target> targets = new HashMap<>();
        List<String> failed = new ArrayList<>();

        // Keyed by id; the first instance with a given id wins, and a tab whose id() throws is
        // dropped. Probing these fresh instances means the screen's live tabs are never attached
        // to a probe host.
        Map<String, ConfigTab> fresh = new LinkedHashMap<>();
        for (ConfigTab tab : ConfigTabs.create()) {
            String id = safeId(tab);
            if (id != null) {
                fresh.putIfAbsent(id, tab);
            }
        }

        ScreenRectangle content = screen.contentArea();
        // Order and titles come from the live tabs. A fresh tab with no live counterpart is never
        // indexed.
        for (ConfigTab live : screen.tabs()) {
            String tabId = safeId(live);
            if (tabId == null) {
                continue;
            }
            Component title;
            try {
                title = live.title();
            } catch (RuntimeException e) {
                // A tab whose title throws is left out entirely, without a failedTabs record.
                continue;
            }
            String tabTitle = title.getString();
            List<String> tabAliases = aliases(title, tabTitle);
            // Tab entries get no target, so target() returns null for them.
            entries.add(new SettingsSearch.Entry(
                "tab:" + tabId,
                SettingsSearch.Kind.TAB,
                tabId,
                tabTitle,
                tabTitle,
                tabAliases,
                List.of(),
                List.of()
            ));

            ConfigTab probe = fresh.get(tabId);
            if (probe == null) {
                // No fresh instance to probe: the tab stays reachable as a tab result only.
                failed.add(tabId);
                continue;
            }
            // One host per tab: widget positions start at 0 for each tab and follow that tab's
            // probe order.
            ProbeHost host = new ProbeHost(screen);
            try {
                // UiTab gets the full content width; other tabs a slightly narrower one.
                int width = probe instanceof UiTab
                    ? content.width()
                    : Math.max(40, content.width() - 6);
                // Attached with the screen's real content area so layout-dependent controls come
                // out as on screen.
                probe.attach(host, content.left(), content.top(), width, content.height());
            } catch (RuntimeException e) {
                Constants.LOG.debug("Suche: Tab {} ließ sich nicht durchsuchen: {}", tabId, e.toString());
                failed.add(tabId);
                continue;
            }

            SettingsSearch.Kind kind = WORLD_RULES_TAB.equals(tabId)
                ? SettingsSearch.Kind.WORLD_RULE
                : KEYS_TAB.equals(tabId) ? SettingsSearch.Kind.KEY : SettingsSearch.Kind.SETTING;
            List<String> kindWords = kindKeywords(kind);
            List<AbstractWidget> widgets = host.widgets;
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget widget = widgets.get(i);
                SearchTags.Tag tag = SearchTags.of(widget);
                // Skipped widgets still use up their index i, so later widgets keep their probe
                // positions.
                if (tag != null && tag.hidden()) {
                    continue;
                }
                Component label = label(widget, tag);
                if (label == null) {
                    continue;
                }
                String text = clean(label.getString());
                if (text.isEmpty() || text.length() > MAX_LABEL) {
                    continue;
                }
                List<String> keywords = new ArrayList<>(tabAliases);
                keywords.addAll(kindWords);
                if (tag != null) {
                    for (Component keyword : tag.keywords()) {
                        keywords.add(keyword.getString());
                        keywords.addAll(aliases(keyword, keyword.getString()));
                    }
                }
                List<String> details = new ArrayList<>();
                for (Component hint : hints(widget)) {
                    String shown = clean(hint.getString());
                    if (!shown.isEmpty()) {
                        details.add(shown);
                    }
                    // The hint's translations in the other indexed languages are searchable too.
                    details.addAll(aliases(hint, shown));
                }
                // Example: the third widget probed in the keys tab gets the id "keys#2".
                String id = tabId + "#" + i;
                entries.add(new SettingsSearch.Entry(
                    id,
                    kind,
                    tabId,
                    tabTitle,
                    text,
                    aliases(label, text),
                    details,
                    keywords
                ));
                // The folded label lets locate() find the control again when positions no longer
                // match.
                targets.put(id, new Target(tabId, i, SettingsSearch.fold(text).text()));
            }
        }

        // Truncated to whole ms, so a 0.9 ms build reports 0.
        long millis = (System.nanoTime() - start) / 1_000_000L;
        return new SettingsIndex(entries, targets, failed, millis);
    }

    /**
     * Finds the control an entry points at in {@code widgets}: the probe position first, then a
     * folded-label scan as the fallback for a re-ordered panel. Null when no widget matches.
     */
    public static @Nullable AbstractWidget locate(Target target, List<AbstractWidget> widgets) {
        // An out-of-range position from a longer probed panel falls through to the scan.
        if (target.widgetIndex() >= 0 && target.widgetIndex() < widgets.size()) {
            AbstractWidget candidate = widgets.get(target.widgetIndex());
            if (matches(candidate, target)) {
                return candidate;
            }
        }
        // The first match wins when several controls fold to the same label.
        for (AbstractWidget widget : widgets) {
            if (matches(widget, target)) {
                return widget;
            }
        }
        return null;
    }

    private static boolean matches(AbstractWidget widget, Target target) {
        Component label = label(widget, SearchTags.of(widget));
        return label != null
            && SettingsSearch.fold(clean(label.getString())).text().equals(target.foldedLabel());
    }

    private static @Nullable String safeId(ConfigTab tab) {
        try {
            return tab.id();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The display label of a control: the registered tag label when present, else what the
     * control itself shows. A message that splits into label and value yields just its label,
     * so the live value does not become searchable text.
     */
    public static @Nullable Component label(AbstractWidget widget, SearchTags.@Nullable Tag tag) {
        // A hidden tag carries no label and falls through to the widget's own text.
        if (tag != null && tag.label() != null) {
            return tag.label();
        }
        if (widget instanceof LabeledValue labeled) {
            return labeled.themeLabel();
        }
        Component message = widget.getMessage();
        ThemeText.Split split = ThemeText.splitLabel(message);
        if (split == null) {
            return message;
        }
        // A translatable message carries the label as its first component argument.
        if (
            message.getContents() instanceof TranslatableContents translatable
            && translatable.getArgs().length > 0
            && translatable.getArgs()[0] instanceof Component first
        ) {
            return first;
        }
        return split.label();
    }

    private static List<Component> hints(AbstractWidget widget) {
        List<Component> out = new ArrayList<>();
        try {
            // A widget that throws while narrating still yields the hints collected before the
            // throw.
            widget.updateNarration(new HintCollector(out));
            return out;
        } catch (RuntimeException ignored) {
            return out;
        }
    }

    private static List<String> kindKeywords(SettingsSearch.Kind kind) {
        String key =
            switch (kind) {
                case WORLD_RULE -> "propwash.ui.search.kind.world_rule";
                case KEY -> "propwash.ui.search.kind.key";
                default -> null;
            };
        if (key == null) {
            return List.of();
        }
        Component component = Component.translatable(key);
        List<String> out = new ArrayList<>();
        out.add(component.getString());
        out.addAll(aliases(component, component.getString()));
        return out;
    }

    /**
     * Every indexed language's rendering of every translation key behind {@code component},
     * minus the string already shown.
     */
    private static List<String> aliases(Component component, String shown) {
        // Sets keep first-seen order without duplicates. Languages are visited in INDEX_LANGUAGES
        // order because the loaded map is a LinkedHashMap.
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(component, keys, 0);
        Set<String> out = new LinkedHashSet<>();
        for (String key : keys) {
            for (Map<String, String> language : languages.values()) {
                String text = language.get(key);
                if (text != null) {
                    String cleaned = clean(text);
                    if (!cleaned.isEmpty() && !cleaned.equals(shown)) {
                        out.add(cleaned);
                    }
                }
            }
        }
        return List.copyOf(out);
    }

    private static void collectKeys(Component component, Set<String> keys, int depth) {
        // Caps recursion through nested arguments and siblings at depth 6.
        if (depth > 6) {
            return;
        }
        if (component.getContents() instanceof TranslatableContents translatable) {
            keys.add(translatable.getKey());
            for (Object arg : translatable.getArgs()) {
                if (arg instanceof Component nested) {
                    collectKeys(nested, keys, depth + 1);
                }
            }
        }
        for (Component sibling : component.getSiblings()) {
            collectKeys(sibling, keys, depth + 1);
        }
    }

    /** Strips formatting codes and format placeholders, then collapses the whitespace. */
    static String clean(String raw) {
        // Placeholders are removed before "%%" is unescaped. Example: "§aSpeed: %s%%" becomes
        // "Speed:  %", then "Speed: %" after whitespace collapse.
        String text = raw.replaceAll("§.", "").replaceAll("%(\\d+\\$)?[sd]", " ").replace("%%", "%");
        return text.replace('\n', ' ').replaceAll("\\s+", " ").strip();
    }

    private static void refreshResources(Minecraft minecraft) {
        Language current = Language.getInstance();
        if (cachedFor == current) {
            return;
        }
        // Marked as cached before loading, so a file that fails to read is not retried until the
        // language changes.
        cachedFor = current;
        Map<String, Map<String, String>> loaded = new LinkedHashMap<>();
        for (String code : INDEX_LANGUAGES) {
            Map<String, String> values = new HashMap<>();
            Identifier file = Identifier.fromNamespaceAndPath("propwash", "lang/" + code + ".json");
            // Each resource is read into the same map, so a later resource in the stack overwrites
            // keys from earlier ones. An unreadable resource is skipped and the rest still load.
            for (Resource resource : minecraft.getResourceManager().getResourceStack(file)) {
                try (InputStream in = resource.open()) {
                    Language.loadFromJson(in, values::put);
                } catch (IOException | RuntimeException e) {
                    Constants.LOG.debug("Suche: Sprachdatei {} nicht lesbar: {}", file, e.toString());
                }
            }
            loaded.put(code, values);
        }
        languages = loaded;
        SettingsSearch.Synonyms parsed = SettingsSearch.Synonyms.NONE;
        List<Resource> stack = minecraft.getResourceManager().getResourceStack(SYNONYMS);
        if (!stack.isEmpty()) {
            // Only the last resource in the stack is parsed; synonym files are not merged. A
            // failed read leaves NONE.
            try (InputStream in = stack.getLast().open()) {
                parsed = SettingsSearch.Synonyms.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                Constants.LOG.debug("Suche: Synonyme nicht lesbar: {}", e.toString());
            }
        }
        synonyms = parsed;
    }

    /** Collects the hint entries a widget narrates. */
    private record HintCollector(List<Component> out) implements NarrationElementOutput {
        @Override
        public void add(NarratedElementType type, Component contents) {
            // Only hint entries are kept. Entries added through NarrationThunk are ignored, and
            // nest() returns this so nested hints land in the same list.
            if (type == NarratedElementType.HINT) {
                out.add(contents);
            }
        }

        @Override
        public void add(NarratedElementType type, NarrationThunk<?> contents) {
        }

        @Override
        public NarrationElementOutput nest() {
            return this;
        }

        @Override
        public NarrationTrigger narrationTrigger() {
            return NarrationTrigger.SYSTEM;
        }
    }

    /** Collects the widgets a probed tab attaches instead of showing them. */
    private static final class ProbeHost implements ConfigTabHost, TuneHost {
        private final ConfiguratorScreen screen;
        private final List<AbstractWidget> widgets = new ArrayList<>();

        private ProbeHost(ConfiguratorScreen screen) {
            this.screen = screen;
        }

        /**
         * Records widgets instead of showing them; the order of these calls defines
         * Target.widgetIndex.
         */
        @Override
        public <T extends AbstractWidget> T addWidget(T widget) {
            widgets.add(widget);
            return widget;
        }

        @Override
        public Font font() {
            return screen.font();
        }

        @Override
        public Minecraft minecraft() {
            return screen.minecraft();
        }

        @Override
        public Screen screen() {
            return screen;
        }

        /**
         * No-op so a probed tab cannot rebuild the live screen.
         */
        @Override
        public void rebuild() {
        }

        /**
         * No-op so a probed tab cannot report changes to the live screen.
         */
        @Override
        public void changed() {
        }

        @Override
        public TuneModel tune() {
            return screen.tune();
        }

        @Override
        public DroneContext context() {
            return screen.context();
        }
    }
}
