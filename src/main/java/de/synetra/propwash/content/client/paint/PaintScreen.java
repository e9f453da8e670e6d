package de.synetra.propwash.content.client.paint;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PaintCost;
import de.synetra.propwash.build.PaintPreset;
import de.synetra.propwash.build.PaintSlot;
import de.synetra.propwash.build.PaintSwatch;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.client.render.DronePreview;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.DroneWorkbenchMenu;
import de.synetra.propwash.content.paint.PaintC2S;
import de.synetra.propwash.content.paint.PaintService;
import de.synetra.propwash.drone.client.render.PaintPicker;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.WidgetViews;
import de.synetra.propwash.ui.client.widget.ContentScroll;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.joml.Vector2f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Paint shop: a parts list, a rotating preview and a dye palette. When the window is too narrow
 * for the preview between the two columns, the preview is stacked below them.
 */
public final class PaintScreen extends Screen implements ThemedScreen, WidgetViews {

    private static final String KEY = "propwash.paint.";

    private static final int MAX_WIDTH = 440;
    private static final int MAX_HEIGHT = 266;
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    private static final int PAD = 8;
    private static final int LIST_WIDTH = 126;
    private static final int PALETTE_WIDTH = 112;
    private static final int ROW = 13;
    private static final int CHIP_W = 26;
    private static final int CHIP_H = 16;
    private static final int CHIP_GAP = 2;
    private static final int FINISH_W = 20;
    private static final int PRESET_ROW = 20;
    private static final int PREVIEW_MIN = 110;
    private static final int STACKED_PREVIEW = 96;
    /** How long a status line owns the footer before cost feedback returns (ms). */
    private static final long STATUS_MILLIS = 3500L;

    private final Screen parent;
    private final DroneWorkbenchMenu menu;

    /** The paint being edited; sent to the server on apply. */
    private DronePaint draft;
    private PaintSlot selected = PaintSlot.FRAME;

    /** Preview rotation in degrees. */
    private float yaw = 210f;
    private long lastFrameMillis;
    /** Last preview interaction in millis; auto-rotation waits 4s after it. */
    private long lastDragMillis;
    /** True while the mouse is down on the preview, deciding drag versus pick on release. */
    private boolean pressedPreview;

    /** True once the press travels far enough to count as a drag rather than a pick. */
    private boolean dragged;
    private double pressX;
    private double pressY;

    /** True while code writes the field, so its echo cannot loop back into the draft. */
    private boolean updatingHex;

    private @Nullable EditBox hex;
    private @Nullable FlatButton applyButton;

    private final List<AbstractWidget> bodyWidgets = new ArrayList<>();
    private @Nullable ContentScroll scroll;
    private @Nullable FlatButton propsButton;
    private @Nullable FlatButton resetSlotButton;
    private @Nullable FlatButton pasteButton;

    /** One-shot outcome line ("copied", "pasted", ...), shown until {@link #statusUntil}. */
    private Component status = Component.empty();
    private int statusColor = -5197648;
    /** Millis (Util.getMillis) until {@link #status} owns the footer. */
    private long statusUntil;

    /** The build the picker is reasoning about; re-derived when the previewed build changes. */
    private @Nullable DroneBuild cachedBuild;
    private Set<PaintSlot> available = Set.of();
    private Map<PaintSlot, Integer> defaults = Map.of();

    private int left;
    private int top;
    private int right;
    private int bottom;
    private int bodyTop;
    private int bodyBottom;
    private int presetTop;
    private @Nullable FlatButton backButton;
    private int listX;
    private int paletteX;
    private int previewX0;
    private int previewY0;
    private int previewX1;
    private int previewY1;

    /** Rendered frame count; advanced in {@link #extractRenderState}. */
    private long frames;

    public PaintScreen(Screen parent, DroneWorkbenchMenu menu) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        this.menu = menu;
        this.draft = menu.paint();
    }

    // --- Public model surface ---

    public DronePaint draft() {
        return draft;
    }

    public PaintSlot selected() {
        return selected;
    }

    /** Animation frame counter; grows once per rendered frame. */
    public long frames() {
        return frames;
    }

    public DroneWorkbenchMenu menu() {
        return menu;
    }

    /** The slots the current build can show. */
    public Set<PaintSlot> availableSlots() {
        refreshBuild();
        return available;
    }

    public void select(PaintSlot slot) {
        if (slot == null) {
            return;
        }
        selected = slot;
        syncHex();
    }

    public void setDraft(DronePaint paint) {
        // A null paint resets to DronePaint.DEFAULT instead of leaving the draft null.
        this.draft = paint == null ? DronePaint.DEFAULT : paint;
        syncHex();
    }

    public void paintSelected(int rgb) {
        setDraft(draft.with(selected, rgb));
    }

    public void resetSelected() {
        setDraft(draft.without(selected));
    }

    public void applyToAllProps() {
        OptionalInt color = draft.color(selected);
        // Props take the selected slot's override; with none, all prop overrides are cleared.
        setDraft(color.isPresent() ? draft.withAllProps(color.getAsInt()) : draft.withoutProps());
        showStatus(Component.translatable(KEY + "status.all_props"), -17664);
    }

    public void applyPreset(PaintPreset preset) {
        setDraft(preset.paint());
        showStatus(Component.translatable(KEY + "status.preset", Component.translatable(preset.translationKey())), -17664);
    }

    /** The delta between what is installed and the draft. */
    public PaintCost cost() {
        return PaintCost.of(menu.paint(), draft);
    }

    public boolean changed() {
        return !draft.equals(menu.paint());
    }

    public boolean affordable() {
        // Without a client player nothing is affordable, so apply stays disabled.
        return minecraft != null && minecraft.player != null && PaintService.affordable(minecraft.player, cost());
    }

    /** Applying needs a frame, a change, and money. */
    public boolean canApply() {
        return changed() && !menu.frame().isEmpty() && affordable();
    }

    /** Sends the packet when {@link #canApply()}. */
    public boolean apply() {
        if (!canApply()) {
            return false;
        }
        // A failed send still shows a status, the offline one, and apply returns false.
        boolean sent = ClientNet.sendToServer(new PaintC2S(menu.containerId, draft));
        showStatus(
                Component.translatable(KEY + (sent ? "status.applied" : "status.offline")),
                sent ? -10762149 : -891298);
        return sent;
    }

    /** Copies the draft to the clipboard as text. */
    public void copy() {
        if (minecraft != null) {
            minecraft.keyboardHandler.setClipboard(draft.toText());
            showStatus(Component.translatable(KEY + "status.copied"), -17664);
        }
    }

    /** Replaces the draft from the clipboard; returns whether an import line was found. */
    public boolean paste() {
        if (minecraft == null) {
            return false;
        }
        Optional<DronePaint> pasted = DronePaint.fromText(minecraft.keyboardHandler.getClipboard());
        if (pasted.isEmpty()) {
            showStatus(Component.translatable(KEY + "status.paste_invalid"), -1007568);
            return false;
        }
        setDraft(pasted.get());
        showStatus(Component.translatable(KEY + "status.pasted"), -17664);
        return true;
    }

    private void showStatus(Component text, int color) {
        this.status = text;
        this.statusColor = color;
        this.statusUntil = Util.getMillis() + STATUS_MILLIS;
    }

    // --- The build being shown ---

    /**
     * Resolves the preview build: the assembled build when it is complete, else the preset for the
     * slotted frame, else {@link DroneBuild#FREESTYLE}.
     */
    public DroneBuild previewBuild() {
        Optional<DroneBuild> built = menu.check().build();
        if (built.isPresent()) {
            return built.get();
        }
        Optional<PartInfo> part = DroneAssembly.part(menu.frame());
        if (part.isPresent() && part.get() instanceof FrameType frame) {
            for (DroneBuild preset : DroneBuild.PRESETS) {
                if (preset.frame() == frame) {
                    return preset;
                }
            }
        }
        return DroneBuild.FREESTYLE;
    }

    /** Re-derives the picker view when the previewed build changes. */
    private void refreshBuild() {
        DroneBuild build = previewBuild();
        if (build.equals(cachedBuild)) {
            return;
        }
        cachedBuild = build;
        this.available = PaintPicker.available(build);
        this.defaults = PaintPicker.defaults(build);
        // A selection lost to a build change falls to the first slot that still exists.
        if (!available.contains(selected) && !available.isEmpty()) {
            selected = available.iterator().next();
            syncHex();
        }
    }

    /** What a slot paints right now: its override, else the stock material's tint. */
    public int shownColor(PaintSlot slot) {
        OptionalInt color = draft.color(slot);
        if (color.isPresent()) {
            return color.getAsInt();
        }
        // Slots the build gives no tint for show mid grey.
        return defaults.getOrDefault(slot, 0x808080);
    }

    // --- Layout ---

    @Override
    protected void init() {
        lastFrameMillis = Util.getMillis();
        // This keeps at least 6 px of margin on each side of the window.
        int w = Math.min(width - 12, MAX_WIDTH);
        int h = Math.min(height - 12, MAX_HEIGHT);
        left = (width - w) / 2;
        top = (height - h) / 2;
        right = left + w;
        bottom = top + h;

        bodyTop = top + HEADER + PAD - 2;
        // Measured from MAX_HEIGHT rather than h, so body positions do not depend on the window
        // height. When h is smaller, the scroll viewport covers the difference.
        bodyBottom = top + MAX_HEIGHT - FOOTER - PRESET_ROW - 4;

        bodyWidgets.clear();

        listX = left + PAD;
        paletteX = right - PAD - PALETTE_WIDTH;

        // Two 14 px button rows with a 4 px gap between them.
        int buttons = 32;
        // At w = 440: 440 - 32 - 126 - 112 = 170, so the preview sits between the columns. It
        // stacks below once w drops under 380.
        int previewSpace = w - 4 * PAD - LIST_WIDTH - PALETTE_WIDTH;
        if (previewSpace < PREVIEW_MIN) {
            previewX0 = listX;
            previewX1 = right - PAD;
            previewY0 = bodyBottom + PAD;
            previewY1 = previewY0 + STACKED_PREVIEW;
            // Presets go below the stacked preview and its two button rows, with 4 px on each
            // side.
            presetTop = previewY1 + 4 + buttons + 4;
        } else {
            previewX0 = listX + LIST_WIDTH + PAD;
            previewX1 = paletteX - PAD;
            previewY0 = bodyTop;
            previewY1 = bodyBottom - buttons - 4;
            presetTop = bodyBottom + 4;
        }

        int bx = previewX0;
        int bw = previewX1 - previewX0;
        int by = previewY1 + 4;
        propsButton = body(new FlatButton(bx, by, bw, 14, Component.translatable(KEY + "all_props"),
                FlatButton.Style.NORMAL, this::applyToAllProps));
        by += 18;
        int half = (bw - 4) / 2;
        body(new FlatButton(bx, by, half, 14, Component.translatable(KEY + "copy"),
                FlatButton.Style.NORMAL, this::copy));
        pasteButton = body(new FlatButton(bx + half + 4, by, bw - half - 4, 14, Component.translatable(KEY + "paste"),
                FlatButton.Style.NORMAL, this::paste));

        EditBox box = new TextField(font, paletteX, customTop() + 14, 90, 14,
                Component.translatable(KEY + "custom"));
        // Seven characters fit exactly "#" plus six hex digits.
        box.setMaxLength(7);
        box.setHint(Component.literal("#RRGGBB"));
        box.setResponder(this::onHex);
        hex = body(box);
        resetSlotButton = body(new FlatButton(paletteX, customTop() + 14 + 14 + 4, PALETTE_WIDTH, 14,
                Component.translatable(KEY + "reset_slot"), FlatButton.Style.NORMAL, this::resetSelected));

        // Presets sit centred in the preset row and start after its caption.
        int presetY = presetTop + (PRESET_ROW - 14) / 2;
        Component presetsLabel = Component.translatable(KEY + "presets");
        int px = left + PAD + font.width(presetsLabel) + 6;
        // Size presets against the space left of the reset-all button so they cannot collide when
        // the localized labels run long, wrapping to a second row if they do not fit in one.
        Component resetAll = Component.translatable(KEY + "reset_all");
        int resetWidth = font.width(resetAll) + 14;
        int presetSpace = right - PAD - resetWidth - 8 - px;
        int natural = 0;
        for (PaintPreset preset : PaintPreset.values()) {
            natural += font.width(Component.translatable(preset.translationKey())) + 12;
        }
        natural += (PaintPreset.values().length - 1) * 4;
        boolean oneRow = natural <= presetSpace;
        // Leftover width is spread evenly over the presets, and the remainder of the division
        // stays unused. Four presets with 30 px spare get 7 px each, leaving 2 px.
        int extra = oneRow ? (presetSpace - natural) / PaintPreset.values().length : 0;
        int rowStart = px;
        int rowEnd = right - PAD;
        for (PaintPreset preset : PaintPreset.values()) {
            Component label = Component.translatable(preset.translationKey());
            // Capping at the row width keeps one over-long label from running past the right edge.
            int presetWidth = Math.min(font.width(label) + 12 + extra, rowEnd - rowStart);
            // The px > rowStart check means a button already first on its row never wraps again,
            // so no empty rows appear.
            if (!oneRow && px > rowStart && px + presetWidth > rowEnd) {
                px = rowStart;
                presetY += PRESET_ROW - 2;
            }
            body(new FlatButton(px, presetY, presetWidth, 14, label, FlatButton.Style.NORMAL,
                    () -> applyPreset(preset)));
            px += presetWidth + 4;
        }
        // Reset-all stays at the right edge but drops a row when it would overlap the last wrapped
        // preset.
        if (!oneRow && px + resetWidth > rowEnd) {
            presetY += PRESET_ROW - 2;
        }
        // The bottom covers the nominal preset row or any wrapped rows, whichever reaches lower,
        // plus the footer. It sets the scrollable extent.
        int layoutBottom = Math.max(presetTop + PRESET_ROW, presetY + 14 + (PRESET_ROW - 14) / 2) + FOOTER;
        body(new FlatButton(right - PAD - resetWidth, presetY, resetWidth, 14, resetAll,
                FlatButton.Style.DANGER, () -> {
                    setDraft(DronePaint.DEFAULT);
                    showStatus(Component.translatable(KEY + "status.reset_all"), -17664);
                }));

        // Footer: apply at the right edge, back to its left, both over the footer bar. The buttons
        // never shrink; a long cost line wraps to two lines instead (see drawFooter).
        int footerY = bottom - FOOTER + 5;
        Component applyLabel = Component.translatable(KEY + "apply");
        Component backLabel = Component.translatable(KEY + "back");
        int applyWidth = Math.max(80, font.width(applyLabel) + 16);
        int backWidth = Math.max(60, font.width(backLabel) + 16);
        applyButton = addRenderableWidget(new FlatButton(right - 6 - applyWidth, footerY,
                applyWidth, 14, applyLabel, FlatButton.Style.PRIMARY, this::apply));
        backButton = addRenderableWidget(new FlatButton(right - 6 - applyWidth - 6 - backWidth,
                footerY, backWidth, 14, backLabel, FlatButton.Style.NORMAL, this::onClose));

        ContentScroll scroll = new ContentScroll(new ScreenRectangle(left, top + HEADER,
                w, Math.max(0, h - HEADER - FOOTER)), this.scroll == null ? 0.0 : this.scroll.offset());
        scroll.adopt(bodyWidgets);
        // Content bottom is given relative to the viewport top.
        scroll.contentBottom(layoutBottom - HEADER - 4);
        this.scroll = scroll;

        // Clearing the cache forces refreshBuild to run after every init (such as a resize), and
        // syncHex then fills the newly created field.
        cachedBuild = null;
        refreshBuild();
        syncHex();
    }

    /** Registers a widget as part of the scrolling body. */
    private <T extends AbstractWidget> T body(T widget) {
        addWidget(widget);
        bodyWidgets.add(widget);
        return widget;
    }

    private int shift() {
        return scroll == null ? 0 : scroll.offset();
    }

    @Override
    public @Nullable ScreenRectangle widgetView(AbstractWidget widget) {
        // Only body widgets are clipped to the scroll viewport; the footer buttons are not.
        return scroll != null && bodyWidgets.contains(widget) ? scroll.view() : null;
    }

    /** Whether the cursor is over the viewport; outside it the body reads as absent. */
    private boolean inBody(double mx, double my) {
        return scroll == null || scroll.view().containsPoint((int) mx, (int) my);
    }

    @Override
    public Optional<GuiEventListener> getChildAt(double x, double y) {
        boolean inside = inBody(x, y);
        for (GuiEventListener child : children()) {
            if (!child.isMouseOver(x, y)) {
                continue;
            }
            // Body widgets under the cursor but outside the viewport are skipped, so scrolled-away
            // buttons beneath the header or footer take no clicks. Footer buttons are still found.
            if (!inside && child instanceof AbstractWidget widget && bodyWidgets.contains(widget)) {
                continue;
            }
            return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        // The wheel scrolls the body only when no child used it and the cursor is inside the
        // viewport.
        return scroll != null && inBody(mouseX, mouseY) && scroll.wheel(scrollY);
    }

    /** Top of the dye swatch rows, below the caption. */
    private int dyesTop() {
        return bodyTop + 14;
    }

    /** Top of the finish section, below the dye rows. */
    private int finishesTop() {
        return dyesTop() + 64 + 6 + 4;
    }

    /** Top of the custom row, under the finish row. */
    private int customTop() {
        // Caption (14) plus finish chip (16) plus a 4 px gap below finishesTop.
        return finishesTop() + 14 + CHIP_H + 4;
    }

    // --- The hex editor ---

    /** Mirrors the selected slot's override into the field without feeding it back. */
    private void syncHex() {
        if (hex == null) {
            return;
        }
        // The flag is set before setValue, so the responder's echo returns early in onHex. The
        // finally block clears it even if setValue throws.
        updatingHex = true;
        try {
            OptionalInt color = draft.color(selected);
            hex.setValue(color.isPresent() ? DronePaint.hex(color.getAsInt()) : "");
        } finally {
            updatingHex = false;
        }
    }

    /** Reads the field back into the draft; a junk half-typed value changes nothing. */
    private void onHex(String value) {
        if (updatingHex) {
            return;
        }
        OptionalInt parsed = DronePaint.parseHex(value);
        // A six-digit check on top of parseHex keeps a half-typed value from landing in the draft.
        // For example "#1a2b3c" strips to six digits and is applied, while "#1a2b" is ignored
        // until typing finishes.
        if (parsed.isPresent() && value.strip().replace("#", "").length() == 6) {
            // This assigns the draft directly rather than through setDraft, so syncHex does not
            // rewrite the field under the cursor while it is being typed in.
            draft = draft.with(selected, parsed.getAsInt());
        }
    }

    @Override
    public void tick() {
        // If the player's open container is no longer this menu, every screen closes rather than
        // returning to parent.
        if (minecraft != null && minecraft.player != null && minecraft.player.containerMenu != menu) {
            minecraft.gui.setScreen(null);
            return;
        }
        // Taking the frame out ends painting and goes back to parent.
        if (menu.frame().isEmpty()) {
            onClose();
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the hex field is focused, copy, paste and the up/down keys go to the field.
        boolean typing = hex != null && hex.isFocused();
        if (!typing && event.isCopy()) {
            copy();
            return true;
        }
        if (!typing && event.isPaste()) {
            paste();
            return true;
        }
        // Up/down step through the available slots unless the field owns the arrows.
        if (!typing && (event.isUp() || event.isDown())) {
            step(event.isDown() ? 1 : -1);
            return true;
        }
        if (super.keyPressed(event)) {
            return true;
        }
        // Keys reach the scroll only after super declines them. The edge jumps are held back while
        // typing; the page keys are not.
        if (scroll == null) {
            return false;
        }
        switch (event.key()) {
            case 74: return !typing && scroll.edge(false);
            case 75: return scroll.page(-1);
            case 77: return !typing && scroll.edge(true);
            case 78: return scroll.page(1);
            default: return false;
        }
    }

    /** Moves the selection through the available slots in list order (wraps). */
    private void step(int delta) {
        List<PaintSlot> slots = new ArrayList<>(available);
        if (slots.isEmpty()) {
            return;
        }
        // If selected is not in the list, indexOf gives -1, so stepping starts from index 0.
        int index = Math.max(0, slots.indexOf(selected));
        // floorMod wraps negative steps. With 5 slots, index 0 and delta -1 gives 4. The order is
        // the iteration order of available.
        select(slots.get(Math.floorMod(index + delta, slots.size())));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The scrollbar gets the click before any widget or zone.
        if (scroll != null && scroll.mouseClicked(event.x(), event.y())) {
            return true;
        }
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Only button 1, and only inside the viewport, reaches the body zones below.
        if (event.button() != 1 || !inBody(event.x(), event.y())) {
            return false;
        }
        // Body zones are laid out in content coordinates, so the mouse is shifted by the scroll first.
        double mx = event.x();
        double my = event.y() + shift();
        PaintSlot row = rowAt(mx, my);
        if (row != null) {
            if (available.contains(row)) {
                select(row);
                playClick();
            }
            // A click on an absent row is consumed anyway, so it does not fall through to the
            // zones below.
            return true;
        }
        PaintSwatch swatch = swatchAt(mx, my);
        if (swatch != null) {
            // Swatches paint the selected slot, and only a slot that can show a color.
            if (available.contains(selected)) {
                paintSelected(swatch.rgb());
                playClick();
            }
            // A swatch click is consumed even when the selected slot cannot be painted.
            return true;
        }
        if (inPreview(mx, my)) {
            pressedPreview = true;
            dragged = false;
            pressX = mx;
            pressY = my;
            // Pressing counts as interaction, so auto-spin pauses from the press onward.
            lastDragMillis = Util.getMillis();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (scroll != null && scroll.mouseDragged(event.y())) {
            return true;
        }
        if (pressedPreview) {
            // The press counts as a drag once the Manhattan distance exceeds 3 px. Press (100, 50)
            // to (102, 52) is 4, so it is a drag. The y value is shifted like pressY, so scrolling
            // between press and move does not count as motion.
            if (Math.abs(event.x() - pressX) + Math.abs(event.y() + shift() - pressY) > 3) {
                dragged = true;
            }
            if (dragged) {
                // Each pixel of horizontal motion turns the preview 2.5 degrees; wrap keeps yaw in
                // [0, 360).
                yaw = wrap(yaw + (float) dx * 2.5f);
            }
            lastDragMillis = Util.getMillis();
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (scroll != null) {
            scroll.mouseReleased();
        }
        if (pressedPreview) {
            pressedPreview = false;
            lastDragMillis = Util.getMillis();
            if (!dragged) {
                // The release position is shifted like the press, so a pick lands in content
                // coordinates.
                pickAt(event.x(), event.y() + shift());
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Selects the slot drawn at a position, if it is available: the same projection the markers
     * sit on, so a click lands on what is seen.
     */
    public Optional<PaintSlot> pickAt(double mx, double my) {
        PaintPicker.View view = view();
        if (view == null) {
            return Optional.empty();
        }
        Optional<PaintSlot> picked = PaintPicker.pick(view, mx, my);
        // The raw pick is returned even for an absent slot, but only an available slot is selected
        // and clicked.
        picked.filter(available::contains).ifPresent(slot -> {
            select(slot);
            playClick();
        });
        return picked;
    }

    /** The click feedback every pick gives, keyboard-driven changes excepted. */
    private void playClick() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1f, 0.35f));
        }
    }

    /** The projection of the previewed build; null when the preview is empty. */
    private PaintPicker.@Nullable View view() {
        // The rectangle and yaw must match the DronePreview.render call in drawPreview, or picks
        // and markers drift off the drawn model.
        return PaintPicker.view(previewBuild(), PartWear.PRISTINE, draft,
                previewX0 + 2, previewY0 + 2, previewX1 - 2, previewY1 - 2, yaw);
    }

    /** Folds degrees into [0, 360). */
    private static float wrap(float degrees) {
        float wrapped = degrees % 360f;
        return wrapped < 0f ? wrapped + 360f : wrapped;
    }

    private boolean inPreview(double mx, double my) {
        return mx >= previewX0 && mx < previewX1 && my >= previewY0 && my < previewY1;
    }

    /** Top edge of the parts-list row at an index. */
    private int rowTop(int index) {
        return bodyTop + 14 + index * ROW;
    }

    /** Pixel bounds of a slot row (left, top, right, bottom). */
    public int[] rowBounds(PaintSlot slot) {
        // Rows are placed by enum ordinal, so absent slots keep their row and the list order
        // follows the enum.
        int y = rowTop(slot.ordinal());
        return new int[] {listX, y, listX + LIST_WIDTH, y + ROW};
    }

    private @Nullable PaintSlot rowAt(double mx, double my) {
        if (mx < listX || mx >= listX + LIST_WIDTH) {
            return null;
        }
        for (PaintSlot slot : PaintSlot.values()) {
            int y = rowTop(slot.ordinal());
            if (my >= y && my < y + ROW) {
                return slot;
            }
        }
        return null;
    }

    /** Pixel bounds of a swatch chip (left, top, right, bottom), for hit targeting. */
    public int[] swatchBounds(PaintSwatch swatch) {
        if (swatch.finish()) {
            int index = PaintSwatch.finishes().indexOf(swatch);
            // Finish chips step 23 px (20 + 2 + 1). Index 2 sits at paletteX + 46.
            int x = paletteX + index * (FINISH_W + CHIP_GAP + 1);
            int y = finishesTop() + 14;
            return new int[] {x, y, x + FINISH_W, y + CHIP_H};
        }
        int index = PaintSwatch.dyes().indexOf(swatch);
        // Dyes run four per row on a 28 px by 18 px grid. Index 5 is column 1, row 1, at (paletteX
        // + 28, dyesTop + 18).
        int x = paletteX + (index % 4) * (CHIP_W + CHIP_GAP);
        int y = dyesTop() + (index / 4) * (CHIP_H + CHIP_GAP);
        return new int[] {x, y, x + CHIP_W, y + CHIP_H};
    }

    private @Nullable PaintSwatch swatchAt(double mx, double my) {
        for (PaintSwatch swatch : PaintSwatch.values()) {
            int[] b = swatchBounds(swatch);
            if (mx >= b[0] && mx < b[2] && my >= b[1] && my < b[3]) {
                return swatch;
            }
        }
        return null;
    }

    // --- Rendering ---

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeDraw.backdrop(graphics, width, height);
        // Subtitles keep drawing behind the screen.
        if (minecraft != null) {
            minecraft.gui.hud.extractDeferredSubtitles();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ThemeStats.frame(this);
        frames++;
        refreshBuild();
        advanceYaw();

        boolean slotAvailable = available.contains(selected);
        if (applyButton != null) {
            // Button states are recomputed every frame because the draft, the selection,
            // affordability and the menu all change without a single event to hook.
            applyButton.active = canApply();
        }
        if (propsButton != null) {
            // A non-prop slot enables this only when it has an override, which applyToAllProps
            // then copies to every prop.
            propsButton.active = selected.isProp() || draft.has(selected);
        }
        if (resetSlotButton != null) {
            resetSlotButton.active = slotAvailable && draft.has(selected);
        }
        if (hex != null) {
            hex.active = slotAvailable;
        }

        ThemeDraw.window(graphics, left, top, right, bottom);
        int titleEnd = ThemeDraw.brandedHeader(graphics, font, left, top, right, HEADER, title, right - PAD);
        ThemeDraw.headerSubtitle(graphics, font, titleEnd, top, HEADER, subtitle(), right - PAD);

        ContentScroll scroll = this.scroll;
        int shift = shift();
        boolean inside = inBody(mouseX, mouseY);
        // Outside the viewport the content mouse is (-1, -1), so nothing hovers and no body
        // tooltip shows through the header or footer.
        int bodyX = inside ? mouseX : -1;
        int bodyY = inside ? mouseY + shift : -1;

        ScreenRectangle view = scroll == null
                ? new ScreenRectangle(left, top, right - left, bottom - top) : scroll.view();

        // Everything here is content: the viewport scissor starts before any of it paints.
        graphics.enableScissor(view.left(), view.top(), view.right(), view.bottom());
        // Each content pass is bracketed by scroll.rest() after the scissor opens and
        // adopt(bodyWidgets) before the matrix pops; the marker pass below repeats the same
        // pairing.
        if (scroll != null) {
            scroll.rest();
        }
        graphics.pose().pushMatrix();
        // Content draws in content coordinates, so hit zones and drawing share bodyX/bodyY = mouse
        // + shift.
        graphics.pose().translate(0f, -shift);

        drawList(graphics, bodyX, bodyY);
        drawPreview(graphics);
        drawPalette(graphics, bodyX, bodyY);
        // A rule separates the presets from the body above.
        int presetTop = this.presetTop;
        ThemeDraw.separator(graphics, left + PAD, right - PAD, presetTop - 2);
        ThemeText.text(graphics, font, Component.translatable(KEY + "presets"),
                left + PAD, Metrics.textY(presetTop, PRESET_ROW), -5197648);

        // Body widgets are content too; the footer buttons stand below, drawn in super.
        graphics.pose().popMatrix();
        if (scroll != null) {
            scroll.adopt(bodyWidgets);
        }
        for (AbstractWidget widget : bodyWidgets) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        if (scroll != null) {
            scroll.extractScrollbar(graphics);
        }
        graphics.disableScissor();

        int footerTop = bottom - FOOTER;
        ThemeDraw.footerBar(graphics, left, footerTop, right, bottom);
        drawFooter(graphics, footerTop);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ThemeDraw.windowBorder(graphics, left, top, right, bottom);

        // Markers paint on a later stratum, above the widgets.
        graphics.nextStratum();
        graphics.enableScissor(view.left(), view.top(), view.right(), view.bottom());
        graphics.pose().pushMatrix();
        graphics.pose().translate(0f, -shift);
        if (scroll != null) {
            scroll.rest();
        }
        drawMarkers(graphics);
        // The tooltip is chosen in content coordinates inside the scrolled pass.
        List<Component> tooltip = tooltip(bodyX, bodyY);
        if (scroll != null) {
            scroll.adopt(bodyWidgets);
        }
        graphics.pose().popMatrix();
        graphics.disableScissor();
        // Tooltips are drawn unscrolled, at the real mouse position.
        ThemeText.tooltipLines(graphics, font, tooltip, mouseX, mouseY);
    }

    /** The frame's name, marked as frame-only while no complete build is assembled. */
    private Component subtitle() {
        DroneBuild build = previewBuild();
        MutableComponent frame = Component.translatable(build.frame().translationKey()).copy();
        if (menu.check().build().isEmpty()) {
            return Component.translatable(KEY + "subtitle_frame_only", frame);
        }
        return frame;
    }

    private void advanceYaw() {
        long now = Util.getMillis();
        // The step is clamped to 0..100 ms, so a stall or a backwards clock never jumps the spin.
        // At 0.02 degrees per ms that is at most 2 degrees per frame, or about 20 degrees per
        // second.
        long delta = Math.max(0, Math.min(100, now - lastFrameMillis));
        lastFrameMillis = now;
        // Auto-spin stays off while the preview is held and for 4000 ms after the last press, drag
        // or release.
        if (pressedPreview || now - lastDragMillis <= 4000) {
            return;
        }
        yaw = wrap(yaw + delta * 0.02f);
    }

    private void drawList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ThemeDraw.sectionTitle(graphics, font, Component.translatable(KEY + "parts"), listX, bodyTop, LIST_WIDTH);
        DronePaint saved = menu.paint();
        for (PaintSlot slot : PaintSlot.values()) {
            int y = rowTop(slot.ordinal());
            boolean enabled = available.contains(slot);
            boolean hovered = enabled && mouseX >= listX && mouseX < listX + LIST_WIDTH
                    && mouseY >= y && mouseY < y + ROW;
            ThemeDraw.selection(graphics, listX, y, listX + LIST_WIDTH, y + ROW,
                    slot == selected, hovered);

            int sx = listX + 5;
            int sy = y + 2;
            if (enabled) {
                PaintSwatches.chip(graphics, sx, sy, sx + 9, sy + 9, shownColor(slot), false, false, false);
            } else {
                graphics.fill(sx, sy, sx + 9, sy + 9, 0xFF383838);
            }
            int textColor = !enabled ? -10592674
                    : slot == selected ? -1513240 : -5197648;
            Component name = Component.translatable(KEY + "slot." + slot.key());
            // A right-aligned value takes its own width off the name's budget.
            String state = !enabled ? Component.translatable(KEY + "absent").getString()
                    : draft.has(slot) ? "" : Component.translatable(KEY + "standard").getString();
            int stateWidth = state.isEmpty() ? 0 : font.width(state) + 4;
            ThemeText.fitted(graphics, font, name, sx + 13, y + 3, LIST_WIDTH - 22 - stateWidth, textColor);
            if (!state.isEmpty()) {
                // Absent and stock slots say so at the right edge.
                ThemeText.textRight(graphics, font, state, listX + LIST_WIDTH - 4, y + 3, -6908266);
            }

            // The drafted, unsaved paint stands out from the saved one.
            if (enabled && !draft.color(slot).equals(saved.color(slot))) {
                graphics.fill(listX + 1, y + 5, listX + 3, y + ROW - 5, -17664);
            }
        }
    }

    private void drawPreview(GuiGraphicsExtractor graphics) {
        ThemeDraw.previewStage(graphics, previewX0, previewY0, previewX1, previewY1);
        // The inset rectangle is shared with view(), so clicks and markers use the same projection
        // as this render.
        DronePreview.render(graphics, previewBuild(), PartWear.PRISTINE, draft,
                previewX0 + 2, previewY0 + 2, previewX1 - 2, previewY1 - 2, yaw);

        String hint = Component.translatable(KEY + "preview_hint").getString();
        ThemeText.smallWrapped(graphics, font, hint, previewX0 + 4, previewY1 - 1,
                previewX1 - previewX0 - 8, -6908266);
    }

    /** The selected slot's anchors, blinking between two ambers over the model; drawn last. */
    private void drawMarkers(GuiGraphicsExtractor graphics) {
        PaintPicker.View view = view();
        if (view == null || !available.contains(selected)) {
            return;
        }
        // The phase flips every 400 ms.
        long phase = Util.getMillis() / 400 % 2;
        int color = phase == 0 ? -17664 : -13507;
        // Markers projected outside the stage are clipped to the preview's inner edge.
        graphics.enableScissor(previewX0 + 1, previewY0 + 1, previewX1 - 1, previewY1 - 1);
        for (Vector3fc anchor : PaintPicker.anchors(view, selected)) {
            Vector2f point = PaintPicker.project(view, anchor);
            int x = Math.round(point.x);
            int y = Math.round(point.y);
            // Four ticks around the point.
            graphics.fill(x - 1, y - 4, x + 1, y - 2, color);
            graphics.fill(x - 1, y + 2, x + 1, y + 4, color);
            graphics.fill(x - 4, y - 1, x - 2, y + 1, color);
            graphics.fill(x + 2, y - 1, x + 4, y + 1, color);
        }
        graphics.disableScissor();
    }

    private void drawPalette(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ThemeDraw.sectionTitle(graphics, font, Component.translatable(KEY + "dyes"), paletteX, bodyTop, PALETTE_WIDTH);
        ThemeDraw.sectionTitle(graphics, font, Component.translatable(KEY + "finishes"), paletteX, finishesTop(), PALETTE_WIDTH);
        ThemeDraw.sectionTitle(graphics, font, Component.translatable(KEY + "custom"), paletteX, customTop(), PALETTE_WIDTH);

        boolean enabled = available.contains(selected);
        OptionalInt current = draft.color(selected);
        for (PaintSwatch swatch : PaintSwatch.values()) {
            int[] b = swatchBounds(swatch);
            boolean hovered = enabled && mouseX >= b[0] && mouseX < b[2] && mouseY >= b[1] && mouseY < b[3];
            boolean chosen = current.isPresent() && current.getAsInt() == swatch.rgb();
            PaintSwatches.chip(graphics, b[0], b[1], b[2], b[3], swatch.rgb(), swatch.finish(), chosen, hovered);
        }

        if (!enabled) {
            // A slot that cannot be painted dims the whole picker rather than each swatch.
            graphics.fill(paletteX - 1, dyesTop() - 1, paletteX + PALETTE_WIDTH + 1,
                    finishesTop() + 14 + CHIP_H + 1, Palette.withAlpha(-15066598, 176));
        }

        // The custom row echoes the selected slot's current paint as a wide preview.
        int customY = customTop() + 14;
        int cx = paletteX + PALETTE_WIDTH - 16 - 4;
        PaintSwatches.chip(graphics, cx, customY, cx + 16 + 4, customY + 14, shownColor(selected), false, false, false);

        // Slot notes wrap to the palette width and show only as many lines as fit above the body bottom.
        int infoY = customY + 14 + 14 + 8;
        Component info = enabled ? slotInfo() : Component.translatable(KEY + "absent_hint");
        List<FormattedCharSequence> lines = ThemeText.balanced(font, info, PALETTE_WIDTH);
        // Each note line takes 10 px. With 45 px left above bodyBottom, at most 4 lines show.
        int room = Math.max(0, (bodyBottom - infoY) / 10);
        int shown = ThemeText.shownLines(info, lines.size(), room);
        for (int i = 0; i < shown; i++) {
            ThemeText.text(graphics, font, lines.get(i), paletteX, infoY + i * 10, -6908266);
        }
    }

    private Component slotInfo() {
        OptionalInt color = draft.color(selected);
        if (color.isEmpty()) {
            return Component.translatable(KEY + "info.standard");
        }
        Optional<PaintSwatch> swatch = PaintSwatch.byColor(color.getAsInt());
        if (swatch.isPresent()) {
            return Component.translatable(KEY + "info.swatch", Component.translatable(swatch.get().translationKey()));
        }
        return Component.translatable(KEY + "info.custom", DronePaint.hex(color.getAsInt()));
    }

    /** The cost line (or a status message that owns the footer for a moment). */
    private void drawFooter(GuiGraphicsExtractor graphics, int footerTop) {
        int y = Metrics.textY(footerTop, FOOTER);
        int x = left + PAD;
        // Footer text stops 6 px left of the back button, so it never runs under the buttons.
        int right = backButton != null ? backButton.getX() - 6 : this.right - PAD;

        boolean status = Util.getMillis() < statusUntil;
        Component text = status ? this.status : costLine();
        int color = status ? statusColor : costColor();

        // Two balanced lines fill the footer bar; otherwise the text is fitted onto one line.
        List<FormattedCharSequence> lines = ThemeText.balanced(font, text, Math.max(20, right - x));
        if (lines.size() == 2) {
            int top = footerTop + 2 + 1;
            ThemeText.text(graphics, font, lines.get(0), x, top, color);
            ThemeText.text(graphics, font, lines.get(1), x, top + 10, color);
        } else {
            ThemeText.fitted(graphics, font, text, x, y, right - x, color);
        }
    }

    /** The footer's cost summary: nothing, creative, free, or the per-dye breakdown. */
    public Component costLine() {
        PaintCost cost = cost();
        // An unchanged draft reads as no cost before the creative check, so creative players see
        // it too.
        if (!changed()) {
            return Component.translatable(KEY + "cost.none");
        }
        if (minecraft != null && minecraft.player != null && PaintService.free(minecraft.player)) {
            return Component.translatable(KEY + "cost.creative");
        }
        if (cost.free()) {
            return Component.translatable(KEY + "cost.free");
        }

        MutableComponent parts = Component.empty();
        boolean first = true;
        // Each dye name becomes the "item.minecraft.<name>_dye" key; custom colors are counted as
        // a single entry after the dyes.
        for (Map.Entry<String, Integer> entry : cost.dyes().entrySet()) {
            if (!first) {
                parts.append(", ");
            }
            first = false;
            parts.append(Component.translatable(KEY + "cost.count",
                    entry.getValue(), Component.translatable("item.minecraft." + entry.getKey() + "_dye")));
        }
        if (!cost.custom().isEmpty()) {
            if (!first) {
                parts.append(", ");
            }
            parts.append(Component.translatable(KEY + "cost.any", cost.custom().size()));
        }
        // The same parts are worded as missing when the player cannot pay.
        return Component.translatable(affordable() ? KEY + "cost.line" : KEY + "cost.missing", parts);
    }

    private int costColor() {
        if (!changed()) {
            return -6908266;
        }
        return affordable() ? -5197648 : -891298;
    }

    private List<Component> tooltip(int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        PaintSwatch swatch = swatchAt(mouseX, mouseY);
        if (swatch != null) {
            lines.add(Component.translatable(swatch.translationKey()).withColor(0xE8E8E8));
            lines.add(Component.literal(DronePaint.hex(swatch.rgb())).withColor(0x969696));
            lines.add(Component.translatable(KEY + "tooltip.cost",
                    Component.translatable("item.minecraft." + swatch.dye() + "_dye")).withColor(0xB0B0B0));
            return lines;
        }
        PaintSlot row = rowAt(mouseX, mouseY);
        if (row != null) {
            lines.add(Component.translatable(KEY + "slot." + row.key()).withColor(0xE8E8E8));
            lines.add(Component.translatable(KEY + "slot_hint." + row.key()).withColor(0xB0B0B0));
            if (!available.contains(row)) {
                lines.add(Component.translatable(KEY + "absent_hint").withColor(0xF0A030));
            }
            return lines;
        }
        if (hex != null && hex.isMouseOver(mouseX, mouseY)) {
            lines.add(Component.translatable(KEY + "tooltip.custom").withColor(0xB0B0B0));
            return lines;
        }
        // The preview hint is hidden while the preview is held.
        if (inPreview(mouseX, mouseY) && !pressedPreview) {
            lines.add(Component.translatable(KEY + "tooltip.preview").withColor(0xB0B0B0));
        }
        return lines;
    }
}
