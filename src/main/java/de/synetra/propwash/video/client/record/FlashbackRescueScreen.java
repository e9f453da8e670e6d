/*
 * Lists scenes found by a background scan of Flashback's data directory, shows each against a
 * camera-keyframe budget, and lets the user thin an over-full camera path. Scanning and loading a
 * selected scene's path are two CompletableFutures on the background executor. tick polls and
 * consumes them, refreshing the list or opening a PathPreviewScreen. The preview's apply callback
 * re-checks that no replay or recording is running, makes a backup, writes the thinned keyframes
 * through FlashbackBridge and rescans. Window and list bounds computed in init are shared by
 * click, scroll and drawing code.
 */
package de.synetra.propwash.video.client.record;

import de.synetra.propwash.Constants;
import de.synetra.propwash.compat.flashback.client.FlashbackBridge;
import de.synetra.propwash.compat.flashback.client.FlashbackReplays;
import de.synetra.propwash.compat.flashback.client.FlashbackUiScale;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.video.record.path.CameraTrack;
import de.synetra.propwash.video.record.path.FlashbackBudget;
import de.synetra.propwash.video.record.path.PathFrames;
import de.synetra.propwash.video.record.path.PathKeyframe;
import de.synetra.propwash.video.record.path.PathPreview;
import de.synetra.propwash.video.record.path.TickPose;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Listet die Flashback-Szenen aus dem Flashback-Datenverzeichnis, prüft sie gegen das
 * Keyframe-Budget und dünnt einen überfüllten Kamerapfad nach einer Vorher/Nachher-Vorschau
 * aus; vorher wird eine Sicherung angelegt ({@link FlashbackReplays#backup}).
 */
public final class FlashbackRescueScreen extends Screen implements ThemedScreen {
    private static final String KEY = "propwash.video.flashback.rescue.";
    private static final int MAX_WIDTH = 520;
    private static final int MAX_HEIGHT = 360;
    /**
     * Row height in pixels, used for the header bar, the footer bar and each list entry alike.
     */
    private static final int ROW = 24;
    /** Sichtbreite für die Wiedergabe der Kamera-Keyframes. */
    private static final double FALLBACK_FOV = 70.0;

    private final @Nullable Screen parent;
    /**
     * Budget scale read once at construction; it is passed to the budget checks, the percentage
     * shown per row and the preview model.
     */
    private final float scale;

    /**
     * Pending scan, or null once tick has taken its result; rendering shows the computing text
     * while this is set and the list is empty.
     */
    private @Nullable CompletableFuture<List<FlashbackReplays.Scene>> scanning;
    private List<FlashbackReplays.Scene> scenes = List.of();
    /**
     * Index into scenes, or -1 for no selection; may point at a non-propwash scene, which
     * selectedScene then treats as no selection.
     */
    private int selected = -1;
    /**
     * Pixel offset of the list, kept between 0 and the overflow of all rows past the visible list
     * height by mouseScrolled.
     */
    private double scroll;
    private @Nullable CompletableFuture<PathPreviewModel> opening;
    /**
     * Scene the pending opening task was started for, kept so tick can hand the same scene to
     * apply.
     */
    private FlashbackReplays.@Nullable Scene openingScene;
    private @Nullable Component message;
    /**
     * ARGB colour of the status message; grey for progress, orange when blocked, red on failure.
     */
    private int messageColor = 0xFFB0B0B0;

    /**
     * Window and list bounds in screen pixels, set in init and read by mouseClicked, mouseScrolled
     * and rendering.
     */
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    private int listTop;
    private int listBottom;
    private @Nullable FlatButton thinButton;

    public FlashbackRescueScreen(@Nullable Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        this.scale = FlashbackUiScale.budgetScale(Minecraft.getInstance());
        rescan();
    }

    public List<FlashbackReplays.Scene> scenes() {
        return scenes;
    }

    /**
     * True while either background task is still pending.
     */
    public boolean scanning() {
        return scanning != null || opening != null;
    }

    public float scale() {
        return scale;
    }

    /**
     * Refreshes the thin button, because a selection change can enable or disable it.
     */
    public void select(int index) {
        selected = index;
        updateButtons();
    }

    public @Nullable Component message() {
        return message;
    }

    /** Scannt das Flashback-Datenverzeichnis (neu) im Hintergrund. */
    public void rescan() {
        // Directory and colour are resolved on the calling thread; only the scan itself runs on
        // the background executor.
        Path data = FlashbackBridge.dataDirectory();
        int colour = imguiColour(0xFFBB00);
        scanning = CompletableFuture.supplyAsync(() -> FlashbackReplays.scan(data, colour), Util.backgroundExecutor());
    }

    /** RGB → ABGR (Flashbacks ImGui-Farbcodierung). */
    static int imguiColour(int rgb) {
        // Swaps red and blue and forces full alpha, e.g. 0xFFBB00 becomes r=0xFF, g=0xBB, b=0x00
        // and thus 0xFF00BBFF.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    @Override
    protected void init() {
        // Keeps an 8-pixel margin on each side, caps the window at 520×360 and centres it.
        int w = Math.min(width - 16, MAX_WIDTH);
        int h = Math.min(height - 16, MAX_HEIGHT);
        windowLeft = (width - w) / 2;
        windowRight = windowLeft + w;
        windowTop = (height - h) / 2;
        windowBottom = windowTop + h;
        // The list starts below the header bar plus a 6-pixel gap; it ends above the footer, a
        // 6-pixel gap and 20 pixels kept for the all-fit line and the status message.
        listTop = windowTop + ROW + 6;
        listBottom = windowBottom - ROW - 6 - 20;

        int footerTop = windowBottom - ROW;
        int buttonY = footerTop + 5;
        Component done = Component.translatable("propwash.video.flashback.preview.done");
        int doneWidth = Math.max(56, font.width(done) + 16);
        // The done button sits 6 pixels from the right edge and is at least 56 pixels wide.
        addRenderableWidget(new FlatButton(windowRight - 6 - doneWidth, buttonY, doneWidth, 14, done,
                FlatButton.Style.NORMAL, this::onClose));

        Component thin = Component.translatable(KEY + "thin");
        int thinWidth = font.width(thin) + 16;
        // The thin button is placed 6 pixels left of the done button; its width follows its label
        // plus 16 pixels of padding.
        thinButton = addRenderableWidget(new FlatButton(windowRight - 6 - doneWidth - 6 - thinWidth, buttonY,
                thinWidth, 14, thin, FlatButton.Style.PRIMARY, this::openSelected));
        // Derselbe Hinweis wie im Flashback-Prüf-Tab.
        thinButton.setTooltip(Tooltip.create(Component.translatable("propwash.video.record.tab.flashback_check.tooltip")));
        updateButtons();
    }

    private void updateButtons() {
        if (thinButton != null) {
            // Active only with a propwash scene selected and no path load already running, which
            // matches the guard in openSelected.
            thinButton.active = selectedScene() != null && opening == null;
        }
    }

    private FlashbackReplays.@Nullable Scene selectedScene() {
        if (selected < 0 || selected >= scenes.size()) {
            return null;
        }
        FlashbackReplays.Scene scene = scenes.get(selected);
        // Scenes without the propwash flag are listed but never offered for thinning.
        return scene.propwash() ? scene : null;
    }

    /**
     * Liest den Kamerapfad der gewählten Szene im Hintergrund neu und bereitet die
     * Vorher/Nachher-Vorschau vor; Startwert ist der kleinste Regler, mit dem der Pfad
     * ins Budget passt.
     */
    public void openSelected() {
        FlashbackReplays.Scene scene = selectedScene();
        // Ignores calls without a usable selection or while a load is running, so double clicks
        // cannot start two tasks.
        if (scene == null || opening != null) {
            return;
        }
        // A running replay or recording stops the load before any work starts and leaves the
        // reason in orange.
        Component blocked = blocked();
        if (blocked != null) {
            message = blocked;
            messageColor = 0xFFF0A030;
            return;
        }
        // The scale is copied to a local so the background task reads a fixed value.
        float budgetScale = scale;
        message = Component.translatable("propwash.video.flashback.preview.computing");
        messageColor = 0xFFB0B0B0;
        openingScene = scene;
        opening = CompletableFuture.supplyAsync(() -> {
            try {
                List<PathKeyframe> keys = FlashbackReplays.cameraKeyframes(scene, 1.62f);
                List<TickPose> poses = FlashbackReplays.playback(keys, FALLBACK_FOV);
                PathFrames frames = PathFrames.of(poses);
                // The keyframe limit comes from the budget for this scene's hold keyframes, with
                // at least 2 passed in.
                int max = FlashbackBudget.maxCameraKeyframes(budgetScale, Math.max(2, scene.holdKeyframes()));
                // The preview starts at the smallest slider value whose thinned path fits within
                // max keyframes.
                double start = CameraTrack.smallestFittingSlider(frames, max);
                return PathPreviewModel.forScene(scene.sceneName(), poses, start, budgetScale);
            } catch (IOException e) {
                // Rethrown unchecked so the future completes exceptionally, which tick reports
                // with the "?" failure text.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }, Util.backgroundExecutor());
        // Disables the thin button now that opening is set.
        updateButtons();
    }

    /** Grund, warum gerade nicht ausgedünnt werden darf (laufendes Replay oder Aufnahme), sonst {@code null}. */
    static @Nullable Component blocked() {
        if (FlashbackBridge.inReplay()) {
            return Component.translatable(KEY + "in_replay");
        }
        if (FlashbackBridge.recording()) {
            return Component.translatable(KEY + "recording");
        }
        return null;
    }

    /** Legt eine Sicherung an und ersetzt die Kamera-Keyframes der Szene. Liefert die Meldung für die Liste. */
    private Component apply(FlashbackReplays.Scene scene, PathPreview preview) {
        // Checked again at apply time because a replay or recording may have started while the
        // preview was open.
        Component blocked = blocked();
        if (blocked != null) {
            return blocked;
        }
        try {
            List<PathKeyframe> keys = preview.built().track().camera();
            // The backup is made before any keyframes are replaced; if it throws, nothing is
            // written and the failure message is returned.
            Path backup = FlashbackReplays.backup(scene.state());
            // Returns how many keyframes were written, which the log line and the done message
            // report alongside the old count.
            int written = FlashbackBridge.replaceCameraKeyframes(scene.replay(), scene.sceneIndex(),
                    scene.trackIndex(), scene.cameraKeyframes(), keys,
                    1.62f);
            Constants.LOG.info("Action-Cam (Flashback): Szene \"{}\" in {} ausgedünnt ({} → {} Keyframes, Sicherung {})",
                    scene.sceneName(), scene.replay(), scene.cameraKeyframes(), written, backup.getFileName());
            // Rescans so the list shows the new keyframe count and fit state.
            rescan();
            return Component.translatable(KEY + "done", scene.sceneName(), scene.cameraKeyframes(), written,
                    backup.getFileName().toString());
        } catch (IOException | FlashbackBridge.FlashbackException e) {
            Constants.LOG.warn("Action-Cam (Flashback): Ausdünnen fehlgeschlagen", e);
            return Component.translatable(KEY + "failed", String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void tick() {
        // Reads the field into a local once, so the done check and join act on the same future.
        CompletableFuture<List<FlashbackReplays.Scene>> scan = scanning;
        if (scan != null && scan.isDone()) {
            scanning = null;
            // A failed scan leaves an empty list rather than an error message.
            scenes = scan.isCompletedExceptionally() ? List.of() : scan.join();
            // Clears a selection that points past the end of a shorter list.
            if (selected >= scenes.size()) {
                selected = -1;
            }
            updateButtons();
        }
        CompletableFuture<PathPreviewModel> open = opening;
        if (open != null && open.isDone()) {
            opening = null;
            updateButtons();
            // The scene is the one the task was started for.
            FlashbackReplays.Scene scene = openingScene;
            openingScene = null;
            // The failure argument is "?" if the task threw and "-" if no scene was recorded for
            // it.
            if (open.isCompletedExceptionally() || scene == null) {
                // "?" means the task failed. "-" means no scene is known for the task.
                message = Component.translatable(KEY + "failed", open.isCompletedExceptionally() ? "?" : "-");
                messageColor = 0xFFF2665E;
                return;
            }
            message = null;
            PathPreviewModel model = open.join();
            // The first callback does nothing; the second applies the chosen preview to the
            // captured scene and returns the message to show.
            Minecraft.getInstance().gui.setScreen(new PathPreviewScreen(this, model,
                    (slider, limit) -> { },
                    preview -> apply(scene, preview)));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the buttons get the click first.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (event.button() == 1 && event.y() >= listTop && event.y() < listBottom
                && event.x() >= windowLeft && event.x() < windowRight) {
            // Maps the click to a row using scroll, e.g. listTop 100, scroll 30 and y 150 gives
            // (50 + 30) / 24 = 3.
            int index = (int) ((event.y() - listTop + scroll) / ROW);
            if (index >= 0 && index < scenes.size()) {
                select(index);
                if (doubleClick) {
                    openSelected();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int room = listBottom - listTop;
        // Overflow of all rows past the visible height, e.g. 10 rows of 24 in 200 pixels allows 40
        // pixels of scroll; shorter lists allow none.
        double max = Math.max(0, scenes.size() * ROW - room);
        // One wheel step moves one row height, clamped to 0..max; the event is always reported as
        // handled.
        scroll = Math.max(0, Math.min(max, scroll - scrollY * ROW));
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeDraw.backdrop(g, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        ThemeStats.frame(this);
        ThemeDraw.window(g, windowLeft, windowTop, windowRight, windowBottom);
        ThemeDraw.headerBar(g, windowLeft, windowTop, windowRight, ROW);
        int textY = Metrics.textY(windowTop, ROW - 1);
        int titleX = ThemeDraw.brand(g, font, windowLeft + 8, textY) + 10;
        ThemeDraw.verticalSeparator(g, titleX - 5, windowTop + 5, windowTop + ROW - 6);
        ThemeText.fitted(g, font, title, titleX, textY, windowRight - titleX - 16, 0xFFE8E8E8);

        // Liste
        int left = windowLeft + 6;
        int right = windowRight - 6;
        ThemeDraw.framedBox(g, left, listTop, right, listBottom, 0xFF121212, 0xFF383838);
        if (scenes.isEmpty()) {
            Component text = Component.translatable(
                    scanning != null ? "propwash.video.flashback.preview.computing" : KEY + "empty");
            ThemeText.textCentered(g, font, text, (left + right) / 2, (listTop + listBottom) / 2 - 4, 0xFFB0B0B0);
        } else {
            // Clips to the inside of the list frame so partly scrolled rows are cut at its border.
            g.enableScissor(left + 1, listTop + 1, right - 1, listBottom - 1);
            int y = listTop - (int) scroll;
            for (int i = 0; i < scenes.size(); i++, y += ROW) {
                // Skips rows that lie wholly above or below the visible list.
                if (y + ROW < listTop || y > listBottom) {
                    continue;
                }
                row(g, scenes.get(i), i, left + 1, y, right - 1, mouseX, mouseY);
            }
            g.disableScissor();
        }

        int y = listBottom + 3;
        // Shown only after a finished scan with at least one scene, where every propwash scene
        // fits; foreign scenes do not count against it.
        boolean allFit = scanning == null && !scenes.isEmpty()
                && scenes.stream().allMatch(s -> !s.propwash() || s.fits(scale));
        if (allFit) {
            ThemeText.text(g, font, Component.translatable(KEY + "all_fit"), left, y, 0xFF5BC85B);
            y += 10;
        }
        if (message != null) {
            // When the all-fit line is shown, the message is drawn 10 pixels lower.
            ThemeText.text(g, font, ThemeText.fit(font, message, right - left), left, y, messageColor);
        }

        int footerTop = windowBottom - ROW;
        ThemeDraw.footerBar(g, windowLeft, footerTop, windowRight, windowBottom);

        // Widgets are drawn after the list and text, and the window border is drawn last on top of
        // them.
        super.extractRenderState(g, mouseX, mouseY, a);
        ThemeDraw.windowBorder(g, windowLeft, windowTop, windowRight, windowBottom);
    }

    private void row(GuiGraphicsExtractor g, FlashbackReplays.Scene scene, int index,
            int x0, int y, int x1, int mouseX, int mouseY) {
        // The vertical test is clamped to the visible list, so a partly hidden row reacts only
        // where it can be seen.
        boolean hovered = mouseX >= x0 && mouseX < x1
                && mouseY >= Math.max(y, listTop) && mouseY < Math.min(y + ROW, listBottom);
        if (index == selected) {
            g.fill(x0, y, x1, y + ROW, 0x24FFFFFF);
        } else if (hovered) {
            g.fill(x0, y, x1, y + ROW, 0x10FFFFFF);
        }
        // Rows for non-propwash scenes show a grey name and the foreign text in place of details.
        boolean fits = scene.fits(scale);
        int color = scene.propwash() ? 0xFFE8E8E8 : 0xFF969696;
        Component title = Component.literal(scene.replayName());
        ThemeText.text(g, font, ThemeText.fit(font, title, x1 - x0 - 90), x0 + 4, y + 3, color);
        Component status = Component.translatable(KEY + (fits ? "ok" : "over"));
        ThemeText.textRight(g, font, status, x1 - 4, y + 3, fits ? 0xFF5BC85B : 0xFFF0A030);
        // The fill share is shown as a rounded percentage, e.g. 0.874 becomes 87.
        Component detail = scene.propwash()
                ? Component.translatable(KEY + "row", scene.sceneName(), scene.cameraKeyframes(),
                        Math.round(scene.fill(scale) * 100.0))
                : Component.translatable(KEY + "foreign");
        ThemeText.text(g, font, ThemeText.fit(font, detail, x1 - x0 - 8), x0 + 4, y + 3 + 10, 0xFFB0B0B0);
        // A one-pixel divider along the bottom of each row.
        g.fill(x0, y + ROW - 1, x1, y + ROW, 0xFF242424);
    }
}
