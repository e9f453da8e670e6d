package de.synetra.propwash.blackbox.client;

import com.mojang.blaze3d.Blaze3D;

import de.synetra.propwash.blackbox.BlackboxConfig;
import de.synetra.propwash.blackbox.BlackboxLibrary;
import de.synetra.propwash.blackbox.BlackboxRate;
import de.synetra.propwash.blackbox.BlackboxRecorder;
import de.synetra.propwash.blackbox.BlackboxWriter;
import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.FunctionKeys;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.FilterSettings;
import de.synetra.propwash.ui.TextFit;
import de.synetra.propwash.ui.client.tab.UiTab;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.ScrollPanel;
import de.synetra.propwash.video.record.ClipInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Blackbox settings tab. Two groups:
 * <ul>
 *   <li><b>Recording</b>: the on switch, the log rate, and the storage budget.</li>
 *   <li><b>Logs and status</b>: the saved logs, the live recorder state, the total footprint,
 *       what the last flight saved, the hints and access to the log folder.</li>
 * </ul>
 *
 * <p>The log list is re-read once a second; the tab rebuilds when the list's layout changes.
 * Reset returns the settings to their defaults but never touches recorded logs.</p>
 */
public final class BlackboxTab extends UiTab {

    /** Tab id. */
    public static final String ID = "blackbox";
    /** Translation prefix. */
    static final String KEY = "propwash.blackbox.tab.";
    /** Most log rows listed in full before the "+N more" line. */
    static final int LIST_ROWS = 8;
    /** Floor when the window is very low; the panel scrolls from here. */
    static final int LIST_LINES_MIN = 4;
    /** How often the tab looks at the filesystem again: once a second, in game ticks. */
    static final int REFRESH_TICKS = 20;
    /** Dates in the list show day and minute. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM. HH:mm", Locale.ROOT);

    private BlackboxConfig working;
    private boolean edited;

    /** Card width under the margins (set in {@link #build()}). */
    private int column;
    // card positions in panel space (before the scroll); status bottoms out the content
    private int introTop;
    private int logsTop;
    private int listTop;
    private int listRows;        // rows the widget occupies, including the "+N more" overflow line
    private int listLines = LIST_ROWS + 1;
    private boolean stacked;
    private int statusTop;
    private int contentHeight;

    private int refreshTicks;
    private List<BlackboxLibrary.LogFile> logs = List.of();

    /**
     * A copy, so edits reach the stored config only through save.
     */
    public BlackboxTab() { this.working = BlackboxClient.CONFIG.get().copy(); }

    @Override public String id() { return ID; }
    @Override public Component title() { return Component.translatable(KEY + "title"); }
    @Override public int order() { return 320; }
    @Override public boolean hasDefaults() { return true; }

    @Override
    protected void build() {
        // Logs are read before the layout because the row count and stacking depend on them.
        logs = library().list();
        ScrollPanel panel = beginScroll();
        int w = panel.innerWidth();
        column = Math.min(w, 560);

        int left = x;
        int field = Math.min(w, 280);
        // At least 64 and at least the widest label plus 6, but never more than half the field.
        // Example: field 280, widest label 90 gives 96.
        int labelWidth = Math.min(field / 2,
                Math.max(64, widestLabel() + 6));
        int cy = 14;

        introTop = cy;
        cy += ThemeText.wrappedHeight(font(), Component.translatable(KEY + "intro"), column) + 6;

        ChoiceButton<Boolean> enabled = add(ChoiceButton.toggle(left, top() + cy, field, 14,
                Component.translatable(KEY + "enabled"), labelWidth,
                () -> working.enabled, v -> { working.enabled = v; markEdited(); },
                ThemedWidgets::onOff, () -> false));
        enabled.setTooltip(Tooltip.create(Component.translatable(KEY + "enabled.tip")));
        cy += 16;

        ChoiceButton<BlackboxRate> rate = add(new ChoiceButton<>(left, top() + cy, field, 14,
                Component.translatable(KEY + "rate"), labelWidth, List.of(BlackboxRate.values()),
                () -> working.rate, v -> { working.rate = v; markEdited(); },
                v -> rateLabel(v, pidLoopHz()), () -> BlackboxRate.FULL));
        rate.setTooltip(Tooltip.create(Component.translatable(KEY + "rate.tip")));
        cy += 16;

        ChoiceButton<Integer> storage = add(new ChoiceButton<>(left, top() + cy, field, 14,
                Component.translatable(KEY + "storage"), labelWidth,
                BlackboxConfig.STORAGE_MEGABYTES,
                () -> working.storageMegabytes, v -> { working.storageMegabytes = v; markEdited(); },
                v -> Component.translatable(KEY + "storage.value", megabytes(v)), () -> 512));
        storage.setTooltip(Tooltip.create(Component.translatable(KEY + "storage.tip")));
        cy += 22;

        // folder button: as wide as its label needs, at most the field's width
        logsTop = cy;
        cy += 14;
        int buttonWidth = Math.min(field,
                Math.max(120, font().width(Component.translatable(KEY + "open_folder")) + 24));
        Button folder = Button.builder(Component.translatable(KEY + "open_folder"),
                        b -> openFolder())
                .bounds(left, top() + cy, buttonWidth, 14)
                .tooltip(Tooltip.create(Component.translatable(KEY + "open_folder.tip"))).build();
        add(folder);
        cy += 18;

        // the list takes the height left over by the status block
        listTop = cy;
        // The subtracted terms mirror what follows the list: the 8 gap below it, the 14 status
        // header, the status lines and the 4 bottom margin. Example: height 300, cy 100, status 60
        // leaves 114, which gives 11 lines, clamped to 9. statusHeight() depends on column, so
        // column must be set first.
        listLines = listLines(height - cy - 8 - 14 - statusHeight() - 4);
        // listLines must be set before these two calls, and listRows and stacked before
        // listHeight(), because each reads the one set before it.
        listRows = displayedRows();
        stacked = needsStack();
        cy += listHeight() + 8;

        statusTop = cy;
        cy += 14 + statusHeight();

        contentHeight = cy + 4;
        endScroll(contentHeight);
    }

    /** Widest field label, so the value column can follow the text. */
    private int widestLabel() {
        int widest = 0;
        for (String key : new String[] {"enabled", "rate", "storage"}) {
            widest = Math.max(widest, font().width(Component.translatable(KEY + key)));
        }
        return widest;
    }

    /** List lines that fit in {@code space}, bounded 4..9. */
    static int listLines(int space) {
        // Each list line is 10 px high, so space 57 gives 5 lines and space 200 is capped at 9,
        // which is 8 rows plus the overflow line.
        return Math.clamp(space / 10, LIST_LINES_MIN, LIST_ROWS + 1);
    }

    /** Log rows drawn when {@code lines} are on screen: the set, or fewer plus the "+N more" line. */
    static int shownLogs(int count, int lines) {
        // Example with 9 lines: 8 logs all show; 9 logs show 8 plus "+1 more"; 12 logs show 8 plus
        // "+4 more". With 5 lines, 6 logs show 4 plus "+2 more".
        return count <= Math.min(lines, LIST_ROWS) ? count : lines - 1;
    }

    private int displayedRows() {
        int n = logs.size();
        if (n == 0) {
            // An empty list reserves the lines its wrapped "empty" message takes, or one when fitted.
            int lines = font().split(Component.translatable(KEY + "list.empty"), Math.max(40, column)).size();
            return lines > 1 && lines <= listLines ? lines : 1;
        }
        int shown = shownLogs(n, listLines);
        return shown + (n > shown ? 1 : 0);
    }

    /**
     * Re-reads the log folder once a second and rebuilds when the list's layout changes.
     */
    @Override
    public void tick() {
        // The first re-read comes 20 ticks after the tab opens, because build has already read the
        // list.
        if (++refreshTicks < REFRESH_TICKS) {
            return;
        }
        refreshTicks = 0;
        List<BlackboxLibrary.LogFile> fresh = library().list();
        // Only the count is compared. A same-sized list with other files needs no rebuild, because
        // extract draws the current logs every frame.
        boolean rowsChanged = fresh.size() != logs.size();
        logs = fresh;
        // Rebuilding is skipped when the count changes but the drawn rows stay the same, for
        // example 12 to 13 logs with 9 lines.
        if ((rowsChanged && displayedRows() != listRows) || needsStack() != stacked) {
            host.rebuild();
        }
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = font();
        int left = x;
        int top = top();

        section(g, Component.translatable(KEY + "section.recording"), left, top, column);
        ThemeText.wrapped(g, font, Component.translatable(KEY + "intro"),
                left, top + introTop, column, -5197648);

        section(g, Component.translatable(KEY + "section.logs"), left, top + logsTop, column);
        int ly = top + listTop;
        if (logs.isEmpty()) {
            Component empty = Component.translatable(KEY + "list.empty");
            int lines = font.split(empty, Math.max(40, column)).size();
            // stacked is always false with no logs, so the limit here is listLines.
            if (lines > 1 && lines <= listLines * (stacked ? 2 : 1)) {
                ThemeText.wrapped(g, font, empty, left, ly, Math.max(40, column), -6908266);
            } else {
                ThemeText.fitted(g, font, empty, left, ly, column, -6908266);
            }
        }
        String current = currentFile(); // the open log wears the active marking
        int shown = shownLogs(logs.size(), listLines);
        for (int i = 0; i < shown; i++) {
            BlackboxLibrary.LogFile log = logs.get(i);
            boolean live = log.name().equals(current);
            Component details = details(log, live);
            if (stacked) {
                // stacked: the name on one line, its details on the next
                ThemeText.fitted(g, font, log.name(), left, ly, column, live ? -17664 : -1513240);
                ly += 10;
                ThemeText.fitted(g, font, details, left, ly, column, -5197648);
            } else {
                // name and details share the line, the details right-aligned
                int detailsWidth = Math.min(font.width(details), column / 2);
                ThemeText.fitted(g, font, log.name(), left, ly, column - detailsWidth - 8,
                        live ? -17664 : -1513240);
                ThemeText.fittedRight(g, font, details, left + column, ly, detailsWidth, -5197648);
            }
            ly += 10;
        }
        if (logs.size() > shown) {
            ThemeText.text(g, font, Component.translatable(KEY + "list.more", logs.size() - shown),
                    left, ly, -6908266);
        }

        int sy = top + statusTop;
        section(g, Component.translatable(KEY + "section.status"), left, sy, column);
        sy += 14;
        for (Line line : statusLines()) {
            sy += ThemeText.wrapped(g, font, line.text(), left, sy, column, line.color()) + 2;
        }

        // keep the scroll height in step with what was actually drawn
        int used = sy - top + 4;
        if (scroll != null && used != contentHeight) {
            contentHeight = used;
            scroll.setContentHeight(used);
            // The offset is read back because setting a smaller content height may move it.
            scrollOffset = scroll.offset();
        }
        extractScrollbar(g);
    }

    private int statusHeight() {
        int h = 0;
        for (Line line : statusLines()) {
            h += ThemeText.wrappedHeight(font(), line.text(), column) + 2;
        }
        return h;
    }

    /** One status line with its tint. */
    record Line(Component text, int color) {}

    /** Status lines: live state, footprint, last flight's result, hints. */
    List<Line> statusLines() {
        List<Line> lines = new ArrayList<>();
        BlackboxRecorder recorder = BlackboxSession.INSTANCE.recorderIfCreated();

        // what the recorder would do right now: the rate for its Hz, the bind while
        // waiting, the open file's name and size while logging
        BlackboxRecorder.State state = recorder == null
                ? working.enabled ? BlackboxRecorder.State.READY : BlackboxRecorder.State.OFF
                : recorder.state();
        if (!working.enabled && state != BlackboxRecorder.State.LOGGING) {
            // A log that is already running keeps showing as logging even after the switch is
            // turned off in the working config.
            state = BlackboxRecorder.State.OFF; // a running log is still shown as logging
        }
        Component stateText = switch (state) {
            case OFF -> Component.translatable(KEY + "state.off");
            case READY -> Component.translatable(KEY + "state.ready", rateLabel(working.rate, pidLoopHz()));
            case WAITING -> Component.translatable(KEY + "state.waiting",
                    Component.translatable(SwitchFunction.BLACKBOX.translationKey()));
            case LOGGING -> Component.translatable(KEY + "state.logging",
                    String.valueOf(currentFile()), size(liveBytes(null)));
            case PAUSED -> Component.translatable(KEY + "state.paused");
            case FULL -> Component.translatable(KEY + "state.full");
        };
        int stateColor = switch (state) {
            case OFF -> -5197648;
            case READY, WAITING -> -1513240;
            case LOGGING -> -10762149;
            case PAUSED, FULL -> -1007568;
        };
        lines.add(new Line(stateText, stateColor));

        // the total footprint against the budget
        long total = 0;
        for (BlackboxLibrary.LogFile log : logs) {
            total += log.bytes();
        }
        lines.add(new Line(
                Component.translatable(KEY + "storage.used", logs.size(), size(total), megabytes(working.storageMegabytes)),
                -5197648));

        if (recorder != null) {
            BlackboxWriter writer = recorder.writer();
            BlackboxWriter.Saved saved = writer.lastSaved();
            // While logging, the state line already names the open file, so the last saved result
            // is left out.
            if (saved != null && state != BlackboxRecorder.State.LOGGING) {
                lines.add(new Line(Component.translatable(saved.full() ? KEY + "last.full" : KEY + "last",
                        saved.path().getFileName().toString(), size(saved.bytes())),
                        saved.full() ? -1007568 : -5197648));
            }
            if (writer.pruned() > 0) {
                lines.add(new Line(Component.translatable(KEY + "pruned", writer.pruned()), -5197648));
            }
            if (recorder.dropped() > 0) {
                lines.add(new Line(Component.translatable(KEY + "dropped", recorder.dropped()), -1007568));
            }
            // The writer's error takes precedence over the recorder's failure. An empty message
            // adds no line.
            String error = writer.lastError() != null ? writer.lastError() : recorder.failure();
            if (error != null && !error.isEmpty()) {
                lines.add(new Line(Component.translatable(KEY + "error", error), -891298));
            }
        }

        // the hints after the content: bind and tools
        KeyMapping key = FunctionKeys.mapping(SwitchFunction.BLACKBOX);
        Component function = Component.translatable(SwitchFunction.BLACKBOX.translationKey());
        lines.add(new Line(key == null || key.isUnbound()
                ? Component.translatable(KEY + "hint.switch.unbound", function)
                : Component.translatable(KEY + "hint.switch", function, FunctionKeys.keyLabel(SwitchFunction.BLACKBOX)),
                -6908266));
        lines.add(new Line(Component.translatable(KEY + "hint.tools"), -6908266));
        return lines;
    }

    /** Details per row: the open log shows its size, the rest date, length, size. */
    private Component details(BlackboxLibrary.LogFile log, boolean live) {
        return live
                ? Component.translatable(KEY + "list.live", size(liveBytes(log)))
                : Component.translatable(KEY + "list.details",
                        when(log.modifiedMillis()),
                        ClipInfo.duration(log.durationMillis() / 1000),
                        size(log.bytes()));
    }

    /** Whether any listed name would be cut beside its details, so rows stack instead. */
    private boolean needsStack() {
        Font font = font();
        String current = currentFile();
        int shown = shownLogs(logs.size(), listLines);
        for (int i = 0; i < shown; i++) {
            BlackboxLibrary.LogFile log = logs.get(i);
            int detailsWidth = Math.min(font.width(details(log, log.name().equals(current))), column / 2);
            // The width arithmetic must match the side-by-side branch in extract: details capped
            // at half the column, with an 8 px gap before them.
            if (TextFit.mode(font.width(log.name()), column - detailsWidth - 8) == TextFit.Mode.CUT) {
                return true;
            }
        }
        return false;
    }

    private int listHeight() {
        int extra = stacked ? shownLogs(logs.size(), listLines) : 0;
        // Stacked rows take a second line for the details. Example: 3 logs stacked gives (3 + 3) *
        // 10 = 60.
        return (listRows + extra) * 10;
    }

    /** File name of the open log ({@code null} without a recorder). */
    private String currentFile() {
        BlackboxRecorder recorder = BlackboxSession.INSTANCE.recorderIfCreated();
        return recorder == null ? null : recorder.writer().currentFile();
    }

    /** Size of the logging session, live from the recorder (falling back to the last listing). */
    private long liveBytes(BlackboxLibrary.LogFile fallback) {
        BlackboxRecorder recorder = BlackboxSession.INSTANCE.recorderIfCreated();
        // Falls back to the listed size, or 0 with no fallback, when no file is open.
        if (recorder != null && recorder.writer().currentFile() != null) {
            return recorder.writer().currentBytes();
        }
        return fallback == null ? 0 : fallback.bytes();
    }

    /** Library onto the folder: the recorder's own when it runs, else the session folder. */
    private BlackboxLibrary library() {
        BlackboxRecorder recorder = BlackboxSession.INSTANCE.recorderIfCreated();
        // Without a recorder, every call builds a new library on the session folder. tick does
        // this once a second.
        return recorder != null
                ? recorder.library()
                : new BlackboxLibrary(BlackboxSession.directory(Minecraft.getInstance()));
    }

    /** PID loop rate of the active sim, or of the default filter settings. */
    static int pidLoopHz() {
        DroneSim sim = PilotSession.INSTANCE.sim();
        FilterSettings filters = sim != null ? sim.activeFilters() : new FilterSettings();
        // Rounded to the nearest whole Hz for the labels.
        return (int) Math.round(filters.pidLoop.hz());
    }

    /** The rate row's value: factor plus resulting rate. */
    static Component rateLabel(BlackboxRate rate, int pidLoopHz) {
        return Component.translatable(KEY + "rate.value",
                "1/" + rate.denominator(), hz(rate.hz(pidLoopHz)));
    }

    /** A rate in Hz, written out as kHz at 1000 and above. */
    static Component hz(int hz) {
        // Example: 2000 Hz reads as 2.0 kHz, and 999 stays in Hz.
        return hz >= 1000
                ? Component.translatable(KEY + "khz", Numbers.of(hz / 1000.0, 1))
                : Component.translatable(KEY + "hz", hz);
    }

    /** Megabytes as MB or GB. */
    static Component megabytes(int mb) {
        // Example: 512 stays 512 MB, and 1536 becomes 1.5 GB.
        return mb >= 1024
                ? Component.translatable(KEY + "gb", Numbers.of(mb / 1024.0, 1))
                : Component.translatable(KEY + "mb", mb);
    }

    /** A byte count in binary megabytes or gigabytes. */
    static Component size(long bytes) {
        // 1048576 is 2^20. Example: 5,242,880 bytes is 5.0 MB, 15 MB shows as 15 with no decimal,
        // and 2048 MB is 2.0 GB.
        double mb = bytes / 1048576.0;
        if (mb >= 1024) {
            return Component.translatable(KEY + "gb", Numbers.of(mb / 1024.0, 1));
        }
        if (mb >= 10) {
            return Component.translatable(KEY + "mb", Numbers.of(mb, 0));
        }
        // at least a tenth of a megabyte, so a tiny log is not 0.0 MB
        return Component.translatable(KEY + "mb", Numbers.of(Math.max(0.1, mb), 1));
    }

    /** Date of a log: day and minute, in the system time zone. */
    static String when(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** Opens the log folder (created on first use) in the system file manager. */
    private void openFolder() {
        Path dir = BlackboxSession.directory(Minecraft.getInstance());
        try {
            // A failure here is ignored, so the open call may meet a missing folder.
            Files.createDirectories(dir);
        } catch (IOException ignored) { /* opening is attempted anyway */ }
        Blaze3D.openPath(dir);
    }

    @Override
    public void resetDefaults() {
        // recorded logs stay untouched
        working = new BlackboxConfig();
        // Marked as edited so that save writes the defaults.
        markEdited();
        host.rebuild(); // every widget takes the default value back immediately
    }

    @Override
    public void save() {
        // Nothing is written unless a widget or reset changed the working config.
        if (!edited) {
            return;
        }
        // A sanitized copy is stored, while working keeps the user's picks for the open tab.
        BlackboxConfig saved = working.copy();
        BlackboxConfig.sanitize(saved);
        BlackboxClient.CONFIG.set(saved);
        edited = false;
    }

    @Override
    public void discard() {
        // The stored config is copied again, so earlier edits never reach it.
        working = BlackboxClient.CONFIG.get().copy();
        edited = false;
    }

    /** The edited config, as widgets and tests see it. */
    BlackboxConfig working() {
        return working;
    }

    private void markEdited() {
        edited = true;
        host.changed();
    }
}
