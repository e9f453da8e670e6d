/*
 * Draws the drone workbench container screen and handles its input. Each background pass first
 * rebuilds the WorkbenchReport from the menu's check, part wear and compatibility. It then draws
 * the panel, the header, the slot overlays, the rotating preview and the result status. The label
 * pass later draws the preview text, stats and issues from that same report. init places the paint
 * button at the header's right edge and lays out addon buttons leftward from it. Right-drag turns
 * the preview, which otherwise spins on its own after an idle pause, and hintTooltip builds the
 * tooltip lines each frame from whatever the mouse is over.
 */
package de.synetra.propwash.content.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.apiimpl.client.WorkbenchExtensions;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.client.render.DronePreview;
import de.synetra.propwash.content.BuildSlots;
import de.synetra.propwash.content.ContentItems;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.DronePresets;
import de.synetra.propwash.content.DroneWorkbenchMenu;
import de.synetra.propwash.content.Recycling;
import de.synetra.propwash.content.WorkbenchLayout;
import de.synetra.propwash.content.client.paint.PaintScreen;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Werkbank-Oberflaeche: Bauslots, Drohnenvorschau, Werte und Probleme.
 */
public class DroneWorkbenchScreen extends AbstractContainerScreen<DroneWorkbenchMenu>
        implements ThemedScreen {
    /**
     * Blitted from UV origin (0, 0), so only the top-left imageWidth by imageHeight region of the
     * sheet is used for the panel.
     */
    private static final Identifier TEXTURE =
            Constants.id("textures/gui/drone_workbench.png");
    /**
     * Full sheet size passed to blit so UV pixel offsets scale correctly; the 312x224 panel fits
     * inside it.
     */
    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 256;
    /** Hoehe des Tafel-Kopfs fuer den gebrandeten Titel. */
    private static final int HEADER_HEIGHT = 14;
    /** Abstand zwischen Titelende und den Kopf-Knoepfen. */
    public static final int TITLE_GAP = 6;
    /**
     * Horizontal padding added to text width for the paint button and addon buttons, and reserved
     * again by fitLabel when it decides whether text fits.
     */
    private static final int PAINT_PADDING = 14;
    /**
     * Placeholder sprite for the empty salvage slot; if the GUI atlas lacks it, the preset drone
     * ghost is drawn instead.
     */
    private static final Identifier SALVAGE_ICON = Constants.id("gui/slot/drone");

    /**
     * Prefix shared by all workbench translation keys built below.
     */
    private static final String KEY = "propwash.content.workbench.";
    /**
     * Edge length in pixels of the square issue bullet; issue text starts BULLET + 5 pixels right
     * of the bullet.
     */
    private static final int BULLET = 4;
    /**
     * Appended to truncated text; its rendered width is subtracted from the budget before cutting
     * so the result still fits.
     */
    private static final String ELLIPSIS = "…";

    /**
     * The legend box spans panel x 55 to 121 (66 px) at y 114; icon and text are centred together
     * inside it.
     */
    private static final int SPIN_LEGEND_X0 = 55;
    private static final int SPIN_LEGEND_X1 = 121;
    private static final int SPIN_LEGEND_Y = 114;
    /**
     * Pixel mask: each string is one row and each 'X' one filled pixel, so the icon is 10 px wide
     * (first row length) and 6 rows tall.
     */
    private static final String[] SPIN_ICON = {
            "..XXXX....", ".X....X...", "X......X..", "X....XXXXX", "......XXX.", ".......X..",
    };

    /**
     * Indexed by BuildSlots.positionInCategory for categories with more than one slot, so that
     * index must be 0 to 3.
     */
    private static final String[] POSITIONS = {
            "front_left", "front_right", "rear_left", "rear_right"
    };

    /** Heller Text fuer die erste Zeile. */
    private static final int TEXT = 0xFFE8E8E8;
    /**
     * Colour for secondary text: inventory title, salvage labels, stat labels and hint lines.
     */
    private static final int MUTED = 0xFFB0B0B0;
    /** Abgeblendete Slot-Vorschau. */
    private static final int GHOST_VEIL = Palette.withAlpha(0xFF1A1A1A, 180);
    /** Dunkler Grund unter belegten Bauslots. */
    private static final int FILLED_WELL = 0xFF4C4C4C;

    /**
     * Tooltip colours are plain RGB without an alpha byte because they go through withColor,
     * unlike the ARGB draw colours above.
     */
    private static final int TOOLTIP_TITLE = 0xE8E8E8;
    private static final int TOOLTIP_BODY = 0xB0B0B0;
    private static final int TOOLTIP_WARNING = 0xF0A030;

    /**
     * Lazily filled per slot index by ghost() and never cleared, so each empty slot's ghost stack
     * is built once per screen instance.
     */
    private final Map<Integer, ItemStack> ghosts = new HashMap<>();
    /**
     * Cache of GUI-atlas lookups; init clears it so a re-init queries the atlas again.
     */
    private final Map<Identifier, Boolean> knownSprites = new HashMap<>();
    /** Alle Problemzeilen fuer den Tooltip bei Ueberlauf, befuellt in {@link #drawIssues}. */
    private final List<Component> overflowIssues = new ArrayList<>();

    /**
     * Replaced at the start of every background pass; the constructor builds a first one so
     * handlers and tooltips have data before the first frame.
     */
    private WorkbenchReport report;
    /**
     * Build the cached label was computed for; compared by reference so DronePresets.label runs
     * only when the report yields a different build object.
     */
    private @Nullable DroneBuild labelBuild;
    private Optional<Component> label = Optional.empty();
    /**
     * Ghost for the empty salvage slot, set in init to the freestyle preset drone.
     */
    private ItemStack droneGhost = ItemStack.EMPTY;

    /**
     * Preview rotation in degrees, kept in [0, 360) by wrapDegrees.
     */
    private float yaw = 210.0f;
    /**
     * Time of the previous advanceYaw call, used for the per-frame spin step.
     */
    private long lastFrameMillis;
    /**
     * Stamped on every drag event and on release; auto-spin resumes only 2500 ms after this.
     */
    private long lastDragMillis;
    /**
     * Set by a right-click inside the preview; while true, drag events rotate the preview instead
     * of reaching the slots.
     */
    private boolean draggingPreview;
    /** Y der "... X weitere" Zeile, {@code -1} wenn alle Zeilen reinpassen. */
    private int issueOverflowTop = -1;

    /**
     * Null until init runs; code that anchors to it checks for null first.
     */
    private @Nullable FlatButton paintButton;
    /** Von Addons gebaute Kopf-Knoepfe, links neben dem Paint-Knopf. */
    private final List<FlatButton> extensionButtons = new ArrayList<>();
    /** Originaltitel → gekuerzter Titel, fuer Knoepfe deren Namen nicht passt. */
    private final Map<String, String> labelCuts = new HashMap<>();
    /**
     * Parallel to extensionButtons by index: each button add is paired with exactly one title and
     * one tooltip add, and hintTooltip relies on that alignment.
     */
    private final List<Component> extensionTitles = new ArrayList<>();
    /**
     * An empty component here means the tooltip shows only the title.
     */
    private final List<Component> extensionTooltips = new ArrayList<>();
    /** Platz zwischen Titelende und Paint-Knopf, beim Init berechnet. */
    private int headerSpace;

    public DroneWorkbenchScreen(
            DroneWorkbenchMenu menu, Inventory inventory, Component title) {
        // Panel size passed to the container screen: 312 wide, 224 high.
        super(menu, inventory, title, 312, 224);
        // Moves the player inventory title down to panel y 131.
        this.inventoryLabelY = 131;
        // Same report construction as the background pass, so report() is usable before the first
        // draw.
        this.report = WorkbenchReport.of(menu.check(), PartWear.fromSlots(menu.conditions()),
                menu.partCompatibility());
    }

    @Override
    protected void init() {
        super.init();
        // Restarts frame timing so the first spin step after (re)init measures from now.
        this.lastFrameMillis = Util.getMillis();
        this.knownSprites.clear();
        // Also the fallback ghost drawn in the empty salvage slot.
        this.droneGhost = DroneAssembly.preset(DroneBuild.FREESTYLE);
        Component paintLabel = Component.translatable("propwash.paint.open");
        // Button width is text width plus 14 px padding; e.g. 40 px of text gives 54 px.
        int paintWidth = this.font.width(paintLabel) + PAINT_PADDING;
        // Right-aligned so its right edge sits at leftPos + 305; with a 54 px width that is
        // leftPos + 251.
        this.paintButton = addRenderableWidget(new FlatButton(
                this.leftPos + 305 - paintWidth,
                this.topPos + 2, paintWidth, 13, paintLabel, FlatButton.Style.NORMAL,
                this::openPaint));
        // Sets the active state before the first frame; extractRenderState refreshes it every
        // frame after that.
        updatePaintButton();
        // Runs after the paint button exists, because addon buttons are placed leftward from its
        // x.
        initExtensions();
    }

    /**
     * Collects addon button entries through a WorkbenchHost, asks HeaderLayout which fit the
     * header space and in which label variant, then creates the buttons right to left starting at
     * the paint button.
     */
    private void initExtensions() {
        // init can run again on the same screen, so all four parallel lists are rebuilt from
        // scratch rather than appended to.
        this.extensionButtons.clear();
        this.labelCuts.clear();
        this.extensionTitles.clear();
        this.extensionTooltips.clear();
        // Computed before the host is built so addons receive the width actually available.
        this.headerSpace = computeHeaderSpace();
        WorkbenchHost host = new WorkbenchHost(this, this.menu, this.headerSpace);
        // Lets each registered extension add button entries to the host; host.buttons() then
        // returns them in registration order.
        WorkbenchExtensions.initAll(host);
        List<WorkbenchHost.Entry> entries = host.buttons();
        // With no entries, or no paint button to anchor to, no addon buttons are created and the
        // lists stay empty.
        if (entries.isEmpty() || this.paintButton == null) {
            return;
        }
        Component moreLabel = Component.translatable("propwash.parts.workbench.more");
        int moreWidth = DroneWorkbenchScreen.moreButtonWidth(this.font);
        // One array per entry: [full] or [full, short], indexed later by layout.variant(i).
        List<int[]> widths = new ArrayList<>();
        for (WorkbenchHost.Entry entry : entries) {
            widths.add(variantWidths(entry));
        }
        // The result gives how many entries are shown, which width variant each uses, whether a
        // "more" button is needed and the total width taken.
        HeaderLayout.Result layout =
                HeaderLayout.fit(this.headerSpace, 3, moreWidth, 2, widths);
        // If even the tightest layout exceeds the space, a warning is logged and no addon buttons
        // are added at all.
        if (layout.width() > this.headerSpace) {
            Constants.LOG.warn("Werkbank-Kopf: kein Platz für Addon-Knöpfe neben dem Titel ({} px)",
                    this.headerSpace);
            return;
        }
        // Placement runs leftward: every button moves x left by its width plus a 3 px gap.
        int x = this.paintButton.getX();
        // The "more" button sits directly left of the paint button and opens WorkbenchMoreScreen
        // with every entry from index layout.shown() on; e.g. paint at 251 with a 20 px "more"
        // button puts it at 228.
        if (layout.more()) {
            x -= 3 + moreWidth;
            List<WorkbenchHost.Entry> rest = entries.subList(layout.shown(), entries.size());
            FlatButton button = addRenderableWidget(new FlatButton(x, this.topPos + 2, moreWidth,
                    13, moreLabel, FlatButton.Style.NORMAL, () -> this.minecraft.gui.setScreen(
                            new WorkbenchMoreScreen(this, this.menu, rest))));
            this.extensionButtons.add(button);
            this.extensionTitles.add(moreLabel);
            this.extensionTooltips.add(Component.translatable("propwash.parts.workbench.more.tooltip"));
        }
        // Iterating backwards while moving left puts entry 0 leftmost, so reading order on screen
        // matches entry order.
        for (int i = layout.shown() - 1; i >= 0; i--) {
            WorkbenchHost.Entry entry = entries.get(i);
            // Variant 0 is the full-label width, variant 1 the short-label width.
            int width = widths.get(i)[layout.variant(i)];
            x -= 3 + width;
            // Wraps the addon callback so a RuntimeException thrown by it is logged instead of
            // escaping the click handling.
            Runnable press = () -> {
                try {
                    entry.onPress().run();
                } catch (RuntimeException e) {
                    Constants.LOG.error("Werkbank-Knopf eines Addons ist fehlgeschlagen", e);
                }
            };
            FlatButton button;
            // Icon buttons use the fixed 13 px width; their label appears only as tooltip title,
            // and the empty tooltip makes hintTooltip skip the body line.
            if (entry.iconOnly()) {
                button = new FlatButton(x, this.topPos + 2, width, 13, entry.label(),
                        FlatButton.Style.NORMAL, press).icon(entry.icon());
                this.extensionTitles.add(entry.label());
                this.extensionTooltips.add(Component.empty());
            } else {
                // The short label is used only when the layout picked variant 1 and one exists;
                // fitLabel still truncates if even that exceeds the width, e.g. at the 80 px cap.
                Component shown = layout.variant(i) != 0 && entry.shortLabel() != null
                        ? entry.shortLabel() : entry.label();
                button = new FlatButton(x, this.topPos + 2, width, 13,
                        fitLabel(shown, width), FlatButton.Style.NORMAL, press);
                // The tooltip title keeps the full label even when the button shows a shortened
                // one.
                this.extensionTitles.add(entry.label());
                this.extensionTooltips.add(entry.tooltip());
            }
            this.extensionButtons.add(addRenderableWidget(button));
        }
    }

    /** Breite fuer den "..."-Knopf. */
    public static int moreButtonWidth(Font font) {
        // Text width plus 12 px padding; static so it can be computed from a Font alone, without a
        // screen instance.
        return font.width(Component.translatable("propwash.parts.workbench.more")) + 12;
    }

    /** Verfuegbare Breite fuer Addon-Knoepfe: von Titelende bis Paint-Knopf. */
    private int computeHeaderSpace() {
        // Before init has created the paint button there is no anchor, so no space is reported.
        if (this.paintButton == null) {
            return 0;
        }
        // E.g. paint button at x 251 and title ending at 150 leave 251 - (150 + 6) = 95 px.
        return this.paintButton.getX() - (titleEnd() + TITLE_GAP);
    }

    /**
     * Verfuegbare Breite fuer Addon-Knoepfe von Titelende bis Paint-Knopf,
     * relativ zur Tafel und ohne geoeffneten Screen berechnet.
     */
    public static int headerSpace(Font font, Component title, Component paintLabel) {
        // Mirrors computeHeaderSpace with the panel origin at 0, using the same 305 right edge and
        // padding as init; the two must change together.
        int paintX = 305 - (font.width(paintLabel) + PAINT_PADDING);
        return paintX - (ThemeDraw.brandedTitleX(font, 2) + font.width(title) + TITLE_GAP);
    }

    /** Gespeicherte Kopfbreite fuer Addon-Knoepfe. */
    public int headerSpace() {
        return this.headerSpace;
    }

    /** Rechte Kante des Titels in Bildschirmkoordinaten. */
    public int titleEnd() {
        // Uses the same branded-title x as the header drawing at leftPos + 2, plus the rendered
        // title width.
        return ThemeDraw.brandedTitleX(this.font, this.leftPos + 2) + this.font.width(this.title);
    }

    /** [Voll, Kurz] in Pixeln, ein Iconknopf hat nur eine Variante. */
    private int[] variantWidths(WorkbenchHost.Entry entry) {
        // Icon buttons are square, matching the 13 px button height.
        if (entry.iconOnly()) {
            return new int[] {13};
        }
        int full = extensionWidth(entry.label());
        if (entry.shortLabel() == null) {
            return new int[] {full};
        }
        // The short width never exceeds the full width, even if the short label happens to render
        // wider.
        return new int[] {full, Math.min(full, extensionWidth(entry.shortLabel()))};
    }

    /** Knopfbreite fuer Text plus Rand, hoechstens 80 px. */
    private int extensionWidth(Component label) {
        // E.g. a 100 px label gives min(114, 80) = 80, and fitLabel then cuts the text to fit.
        return Math.min(this.font.width(label) + PAINT_PADDING, 80);
    }

    /** Kuerzt, was nicht passt; der Tooltip zeigt den vollen Titel. */
    private Component fitLabel(Component label, int width) {
        // Measures the plain string; a fitting label is returned unchanged with its styling, a cut
        // one becomes an unstyled literal.
        String text = label.getString();
        if (this.font.width(text) + PAINT_PADDING <= width) {
            return label;
        }
        // The text budget is the width minus padding minus the ellipsis width; e.g. 80 px leaves
        // 66 px less the ellipsis.
        String shown = this.font.plainSubstrByWidth(
                text, width - PAINT_PADDING - this.font.width(ELLIPSIS)) + ELLIPSIS;
        // Recorded so extractRenderState can hand every header cut to ThemeStats each frame.
        this.labelCuts.put(text, shown);
        return Component.literal(shown);
    }

    /** Kopie der Addon-Knoepfe in der Kopfleiste. */
    public List<FlatButton> extensionButtons() {
        // Returns a copy so callers cannot alter the screen's own list.
        return List.copyOf(this.extensionButtons);
    }

    /** Lackieren geht nur mit eingelegtem Rahmen und leerem Cursor. */
    public boolean canPaint() {
        // Requires a part in the frame slot and nothing held on the cursor.
        return !this.menu.frame().isEmpty() && this.menu.getCarried().isEmpty();
    }

    public @Nullable PaintScreen openPaint() {
        // Public and callable while the button is inactive, so callers must handle the null
        // returned when painting is not allowed.
        if (!canPaint()) {
            return null;
        }
        PaintScreen screen = new PaintScreen(this, this.menu);
        this.minecraft.gui.setScreen(screen);
        return screen;
    }

    private void updatePaintButton() {
        if (this.paintButton != null) {
            // Re-evaluated every frame because the frame slot and the cursor can change at any
            // time.
            this.paintButton.active = canPaint();
        }
    }

    public WorkbenchReport report() {
        return this.report;
    }

    @Override
    public void extractBackground(
                GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        // Backdrop first, then the panel texture over it.
        ThemeDraw.backdrop(graphics, this.width, this.height);
        this.minecraft.gui.hud.extractDeferredSubtitles();
        // Rebuilt before anything is drawn, so the overlays, preview, status, labels and tooltips
        // of this frame all use current menu state.
        this.report = WorkbenchReport.of(this.menu.check(), PartWear.fromSlots(this.menu.conditions()),
                        this.menu.partCompatibility());
        // Exactly one spin step per frame, taken here in the background pass.
        advanceYaw();
        int x = this.leftPos;
        int y = this.topPos;
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0.0f, 0.0f, this.imageWidth,
                this.imageHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        // Der Titel endet vor dem Paint-Knopf und vor allen Addon-Knoepfen.
        int titleRight = this.paintButton != null
                ? this.paintButton.getX() - TITLE_GAP : x + this.imageWidth - 8;
        // The title stops before the leftmost header button, whichever one that is.
        for (FlatButton button : this.extensionButtons) {
            titleRight = Math.min(titleRight, button.getX() - TITLE_GAP);
        }
        ThemeDraw.brandedHeader(graphics, this.font, x + 2, y + 2, x + this.imageWidth - 2,
                HEADER_HEIGHT, this.title, titleRight);
        // Drawn after the panel texture so the slot wells and icons sit on top of it.
        drawSlotOverlays(graphics, x, y);
        drawPreview(graphics, x, y);
        drawStatus(graphics, x, y);
    }

    protected void extractLabels(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Drawn without shadow in the muted colour, at the label position set in the constructor.
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX,
                this.inventoryLabelY, MUTED, false);
        // The salvage label area runs from panel x 255 to 302 (47 px); the title is fitted at y
        // 100, the direction line is drawn in small text at y 110.
        int salvageX = 255;
        int salvageWidth = 302 - salvageX;
        ThemeText.fitted(graphics, this.font, Component.translatable(KEY + "salvage"),
                salvageX, 100, salvageWidth, MUTED);
        String direction = Component.translatable(KEY + "salvage_direction").getString();
        ThemeText.small(graphics, this.font, direction, salvageX,
                110, MUTED);
        drawSpinLegend(graphics);
        drawPreviewText(graphics);
        drawStats(graphics);
        drawIssues(graphics);
    }

    /** Pixel-Drehsymbol mit Legende daneben, zusammen mittig im Legendenbereich. */
    private void drawSpinLegend(GuiGraphicsExtractor graphics) {
        // Text is fitted into what the icon and a 3 px gap leave; e.g. 66 - 10 - 3 = 53 px, and 40
        // px of text gives a 53 px group starting at 55 + (66 - 53) / 2 = 61.
        String text = Component.translatable(KEY + "spin_legend").getString();
        int iconWidth = SPIN_ICON[0].length();
        int available = SPIN_LEGEND_X1 - SPIN_LEGEND_X0;
        String shown = ThemeText.fit(this.font, text, available - iconWidth - 3);
        int width = iconWidth + 3 + this.font.width(shown);
        int x = SPIN_LEGEND_X0 + (available - width) / 2;
        int y = SPIN_LEGEND_Y;
        int color = 0xFFFFBB00;
        for (int row = 0; row < SPIN_ICON.length; row++) {
            for (int column = 0; column < SPIN_ICON[row].length(); column++) {
                // Each 'X' becomes a 1x1 fill at its column and row offset.
                if (SPIN_ICON[row].charAt(column) == 'X') {
                    graphics.fill(x + column, y + row, x + column + 1, y + row + 1, color);
                }
            }
        }
        // The text starts after the icon and gap, one pixel above the icon's top row.
        ThemeText.text(graphics, this.font, shown, x + iconWidth + 3, y - 1, MUTED);
    }

    @Override
    public void extractRenderState(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // ThemeStats.frame is called before any cut is registered this frame, both the header cuts
        // below and the issue cuts made while labels draw.
        ThemeStats.frame(this);
        this.labelCuts.forEach(ThemeStats::cut);
        // Refreshed before the widgets render so the button shows its current state.
        updatePaintButton();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Computed and drawn after the widgets so the tooltip appears above everything else.
        List<Component> hint = hintTooltip(mouseX, mouseY);
        ThemeText.tooltipLines(graphics, this.font, hint, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Rechtsklick in der Vorschau dreht; Linksklicks wandern weiter
        // an die Slots. Nur mit leerem Cursor.
        if (event.button() == 1
                && this.menu.getCarried().isEmpty()
                && this.report.build() != null
                && inPreview(event.x(), event.y())) {
            this.draggingPreview = true;
            this.lastDragMillis = Util.getMillis();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (this.draggingPreview) {
            // 2.5 degrees per pixel of horizontal drag; e.g. dx = 10 turns the preview 25 degrees.
            this.yaw = wrapDegrees(this.yaw + (float) dx * 2.5f);
            this.lastDragMillis = Util.getMillis();
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.draggingPreview) {
            this.draggingPreview = false;
            // Stamping release time keeps auto-spin paused for 2.5 s after the drag ends.
            this.lastDragMillis = Util.getMillis();
            return true;
        }
        return super.mouseReleased(event);
    }

    /** Ruhig weiter drehen, aber nicht waehrend die Maus die Kontrolle hat. */
    private void advanceYaw() {
        long now = Util.getMillis();
        // Clamping the frame delta to 0 to 100 ms limits one step to 3 degrees at 0.03 degrees per
        // ms (30 degrees per second), even after a stall or a clock step backwards.
        long delta = Math.max(0L, Math.min(100L, now - this.lastFrameMillis));
        this.lastFrameMillis = now;
        if (!this.draggingPreview && (now - this.lastDragMillis) > 2500L) {
            // Frame time is still consumed while dragging, so spin resumes smoothly instead of
            // catching up.
            this.yaw = wrapDegrees(this.yaw + delta * 0.03f);
        }
    }

    private static float wrapDegrees(float degrees) {
        // Java's % keeps the sign of the dividend, so -30 % 360 = -30 is shifted to 330, while 370
        // wraps to 10.
        float wrapped = degrees % 360.0f;
        return wrapped < 0.0f ? wrapped + 360.0f : wrapped;
    }

    /** Dreht nur in der Vorschauflaeche, nicht auf dem Inventar darunter. */
    private boolean inPreview(double mouseX, double mouseY) {
        // Panel-relative rectangle x 176 to 304, y 17 to 90, the same area drawPreview uses for
        // the stage.
        double rx = mouseX - this.leftPos;
        double ry = mouseY - this.topPos;
        return rx >= 176
                && rx < 305
                && ry >= 17
                && ry < 91;
    }

    /** Belegte Bauslots bekommen Grund und Hervorhebung, leere ein Platzhalter-Icon. */
    private void drawSlotOverlays(GuiGraphicsExtractor graphics, int x, int y) {
        // Build slots (index below PART_SLOTS) get a dark well when filled, an outline when the
        // report highlights their category, and a placeholder when empty; only the empty salvage
        // slot gets its own icon, and other slots are left alone.
        for (Slot slot : this.menu.slots) {
            int sx = x + slot.x;
            int sy = y + slot.y;
            if (slot.index < DroneWorkbenchMenu.PART_SLOTS) {
                PartCategory category = BuildSlots.categoryOf(slot.index);
                // Zero means no highlight; any other value is the outline colour.
                int highlight = this.report.highlight(category);
                if (slot.hasItem()) {
                    graphics.fill(sx, sy, sx + 16, sy + 16, FILLED_WELL);
                }
                if (highlight != 0 && slot.hasItem()) {
                    // The outline sits 2 px outside the 16 px slot, hence 20x20.
                    graphics.outline(sx - 2, sy - 2, 20, 20, highlight);
                }
                if (!slot.hasItem()) {
                    drawEmptyIcon(graphics, slotIcon(slot.index), ghost(slot.index), sx, sy);
                }
            } else if (slot.index == DroneWorkbenchMenu.SALVAGE_SLOT
                    && !slot.hasItem()) {
                drawEmptyIcon(graphics, SALVAGE_ICON, this.droneGhost, sx, sy);
            }
        }
    }

    /**
     * Missing ghost parts are stored as ItemStack.EMPTY, so the cache also remembers them and
     * ghostPart runs once per slot.
     */
    private ItemStack ghost(int slot) {
        return this.ghosts.computeIfAbsent(slot, s -> {
            PartInfo part = ghostPart(s);
            return part == null ? ItemStack.EMPTY : ContentItems.stack(part);
        });
    }

    /**
     * Vorschauteil fuer einen leeren Slot: das erste passende Zubehoer oder das
     * Freestyle-Teil der Kategorie; {@code null}, wenn kein Zubehoer passt.
     */
    static @Nullable PartInfo ghostPart(int slot) {
        // Accessory slots take the first AccessoryType, in declaration order, that fits the slot's
        // mount; every other slot takes its category's freestyle part.
        Optional<AccessoryMount> mount =
                BuildSlots.mountOf(slot);
        if (mount.isPresent()) {
            for (AccessoryType type :
                    AccessoryType.values()) {
                if (type.fits(mount.get())) {
                    return type;
                }
            }
            return null;
        }
        return BuildSlots.categoryOf(slot).get(DroneBuild.FREESTYLE);
    }

    /**
     * Zeichnet das Slot-Icon aus dem GUI-Atlas; fehlt es, die abgeblendete
     * Teilevorschau.
     */
    private void drawEmptyIcon(
                GuiGraphicsExtractor graphics,
            Identifier sprite,
            ItemStack fallback,
            int sx,
            int sy) {
        // A present sprite wins; otherwise the fallback item is drawn and veiled, and an empty
        // fallback draws nothing.
        if (hasSprite(sprite)) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, sx, sy, 16, 16);
            return;
        }
        if (!fallback.isEmpty()) {
            graphics.fakeItem(fallback, sx, sy);
            // The translucent veil over the item makes it read as a placeholder rather than a real
            // stack.
            graphics.fill(sx, sy, sx + 16, sy + 16, GHOST_VEIL);
        }
    }

    /** Zubehoerslots nach ihrer Montagestelle, alle anderen nach ihrer Kategorie. */
    public static Identifier slotIcon(int slot) {
        Optional<AccessoryMount> mount =
                BuildSlots.mountOf(slot);
        if (mount.isPresent()) {
            // Sprite id follows the mount key, e.g. "gui/slot/accessory_" plus the key; other
            // slots use the category key.
            return Constants.id("gui/slot/accessory_" + mount.get().key());
        }
        return Constants.id("gui/slot/" + BuildSlots.categoryOf(slot).key());
    }

    private boolean hasSprite(Identifier sprite) {
        // Both a missing sprite and a failed atlas lookup cache false, so the atlas is not queried
        // again until init clears the map.
        return this.knownSprites.computeIfAbsent(sprite, id -> {
            try {
                TextureAtlas atlas = this.minecraft.getAtlasManager()
                        .getAtlasOrThrow(AtlasIds.GUI);
                return atlas.getSprite(id) != atlas.missingSprite();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    private void drawPreview(GuiGraphicsExtractor graphics, int x, int y) {
        // The stage fills the same rectangle inPreview tests; the drone is rendered 2 px inside
        // it.
        ThemeDraw.previewStage(graphics, x + 176, y + 17,
                        x + 305, y + 91);
        DroneBuild build = this.report.build();
        if (build != null) {
            DronePreview.render(graphics, build, this.report.wear(), this.menu.paint(),
                            x + 176 + 2, y + 17 + 2,
                            x + 305 - 2, y + 91 - 2, this.yaw);
        }
    }

    /** Pfeil bei vorhandenem Ergebnis, Kreuz wenn alles belegt ist, aber nichts entsteht. */
    private void drawStatus(GuiGraphicsExtractor graphics, int x, int y) {
        // An arrow when the menu has a result to take; a cross only when every part is present yet
        // nothing results; nothing while parts are still missing.
        boolean hasResult = !this.menu.resultPreview().isEmpty();
        int ax = x + 171;
        int ay = y + 100;
        if (hasResult) {
            arrow(graphics, ax, ay, 0xFFFFBB00);
        } else if (this.report.check().complete()) {
            // The cross is centred at (ax + 12, ay + 8), inside the arrow's area.
            cross(graphics, ax + 12, ay + 8, 5, 0xFFF2665E);
        }
    }

    private static void arrow(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Shaft: a 13x4 bar at rows 6 to 9; head: rows 1 to 14 with width min(row, 15 - row),
        // widest (7 px) at rows 7 and 8.
        graphics.fill(x + 2, y + 6, x + 15, y + 10, color);
        for (int row = 1; row < 15; row++) {
            graphics.fill(x + 15, y + row, x + 15 + Math.min(row, 15 - row), y + row + 1, color);
        }
    }

    private static void cross(GuiGraphicsExtractor graphics, int cx, int cy, int half, int color) {
        // Each of the 2 * half steps draws a 2x1 piece on both diagonals; half = 5 gives a 10x10
        // cross.
        for (int i = -half; i < half; i++) {
            graphics.fill(cx + i, cy + i, cx + i + 2, cy + i + 1, color);
            graphics.fill(cx - i - 1, cy + i, cx - i + 1, cy + i + 1, color);
        }
    }

    /**
     * With a build, shows its preset label; without one, wraps a hint into lines: the empty hint,
     * a bold heading with one bullet per missing category, or the mixed hint.
     */
    private void drawPreviewText(GuiGraphicsExtractor graphics) {
        int x0 = 181;
        int width = 119;
        BuildSlots.Check check = this.report.check();
        DroneBuild build = this.report.build();
        if (build != null) {
            // Reference comparison; the report is rebuilt every frame, so an equal but new build
            // object also triggers a new label lookup.
            if (build != this.labelBuild) {
                this.labelBuild = build;
                this.label = DronePresets.label(build);
            }
            this.label.ifPresent(label -> {
                // Drawn plainly when it fits the 119 px width, otherwise fitted to that width.
                if (this.font.width(label) <= width) {
                    graphics.text(this.font, label, x0, 21, MUTED, false);
                } else {
                    ThemeText.fitted(graphics, this.font, label, x0, 21, width, MUTED);
                }
            });
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (check.empty()) {
            lines.addAll(this.font.split(Component.translatable(KEY + "hint.empty"), width));
        } else if (!check.missing().isEmpty()) {
            lines.add(Component.translatable(KEY + "missing")
                    .withStyle(ChatFormatting.BOLD)
                    .getVisualOrderText());
            // Walking PartCategory.values() lists missing categories in enum order, whatever order
            // the missing set holds.
            for (PartCategory category : PartCategory.values()) {
                if (check.missing().contains(category)) {
                    lines.addAll(this.font.split(Component.literal("• ")
                            .append(Component.translatable(category.translationKey())), width));
                }
            }
        } else {
            lines.addAll(this.font.split(Component.translatable(KEY + "hint.mixed"), width));
        }
        // At most 7 lines; ThemeText.shownLines gets the key of the same branch taken above to
        // decide the count.
        int maxLines = 7;
        String key = KEY + (check.empty() ? "hint.empty"
                : check.missing().isEmpty() ? "hint.mixed" : "missing");
        int shown = ThemeText.shownLines(Component.translatable(key), lines.size(), maxLines);
        // Centres the lines in the 74 px preview area at 9 px per line; e.g. 3 lines start at 17 +
        // (74 - 27) / 2 + 1 = 41.
        int top = 17 + (74 - shown * 9) / 2 + 1;
        for (int i = 0; i < shown; i++) {
            FormattedCharSequence line = lines.get(i);
            // The empty hint is centred in the 129 px stage from x 176; the other hints are
            // left-aligned at x 181.
            int lx = check.empty() ? 176 + (129 - this.font.width(line)) / 2 : x0;
            // The first line is bright (the heading or start of the mixed hint) except for the
            // empty hint, which stays muted throughout.
            graphics.text(this.font, line, lx, top + i * 9,
                    i == 0 && !check.empty() ? TEXT : MUTED, false);
        }
    }

    /**
     * One row every 10 px from y 129; the value is right-aligned to x 300 and the label gets
     * whatever width statLabelWidth leaves for that value.
     */
    private void drawStats(GuiGraphicsExtractor graphics) {
        List<WorkbenchReport.Row> rows = this.report.rows();
        int y = 129;
        for (WorkbenchReport.Row row : rows) {
            int valueWidth = this.font.width(row.value());
            int labelWidth = WorkbenchLayout.statLabelWidth(valueWidth);
            int labelX = 181;
            if (this.font.width(row.label()) <= labelWidth) {
                graphics.text(this.font, row.label(), labelX, y, MUTED, false);
            } else {
                ThemeText.fitted(graphics, this.font, row.label(), labelX, y, labelWidth, MUTED);
            }
            graphics.text(this.font, row.value(),
                    300 - valueWidth, y, row.color(), false);
            y += 10;
        }
    }

    /** Oberkante des Problembereichs relativ zur Tafel. */
    private int issuesTop() {
        // Also the lower bound of the stats tooltip area in hintTooltip (rows 129 to 188).
        return 190;
    }

    /**
     * Probleme als Aufzaehlung, bei Ueberlauf mit "weitere"-Zeile; ohne
     * Probleme und mit Ergebnis die Bereit-Zeile.
     */
    private void drawIssues(GuiGraphicsExtractor graphics) {
        // Reset on every draw so the overflow tooltip and its hit line match only this frame's
        // issues.
        this.overflowIssues.clear();
        this.issueOverflowTop = -1;
        int x0 = 181;
        int textX = x0 + BULLET + 5;
        int width = WorkbenchLayout.issueTextWidth();
        int y = issuesTop();
        List<WorkbenchReport.Line> issues = this.report.issues();
        if (issues.isEmpty()) {
            // The ready line appears only when there are no issues and both a build and a result
            // exist.
            if (this.report.build() != null && !this.menu.resultPreview().isEmpty()) {
                graphics.fill(x0, y + 2, x0 + BULLET, y + 2 + BULLET, 0xFF5BC75B);
                graphics.text(this.font, Component.translatable(KEY + "ready"),
                        textX, y, 0xFF5BC75B, false);
            }
            return;
        }
        List<IssueRow> rows = new ArrayList<>();
        for (WorkbenchReport.Line issue : issues) {
            List<FormattedCharSequence> wrapped = this.font.split(issue.text(), width);
            for (int i = 0; i < wrapped.size(); i++) {
                // The bullet goes only on the first wrapped line of a non-heading issue; last
                // marks the issue's final line.
                rows.add(new IssueRow(wrapped.get(i), issue.color(),
                        i == 0 && !issue.heading(), i == wrapped.size() - 1));
            }
        }
        // (217 - 190) / 9 = 3 lines fit, never fewer than 1.
        int capacity = Math.max(1, (217 - issuesTop()) / 9);
        boolean overflow = rows.size() > capacity;
        // On overflow the last line is given up for the "more" line; e.g. 5 rows with capacity 3
        // shows 2 rows plus the more line.
        int shown = overflow ? capacity - 1 : rows.size();
        for (int i = 0; i < shown; i++) {
            IssueRow row = rows.get(i);
            if (row.bullet()) {
                graphics.fill(x0, y + 2, x0 + BULLET, y + 2 + BULLET, row.color());
            }
            // The last visible row gets an ellipsis when its issue continues on hidden rows.
            if (overflow && i == shown - 1 && !row.last()) {
                graphics.text(this.font, cut(row.text(), width), textX, y, row.color(), false);
            } else {
                graphics.text(this.font, row.text(), textX, y, row.color(), false);
            }
            y += 9;
        }
        if (overflow) {
            // Counts bullets among hidden rows, i.e. hidden issues that start there; if only
            // continuation or heading rows are hidden, 1 is shown.
            int hidden = 0;
            for (int i = shown; i < rows.size(); i++) {
                if (rows.get(i).bullet()) {
                    hidden++;
                }
            }
            if (hidden == 0) {
                hidden = 1;
            }
            // Stored so hintTooltip can hit-test the more line, which is 9 px tall.
            this.issueOverflowTop = y;
            graphics.text(this.font,
                    Component.translatable(KEY + "more_issues", hidden),
                    textX, y, MUTED, false);
            for (WorkbenchReport.Line issue : issues) {
                // The tooltip lists every issue, not just the hidden ones, with alpha masked off
                // for withColor.
                this.overflowIssues.add(issue.text().copy().withColor(issue.color() & 0xFFFFFF));
            }
        }
    }

    /** Kuerzt eine Zeile mit Auslassungszeichen, der Tooltip zeigt sie voll. */
    private String cut(FormattedCharSequence row, int width) {
        // Collects the row's code points and drops styling, strips trailing spaces, trims to the
        // width minus the ellipsis, and registers the cut with ThemeStats.
        StringBuilder text = new StringBuilder();
        row.accept((index, style, codepoint) -> {
            text.appendCodePoint(codepoint);
            return true;
        });
        String full = text.toString().stripTrailing();
        String shown = this.font.plainSubstrByWidth(full,
                width - this.font.width(ELLIPSIS)).stripTrailing() + ELLIPSIS;
        ThemeStats.cut(full, shown);
        return shown;
    }

    /**
     * A filled hovered slot, or empty space while the cursor holds something, gives no lines. Over
     * empty space the checks run in order: addon buttons, paint button, stats area, overflow line,
     * preview. Over an empty slot the lines depend on whether it is a build, salvage or result
     * slot.
     */
    private List<Component> hintTooltip(int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        boolean carrying = !this.menu.getCarried().isEmpty();
        Slot slot = this.hoveredSlot;
        if (slot == null || slot.hasItem()) {
            // Nur ueber leerem Raum mit leerem Cursor.
            if (carrying || slot != null) {
                return lines;
            }
            // Addon-Knoepfe: Titel und Tooltip werden hier selbst gezeichnet.
            for (int i = 0; i < this.extensionButtons.size(); i++) {
                FlatButton button = this.extensionButtons.get(i);
                // Buttons are hit-tested here by their bounds because their tooltips are drawn by
                // this screen itself.
                if (mouseX >= button.getX() && mouseX < button.getX() + button.getWidth()
                        && mouseY >= button.getY() && mouseY < button.getY() + button.getHeight()) {
                    lines.add(this.extensionTitles.get(i).copy().withColor(TOOLTIP_TITLE));
                    if (!this.extensionTooltips.get(i).getString().isEmpty()) {
                        lines.add(this.extensionTooltips.get(i).copy().withColor(TOOLTIP_BODY));
                    }
                    return lines;
                }
            }
            FlatButton paint = this.paintButton;
            if (paint != null && mouseX >= paint.getX()
                    && mouseX < paint.getX() + paint.getWidth()
                    && mouseY >= paint.getY() && mouseY < paint.getY() + paint.getHeight()) {
                lines.add(Component.translatable("propwash.paint.open")
                        .withColor(TOOLTIP_TITLE));
                // With no frame inserted, the hint says a frame is needed before painting.
                lines.add(Component.translatable(this.menu.frame().isEmpty()
                        ? "propwash.paint.open_hint_frame" : "propwash.paint.open_hint")
                        .withColor(TOOLTIP_BODY));
                return lines;
            }
            int rx = mouseX - this.leftPos;
            int ry = mouseY - this.topPos;
            // The stats area is x 177 to 303, y 129 up to one pixel above the issues area.
            if (rx >= 177 && rx < 304
                    && ry >= 129 && ry < issuesTop() - 1) {
                lines.addAll(this.report.details());
            } else if (this.issueOverflowTop >= 0
                    && rx >= 177 && rx < 304
                    && ry >= this.issueOverflowTop && ry < this.issueOverflowTop + 9) {
                lines.addAll(this.overflowIssues);
            } else if (this.report.build() != null && inPreview(mouseX, mouseY)) {
                lines.add(Component.translatable(KEY + "hint.rotate")
                        .withColor(TOOLTIP_BODY));
            }
            return lines;
        }
        // Empty build slots: title, placement hint, and for accessory slots a fit hint; nothing
        // while carrying.
        if (slot.index < DroneWorkbenchMenu.PART_SLOTS && !carrying) {
            lines.add(slotName(slot.index).copy()
                    .withColor(TOOLTIP_TITLE));
            lines.add(Component.translatable(slotHintKey(slot.index))
                    .withColor(TOOLTIP_BODY));
            accessoryFitHint(slot.index, lines);
        } else if (slot.index == DroneWorkbenchMenu.SALVAGE_SLOT) {
            // Kein Hinweis, wenn der Cursor etwas traegt, das der Slot nicht annimmt.
            if (carrying && !DroneAssembly.isDrone(this.menu.getCarried())
                    && !Recycling.accepts(this.menu.getCarried())) {
                return lines;
            }
            lines.add(Component.translatable(KEY + "salvage_title").withColor(TOOLTIP_TITLE));
            lines.add(Component.translatable(KEY + "hint.salvage").withColor(TOOLTIP_BODY));
            lines.add(Component.translatable(KEY + "hint.recycle").withColor(TOOLTIP_BODY));
            lines.add(Component.translatable(KEY + "hint.repair_props").withColor(TOOLTIP_BODY));
            // Warns that salvaging is blocked while any build slot holds a part.
            if (!this.menu.partsEmpty()) {
                lines.add(Component.translatable(KEY + "hint.salvage_blocked").withColor(TOOLTIP_WARNING));
            }
            // Adds the missing-parts warning only when the carried item is a drone lacking parts.
            missingWarning(this.menu.getCarried())
                    .ifPresent(line -> lines.add(line.copy().withColor(TOOLTIP_WARNING)));
        } else if (slot.index == DroneWorkbenchMenu.RESULT_SLOT && !carrying) {
            lines.add(Component.translatable(KEY + "result_title").withColor(TOOLTIP_TITLE));
            lines.add(resultReason().copy().withColor(TOOLTIP_BODY));
        }
        return lines;
    }

    /**
     * Warnung fuer eine Drohne, der Teile fehlen, mit deren IDs; leer fuer
     * andere Items und vollstaendige Drohnen.
     */
    public static Optional<Component> missingWarning(ItemStack drone) {
        // Non-drones and complete drones give empty; otherwise the missing part ids are joined
        // with ", " into one warning.
        if (!DroneAssembly.isDrone(drone)) {
            return Optional.empty();
        }
        List<PartInfo> missing = DroneAssembly.buildOf(drone).missingParts();
        if (missing.isEmpty()) {
            return Optional.empty();
        }
        List<String> ids = new ArrayList<>();
        for (PartInfo part : missing) {
            ids.add(part.id().toString());
        }
        return Optional.of(Component.translatable("propwash.parts.workbench.missing_warning",
                String.join(", ", ids)));
    }

    /** Begruendung fuer den Zustand des Ergebnisslots. */
    private Component resultReason() {
        // Checked in order: empty bench, then fully placed without mixed parts (drone item
        // unavailable, not buildable, lifted problems, ready), otherwise incomplete.
        BuildSlots.Check check = this.report.check();
        if (check.empty()) {
            return Component.translatable(KEY + "hint.empty");
        }
        if (check.missing().isEmpty() && check.mixed().isEmpty()) {
            if (!DroneAssembly.droneItemAvailable()) {
                return Component.translatable(KEY + "no_drone_item");
            }
            if (!this.report.buildable()) {
                // Waere der Bau ohne Kompatibilitaetsregel moeglich, nennt der
                // Hinweis die Regel als Grund.
                boolean onlyCompatibility = check.build()
                        .map(build -> build.buildable(PartCompatibility.LIFTED))
                        .orElse(false);
                return Component.translatable(KEY + (onlyCompatibility
                        ? "hint.problems_rule" : "hint.problems"));
            }
            // Buildable, but problems that would matter under the compatibility rule still exist.
            if (!this.report.liftedProblems().isEmpty()) {
                return Component.translatable(KEY + "hint.result_lifted");
            }
            return Component.translatable(KEY + "hint.result");
        }
        return Component.translatable(KEY + "hint.incomplete");
    }

    /** Uebersetzungsschluessel des Slot-Hinweises, nach Montagestelle oder Kategorie. */
    public static String slotHintKey(int slot) {
        // Same mount-or-category choice as slotIcon, yielding keys under "slot_hint.".
        Optional<AccessoryMount> mount =
                BuildSlots.mountOf(slot);
        if (mount.isPresent()) {
            return KEY + "slot_hint.accessory_" + mount.get().key();
        }
        return KEY + "slot_hint." + BuildSlots.categoryOf(slot).key();
    }

    /**
     * Fuer Zubehoerslots: warnt, wenn der eingelegte Rahmen diese Montagestelle
     * nicht hat, sonst der Hinweis, dass das Zubehoer optional ist.
     */
    private void accessoryFitHint(int slot, List<Component> lines) {
        Optional<AccessoryMount> mount =
                BuildSlots.mountOf(slot);
        if (mount.isEmpty()) {
            return;
        }
        // Slot 0 is read as the frame slot; a part that is not a FrameType, or no part at all,
        // leads to the optional hint.
        Slot frameSlot = this.menu.getSlot(0);
        @Nullable PartInfo frame = frameSlot.hasItem()
                ? DroneAssembly.part(frameSlot.getItem()).orElse(null) : null;
        if (frame instanceof FrameType frameType
                && !frameType.accessoryMounts.contains(mount.get())) {
            // When the rule is not enforced, the "free" variant of the warning is used.
            boolean free = !report.rule().enforced();
            lines.add(Component.translatable(free
                    ? KEY + "slot_hint.accessory_unsupported_free"
                    : KEY + "slot_hint.accessory_unsupported")
                    .withColor(TOOLTIP_WARNING));
        } else {
            lines.add(Component.translatable(KEY + "slot_hint.accessory_optional")
                    .withColor(TOOLTIP_BODY));
        }
    }

    /** Name eines Bauslots inklusive seiner Position, fuer den Tooltip. */
    public static Component slotName(int slot) {
        // Accessory slots are named by mount; other categories get a position suffix only when
        // they need more than one part.
        PartCategory category = BuildSlots.categoryOf(slot);
        Optional<AccessoryMount> mount =
                BuildSlots.mountOf(slot);
        if (mount.isPresent()) {
            return Component.translatable(KEY + "slot.accessory_" + mount.get().key());
        }
        MutableComponent name = Component.translatable(KEY + "slot." + category.key());
        if (category.requiredCount() > 1) {
            return Component.translatable(KEY + "slot_position",
                    name, Component.translatable(KEY + "position."
                            + POSITIONS[BuildSlots.positionInCategory(slot)]));
        }
        return name;
    }

    /**
     * One wrapped issue line with its colour, whether it starts with a bullet, and whether it ends
     * its issue.
     */
    private record IssueRow(
            FormattedCharSequence text,
            int color,
            boolean bullet,
            boolean last) {
    }
}
