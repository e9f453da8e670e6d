package de.synetra.propwash.guide.client.screen;

import de.synetra.propwash.guide.client.GuideKeys;
import de.synetra.propwash.guide.client.render.SceneFrame;
import de.synetra.propwash.guide.client.render.SceneRenderState;
import de.synetra.propwash.guide.client.render.SceneView;
import de.synetra.propwash.guide.layout.CalloutLayout;
import de.synetra.propwash.guide.scene.CameraSpec;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneFraming;
import de.synetra.propwash.guide.scene.ScenePlayback;
import de.synetra.propwash.guide.scene.SceneProjection;
import de.synetra.propwash.guide.scene.SceneState;
import de.synetra.propwash.input.client.StickModes;
import de.synetra.propwash.ui.client.theme.GuiLayerAccess;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Guide player: the scene fills the screen, the captions never cover it.
 *
 * <p>Layout, top to bottom: header · stage · caption bar · footer. The stage shows the scene
 * in 3D with callouts and key hints over it; the caption bar below holds the step's badge,
 * title and text. The footer holds the playback buttons and a timeline that can be clicked
 * and dragged to scrub.
 */
public final class SceneScreen extends Screen implements ThemedScreen {

    /** Window cap in design pixels; it grows with {@link #textScale}. */
    private static final int MAX_WIDTH = 760;
    private static final int MAX_HEIGHT = 470;
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    /** Step badge + title line above the caption body, in design pixels. */
    private static final int CAPTION_HEAD = 16;
    private static final int CAPTION_LINE = 9;
    /** Caption body lines the screen always keeps room for. */
    private static final int CAPTION_LINES = 2;
    /** Height the stage keeps before the caption may grow, in pixels. */
    private static final int MIN_STAGE = 60;
    private static final int BUTTON_WIDTH = 20;

    /** Timeline depth in pixels. */
    private static final int TIMELINE_HEIGHT = 6;

    /** Degrees of yaw and of pitch per pixel dragged. */
    private static final float DRAG_YAW = 0.6F;
    private static final float DRAG_PITCH = 0.45F;
    /** Wheel notches to view factor (exponential, so zooming reverses cleanly), and the
     * multiplier bounds the wheel can reach. */
    private static final float ZOOM_STEP = 0.12F;
    private static final float MIN_USER_ZOOM = 0.4F;
    private static final float MAX_USER_ZOOM = 4F;
    /** Rate (per 50ms of render time) the shown view eases toward the user's, so framing
     * changes glide instead of strobe. The scene time itself is not eased. */
    private static final float SMOOTHING = 0.35F;
    /** Scene ticks between two frames beyond which the frame counts as a jump (scrub, reset). */
    private static final float JUMP_TICKS = 12F;

    /** The open scene screen, or null. */
    private static @Nullable SceneScreen active;

    private final @Nullable Screen parent;
    private final Scene scene;
    private final ScenePlayback playback;
    private final SceneView view = new SceneView();
    private final SceneFraming framing;

    private long lastMillis = -1L;

    /**
     * Extra view the user dragged in: orbit angles (degrees, added onto the staged camera;
     * {@code userYaw == 0} restores the author's view) and a multiplier on the auto-fit distance.
     */
    private float userYaw;
    private float userPitch;
    private float userZoom = 1F;
    /** The view actually shown: eased toward the user view. */
    private float shownYaw;
    private float shownPitch;
    private float shownZoom = 1F;
    /**
     * Set by any drag, wheel scroll or turnView and never cleared. Once set, the controls hint
     * stays hidden for the rest of this screen's life.
     */
    private boolean interacted;
    /** Scale the caption text answers: 2 at GUI scale 1, 1 beyond. */
    private int textScale = 1;
    /** Caption body lines that fit in the panel at the current window size and scale. */
    private int captionLines = CAPTION_LINES;
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    /**
     * A 1 x 1 placeholder until init lays out the window.
     */
    private ScreenRectangle viewport = new ScreenRectangle(0, 0, 1, 1);
    private int timelineLeft;
    private int timelineRight;
    private int timelineY;

    // Render facts of the last frame.
    private long frames;
    private int lastCallouts;
    private int lastKeyHints;
    private boolean sceneSubmitted;
    private @Nullable SceneState lastState;
    private @Nullable SceneProjection lastProjection;
    private @Nullable SceneFrame lastFrame;
    /** What the last frame actually drew. */
    private List<SceneOverlay.Placed> lastPlaced = List.of();
    private List<SceneOverlay.HintBox> lastHints = List.of();
    private final CalloutLayout calloutLayout = new CalloutLayout();
    /** Scene time the previous frame saw: a large jump means frozen callouts may jump. */
    private float lastSceneTime = Float.NaN;
    private float lastFrameTicks;
    private boolean lastReset;
    private @Nullable GuideButton resetViewButton;

    public SceneScreen(Scene scene, @Nullable Screen parent) {
        super(Component.translatable(scene.titleKey()));
        this.scene = scene;
        this.parent = parent;
        this.playback = new ScenePlayback(scene);
        this.framing = SceneFraming.of(scene);
    }

    public static @Nullable SceneScreen active() {
        // The most recent SceneScreen whose init ran and that has not been removed since.
        return active;
    }

    public Scene scene() {
        return scene;
    }

    public ScenePlayback playback() {
        return playback;
    }

    public @Nullable Screen parent() {
        return parent;
    }

    public long frames() {
        return frames;
    }

    public int lastCallouts() {
        return lastCallouts;
    }

    public int lastKeyHints() {
        return lastKeyHints;
    }

    public boolean sceneSubmitted() {
        return sceneSubmitted;
    }

    public ScreenRectangle viewport() {
        return viewport;
    }

    /** What the last frame actually drew. */
    public List<SceneOverlay.Placed> lastPlaced() {
        return lastPlaced;
    }

    public List<SceneOverlay.HintBox> lastHints() {
        return lastHints;
    }

    public CalloutLayout.Stats calloutStats() {
        return calloutLayout.stats();
    }

    public float lastFrameTicks() {
        return lastFrameTicks;
    }

    public boolean lastReset() {
        return lastReset;
    }

    /**
     * Turns the user view by the given angles and zoom factor, driving the same state a drag
     * and a wheel scroll do.
     */
    public void turnView(float yaw, float pitch, float zoomFactor) {
        userYaw += yaw;
        userPitch += pitch;
        clampPitch();
        if (zoomFactor > 0F && Float.isFinite(zoomFactor)) {
            // A zero, negative, NaN or infinite factor leaves zoom unchanged, so userZoom never
            // becomes 0 or NaN. Yaw has no bound.
            userZoom = Math.clamp(userZoom * zoomFactor, MIN_USER_ZOOM, MAX_USER_ZOOM);
        }
        interacted = true;
    }

    public @Nullable SceneProjection lastProjection() {
        return lastProjection;
    }

    public @Nullable SceneFrame lastFrame() {
        return lastFrame;
    }

    /**
     * Sets the user view to the given angles and zoom (pitch and zoom clamped) and shows it
     * at once, without easing.
     */
    public void snapView(float yaw, float pitch, float zoom) {
        userYaw = yaw;
        userPitch = pitch;
        userZoom = Math.clamp(zoom, MIN_USER_ZOOM, MAX_USER_ZOOM);
        clampPitch();
        // Copying into the shown view skips the easing. interacted is left as it was.
        shownYaw = userYaw;
        shownPitch = userPitch;
        shownZoom = userZoom;
    }

    public @Nullable SceneState lastState() {
        return lastState;
    }

    @Override
    protected void init() {
        // init runs again on every resize, which also resets the callout layout and rebuilds all
        // buttons.
        active = this;
        // A reopened screen starts its callout layout fresh.
        calloutLayout.reset();
        // Text scale first: the window cap and the caption both lay out against it.
        this.textScale = textScale(minecraft.getWindow().getGuiScale());
        // Leaves a 6 px margin on each side. At text scale 2 the cap doubles to 1520 x 940.
        int w = Math.min(width - 12, MAX_WIDTH * textScale);
        int h = Math.min(height - 12, MAX_HEIGHT * textScale);
        windowLeft = (width - w) / 2;
        windowTop = (height - h) / 2;
        windowRight = windowLeft + w;
        windowBottom = windowTop + h;

        int vx0 = windowLeft + 6;
        int vy0 = windowTop + HEADER + 6;
        int vx1 = windowRight - 6;
        // The caption line count decides where the stage ends.
        this.captionLines = captionLinesFor(w, (windowBottom - FOOTER - 2) - vy0);
        // The caption bar's height comes from the SCALED line count: at scale 2 the same two
        // lines are twice as deep, and the stage must end above them either way.
        int captionTop = windowBottom - FOOTER - (CAPTION_HEAD + captionLines * CAPTION_LINE + 2) * textScale;
        int vy1 = captionTop - 2;
        // Each side is at least 40 px, so in a very small window the stage can reach into the
        // caption bar.
        viewport = new ScreenRectangle(vx0, vy0, Math.max(40, vx1 - vx0), Math.max(40, vy1 - vy0));

        int buttonHeight = 14;
        // Buttons sit centered in the footer: (24 - 14) / 2 = 5 px down.
        int by = windowBottom - FOOTER + (FOOTER - buttonHeight) / 2;
        int x = windowLeft + 6;
        addRenderableWidget(new GuideButton(x, by, BUTTON_WIDTH, buttonHeight,
                () -> GuideDraw.Icon.PREVIOUS, () -> Component.translatable("propwash.guide.player.previous"),
                false, this::previous));
        x += BUTTON_WIDTH + 3;
        addRenderableWidget(new GuideButton(x, by, BUTTON_WIDTH + 6, buttonHeight, this::playIcon,
                this::playLabel, true, this::togglePlay));
        // The play button is 6 px wider, so this step keeps the same 3 px gap.
        x += BUTTON_WIDTH + 9;
        addRenderableWidget(new GuideButton(x, by, BUTTON_WIDTH, buttonHeight,
                () -> GuideDraw.Icon.NEXT, () -> Component.translatable("propwash.guide.player.next"),
                false, this::next));
        x += BUTTON_WIDTH + 3;
        addRenderableWidget(new GuideButton(x, by, BUTTON_WIDTH, buttonHeight,
                () -> GuideDraw.Icon.REPLAY, () -> Component.translatable("propwash.guide.player.replay"),
                false, this::replay));
        x += BUTTON_WIDTH + 10;

        // The reset-view button carries a caption beside its icon.
        int right = windowRight - 6;
        Component viewCaption = Component.translatable("propwash.guide.player.view");
        int viewWidth = GuideButton.width(font, viewCaption);
        resetViewButton = addRenderableWidget(new GuideButton(
                right - viewWidth, by, viewWidth, buttonHeight, () -> GuideDraw.Icon.RESET_VIEW,
                () -> Component.translatable("propwash.guide.player.reset_view"), false,
                viewCaption, this::resetView));
        // Room is reserved from a fixed sample string. clock() pads seconds to two digits but not
        // minutes.
        int timeWidth = font.width("00:00 / 00:00");
        this.timelineLeft = x;
        // From the right: the reset-view button, 8 px, the clock, 8 px, then the timeline ends.
        // The clock is drawn at timelineRight + 8.
        this.timelineRight = right - viewWidth - 8 - timeWidth - 8;
        this.timelineY = windowBottom - FOOTER + (FOOTER - TIMELINE_HEIGHT) / 2;

        int closeSize = 14;
        addRenderableWidget(new GuideButton(windowRight - 6 - closeSize, windowTop + (HEADER - closeSize) / 2,
                closeSize, closeSize, () -> GuideDraw.Icon.CLOSE,
                () -> Component.translatable("propwash.guide.player.close"), false, this::onClose));
    }

    private GuideDraw.Icon playIcon() {
        if (playback.finished()) {
            return GuideDraw.Icon.REPLAY;
        }
        return playback.playing() ? GuideDraw.Icon.PAUSE : GuideDraw.Icon.PLAY;
    }

    private Component playLabel() {
        if (playback.finished()) {
            return Component.translatable("propwash.guide.player.replay");
        }
        return Component.translatable(playback.playing() ? "propwash.guide.player.pause" : "propwash.guide.player.play");
    }

    public void togglePlay() { playback.toggle(); }

    public void previous() { playback.previous(); }

    public void next() { playback.next(); }

    public void replay() { playback.replay(); }

    /** Snaps the camera back to the author's view. */
    public void resetView() {
        this.userYaw = 0F;
        this.userPitch = 0F;
        this.userZoom = 1F;
    }

    @Override
    public void onClose() {
        // A null parent closes back to the game.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Clears the slot only if this screen still holds it, so a SceneScreen opened since then
        // keeps its entry.
        if (SceneScreen.active == this) {
            SceneScreen.active = null;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Pausing applies to a single-player game. Scene time runs on wall-clock millis, not game
        // ticks, so the guide keeps playing.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        if (GuideKeys.matchesKey(event.key())) {
            return true; // the guide's own key is swallowed here
        }
        switch (event.key()) {
            case 44 -> { togglePlay(); return true; }
            case 80 -> { previous(); return true; }
            case 79 -> { next(); return true; }
            case 74 -> { replay(); return true; }
            case 21 -> { resetView(); return true; }
            default -> { return super.keyPressed(event); }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so pressing a button never starts a drag or a scrub.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Scrubbing and orbiting both use mouse button 1.
        if (event.button() != 1) {
            return false;
        }
        if (onTimeline(event.x(), event.y())) {
            scrubbing = true;
            seekTo(event.x());
            return true;
        }
        if (viewport.containsPoint((int) event.x(), (int) event.y())) {
            // A double click resets the view and still starts a drag from there.
            if (doubleClick) {
                resetView();
            }
            dragging = true;
            interacted = true;
            return true;
        }
        return false;
    }

    /**
     * A click sets at most one of these, and any release clears both.
     */
    private boolean dragging;
    private boolean scrubbing;

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (scrubbing) {
            seekTo(event.x());
            return true;
        }
        if (dragging) {
            // 100 px of drag turns 60 degrees of yaw or 45 of pitch. Dragging right lowers the
            // yaw.
            userYaw -= (float) dx * DRAG_YAW;
            userPitch += (float) dy * DRAG_PITCH;
            clampPitch();
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Captured before clearing, so a release that ends a drag or scrub reports handled even
        // when no widget takes it.
        boolean handled = dragging || scrubbing;
        dragging = false;
        scrubbing = false;
        return super.mouseReleased(event) || handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (viewport.containsPoint((int) mouseX, (int) mouseY)) {
            userZoom = Math.clamp(
                    userZoom * (float) Math.exp(scrollY * ZOOM_STEP), MIN_USER_ZOOM, MAX_USER_ZOOM);
            interacted = true;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Limits the user's vertical swing so the combined pitch stays between -10 and 89
     * degrees.
     */
    private void clampPitch() {
        float base = lastState != null ? lastState.camera().pitch() : scene.camera().pitch();
        // Example: a staged pitch of 30 lets userPitch range from -40 to 59. The staged pitch
        // comes from the last evaluated state, or from the scene's camera before the first frame.
        userPitch = Math.clamp(userPitch, -10F - base, 89F - base);
    }

    private boolean onTimeline(double x, double y) {
        // The hit area reaches 2 px past each end and 5 px above and below the 6 px bar, so the
        // thin bar is easy to grab.
        return x >= timelineLeft - 2 && x <= timelineRight + 2 && y >= timelineY - 5 && y <= timelineY + TIMELINE_HEIGHT + 5;
    }

    private void seekTo(double x) {
        // Example: a timeline from 100 to 300 and x 150 give 0.25, a quarter of the scene's
        // duration. The max(1.0, ...) keeps a collapsed timeline from dividing by zero, and clicks
        // past either end clamp to 0 or 1.
        float fraction = (float) ((x - timelineLeft) / Math.max(1.0, timelineRight - timelineLeft));
        playback.seek(Math.clamp(fraction, 0F, 1F) * scene.duration());
    }

    @Override
    public void extractBackground(
        GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick
    ) {
        ThemeDraw.backdrop(graphics, width, height);
        // Subtitles still show over this backdrop.
        minecraft.gui.hud.extractDeferredSubtitles();
    }

    @Override
    public void extractRenderState(
        GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick
    ) {
        ThemeStats.frame(this);
        frames += 1;
        long now = Util.getMillis();
        // Wall-clock time in 50ms units, matching game ticks: a 16ms frame gives 0.32. The first
        // frame (lastMillis -1) advances by zero.
        float dt = lastMillis < 0L ? 0F : (now - lastMillis) / 50F;
        lastMillis = now;
        this.lastFrameTicks = dt;
        // Written so the first frame (no previous time yet) also counts as a jump.
        boolean jumped = !(Math.abs(playback.time() - lastSceneTime) <= JUMP_TICKS);
        // Scrubbing freezes the scene time.
        if (!scrubbing) {
            playback.advance(dt);
        }
        // Recorded after advancing, so on the next frame ordinary playback differs by zero here.
        // Only changes made between frames (seek, step, replay) can exceed JUMP_TICKS.
        lastSceneTime = playback.time();
        this.lastReset = jumped;

        // Only the view eases toward the user's; scene time is never smoothed.
        float blend = 1F - (float) Math.exp(-Math.max(0F, dt) * SMOOTHING * 3F);
        shownYaw += (userYaw - shownYaw) * blend;
        shownPitch += (userPitch - shownPitch) * blend;
        shownZoom += (userZoom - shownZoom) * blend;
        if (resetViewButton != null) {
            // Enabled only while the user view differs from the author's. resetView writes exact
            // values, so the float compare holds.
            resetViewButton.active = userYaw != 0F || userPitch != 0F || userZoom != 1F;
        }

        SceneState state = playback.evaluate(StickModes.current());
        lastState = state;
        // The user's orbit is added onto the scene's own camera.
        CameraSpec camera = state.camera().withOffsets(shownYaw, shownPitch, 1F);
        ScreenRectangle vp = viewport;
        float base = SceneProjection.basePixelsPerBlock(vp.width(), vp.height(), scene.viewRadius());
        SceneProjection projection = framing.projection(
                camera, state.time(), base, vp.left(), vp.top(), vp.width(), vp.height(), shownZoom);
        lastProjection = projection;

        ThemeDraw.window(graphics, windowLeft, windowTop, windowRight, windowBottom);
        extractHeader(graphics);

        extractStage(graphics);
        // Submit the scene before the widgets, so they draw over it.
        this.sceneSubmitted = submitScene(graphics, state, projection);
        extractStageFade(graphics);

        // Overlays draw under a scissor so they stay inside the viewport.
        graphics.enableScissor(vp.left(), vp.top(), vp.right(), vp.bottom());
        try {
            // Key hints are laid out first; callouts then avoid them.
            lastHints = SceneOverlay.layoutKeyHints(font, state, projection, vp, textScale);
            lastPlaced = SceneOverlay.callouts(graphics, font, state, projection, vp,
                    view.screenBoxes(state, projection), lastHints, calloutLayout,
                    lastFrameTicks, lastReset, textScale);
            lastCallouts = lastPlaced.size();
            lastKeyHints = SceneOverlay.drawKeyHints(graphics, font, lastHints);
            extractViewportBadges(graphics);
        } finally {
            // finally keeps enable and disable paired even if an overlay throws.
            graphics.disableScissor();
        }

        extractCaption(graphics, state);
        extractFooter(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ThemeDraw.windowBorder(graphics, windowLeft, windowTop, windowRight, windowBottom);
    }

    /**
     * Hands the scene to the picture-in-picture pipeline. Without {@link GuiLayerAccess} the
     * guide still draws overlays and captions over the stage, with a note instead of the 3D
     * view.
     */
    private boolean submitScene(GuiGraphicsExtractor graphics, SceneState state, SceneProjection projection) {
        ScreenRectangle vp = viewport;
        if (graphics instanceof GuiLayerAccess access) {
            SceneFrame frame = view.build(state, projection);
            // lastFrame changes only when the 3D view is submitted; otherwise it keeps its last
            // value.
            lastFrame = frame;
            access.propwash$renderState().addPicturesInPictureState(new SceneRenderState(
                    frame, vp.left(), vp.top(), vp.right(), vp.bottom(), projection.pixelsPerBlock(),
                    access.propwash$scissor()));
            return true;
        }
        ThemeText.textCentered(graphics, font, Component.translatable("propwash.guide.player.no_3d"),
                vp.left() + vp.width() / 2, vp.top() + vp.height() / 2 - 4, 0xFF96_9696);
        return false;
    }

    /** The canvas the scene stands on: a dark gradient with a warm glow toward the bottom. */
    private void extractStage(GuiGraphicsExtractor graphics) {
        ScreenRectangle vp = viewport;
        int x0 = vp.left();
        int y0 = vp.top();
        int x1 = vp.right();
        int y1 = vp.bottom();
        graphics.fillGradient(x0, y0, x1, y1, 0xFF25_2525, 0xFF0F_0F0F);
        int horizon = y0 + vp.height() * 3 / 4;
        graphics.fillGradient(x0, horizon, x1, y1,
                Palette.withAlpha(0xFFFF_BB00, 0), Palette.withAlpha(0xFFFF_BB00, 12)); // the warm floor
        // Dark top and left edges against lighter bottom and right ones give the stage an inset
        // look.
        graphics.fill(x0, y0, x1, y0 + 1, 0xFF0B_0B0B);
        graphics.fill(x0, y0, x0 + 1, y1, 0xFF0B_0B0B);
        graphics.fill(x0 + 1, y1 - 1, x1, y1, 0xFF38_3838);
        graphics.fill(x1 - 1, y0 + 1, x1, y1, 0xFF38_3838);
    }

    /**
     * Feathers the scene's edges into the dark background, so the picture-in-picture does
     * not read as a hard rectangle: gradient bands at the bottom and top, and stepped fades
     * along the left and right sides.
     */
    private void extractStageFade(GuiGraphicsExtractor graphics) {
        ScreenRectangle vp = viewport;
        int x0 = vp.left() + 1;
        int y0 = vp.top() + 1;
        int x1 = vp.right() - 1;
        int y1 = vp.bottom() - 1;

        // Example: a 640 x 350 stage gets 40 px side fades, a 50 px bottom band and a 25 px top
        // band.
        int side = Math.max(8, vp.width() / 16);
        int band = Math.max(8, vp.height() / 7);
        int dark = 0xFF0F_0F0F;
        graphics.fillGradient(x0, y1 - band, x1, y1,
                Palette.withAlpha(dark, 0), dark);               // bottom fades into the dark
        graphics.fillGradient(x0, y0, x1, y0 + band / 2,
                Palette.withAlpha(dark, 224), Palette.withAlpha(dark, 0)); // top fades in from the dark
        // Side fades: alpha falls from 240 to near 0 over 12 strips, so the falloff reads as a
        // curve, not a few straight seams.
        int steps = 12;
        for (int i = 0; i < steps; i++) {
            float edge = 1F - (i + 0.5F) / steps; // 1 at the edge, 0 toward the center
            // Quadratic falloff: the outermost strip gets 240 * 0.958^2 ≈ 220, and the innermost
            // gets 240 * 0.042^2 ≈ 0.
            int alpha = Math.round(240F * edge * edge);
            // Integer splits keep the strips contiguous: each strip's w1 equals the next strip's
            // w0, and the twelve together span exactly side pixels.
            int w0 = side * i / steps;
            int w1 = side * (i + 1) / steps;
            graphics.fill(x0 + w0, y0, x0 + w1, y1, Palette.withAlpha(dark, alpha));
            graphics.fill(x1 - w1, y0, x1 - w0, y1, Palette.withAlpha(dark, alpha));
        }
    }

    /** Corner status chip (paused / finished) and the controls hint until the user interacts. */
    private void extractViewportBadges(GuiGraphicsExtractor graphics) {
        ScreenRectangle vp = viewport;
        // One chip at most; while playing there is none.
        Component badge = null;
        int background = 0xFF35_3535;
        int foreground = 0xFFE8_E8E8;
        if (playback.finished()) {
            badge = Component.translatable("propwash.guide.player.finished");
            background = 0xFF1F_3A1F;
            foreground = 0xFF5B_C85B;
        } else if (!playback.playing()) {
            badge = Component.translatable("propwash.guide.player.paused");
            background = 0xFF3D_2C12;
            foreground = 0xFFF0_A030;
        }
        int badgeWidth = badge == null ? 0 : font.width(badge) + 8;

        if (!interacted) {
            List<FormattedCharSequence> lines = ThemeText.balanced(font,
                    Component.translatable("propwash.guide.player.controls"),
                    // The cap keeps the hint clear of the status chip.
                    Math.max(40, vp.width() - 20 - (badge == null ? 0 : badgeWidth + 8)));
            int widest = 0;
            for (FormattedCharSequence line : lines) {
                widest = Math.max(widest, font.width(line));
            }
            int hx = vp.left() + 8;
            int hy = vp.top() + 8;
            // Lines sit 10 px apart. The box pads 3 px above the first line and 3 px below the
            // last line's 8 px height.
            ThemeDraw.framedBox(graphics, hx - 4, hy - 3, hx + widest + 4, hy + (lines.size() - 1) * 10 + 8 + 3,
                    Palette.withAlpha(0xFF1A_1A1A, 230), 0xFF4C_4C4C);
            for (int i = 0; i < lines.size(); i++) {
                ThemeText.text(graphics, font, lines.get(i), hx, hy + i * 10, 0xFFB0_B0B0);
            }
        }
        if (badge != null) {
            ThemeDraw.badge(graphics, font, badge, vp.right() - 6 - badgeWidth, vp.top() + 5,
                    vp.top() + 18, background, foreground);
        }
    }

    private void extractHeader(GuiGraphicsExtractor graphics) {
        int x0 = windowLeft;
        int y0 = windowTop;
        int x1 = windowRight;
        ThemeDraw.headerBar(graphics, x0, y0, x1, HEADER);

        int textY = Metrics.textY(y0, HEADER - 1);
        int left = ThemeDraw.brand(graphics, font, x0 + 8, textY) + 10;
        ThemeDraw.verticalSeparator(graphics, left - 5, y0 + 5, y0 + HEADER - 6);
        // The guide name is dropped when space is short; the scene title is only ever cut.
        Component school = Component.translatable("propwash.guide.title");
        int schoolRight = left + font.width(school);
        // A 6 px margin, the 14 px close button and an 8 px gap. These match closeSize and its
        // position in init.
        int right = x1 - 6 - 14 - 8; // the close button owns everything right of this
        int titleX = left;
        // The guide name shows only if it, a 10 px gap and the whole title all fit. Otherwise the
        // title starts where the name would.
        if (schoolRight + 10 + font.width(title) <= right) {
            ThemeText.text(graphics, font, school, left, textY, 0xFFB0_B0B0);
            ThemeDraw.verticalSeparator(graphics, schoolRight + 5, y0 + 5, y0 + HEADER - 6);
            titleX = schoolRight + 10;
        }
        int limit = right - titleX;
        ThemeText.fitted(graphics, font, title, titleX, textY, limit, 0xFFE8_E8E8);
    }

    // -------------------------------------------------------------------------------------
    // Caption bar: the narration card below the stage
    // -------------------------------------------------------------------------------------

    /** Text scale for the caption bar: 2 at GUI scale 1 or below, 1 otherwise. */
    public static int textScale(int guiScale) {
        return guiScale <= 1 ? 2 : 1;
    }

    /** The scale captions answer. */
    public int textScale() {
        return textScale;
    }

    /** Logical px captions may span: the caption bar's inner width before the text scale. */
    private int captionWidth(int windowWidth) {
        // Example: a 760 px window at scale 2 gives (760 - 12) / 2 = 374 logical px.
        return Math.max(40, (windowWidth - 12) / textScale);
    }

    /**
     * Caption body lines the panel can hold at this window size and text scale. The stage
     * keeps its {@link #MIN_STAGE}; the rest of the room becomes reading room, up to the
     * longest step's line count, and never below {@link #CAPTION_LINES}.
     */
    private int captionLinesFor(int windowWidth, int room) {
        // Measured in logical (unscaled) pixels.
        int width = captionWidth(windowWidth);
        int lines = CAPTION_LINES;
        for (int step = 0; step < scene.stepCount(); step++) {
            // The longest step sets the line count, so the caption bar keeps one height as steps
            // change.
            lines = Math.max(lines, ThemeText.balanced(
                    font, StickModes.translatable(scene.stepTextKey(step)), width).size());
        }
        // Whatever room is left after the stage, the badge line and a gap becomes text.
        int fit = (room - MIN_STAGE) / textScale - CAPTION_HEAD - 2;
        return Math.max(CAPTION_LINES, Math.min(lines, fit / CAPTION_LINE));
    }

    /** Logical px captions wrap to. */
    public int captionWidth() {
        return captionWidth(windowRight - windowLeft);
    }

    public int captionLines() {
        return captionLines;
    }

    /** The caption bar just under the stage: step badge, title, then the step's sentences. */
    private void extractCaption(GuiGraphicsExtractor graphics, SceneState state) {
        // Everything in here lays out in logical pixels; the pose applies the scale once.
        int k = textScale;
        graphics.pose().pushMatrix();
        // Screen-pixel origin just below the stage. From here on, one logical pixel is textScale
        // screen pixels.
        graphics.pose().translate(windowLeft + 6F, viewport.bottom() + 3F);
        graphics.pose().scale(k, k);
        try {
            extractCaptionText(graphics, state, captionWidth(windowRight - windowLeft));
        } finally {
            // Popped in finally, so a failure in the caption cannot leave the scale on the pose
            // stack.
            graphics.pose().popMatrix();
        }
    }

    private void extractCaptionText(GuiGraphicsExtractor graphics, SceneState state, int width) {
        int x0 = 0;
        int x1 = width;
        int y0 = 0;
        int step = state.step();
        // The badge shows the step number and the step count.
        Component counter = Component.translatable("propwash.guide.player.step", step + 1, scene.stepCount());
        int badgeWidth = ThemeDraw.badge(graphics, font, counter, x0, y0 + 1, y0 + 13,
                0xFFFF_BB00, 0xFF16_1616);
        Component title = Component.translatable(scene.stepTitleKey(step)).withStyle(ChatFormatting.BOLD);
        ThemeText.fitted(graphics, font, title, x0 + badgeWidth + 6, y0 + 3,
                (x1 - x0) - badgeWidth - 8, 0xFFFF_BB00);

        Component text = StickModes.translatable(scene.stepTextKey(step));
        // Wraps to the same width captionLinesFor measured with, so the two line counts agree.
        List<FormattedCharSequence> lines = ThemeText.balanced(font, text, Math.max(40, x1 - x0));
        // ThemeText.shownLines decides how many of the wrapped lines fit the bar.
        int shown = ThemeText.shownLines(text, lines.size(), captionLines);
        int ty = y0 + CAPTION_HEAD;
        for (int i = 0; i < shown; i++) {
            ThemeText.text(graphics, font, lines.get(i), x0, ty, 0xFFB0_B0B0);
            ty += CAPTION_LINE;
        }
    }

    private void extractFooter(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int y0 = windowBottom - FOOTER;
        ThemeDraw.footerBar(graphics, windowLeft, y0, windowRight, windowBottom);
        int left = timelineLeft;
        int right = timelineRight;
        // Under 20 px there is no room for segments, so the timeline, playhead and clock are all
        // skipped.
        if (right - left < 20) {
            return;
        }

        // One segment per step, separated by a small gap; the current step is drawn taller.
        float total = scene.duration();
        float time = playback.time();
        int count = scene.stepCount();
        int gap = 2;
        int current = playback.step();
        int hovered = -1;
        for (int i = 0; i < count; i++) {
            // The 2 px gap is split as 1 px trimmed from each inner end. The first start and the
            // last end stay flush with the timeline ends.
            int sx0 = left + Math.round((right - left) * scene.stepStart(i) / total) + (i > 0 ? gap / 2 : 0);
            int sx1 = left + Math.round((right - left) * scene.stepEnd(i) / total)
                    - (i < count - 1 ? gap / 2 : 0);
            boolean hover = mouseX >= sx0 && mouseX < sx1
                    && mouseY >= timelineY - 5 && mouseY <= timelineY + TIMELINE_HEIGHT + 5;
            if (hover) {
                hovered = i;
            }

            int top = timelineY + (i == current ? -1 : 0);
            int bottom = timelineY + TIMELINE_HEIGHT + (i == current ? 1 : 0);
            graphics.fill(sx0, top, sx1, bottom, hover ? 0xFF43_4343 : 0xFF12_1212);
            // Steps before the current one read full, later ones empty, and all read full once
            // finished. The 0.001 floor keeps a zero-length step from dividing by zero.
            float fraction = i < current || playback.finished()
                    ? 1F
                    : i == current ? (time - scene.stepStart(i)) / Math.max(0.001F, scene.stepEnd(i) - scene.stepStart(i)) : 0F;
            int fill = sx0 + Math.round((sx1 - sx0) * Math.clamp(fraction, 0F, 1F));
            if (fill > sx0) {
                graphics.fill(sx0, top, fill, bottom,
                        i == current && !playback.finished() ? 0xFFFF_BB00 : 0xFF6B_5210);
            }
        }
        // A 2 px playhead reaching 3 px beyond the bar on each side.
        int head = left + Math.round((right - left) * Math.clamp(time / total, 0F, 1F));
        graphics.fill(head - 1, timelineY - 3, head + 1, timelineY + TIMELINE_HEIGHT + 3, 0xFFE8_E8E8);

        String clock = clock(time) + " / " + clock(total);
        ThemeText.text(graphics, font, clock, right + 8, Metrics.textY(y0, FOOTER), 0xFFB0_B0B0);

        // No tooltip while scrubbing, so it does not trail the cursor during a drag.
        if (hovered >= 0 && !scrubbing) {
            ThemeText.tooltip(graphics, font, Component.translatable(scene.stepTitleKey(hovered)), mouseX, mouseY);
        }
    }

    static String clock(float ticks) {
        // 20 ticks per second: 1234 ticks round to 62 s, shown as "1:02". Negative times show as
        // 0:00.
        int seconds = Math.max(0, Math.round(ticks / 20F));
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

}
