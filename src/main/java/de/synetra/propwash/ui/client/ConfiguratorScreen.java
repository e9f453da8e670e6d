package de.synetra.propwash.ui.client;

import com.mojang.blaze3d.platform.Window;

import de.synetra.propwash.Constants;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.platform.Services;
import de.synetra.propwash.ui.ChromeLayout;
import de.synetra.propwash.ui.SettingsSearch;
import de.synetra.propwash.ui.TabErrorReport;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.ConfigTabHost;
import de.synetra.propwash.ui.client.config.ConfigTabs;
import de.synetra.propwash.ui.client.search.SearchBar;
import de.synetra.propwash.ui.client.search.SettingsIndex;
import de.synetra.propwash.ui.client.tab.UiTab;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.WidgetViews;
import de.synetra.propwash.ui.client.widget.ContentScroll;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.NumberInput;
import de.synetra.propwash.ui.client.widget.PanelWidget;
import de.synetra.propwash.ui.client.widget.RowScroll;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The configurator: a left sidebar held in a frame switches between the
 * settings tabs, a header shows the drone and radio state, and the
 * Save/Discard footer below is global.
 *
 * <p>Each tab adds its widgets through this screen and fills
 * {@link #contentArea()} from the top-left. Tab-scoped widgets are tracked
 * so switching tabs can detach them, or rebuild the active tab on request.
 */
public final class ConfiguratorScreen extends Screen
        implements ConfigTabHost, ThemedScreen, TuneHost, WidgetViews {

    // Sizes: the window is capped at MAX_WIDTH x MAX_HEIGHT and centred.
    /** Smallest window (scaled px). */
    public static final int MIN_WIDTH = 427;
    public static final int MIN_HEIGHT = 240;
    static final int SIDEBAR_MIN_ROW = 9;
    private static final int MAX_WIDTH = 720;
    private static final int MAX_HEIGHT = 440;
    /** Flash message lifetime (4 s at 20 TPS). */
    private static final int FLASH_TICKS = 80;
    private static final int SEARCH_MIN = 104;
    private static final int SEARCH_MAX = 168;
    private static final int ERROR_PANEL_HEIGHT = 52;
    private static final int ERROR_TOOLTIP_WIDTH = 300;
    /** Scroll notches for Home/End: enough to reach either end. */
    private static final double KEY_EDGE_NOTCHES = 4096.0;

    /** Currently open configurator, or {@code null}. */
    private static @Nullable ConfiguratorScreen active;

    private final @Nullable Screen parent;
    private final List<ConfigTab> tabs;
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();
    /**
     * Scroll offsets per tab id, kept across tab switches so returning to a tab restores its
     * position.
     */
    private final Map<String, Double> autoOffsets = new HashMap<>();
    /** Content bottoms remembered when a tab was left. */
    private final Map<String, Integer> autoBottoms = new HashMap<>();
    /** The active tab's content scroll; {@code null} for self-scrolling tabs. */
    private @Nullable ContentScroll auto;

    // Geometry computed in init.
    /** Header height, sized to the rows its badges wrap onto. */
    private int headerHeight = 24;
    /** Header rows the badges wrapped onto, at the current window width. */
    private int headerRows = 1;
    private int footerHeight = 24;
    private int saveWidth;
    private int sideWidth;
    private int statusLimit;
    private boolean footerStacked;
    /** Height of one sidebar tab row. */
    private int sidebarRow = 16;
    /** Sidebar rows drawn at once. */
    private int sidebarRows;
    /** Topmost drawn sidebar row. */
    private int sidebarFirst;
    /** Id of the tab whose scroll state {@link #rememberScroll()} stores. */
    private @Nullable String scrolledTab;

    /**
     * A tab's first failure logs and builds a report. Later failures only replace the summary.
     */
    private final Map<String, String> tabErrors = new LinkedHashMap<>();
    /**
     * Only the report of a tab's first failure is kept.
     */
    private final Map<String, String> tabReports = new HashMap<>();
    /**
     * Counts only frames the tab drew without failing.
     */
    private final Map<String, Integer> extractedFrames = new HashMap<>();
    private final TuneModel tune;
    /**
     * Resolved again on every tick.
     */
    private DroneContext context;

    /**
     * Always an index into tabs while tabs is non-empty. With no tabs it stays 0 and activeTab()
     * returns null.
     */
    private int activeIndex;
    /**
     * Edits that TuneModel does not track. Save and discard clear it.
     */
    private boolean otherChanges;
    /**
     * Set by the first Escape with unsaved changes; the second Escape discards. A tab switch,
     * changed() or any other click clears it.
     */
    private boolean confirmDiscard;
    private boolean closing;
    private boolean rebuildRequested;
    /**
     * The lockout message is shown once per screen.
     */
    private boolean lockoutFlashShown;

    private @Nullable Component flash;
    private int flashColor = -1513240;
    private int flashTicks;

    // Geometry (frame = outer window, content = right of the sidebar).
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    private int sidebarWidth;
    private ScreenRectangle content = new ScreenRectangle(0, 0, 1, 1);

    // Persistent widgets.
    private @Nullable FlatButton defaultsButton;
    private @Nullable FlatButton discardButton;
    private @Nullable FlatButton saveButton;
    /**
     * Same order and indices as tabs.
     */
    private final List<FlatButton> sidebarButtons = new ArrayList<>();

    // Global search.
    private @Nullable SearchBar search;
    /**
     * The SearchBar is recreated on every init. Its text is carried over through this field.
     */
    private String searchText = "";
    // Short-lived outline on the field a search result selected.
    private @Nullable AbstractWidget highlight;
    private @Nullable FlatButton highlightTab;
    private int highlightTicks;
    /**
     * 2.5 s at 20 TPS.
     */
    private static final int HIGHLIGHT_TICKS = 50;

    private ConfiguratorScreen(@Nullable Screen parent, @Nullable String tabId) {
        super(Component.translatable("propwash.ui.configurator.title"));
        this.parent = parent;
        this.context = DroneContext.resolve(Minecraft.getInstance());
        this.tune = TuneModel.open(this.context);
        this.tabs = ConfigTabs.create();

        // A null id falls back to the last used tab; an unknown id selects tab 0.
        String target = tabId != null ? tabId : UiConfig.get().lastTab;
        this.activeIndex = indexOf(target);
    }

    /**
     * Opens the configurator, or — if one is already open — selects
     * {@code tabId} on it instead of stacking screens. Unknown ids map to
     * tab 0; {@code null} opens the last-used tab.
     */
    public static void open(@Nullable Screen parent, @Nullable String tabId) {
        Minecraft minecraft = Minecraft.getInstance();
        // An already open configurator switches tab only for a non-null id. A null id leaves it as
        // it is.
        if (minecraft.gui.screen() instanceof ConfiguratorScreen current) {
            if (tabId != null) {
                current.selectTab(tabId);
            }
            return;
        }
        // If the guard refuses, nothing opens.
        if (!PilotGuard.prepareOpen(minecraft)) {
            return;
        }
        minecraft.gui.setScreen(new ConfiguratorScreen(parent, tabId));
    }

    /**
     * Opens the configurator — or if one is already open, selects
     * {@code tabId} on it — iff such a tab exists. Never falls back:
     * an unknown id leaves the current screen untouched (a blind open is
     * {@link #open}'s job) and returns {@code false}.
     */
    public static boolean openTab(@Nullable Screen parent, String tabId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() instanceof ConfiguratorScreen current) {
            int index = current.exactIndex(tabId);
            if (index < 0) {
                return false;
            }
            current.selectTab(index);
            return true;
        }

        // The screen is built before the guard is asked, so the id can be checked against this
        // session's tabs. The guard is only consulted when the id exists.
        ConfiguratorScreen screen = new ConfiguratorScreen(parent, tabId);
        if (screen.exactIndex(tabId) >= 0 && PilotGuard.prepareOpen(minecraft)) {
            minecraft.gui.setScreen(screen);
            return true;
        }
        return false;
    }

    /** Index of {@code id} in exactly this configurator, or -1; no fallback. */
    private int exactIndex(@Nullable String id) {
        // A null id never matches.
        if (id != null) {
            for (int i = 0; i < tabs.size(); i++) {
                if (id.equals(safeId(tabs.get(i)))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Creates the configurator over {@code parent}; returns {@code parent}
     * itself when the guard refuses to open.
     */
    public static Screen create(Screen parent, @Nullable String tabId) {
        if (!PilotGuard.prepareOpen(Minecraft.getInstance())) {
            return parent;
        }
        return new ConfiguratorScreen(parent, tabId);
    }

    /** The open configurator, or {@code null}. */
    public static @Nullable ConfiguratorScreen active() {
        return active;
    }

    // TuneHost.
    /** {@inheritDoc}. Survives content rebuilds untouched. */
    @Override
    public TuneModel tune() {
        return tune;
    }

    /** {@inheritDoc}. */
    @Override
    public DroneContext context() {
        return context;
    }

    /** This session's tabs, in sidebar order. */
    public List<ConfigTab> tabs() {
        return List.copyOf(tabs);
    }

    /** The active tab, or {@code null} when no tab is registered. */
    public @Nullable ConfigTab activeTab() {
        return tabs.isEmpty() ? null : tabs.get(activeIndex);
    }

    /** The global search, or {@code null} before the first {@code init}. */
    public @Nullable SearchBar search() {
        return search;
    }

    /** The widget a search hit put the accent outline on, while visible. */
    public @Nullable AbstractWidget highlighted() {
        return highlightTicks > 0 ? highlight : null;
    }

    /** Isolated tab failures keyed by tab id. */
    public Map<String, String> tabErrors() {
        return Map.copyOf(tabErrors);
    }

    /** Copyable per-tab report (summary, env block, stack trace). */
    public @Nullable String tabReport(String tabId) {
        return tabReports.get(tabId);
    }

    /** How often a tab was extracted. */
    public int extractedFrames(String tabId) {
        return extractedFrames.getOrDefault(tabId, 0);
    }

    /** True while any edit would be lost on close. */
    public boolean hasUnsavedChanges() {
        return tune.dirty() || otherChanges;
    }

    /** Shows {@code message} in the footer for four seconds. */
    public void flash(@Nullable Component message, int color) {
        if (message == null) {
            return;
        }
        this.flash = message;
        this.flashColor = color;
        this.flashTicks = FLASH_TICKS;
    }

    /**
     * Unlike exactIndex, an unknown or null id falls back to tab 0.
     */
    private int indexOf(@Nullable String tabId) {
        if (tabId != null) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabId.equals(safeId(tabs.get(i)))) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** Switches tabs by id; unknown ids select the first tab. */
    public void selectTab(String tabId) {
        selectTab(indexOf(tabId));
    }

    /** Switches to the tab at {@code index} (no-op when out of range). */
    public void selectTab(int index) {
        // Reselecting the active tab returns early and keeps its widgets.
        if (index < 0 || index >= tabs.size() || index == activeIndex) {
            return;
        }
        activeIndex = index;
        // Switching tabs abandons a pending discard confirmation.
        confirmDiscard = false;
        layoutSidebar(true);
        attachActive();
        updateFooterButtons();
    }

    // Lifecycle.
    @Override
    protected void init() {
        // init runs again on resize and on header row changes, so the sidebar list is rebuilt from
        // scratch each time.
        active = this;
        computeLayout();

        // Sidebar: one flat tab button per tab.
        sidebarButtons.clear();
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            ConfigTab tab = tabs.get(i);
            Component title = safeTitle(tab);
            FlatButton sideTab = addRenderableWidget(new FlatButton(
                    windowLeft, sidebarTop(), sidebarWidth - 1, sidebarRow,
                    title, FlatButton.Style.TAB,
                    () -> activeIndex == index, () -> selectTab(index)));
            sidebarButtons.add(sideTab);
        }
        layoutSidebar(true);

        // Search: top right of the window; its text survives re-inits.
        if (search != null) {
            searchText = search.text();
        }
        int searchWidth = searchWidth();
        int searchX = windowRight - 8 - searchWidth;
        search = new SearchBar(this, font, searchX, windowTop + 5, searchWidth,
                14, searchText, windowBottom - footerHeight,
                this::revealSearchHit);
        addRenderableWidget(search.field());

        // Footer: status text on the left, actions right-aligned:
        // [ Defaults/Discard ][ Save/Close ].
        int actionY = footerStacked
                ? ChromeLayout.stackedButtonTop(windowBottom - footerHeight, footerHeight, 14)
                : windowBottom - footerHeight + (footerHeight - 14) / 2;
        int saveX = windowRight - 6 - saveWidth;
        saveButton = addRenderableWidget(new FlatButton(
                saveX, actionY, saveWidth, 14,
                saveLabel(), FlatButton.Style.PRIMARY, this::primaryAction));
        int sideX = saveX - 6 - sideWidth;
        // Defaults and Discard share one slot. updateFooterButtons never shows both: Discard only
        // while confirmDiscard is set, Defaults only while it is not.
        defaultsButton = addRenderableWidget(new FlatButton(
                sideX, actionY, sideWidth, 14,
                Component.translatable("propwash.ui.button.defaults"),
                FlatButton.Style.NORMAL, this::resetActiveTab));
        discardButton = addRenderableWidget(new FlatButton(
                sideX, actionY, sideWidth, 14,
                Component.translatable("propwash.ui.button.discard"),
                FlatButton.Style.DANGER, this::discardAndClose));
        updateFooterButtons();

        // Tab widgets are added after the chrome. getChildAt returns the first child under the
        // pointer, so the chrome wins where the two overlap.
        attachActive();
    }

    /** The field's width, shared with {@link #headerRowsNeeded()}. */
    private int searchWidth() {
        // A quarter of the window width, clamped to 104..168. A 720 px window gives 168 and a 427
        // px window gives 106.
        return Math.clamp((windowRight - windowLeft) / 4,
                SEARCH_MIN, SEARCH_MAX);
    }

    private int sidebarTop() {
        return windowTop + headerHeight + 4;
    }

    /** Pixels between the header rule and the footer rule. */
    private int sidebarSpace() {
        // Leaves 4 px below the header rule and 4 px above the footer rule.
        return windowBottom - footerHeight - windowTop - headerHeight
                - 8;
    }

    /** Positions the sidebar rows; with {@code reveal} the active row is
     *  brought into view, otherwise the current scroll is kept. */
    private void layoutSidebar(boolean reveal) {
        int count = sidebarButtons.size();
        sidebarFirst = ChromeLayout.sidebarFirstRow(sidebarFirst,
                reveal ? activeIndex : -1, count, sidebarRows);
        for (int i = 0; i < count; i++) {
            FlatButton button = sidebarButtons.get(i);
            // Rows outside the shown range get positions above or below the list and are hidden.
            button.setY(sidebarTop() + (i - sidebarFirst) * sidebarRow);
            button.visible = i >= sidebarFirst && i < sidebarFirst + sidebarRows;
        }
        sidebarScroll.layout(windowLeft + sidebarWidth - 3 - 1,
                sidebarTop(), sidebarRow, count, sidebarRows);
    }

    // Scrollbar along the sidebar's right edge.
    private final RowScroll sidebarScroll = new RowScroll();

    /** Scrolls to an absolute {@code row}; {@code -1} means no scroll
     *  target and returns {@code false}. */
    public boolean scrollSidebar(int row) {
        // The RowScroll calls return -1 when there is nothing to scroll to. Any other row counts
        // as handled, even when it is already the first row.
        if (row == -1) {
            return false;
        }
        if (row != sidebarFirst) {
            sidebarFirst = row;
            layoutSidebar(false);
        }
        return true;
    }

    /** The sidebar tab buttons, top first. */
    public List<FlatButton> sidebarButtons() {
        return List.copyOf(sidebarButtons);
    }

    // Scroll keys for the sidebar, while a tab button is focused or the
    // mouse is over the sidebar.
    private boolean sidebarKey(KeyEvent key) {
        // No key scrolling while every row fits.
        if (!sidebarScrollable()) {
            return false;
        }
        Window window = minecraft.getWindow();
        boolean focused = getFocused() instanceof FlatButton button
                && sidebarButtons.contains(button);
        if (!focused && !overSidebar(minecraft.mouseHandler.getScaledXPos(window),
                minecraft.mouseHandler.getScaledYPos(window))) {
            return false;
        }
        // RowScroll maps the key to a target row, or -1.
        return scrollSidebar(sidebarScroll.key(key.key(), sidebarFirst));
    }

    public RowScroll sidebarScroll() {
        return sidebarScroll;
    }

    public int sidebarFirst() {
        return sidebarFirst;
    }

    /** The sidebar cannot show its entries all at once. */
    private boolean sidebarScrollable() {
        return sidebarButtons.size() > sidebarRows;
    }

    /** Whether the point lies over the sidebar, between header and footer. */
    private boolean overSidebar(double x, double y) {
        return x >= windowLeft && x < windowLeft + sidebarWidth
                && y >= windowTop + headerHeight
                && y < windowBottom - footerHeight;
    }

    /** A broken title renders its id — the screen must still open. */
    private Component safeTitle(ConfigTab tab) {
        // A title that throws is recorded as a tab failure. A null title is not; both show the id.
        try {
            Component title = tab.title();
            if (title != null) {
                return title;
            }
        } catch (RuntimeException exception) {
            recordError(tab, exception);
        }
        return Component.literal(safeId(tab));
    }

    /** Fits the window to the screen and sizes chrome to its labels. */
    private void computeLayout() {
        // The window is capped and centred. On an 854x480 screen it is 720x440 at left 67 and top
        // 20.
        int w = Math.min(width, MAX_WIDTH);
        int h = Math.min(height, MAX_HEIGHT);
        windowLeft = (width - w) / 2;
        windowTop = (height - h) / 2;
        windowRight = windowLeft + w;
        windowBottom = windowTop + h;

        int widestTitle = 0;
        for (ConfigTab tab : tabs) {
            widestTitle = Math.max(widestTitle, font.width(safeTitle(tab)));
        }
        sidebarWidth = ChromeLayout.sidebarWidth(w, widestTitle);
        // Footer buttons: wide enough for either of their captions.
        saveWidth = Math.max(80,
                Math.max(font.width(Component.translatable("propwash.ui.button.save")),
                        font.width(Component.translatable("propwash.ui.button.close")))
                        + 16);
        // At least 64 px, or the wider caption plus 16.
        sideWidth = Math.max(64, Math.max(
                font.width(Component.translatable("propwash.ui.button.defaults")),
                font.width(Component.translatable("propwash.ui.button.discard")))
                + 16);
        // The two gaps of 6 match the margins init uses: save button 6 px from the right edge,
        // side button 6 px left of it.
        footerStacked = ChromeLayout.footerStacked(w, saveWidth, sideWidth,
                6, 6);
        statusLimit = footerStacked
                ? ChromeLayout.stackedStatusLimit(w)
                : ChromeLayout.statusLimit(w, saveWidth, sideWidth,
                        6, 6);
        // Every message the footer can show is measured, so its height does not jump when the
        // status changes.
        int statusLines = 1;
        for (Component candidate : footerCandidates()) {
            statusLines = Math.max(statusLines, font.split(candidate, statusLimit).size());
        }
        footerHeight = footerStacked
                ? ChromeLayout.stackedFooterHeight(
                        statusLines, 14)
                : ChromeLayout.footerHeight(statusLines);

        headerRows = headerRowsNeeded();
        headerHeight = ChromeLayout.headerHeight(headerRows);

        // Sidebar rows shrink to fit the space, then the sidebar scrolls.
        int space = sidebarSpace();
        sidebarRow = ChromeLayout.sidebarRow(space, tabs.size(),
                16, SIDEBAR_MIN_ROW);
        // Never more rows than tabs. When rows are missing the sidebar scrolls.
        sidebarRows = Math.min(tabs.size(),
                ChromeLayout.sidebarVisibleRows(space, sidebarRow));

        // Content starts 8 px right of the sidebar and 6 px below the header. It keeps a 6 px
        // right margin and a 4 px bottom margin, and is at least 40x40.
        int cx = windowLeft + sidebarWidth + 8;
        int cy = windowTop + headerHeight + 6;
        content = new ScreenRectangle(cx, cy,
                Math.max(40, windowRight - 6 - cx),
                Math.max(40, windowBottom - footerHeight - 4 - cy));
    }

    /** Every message the footer can show, so its height fits any of them. */
    private List<Component> footerCandidates() {
        List<Component> out = new ArrayList<>();
        // Covers every fixed key status() can return, plus the defaults flash.
        for (String key : List.of("propwash.ui.footer.confirm_discard",
                "propwash.ui.footer.live_lost",
                "propwash.ui.footer.unsaved_live",
                "propwash.ui.footer.unsaved",
                "propwash.ui.footer.read_only",
                "propwash.ui.footer.mixed",
                "propwash.ui.footer.game",
                "propwash.ui.footer.template",
                "propwash.ui.footer.live",
                "propwash.ui.footer.held",
                "propwash.ui.footer.defaults_done")) {
            out.add(Component.translatable(key));
        }
        // A tab whose keys throw is recorded as failed here, before it was ever drawn.
        for (ConfigTab tab : tabs) {
            try {
                out.add(Component.translatable(tab.readOnlyKey()));
                out.add(Component.translatable(tab.mixedStorageKey()));
            } catch (RuntimeException exception) {
                recordError(tab, exception);
            }
        }
        return out;
    }

    /** Header rows needed at the current width. All badge captions are
     *  measured, so a change of the shown badge does not resize the header. */
    private int headerRowsNeeded() {
        // All three badge captions are measured, so switching between them does not change the row
        // count.
        HeaderTexts texts = headerTexts();
        int badgeWidth = 0;
        for (String key : List.of("propwash.ui.header.live",
                "propwash.ui.header.held", "propwash.ui.header.template")) {
            badgeWidth = Math.max(badgeWidth,
                    font.width(Component.translatable(key)) + 8);
        }
        return ChromeLayout.headerRows(windowRight - windowLeft,
                8 + ThemeDraw.brandWidth(font), font.width(texts.name()),
                ChromeLayout.badgesWidth(badgeWidth, lockBadgeWidth()),
                font.width(texts.radio()), searchWidth());
    }

    /**
     * Zero while no lockout is active, so no room is reserved for it.
     */
    private int lockBadgeWidth() {
        return PilotGuard.lockoutActive()
                ? font.width(Component.translatable("propwash.ui.header.lockout")) + 8
                : 0;
    }

    // Header strings shared by layout and paint, so their split agrees.
    /** The identity and radio line as one render pass builds it. */
    private record HeaderTexts(Component name, String radio, boolean connected) {}

    private HeaderTexts headerTexts() {
        var radio = RadioState.INSTANCE;
        boolean connected = radio.connected();
        String radioName = connected ? radio.deviceName()
                : Component.translatable("propwash.ui.header.no_radio").getString();
        if (connected && radioName.isBlank()) {
            // A connected radio without a name gets a generic label.
            radioName = Component.translatable("propwash.ui.header.radio").getString();
        }
        // Shows the template name only when the tune is not live and no drone is present.
        Component name = !tune.live() && !context.hasDrone()
                ? Component.translatable("propwash.ui.header.template_name")
                : context.name();
        return new HeaderTexts(name, radioName, connected);
    }

    /** The content area right of the sidebar, between header and footer. */
    public ScreenRectangle contentArea() {
        return content;
    }

    /** The floating window's own extent. */
    public ScreenRectangle windowArea() {
        return new ScreenRectangle(windowLeft, windowTop,
                windowRight - windowLeft, windowBottom - windowTop);
    }

    /**
     * The part of {@link #contentArea()} a tab renders into: clipped at the
     * active tab's clip bottom.
     */
    public ScreenRectangle contentView() {
        // The tab's clip bottom is clamped between content top and bottom. A clip above the top
        // yields a zero-height view.
        int clip = Math.min(content.bottom(),
                Math.max(content.top(), tabClipBottom()));
        return new ScreenRectangle(content.left(), content.top(),
                content.width(), clip - content.top());
    }

    // Tab widgets are clipped to the content view; other widgets are not.
    @Override
    public @Nullable ScreenRectangle widgetView(AbstractWidget widget) {
        // null means the widget is not clipped.
        return tabWidgets.contains(widget) ? contentView() : null;
    }

    /** Whether the active tab owns {@code widget}. */
    public boolean ownsTabWidget(AbstractWidget widget) {
        return tabWidgets.contains(widget);
    }

    // Tab switching.
    private void attachActive() {
        for (AbstractWidget widget : tabWidgets) {
            removeWidget(widget);
        }
        tabWidgets.clear();
        // The flag is cleared before the tab attaches. A rebuild() the tab requests from inside
        // attach therefore stays pending and runs on the next tick or frame.
        rebuildRequested = false;
        rememberScroll();
        auto = null;

        ConfigTab tab = activeTab();
        if (tab == null) {
            return;
        }
        try {
            // UiTabs get the full width; other tabs leave room for the
            // scrollbar.
            int width = tab instanceof UiTab ? content.width()
                    : Math.max(40, content.width() - 6);
            tab.attach(this, content.left(), content.top(), width, content.height());
            String id = safeId(tab);
            this.scrolledTab = id;
            if (!tab.scrollsItself()) {
                ContentScroll scroll = new ContentScroll(content,
                        autoOffsets.getOrDefault(id, 0.0));
                this.auto = scroll;
                scroll.adopt(tabWidgets);
                // Takes the largest of the widget bottom, the tab's reported bottom and the bottom
                // remembered from an earlier visit.
                scroll.contentBottom(Math.max(
                        Math.max(scroll.widgetBottom(), tab.reportedBottom()),
                        autoBottoms.getOrDefault(id, 0)));
            }
        } catch (RuntimeException exception) {
            recordError(tab, exception);
        }
    }

    /** Stores the leaving tab's scroll offset and content bottom. */
    private void rememberScroll() {
        ContentScroll scroll = this.auto;
        if (scroll != null && scrolledTab != null) {
            // Stores the bottom in screen space. A view top of 50 and a content height of 300
            // store 346.
            autoOffsets.put(scrolledTab, (double) scroll.offset());
            autoBottoms.put(scrolledTab,
                    scroll.view().top() + scroll.contentHeight() - 4);
        }
    }

    /** The auto tab's content scroll, or {@code null} for self-scrolling
     *  tabs and the no-tabs screen. */
    public @Nullable ContentScroll contentScroll() {
        return auto;
    }

    // Runs a tab call with the content scroll at rest, then re-adopts the
    // tab widgets at the current offset.
    private boolean inContent(Predicate<ConfigTab> call) {
        ContentScroll scroll = this.auto;
        if (scroll == null) {
            return tabCall(call);
        }
        scroll.rest();
        try {
            return tabCall(call);
        } finally {
            // The call may have switched or rebuilt the tab through attachActive. In that case
            // this scroll is stale and must not adopt the new tab's widgets.
            if (this.auto == scroll) {
                scroll.adopt(tabWidgets);
            }
        }
    }

    /** Pixels the auto-scrolled content is shifted by, or 0. */
    @Override
    public int contentShift() {
        ContentScroll scroll = this.auto;
        return scroll == null ? 0 : scroll.offset();
    }

    /**
     * Moves the click into content space by the scroll offset.
     */
    private MouseButtonEvent shifted(MouseButtonEvent event) {
        int shift = contentShift();
        return shift == 0 ? event
                : new MouseButtonEvent(event.x(), event.y() + shift, event.buttonInfo());
    }

    private boolean overContent(double mouseX, double mouseY) {
        return contentView().containsPoint((int) mouseX, (int) mouseY);
    }

    /** Whether content is hidden above the view. */
    private boolean contentAbove() {
        ContentScroll scroll = auto;
        return scroll != null && scroll.scrollable() ? scroll.above()
                : tabCall(ConfigTab::contentAbove);
    }

    private boolean contentBelow() {
        ContentScroll scroll = auto;
        return scroll != null && scroll.scrollable() ? scroll.below()
                : tabCall(ConfigTab::contentBelow);
    }

    /** Tab widgets are only hit inside the content view. */
    @Override
    public Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        boolean inside = overContent(mouseX, mouseY);
        // Tab widgets outside the content view are skipped. Widgets scrolled behind the header or
        // footer cannot take clicks.
        for (GuiEventListener child : children()) {
            if (!child.isMouseOver(mouseX, mouseY)
                    || (!inside && child instanceof AbstractWidget widget
                    && tabWidgets.contains(widget))) {
                continue;
            }
            return Optional.of(child);
        }
        return Optional.empty();
    }

    private void recordError(ConfigTab tab, Throwable exception) {
        String id = safeId(tab);
        if (!tabErrors.containsKey(id)) {
            Constants.LOG.error("Konfigurator-Tab {} ist fehlgeschlagen", id, exception);
            tabReports.put(id, TabErrorReport.of(
                    Services.PLATFORM.getModVersion(),
                    Services.PLATFORM.getPlatformName(),
                    id, exception));
        }
        tabErrors.put(id, TabErrorReport.summary(exception));
    }

    /** Calls into the active tab; faults mark the tab inert. */
    private boolean tabCall(Predicate<ConfigTab> call) {
        ConfigTab tab = activeTab();
        if (tab == null) {
            return false;
        }
        try {
            return call.test(tab);
        } catch (RuntimeException exception) {
            recordError(tab, exception);
            return false;
        }
    }

    /**
     * Widgets added through this method count as the active tab's. They are clipped to
     * contentView, hit only inside it, and removed on the next attachActive.
     */
    @Override
    public <T extends AbstractWidget> T addWidget(T widget) {
        super.addWidget(widget);
        tabWidgets.add(widget);
        return widget;
    }

    // ConfigTabHost.
    /** {@inheritDoc}. */
    @Override
    public Font font() {
        return font;
    }

    /** {@inheritDoc}. */
    @Override
    public Minecraft minecraft() {
        return minecraft;
    }

    /** {@inheritDoc}. */
    @Override
    public Screen screen() {
        return this;
    }

    /** Requests a rebuild of the active tab's widgets on the next tick or frame. */
    @Override
    public void rebuild() {
        // Only a flag: the tab's widgets are not torn down inside the call that asked for the
        // rebuild.
        rebuildRequested = true;
    }

    /**
     * Marks a tab edit the {@link TuneModel} does not track, so the footer
     * offers saving.
     */
    @Override
    public void changed() {
        otherChanges = true;
        confirmDiscard = false;
        updateFooterButtons();
    }

    // Footer actions.
    /** Global primary action: "Save" with edits, otherwise "Close". */
    private Component saveLabel() {
        return Component.translatable(hasUnsavedChanges()
                ? "propwash.ui.button.save" : "propwash.ui.button.close");
    }

    /** Global primary action: save when dirty, otherwise close the screen. */
    private void primaryAction() {
        if (hasUnsavedChanges()) {
            saveAndClose();
        } else {
            discardAndClose();
        }
    }

    private void updateFooterButtons() {
        if (saveButton != null) {
            Component label = saveLabel();
            // Runs every tick; the label is only replaced when it changes.
            if (!label.equals(saveButton.getMessage())) {
                saveButton.setMessage(label);
            }
        }
        if (defaultsButton != null) {
            // Read-only tabs hide Defaults. A failing tab leaves it visible but inactive.
            defaultsButton.visible = !confirmDiscard && !tabCall(ConfigTab::readOnly);
            defaultsButton.active = tabCall(ConfigTab::hasDefaults);
        }
        if (discardButton != null) {
            discardButton.visible = confirmDiscard;
        }
    }

    private void resetActiveTab() {
        ConfigTab tab = activeTab();
        if (tab == null || !tabCall(ConfigTab::hasDefaults)) {
            return;
        }
        // Default tab reset through the shared boolean-returning call path.
        if (tabCall(resettable -> {
            resettable.resetDefaults();
            return true;
        })) {
            // UiTab resets are not counted as unsaved changes here.
            if (!(tab instanceof UiTab)) {
                otherChanges = true;
            }
            flash(Component.translatable("propwash.ui.footer.defaults_done"),
                    -5197648);
        }
    }

    /** Commits all edits, saves persisted state, and closes. */
    public void saveAndClose() {
        // A value typed but never confirmed must not vanish with the screen.
        if (getFocused() instanceof NumberInput input) {
            input.commitPending();
        }

        // All tabs save; only a failed tune save keeps the screen open.
        boolean tuneSaved = tune.save();
        for (ConfigTab tab : tabs) {
            try {
                tab.save();
            } catch (RuntimeException exception) {
                recordError(tab, exception);
            }
        }
        if (!tuneSaved) {
            flash(Component.translatable("propwash.ui.footer.save_failed"),
                    -891298);
            return;
        }
        otherChanges = false;
        rememberTab();
        closeScreen();
    }

    /** Reverts all edits and closes. */
    public void discardAndClose() {
        tune.discard();
        for (ConfigTab tab : tabs) {
            try {
                tab.discard();
            } catch (RuntimeException exception) {
                recordError(tab, exception);
            }
        }
        otherChanges = false;
        rememberTab();
        closeScreen();
    }

    private void rememberTab() {
        ConfigTab tab = activeTab();
        if (tab != null) {
            UiConfig.get().lastTab = tab.id();
            UiConfig.CONFIG.save();
        }
    }

    private void closeScreen() {
        // Set before the parent screen is shown. A click that closed the screen then leaves focus
        // and the discard confirmation alone.
        closing = true;
        minecraft.gui.setScreen(parent);
    }

    /** {@inheritDoc}. Escape goes through {@link #handleEscape()}. */
    @Override
    public void onClose() {
        // Every close request goes through the Escape chain, including the discard confirmation.
        handleEscape();
    }

    /**
     * Reveals a search hit: switches to its tab when needed, scrolls the
     * matched widget into view and focuses it. Tab hits, and hits whose
     * widget cannot be found, mark the sidebar button instead.
     */
    public void revealSearchHit(SettingsSearch.Hit hit) {
        var entry = hit.entry();
        // Hits for tabs not in this session are ignored.
        int index = exactIndex(entry.tabId());
        if (index < 0) {
            return;
        }
        if (index != activeIndex) {
            // Attaches the tab.
            selectTab(index);
        } else if (rebuildRequested) {
            // A pending rebuild must happen before the widget is looked up.
            attachActive();
        }
        highlight = null;
        highlightTab = null;
        highlightTicks = HIGHLIGHT_TICKS;
        if (entry.kind() == SettingsSearch.Kind.TAB) {
            // The sidebar button is the target this time, not a marker.
            highlightTab = index < sidebarButtons.size()
                    ? sidebarButtons.get(index) : null;
            setFocused(highlightTab);
            return;
        }
        SettingsIndex searchIndex = search != null ? search.index() : null;
        SettingsIndex.Target target = searchIndex != null
                ? searchIndex.target(entry) : null;
        AbstractWidget widget = target != null
                ? SettingsIndex.locate(target, tabWidgets) : null;
        if (widget == null) {
            // Never a dead flash: the tab button is the marker instead.
            highlightTab = index < sidebarButtons.size()
                    ? sidebarButtons.get(index) : null;
            setFocused(null);
            return;
        }
        revealWidget(widget);
        highlight = widget;
        // Only an active, visible widget takes focus. The outline is shown either way.
        setFocused(widget.active && widget.visible ? widget : null);
    }

    /** Brings {@code widget} into the content view. */
    private void revealWidget(AbstractWidget widget) {
        ContentScroll scroll = this.auto;
        if (scroll != null) {
            scroll.reveal(widget);
        } else {
            tabCall(tab -> tab.reveal(widget));
        }
    }

    /** Keeps a focused tab widget visible. */
    private void revealFocus() {
        if (getFocused() instanceof AbstractWidget widget
                && tabWidgets.contains(widget)) {
            revealWidget(widget);
        }
    }

    private static final int EDGE_FADE = 8;
    private static final int EDGE_SOLID = 4;

    /** Page Up/Down and Home/End scroll the content; Home/End are left to
     *  a focused text field. */
    private boolean scrollKey(KeyEvent event) {
        int key = event.key();
        // Page Up, Page Down
        boolean page = key == 75 || key == 78;
        // Home, End
        boolean edge = key == 74 || key == 77;
        if (!page && !edge) {
            return false;
        }
        // Home and End stay with a focused text field for cursor movement.
        if (edge && getFocused() instanceof EditBox) {
            return false;
        }
        boolean down = key == 78 || key == 77;
        ContentScroll scroll = this.auto;
        if (scroll != null && scroll.scrollable()) {
            return page ? scroll.page(down ? 1 : -1) : scroll.edge(down);
        }
        // Self-scrolling tabs get the keys as wheel notches at the content centre.
        double notches = page ? Math.max(1.0, (content.height() - 20) / 18.0) : KEY_EDGE_NOTCHES;
        double x = content.left() + content.width() / 2.0;
        double y = content.top() + content.height() / 2.0;
        return tabCall(tab -> tab.mouseScrolled(x, y, 0.0, down ? -notches : notches));
    }

    private static final int HIGHLIGHT_COLOR = 0xFFFFBB00;

    /** The outline's strength at {@code partialTick}: full at once on a
     *  fresh flash, fading over its last 15 ticks. */
    private int highlightAlpha(float partialTick) {
        // t counts down from 50. A fresh flash has t of 50, giving fade 1 and pulse 1, so alpha is
        // 255. At t of 7.5 the fade is 0.5.
        float t = highlightTicks - partialTick;
        // Pulses while fading out.
        float fade = Math.min(1f, t / 15f);
        float pulse = 0.65f + 0.35f * (float) Math.cos(
                (HIGHLIGHT_TICKS - t) * 0.35f);
        return Math.max(0, Math.min(255, Math.round(255 * fade * pulse)));
    }

    /** Outlines the widget a search hit found. */
    private void extractWidgetHighlight(GuiGraphicsExtractor graphics, float partialTick) {
        AbstractWidget widget = highlight;
        // No outline once the widget is hidden or no longer belongs to the active tab.
        if (widget == null || highlightTicks <= 0
                || !widget.visible || !tabWidgets.contains(widget)) {
            return;
        }
        int alpha = highlightAlpha(partialTick);
        int x0 = widget.getX() - 2;
        int y0 = widget.getY() - 2;
        int x1 = widget.getX() + widget.getWidth() + 2;
        int y1 = widget.getY() + widget.getHeight() + 2;
        graphics.fill(x0, y0, x1, y1,
                Palette.withAlpha(HIGHLIGHT_COLOR, alpha / 6));
        ThemeDraw.boxOutline(graphics, x0, y0, x1, y1,
                Palette.withAlpha(HIGHLIGHT_COLOR, alpha));
    }

    /** The tab-hit marker: an outline around the sidebar button. */
    private void extractTabHighlight(GuiGraphicsExtractor graphics, float partialTick) {
        FlatButton tab = highlightTab;
        if (tab == null || highlightTicks <= 0) {
            return;
        }
        int alpha = highlightAlpha(partialTick);
        ThemeDraw.boxOutline(graphics, tab.getX(), tab.getY(),
                tab.getX() + tab.getWidth(), tab.getY() + tab.getHeight(),
                Palette.withAlpha(HIGHLIGHT_COLOR, alpha));
    }

    // Escape: dropdown → value edit → tab action → discard confirmation →
    // close.
    private void handleEscape() {
        if (search != null && search.escape()) {
            return; // the dropdown closed; the screen stays
        }
        GuiEventListener focused = getFocused();
        if (focused instanceof NumberInput input && input.isEditing()) {
            input.cancelEdit();
            return;
        }
        if (tabCall(ConfigTab::cancelAction)) {
            return;
        }
        if (!confirmDiscard && hasUnsavedChanges()) {
            confirmDiscard = true;
            updateFooterButtons();
            return;
        }
        discardAndClose();
    }

    @Override
    public void removed() {
        // Only clears the static if it still points here. Another configurator may already have
        // run init and set itself.
        if (active == this) {
            active = null;
        }
    }

    @Override
    public void tick() {
        // A pending rebuild runs before tab.tick, so the tab ticks over its fresh widgets.
        if (rebuildRequested) {
            attachActive();
        }
        context = DroneContext.resolve(minecraft);
        tune.tick();

        // Rebuild when the header needs a different number of rows.
        if (headerRowsNeeded() != headerRows) {
            rebuildWidgets();
        }

        // Lockout enforced while the screen is open: say so once.
        if (PilotGuard.enforceLockout() && !lockoutFlashShown) {
            lockoutFlashShown = true;
            flash(Component.translatable("propwash.ui.guard.lockout"), -891298);
        }

        inContent(tab -> {
            tab.tick();
            return true;
        });

        // The flash is cleared on the tick its counter reaches zero.
        if (flashTicks > 0 && --flashTicks == 0) {
            flash = null;
        }
        if (highlightTicks > 0 && --highlightTicks == 0) {
            highlight = null;
            highlightTab = null;
        }
        // Runs every tick, so the Save/Close label follows dirty state from any source.
        updateFooterButtons();
    }

    // Input.
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Tabs capturing input (e.g. key pickers) get keys first.
        if (tabCall(ConfigTab::capturesInput) && tabCall(tab -> tab.keyPressed(event))) {
            return true;
        }
        // The search shortcut focuses the search field.
        if (search != null && SearchBar.isShortcut(event)) {
            search.focus();
            return true;
        }
        // The search handles its own keys; Escape goes to handleEscape.
        if (search != null && !event.isEscape() && search.keyPressed(event)) {
            return true;
        }
        if (event.isEscape()) {
            handleEscape();
            return true;
        }
        // Ctrl+S
        if (event.hasControlDown() && event.key() == 22) {
            saveAndClose();
            return true;
        }
        // The sidebar scrolls by key unless the search field has focus.
        if ((search == null || !search.focused()) && sidebarKey(event)) {
            return true;
        }
        // Taken before super.keyPressed, which may move focus. Both tab passes below depend on the
        // focus as it was when the key arrived.
        boolean widgetFocused = getFocused() != null;
        if (!widgetFocused && inContent(tab -> tab.keyPressed(event))) {
            return true;
        }
        if (super.keyPressed(event)) {
            revealFocus(); // focus may have moved out of view
            return true;
        }
        // A focused widget declined the key: the tab may still handle it.
        boolean searching = search != null && search.focused();
        if (widgetFocused && !searching && inContent(tab -> tab.keyPressed(event))) {
            return true;
        }
        // Otherwise page and edge keys scroll the content.
        return !searching && scrollKey(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click on the error panel copies the tab's report.
        if (copyErrorReport(event.x(), event.y())) {
            return true;
        }
        // Tabs capturing input get the click first.
        MouseButtonEvent inTab = shifted(event);
        if (tabCall(ConfigTab::capturesInput)
                && inContent(tab -> tab.mouseClicked(inTab, doubleClick))) {
            return true;
        }
        // The results take the click, not whatever paints beneath.
        if (search != null && search.mouseClicked(event.x(), event.y())) {
            return true;
        }
        // Then the sidebar scrollbar.
        if (scrollSidebar(sidebarScroll.grab(event.x(), event.y()))) {
            return true;
        }
        // Then the content scrollbar.
        ContentScroll scroll = auto;
        if (scroll != null && scroll.mouseClicked(event.x(), event.y())) {
            return true;
        }
        // The child under the pointer, found before super.mouseClicked
        // may move focus.
        GuiEventListener target = getChildAt(event.x(), event.y()).orElse(null);
        boolean handled = super.mouseClicked(event, doubleClick);
        if (!handled) {
            // A click on nothing clears the focus; inside the content the
            // tab may still take it.
            setFocused(null);
            handled = overContent(event.x(), event.y())
                    && inContent(tab -> tab.mouseClicked(inTab, doubleClick));
        } else if (!closing) {
            // Focus survives only if super.mouseClicked focused the child that was under the
            // pointer, and that child is still a child. Any other focus left over by the click is
            // dropped.
            GuiEventListener focused = getFocused();
            if (focused != null && (focused != target
                    || !children().contains(focused))) {
                setFocused(null);
            }
        }
        // Any other click abandons a pending discard confirmation.
        if (!closing && confirmDiscard) {
            confirmDiscard = false;
            updateFooterButtons();
        }
        return handled;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases always reach both scrollbars, so a drag ends even off the bar.
        ContentScroll scroll = this.auto;
        if (scroll != null) {
            scroll.mouseReleased();
        }
        this.sidebarScroll.release();
        // The active tab gets the release even outside the content area.
        MouseButtonEvent inTab = shifted(event);
        boolean tab = inContent(drag -> drag.mouseReleased(inTab));
        // super always gets the release; the tab's result is combined with it.
        return super.mouseReleased(event) || tab;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // The scrollbars own their drags.
        if (scrollSidebar(this.sidebarScroll.drag(event.y()))) {
            return true;
        }
        ContentScroll scroll = this.auto;
        if (scroll != null && scroll.mouseDragged(event.y())) {
            return true;
        }
        MouseButtonEvent inTab = shifted(event);
        if (inContent(tab -> tab.mouseDragged(inTab, dragX, dragY))) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (search != null) {
            search.mouseMoved(mouseX, mouseY);
        }
        super.mouseMoved(mouseX, mouseY);
    }

    /** Files dropped onto the game window go to the active tab — see
     *  {@link ConfigTab#filesDropped}. */
    public void onFilesDrop(List<Path> paths) {
        if (!paths.isEmpty()) {
            tabCall(tab -> tab.filesDropped(paths));
        }
    }

    /** The wheel goes to the search dropdown, the sidebar, a panel or the
     *  focused widget under the pointer, the active tab, and finally the
     *  content scroll. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The dropdown floats over the content and moves its selection.
        if (search != null && search.overDropdown(mouseX, mouseY)) {
            // One step per wheel event, whatever its size. Downward moves the selection down.
            search.select(search.selected() + (scrollY < 0 ? 1 : -1));
            return true;
        }
        // A wheel over the sidebar scrolls the tab list.
        if (sidebarScrollable() && overSidebar(mouseX, mouseY)) {
            // One row per wheel event. layoutSidebar passes the new first row through
            // ChromeLayout.sidebarFirstRow.
            sidebarFirst += scrollY < 0 ? 1 : -1;
            layoutSidebar(false);
            return true;
        }
        GuiEventListener focused = getFocused();
        boolean inside = overContent(mouseX, mouseY);
        // Only panels and the focused widget are offered the wheel here. Other widgets under the
        // pointer are passed over.
        for (GuiEventListener child : children()) {
            boolean wheelTarget = child instanceof PanelWidget || child == focused;
            // Tab widgets answer the pointer inside the content view only.
            boolean reachable = inside || !(child instanceof AbstractWidget widget)
                    || !tabWidgets.contains(widget);
            if (wheelTarget && reachable && child.isMouseOver(mouseX, mouseY)
                    && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        // The tab answers in content coordinates.
        int shift = contentShift();
        if (inContent(tab -> tab.mouseScrolled(mouseX, mouseY + shift, scrollX, scrollY))) {
            return true;
        }
        ContentScroll scroll = this.auto;
        // The content scroll comes last, and only with the pointer inside the view.
        return scroll != null && inside && scroll.wheel(scrollY);
    }

    // Frame.
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeDraw.backdrop(graphics, width, height);
        // Subtitles stay visible over the backdrop.
        minecraft.gui.hud.extractDeferredSubtitles();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A pending rebuild runs before drawing, so detached widgets are never drawn.
        if (rebuildRequested) {
            attachActive();
        }
        ThemeStats.frame(this);
        ThemeDraw.window(graphics, windowLeft, windowTop, windowRight, windowBottom);
        ThemeDraw.sidebar(graphics, windowLeft, windowTop + headerHeight,
                windowLeft + sidebarWidth, windowBottom - footerHeight);
        extractHeader(graphics);
        extractFooter(graphics);
        // Over the search dropdown, the widgets and the tab get no mouse position.
        boolean overSearch = search != null && search.overDropdown(mouseX, mouseY);
        // Under the search dropdown, widgets and the tab get -1 so nothing beneath shows hover.
        super.extractRenderState(graphics,
                overSearch ? -1 : mouseX, overSearch ? -1 : mouseY, partialTick);
        extractTabHighlight(graphics, partialTick);
        extractContent(graphics, overSearch ? -1 : mouseX, overSearch ? -1 : mouseY, partialTick);
        extractStatus(graphics);
        this.sidebarScroll.extract(graphics, sidebarFirst);
        ThemeDraw.windowBorder(graphics, windowLeft, windowTop, windowRight, windowBottom);
        // The dropdown is drawn last, over everything, and gets the real mouse position.
        if (search != null) {
            search.extractIcon(graphics);
            search.extractDropdown(graphics, font, mouseX, mouseY);
        }
    }

    private void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ConfigTab tab = activeTab();
        if (tab == null) {
            ThemeText.text(g, font, Component.translatable("propwash.ui.no_tabs"),
                    content.left(), content.top(), -5197648);
            return;
        }
        String id = safeId(tab);
        String error = tabErrors.get(id);
        int clip = Math.min(content.bottom(), Math.max(content.top(), tabClipBottom()));
        g.enableScissor(content.left(), content.top(), content.right(), clip);
        try {
            // A tab in error draws nothing, not even its widgets; only the panel below.
            if (error == null) {
                extractTab(g, tab, mouseX, mouseY, partialTick);
                for (var widget : tabWidgets) {
                    widget.extractRenderState(g, mouseX, mouseY, partialTick);
                }
                // Over the widgets, so no row panel hides the outline.
                extractWidgetHighlight(g, partialTick);
                // Over the widgets, so they fade out at the edges.
                extractEdgeFades(g);
                ContentScroll scroll = this.auto;
                if (scroll != null) {
                    scroll.extractScrollbar(g);
                }
                extractedFrames.merge(id, 1, Integer::sum);
            }
        } catch (RuntimeException exception) {
            recordError(tab, exception);
        } finally {
            // The scissor is released even when the tab throws.
            g.disableScissor();
        }
        // Read again, so a failure during this frame shows its panel in the same frame.
        String after = tabErrors.get(id);
        if (after != null) {
            // Error panel: the failure summary and a click-to-copy hint.
            int x = content.left();
            int y = content.top();
            // 6 px padding on either side.
            int textWidth = content.width() - 12;
            ThemeDraw.framedBox(g, x, y, content.right(), y + ERROR_PANEL_HEIGHT,
                    -12969448, -891298);
            ThemeText.fitted(g, font, Component.translatable("propwash.ui.tab_error"),
                    x + 6, y + 6, textWidth, -891298);
            String shownError = ThemeText.fit(font, after, textWidth);
            ThemeText.text(g, font, shownError, x + 6, y + 20, -5197648);
            ThemeText.fitted(g, font, Component.translatable("propwash.ui.tab_error.copy"),
                    x + 6, y + 36, textWidth, -6908266);
            // The full text appears as a tooltip only when the panel had to shorten it.
            if (!shownError.equals(after) && overErrorPanel(mouseX, mouseY)) {
                ThemeText.tooltipWrapped(g, font, Component.literal(after),
                        ERROR_TOOLTIP_WIDTH, mouseX, mouseY);
            }
        }
    }

    /** Extracts the active tab. An auto-scrolled tab is translated by the
     *  scroll offset and gets content-space mouse coordinates, or -1 when
     *  the pointer is outside a scrollable view. */
    private void extractTab(GuiGraphicsExtractor graphics, ConfigTab tab,
            int mouseX, int mouseY, float partialTick) {
        ContentScroll scroll = this.auto;
        tab.frame(true);
        if (scroll == null) {
            try {
                tab.extract(graphics, mouseX, mouseY, partialTick);
            } finally {
                tab.frame(false);
            }
            return;
        }
        int shift = scroll.offset();
        // A view that cannot scroll treats every pointer as inside.
        boolean inside = !scroll.scrollable() || overContent(mouseX, mouseY);
        // The widgets are put at rest and the pose is shifted instead. The tab draws in content
        // coordinates, and the widgets are re-adopted at the offset afterwards.
        scroll.rest();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0, -shift);
        try {
            // The mouse y is moved into content space by the offset. With an offset of 30, a
            // pointer at y 100 becomes 130. A pointer outside a scrollable view gets -1 so nothing
            // hovers.
            tab.extract(graphics, inside ? mouseX : -1, inside ? mouseY + shift : -1, partialTick);
        } finally {
            graphics.pose().popMatrix();
            tab.frame(false);
            // Re-adopt the widgets at the offset and update the content height.
            if (this.auto == scroll) {
                scroll.adopt(tabWidgets);
                scroll.contentBottom(Math.max(scroll.widgetBottom(), tab.reportedBottom()));
            }
        }
    }

    private boolean overErrorPanel(double mouseX, double mouseY) {
        return mouseX >= content.left() && mouseX < content.right()
                && mouseY >= content.top() && mouseY < content.top() + ERROR_PANEL_HEIGHT;
    }

    /** The error panel copies the tab report when clicked. */
    private boolean copyErrorReport(double mouseX, double mouseY) {
        ConfigTab tab = activeTab();
        if (tab == null || !overErrorPanel(mouseX, mouseY)) {
            return false;
        }
        String id = safeId(tab);
        String error = tabErrors.get(id);
        if (error == null) {
            return false;
        }
        // Copies the full report when there is one, otherwise the summary.
        minecraft.keyboardHandler.setClipboard(tabReports.getOrDefault(id, error));
        flash(Component.translatable("propwash.ui.tab_error.copied"), -5197648);
        return true;
    }

    /** The bottom edge the active tab clips its content at. */
    private int tabClipBottom() {
        ConfigTab tab = activeTab();
        if (tab == null) {
            return content.bottom();
        }
        try {
            return tab.clipBottom();
        } catch (RuntimeException exception) {
            recordError(tab, exception);
            return content.bottom();
        }
    }

    /** Marks content hidden above or below the view, left of the scrollbar. */
    private void extractEdgeFades(GuiGraphicsExtractor g) {
        int x0 = content.left();
        int x1 = content.right() - 3;
        // The same colour at zero alpha, so the gradient fades in one hue.
        int clear = Palette.withAlpha(-15066598, 0);
        int top = content.top();
        int bottom = content.bottom();
        // Snapped rows: solid divider lines instead of fades.
        if (tabCall(ConfigTab::rowSnapped)) {
            x1 -= 3;
            if (contentAbove()) {
                g.fill(x0, top, x1, top + 1, -13092808);
            }
            if (contentBelow()) {
                int clip = Math.min(bottom, tabClipBottom());
                // The divider and hint lie at or below the clip. The scissor is lifted to draw
                // them and then restored to the same rectangle extractContent set.
                g.disableScissor();
                g.fill(x0, clip, x1, clip + 1, -13092808);
                // Enough room below the clip: show the more-below hint.
                if (bottom - clip >= 12) {
                    ThemeDraw.moreBelow(g, font,
                            x0 + 2, clip + 2,
                            x1 - x0 - 4);
                }
                g.enableScissor(content.left(), content.top(), content.right(), clip);
            }
            return;
        }
        // A solid strip at the edge, then a fade towards the content.
        if (contentAbove()) {
            // 4 px solid plus 8 px of fade: 12 px at each edge.
            g.fill(x0, top, x1, top + EDGE_SOLID, -15066598);
            g.fillGradient(x0, top + EDGE_SOLID, x1, top + EDGE_SOLID + EDGE_FADE,
                    -15066598, clear);
        }
        if (contentBelow()) {
            g.fillGradient(x0, bottom - EDGE_SOLID - EDGE_FADE, x1, bottom - EDGE_SOLID,
                    clear, -15066598);
            g.fill(x0, bottom - EDGE_SOLID, x1, bottom, -15066598);
        }
    }

    /**
     * Tab failures are isolated: identity methods may themselves throw.
     */
    private String safeId(ConfigTab tab) {
        try {
            String id = tab.id();
            // A null or throwing id falls back to the class name.
            return id != null ? id : tab.getClass().getName();
        } catch (RuntimeException exception) {
            return tab.getClass().getName();
        }
    }

    private String tabKey(Function<ConfigTab, String> key, String fallback) {
        ConfigTab tab = activeTab();
        if (tab == null) {
            return fallback;
        }
        try {
            String value = key.apply(tab);
            // A blank or null key uses the fallback.
            return value != null && !value.isBlank() ? value : fallback;
        } catch (RuntimeException exception) {
            recordError(tab, exception);
            return fallback;
        }
    }

    private void extractHeader(GuiGraphicsExtractor g) {
        int x0 = windowLeft;
        int y0 = windowTop;
        int x1 = windowRight;
        // One row: everything on the brand line. Two rows: name and badges move below the brand.
        // Three rows: the radio gets its own row.
        boolean twoRows = headerRows > 1;
        boolean radioRow = headerRows > 2;
        ThemeDraw.headerBar(g, x0, y0, x1, headerHeight);

        int brandY = Metrics.textY(y0, 23);
        int brandRight = ThemeDraw.brand(g, font, x0 + 8, brandY);
        // Badges span two pixels above and below the text line.
        int rowTop = twoRows ? y0 + 24 - 4 : y0;
        int rowHeight = twoRows ? 17 : 23;
        int textY = Metrics.textY(rowTop, rowHeight);
        int badgeTop = textY - 2;
        int badgeBottom = textY + 8 + 2;
        int left = twoRows ? x0 + 8 : brandRight + 10;
        if (!twoRows) {
            ThemeDraw.verticalSeparator(g, left - 5,
                    y0 + 5, y0 + 24 - 6);
        }

        // Drone name and badge first, radio status right-aligned.
        var texts = headerTexts();
        boolean connected = texts.connected();
        boolean flying = tune.live() && context.piloting();
        Component badge = Component.translatable(flying ? "propwash.ui.header.live"
                : tune.live() ? "propwash.ui.header.held" : "propwash.ui.header.template");
        int badgeWidth = font.width(badge) + 8;
        int lockWidth = lockBadgeWidth();
        int radioMax = radioRow ? ChromeLayout.radioRowRoom(x1 - x0)
                : ChromeLayout.radioRoom(x1 - x0, 8 + ThemeDraw.brandWidth(font),
                        font.width(texts.name()), ChromeLayout.badgesWidth(badgeWidth, lockWidth),
                        searchWidth(), twoRows);
        Component radioText = Component.literal(texts.radio());
        // On one row the radio text ends 18 px left of the search field.
        int radioRight = !twoRows && search != null
                ? search.field().getX() - 18
                : x1 - 8;
        int radioX = radioRight - ThemeText.fittedWidth(font, radioText, radioMax);
        int radioY = radioRow ? textY + 14 : textY;
        ThemeText.fitted(g, font, radioText, radioX, radioY, radioMax,
                connected ? -1513240 : -6908266);
        ThemeDraw.dot(g, radioX - 6, radioY + 4,
                connected ? -10762149 : -891298);
        int right = radioRow ? x1 - 8 : radioX - 14;
        if (lockWidth > 0) {
            // The lockout badge never starts left of the drone badge's end plus 6 px.
            int lockLeft = Math.max(left + badgeWidth + 6, right - lockWidth);
            ThemeDraw.badge(g, font, Component.translatable("propwash.ui.header.lockout"),
                    lockLeft, badgeTop, badgeBottom, -12969448,
                    -891298);
            right = lockLeft - 6;
        }

        boolean lost = tune.live() && tune.liveLost();
        int badgeColor = lost ? -891298
                : flying ? -10762149
                : tune.live() ? -9743856
                : -13290187;
        int badgeText = !lost && !flying
                ? tune.live() ? -1513240 : -5197648
                : -15329770;
        int nameWidth = right - left - badgeWidth - 6;
        String name = ThemeText.fit(font, texts.name(), Math.max(0, nameWidth));
        ThemeText.text(g, font, name, left, textY, -1513240);
        int badgeX = left + font.width(name) + 6;
        // The drone badge is left out when it does not fit.
        if (badgeX + badgeWidth <= right) {
            ThemeDraw.badge(g, font, badge, badgeX, badgeTop, badgeBottom, badgeColor, badgeText);
        }
    }

    private void extractFooter(GuiGraphicsExtractor g) {
        ThemeDraw.footerBar(g, windowLeft, windowBottom - footerHeight,
                windowRight, windowBottom);
    }

    /** The footer's one message with its own color. */
    private record Status(Component text, int color) {}

    private Status status() {
        // Order of precedence: discard confirmation, flash, lost live link, unsaved edits, then
        // the tab's storage state.
        if (confirmDiscard) {
            return new Status(Component.translatable("propwash.ui.footer.confirm_discard"),
                    -1007568);
        }
        if (flash != null) {
            return new Status(flash, flashColor);
        }
        if (tune.live() && tune.liveLost()) {
            return new Status(Component.translatable("propwash.ui.footer.live_lost"),
                    -891298);
        }
        if (hasUnsavedChanges()) {
            return new Status(Component.translatable(tune.live() && tune.dirty()
                    ? "propwash.ui.footer.unsaved_live" : "propwash.ui.footer.unsaved"),
                    -17664);
        }
        if (tabCall(ConfigTab::readOnly)) {
            return new Status(Component.translatable(
                    tabKey(ConfigTab::readOnlyKey, "propwash.ui.footer.read_only")),
                    -6908266);
        }
        if (tabCall(tab -> tab.storage() == ConfigTab.Storage.MIXED)) {
            return new Status(Component.translatable(
                    tabKey(ConfigTab::mixedStorageKey, "propwash.ui.footer.mixed")),
                    -6908266);
        }
        if (!tabCall(tab -> tab.storage() == ConfigTab.Storage.DRONE)) {
            return new Status(Component.translatable("propwash.ui.footer.game"),
                    -6908266);
        }
        return new Status(Component.translatable(
                !tune.live() ? "propwash.ui.footer.template"
                        : context.piloting() ? "propwash.ui.footer.live"
                        : "propwash.ui.footer.held"),
                -6908266);
    }

    /** The footer's message exactly as the screen is allowed to show it. */
    public List<String> statusLines() {
        List<String> out = new ArrayList<>();
        for (var line : font.split(status().text(), currentStatusLimit())) {
            StringBuilder text = new StringBuilder();
            line.accept((index, style, codepoint) -> {
                text.appendCodePoint(codepoint);
                return true;
            });
            out.add(text.toString());
        }
        return out;
    }

    private int currentStatusLimit() {
        // Without a side button in an unstacked footer, the status may use
        // its space too.
        boolean sideShown = (defaultsButton != null && defaultsButton.visible)
                || (discardButton != null && discardButton.visible);
        // With no side button in an unstacked footer, the status also takes the button's width and
        // its gap. A limit of 200 with a 64 px button gives 270.
        return footerStacked || sideShown ? statusLimit : statusLimit + sideWidth + 6;
    }

    private void extractStatus(GuiGraphicsExtractor g) {
        Status status = status();
        int x0 = windowLeft;
        int y0 = windowBottom - footerHeight;
        int limit = currentStatusLimit();
        var lines = ThemeText.balanced(font, status.text(), limit);
        int top = footerStacked
                ? ChromeLayout.stackedStatusTop(y0, footerHeight, 14, lines.size())
                : ChromeLayout.statusTop(y0, footerHeight, lines.size());
        // Text reaching above the footer gets a backing bar.
        if (top < y0 + 3) {
            ThemeDraw.footerBar(g, x0, top - 3, x0 + limit + 16,
                    y0 + 1);
        }
        for (int i = 0; i < lines.size(); i++) {
            ThemeText.text(g, font, lines.get(i), x0 + 8, top + i * 10, status.color());
        }
    }
}
