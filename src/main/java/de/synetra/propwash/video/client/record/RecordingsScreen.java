/*
 * Lists the clips from the recording library as rows with a thumbnail, date, details and file
 * name, with footer buttons to open the folder, delete, play and close, and a strip above the list
 * for the live take and any clips still being saved. Each tick polls the recorder and refreshes
 * the library when a save finishes or every 40 ticks; pullClips then copies the clip list only
 * when the library's revision has moved, keeping the selection as a path. Thumbnails start loading
 * as rows are drawn, are uploaded to textures in tick once decoded, and are closed when their clip
 * vanishes, is deleted or the screen is removed. init must run first, since it sets the window
 * bounds and buttons that layout, input and drawing all read.
 */
package de.synetra.propwash.video.client.record;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import de.synetra.propwash.ui.ScrollMath;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.ThemedToast;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.video.record.ClipInfo;
import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.RecordingLibrary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Browse, play back and manage recordings made by {@link ActionCamRecorder}.
 *
 * <p>It reads everything from {@link RecordingLibrary}. Playback does not decode anything
 * here; it hands the clip to the operating system.
 */
public final class RecordingsScreen extends Screen implements ThemedScreen {

    /**
     * Prefix of every translation key on this screen; each label is built as KEY plus a suffix.
     */
    private static final String KEY = "propwash.video.recordings.";
    /**
     * Upper bounds for the window size; init also keeps an 8 px margin on each side of the screen.
     */
    private static final int MAX_WIDTH = 500;
    private static final int MAX_HEIGHT = 420;
    /**
     * Heights of the title bar and the button footer; the job strip and the clip list sit between
     * them.
     */
    private static final int HEADER = 24;
    private static final int FOOTER = 24;
    /**
     * Horizontal padding; PAD - 2 is also the gap between footer buttons.
     */
    private static final int PAD = 8;

    /**
     * A 16:9 thumbnail; drawn 4 px below the row top, so 45 + 4 leaves 5 px inside the 54 px row.
     */
    private static final int THUMB_WIDTH = 80;
    private static final int THUMB_HEIGHT = 45;
    /** A clip row is tall enough for its thumbnail plus three text lines. */
    private static final int ROW = 54;
    /** Height of the block that says what is being recorded, when anything is. */
    private static final int JOB_ROW = 26;
    /** Radius of the pulsing rec dot in the live tile. */
    private static final int LIVE_DOT_RADIUS = 3;
    /** How often the list hits the disk for files written outside this process. */
    private static final int REFRESH_TICKS = 40;
    /** How long a second delete-click still confirms. */
    private static final long DELETE_CONFIRM_MILLIS = 3_000L;
    /**
     * How long the delete result toast stays up.
     */
    private static final long TOAST_MILLIS = 3_500L;

    /**
     * Screen restored by onClose; may be null.
     */
    private final @Nullable Screen parent;
    /**
     * Thumbnail state per clip file, created on first draw of a row by thumbFor and removed by
     * releaseUnused, deleteSelected or removed, which also close its texture.
     */
    private final Map<Path, Thumb> thumbs = new HashMap<>();

    /**
     * Snapshot of the library's clip list, replaced only in pullClips when the library revision
     * changes.
     */
    private List<ClipInfo> clips = List.of();
    /**
     * The selection is held as a path rather than an index, so it survives the list being
     * reordered or rebuilt; indexOf resolves it.
     */
    private @Nullable Path selected;
    /** A clip waiting for its second delete-click, and until when that click still counts. */
    private @Nullable Path armedDelete;
    /**
     * Deadline in Util.getMillis time after which a second delete-click only re-arms.
     */
    private long armedUntil;
    /**
     * Pixel offset of the list, kept within 0 to maxScroll.
     */
    private double scroll;
    /**
     * Set when a click lands in the scrollbar area; cleared on any mouse release.
     */
    private boolean draggingBar;
    /**
     * -1 makes the first pullClips copy the list; deleteSelected resets it to force a re-read.
     */
    private long seenRevision = -1L;

    /**
     * Tick counter driving the periodic library refresh every REFRESH_TICKS ticks.
     */
    private int ticks;
    /**
     * Starts at -1 so the first tick always differs from the real count and refreshes the library.
     */
    private int lastSavingCount = -1;
    /**
     * Last saved file seen from the recorder; a change means a take was finalized.
     */
    private @Nullable Path lastSaved;
    /**
     * Counts rendered frames; read through frames().
     */
    private long frames;

    /**
     * Window bounds computed in init and read by layout, input and drawing.
     */
    private int windowLeft;
    private int windowTop;
    private int windowRight;
    private int windowBottom;
    /**
     * Vertical extent of the clip list, recomputed by layoutList whenever the job strip may have
     * changed height.
     */
    private int listTop;
    private int listBottom;

    /**
     * Null until init has added the widgets; updateButtons checks each before use.
     */
    private @Nullable FlatButton playButton;
    private @Nullable FlatButton deleteButton;
    private @Nullable FlatButton stopButton;

    public RecordingsScreen(@Nullable Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    /** Open the screen, remembering {@code parent} for when it closes. */
    public static void open(@Nullable Screen parent) {
        // Replaces the current screen; the new instance is built before init runs.
        Minecraft.getInstance().gui.setScreen(new RecordingsScreen(parent));
    }

    /**
     * Current snapshot of clips; the list object changes only when pullClips sees a new revision.
     */
    public List<ClipInfo> clips() {
        return clips;
    }

    public @Nullable Path selected() {
        return selected;
    }

    /**
     * Selecting anything, including null or the same clip, disarms a pending delete so a
     * confirmation never carries over; then the list scrolls to the row and button labels and
     * states follow.
     */
    public void select(@Nullable Path file) {
        selected = file;
        armedDelete = null;
        ensureVisible();
        updateButtons();
    }

    /**
     * Number of extractRenderState calls since the screen was created.
     */
    public long frames() {
        return frames;
    }

    /** Thumbnails uploaded as textures so far. */
    public int loadedThumbnails() {
        int loaded = 0;
        for (Thumb thumb : thumbs.values()) {
            if (thumb.texture != null) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * Stays true after the deadline until the next tick clears armedDelete.
     */
    public boolean deleteArmed() {
        return armedDelete != null;
    }

    private RecordingLibrary library() {
        return ActionCamRecorder.INSTANCE.library();
    }

    // --- layout ---------------------------------------------------------------------------

    @Override
    protected void init() {
        // Window fits the screen minus 8 px per side, capped by the maximums. Example: a 640x360
        // screen gives w = min(624, 500) = 500 and h = min(344, 420) = 344, so windowLeft = 70 and
        // windowTop = 8.
        int w = Math.min(this.width - 16, MAX_WIDTH);
        int h = Math.min(this.height - 16, MAX_HEIGHT);
        this.windowLeft = (this.width - w) / 2;
        this.windowRight = this.windowLeft + w;
        this.windowTop = (this.height - h) / 2;
        this.windowBottom = this.windowTop + h;

        // Buttons are 14 px high, placed 5 px into the 24 px footer.
        int buttonY = this.windowBottom - FOOTER + 5;
        Component folder = Component.translatable(KEY + "open_folder");
        Component done = Component.translatable(KEY + "done");
        Component play = Component.translatable(KEY + "play");
        Component del = Component.translatable(KEY + "delete_confirm");

        // First try: label width plus 16 px, with minimum widths for Done, Play and Delete.
        int folderWidth = this.font.width(folder) + 16;
        int doneWidth = Math.max(48, this.font.width(done) + 16);
        int playWidth = Math.max(64, this.font.width(play) + 16);
        // Delete is sized for the wider of its two labels, so switching to the confirm text never
        // needs a new width.
        int deleteWidth = Math.max(56,
                Math.max(this.font.width(del), this.font.width(Component.translatable(KEY + "delete"))) + 16);
        int gaps = PAD - 2;
        // Width the four buttons may share before the layout is tightened.
        int room = w - gaps - FOOTER;
        // If too wide, drop to 8 px padding without minimums; if still too wide, scale each width
        // by room / total. Example: room 200, total 250, a 60 px button becomes 60 * 200 / 250 =
        // 48; integer division rounds down, so the sum stays within room.
        if (folderWidth + doneWidth + playWidth + deleteWidth > room) {
            folderWidth = this.font.width(folder) + 8;
            doneWidth = this.font.width(done) + 8;
            playWidth = this.font.width(play) + 8;
            deleteWidth = Math.max(this.font.width(del), this.font.width(Component.translatable(KEY + "delete"))) + 8;
            int total = folderWidth + doneWidth + playWidth + deleteWidth;
            if (total > room) {
                folderWidth = folderWidth * room / total;
                doneWidth = doneWidth * room / total;
                playWidth = playWidth * room / total;
                deleteWidth = deleteWidth * room / total;
            }
        }

        // Buttons are laid out right to left: Done at the right edge, then Play, then Delete, each
        // preceded by a PAD - 2 gap.
        int x = this.windowRight - (PAD - 2) - doneWidth;
        this.addRenderableWidget(new FlatButton(x, buttonY, doneWidth, 14, done,
                FlatButton.Style.NORMAL, this::onClose));
        // x moves left past the gap and the next button's width, so each button ends PAD - 2
        // before the previous one starts.
        x -= PAD - 2 + playWidth;
        this.playButton = this.addRenderableWidget(new FlatButton(x, buttonY, playWidth, 14, play,
                FlatButton.Style.PRIMARY, this::playSelected));
        x -= PAD - 2 + deleteWidth;
        this.deleteButton = this.addRenderableWidget(new FlatButton(x, buttonY, deleteWidth, 14,
                Component.translatable(KEY + "delete"), FlatButton.Style.DANGER, this::deleteSelected));
        // The folder button spans from the left edge toward Delete, no wider than its computed
        // width but never narrower than 40 px.
        int folderRight = x - (PAD - 2);
        int folderLeft = this.windowLeft + PAD - 2;
        this.addRenderableWidget(new FlatButton(folderLeft, buttonY,
                Math.max(40, Math.min(folderWidth, folderRight - folderLeft)), 14,
                folder, FlatButton.Style.NORMAL, this::openFolder));

        // The stop button sits at the right end of the first job row, 8 px below the header, where
        // extractJobs draws the live take.
        Component stop = Component.translatable(KEY + "stop");
        int stopWidth = Math.max(48, this.font.width(stop) + 16);
        this.stopButton = this.addRenderableWidget(new FlatButton(this.windowRight - PAD - stopWidth,
                this.windowTop + HEADER + 4 + 4, stopWidth, 14, stop, FlatButton.Style.DANGER, this::stopRecording));

        // Rescan the folder, then copy the clips, place the list below the job strip and set
        // button states; layoutList must follow pullClips so maxScroll uses the new list.
        library().refresh();
        pullClips();
        layoutList();
        updateButtons();
    }

    /** Stop the running take. */
    private void stopRecording() {
        // Button state is refreshed right away rather than on the next tick.
        ActionCamRecorder.INSTANCE.stop(Minecraft.getInstance(), ActionCamRecorder.StopReason.USER);
        updateButtons();
    }

    /**
     * The list starts below the header plus one JOB_ROW per job and 6 px; example: a live take and
     * two saving clips push it 3 * 26 + 6 = 84 px down. Scroll is clamped again because the view
     * height changed.
     */
    private void layoutList() {
        int jobs = jobCount();
        this.listTop = this.windowTop + HEADER + (jobs > 0 ? jobs * JOB_ROW + 6 : 0);
        this.listBottom = this.windowBottom - FOOTER;
        this.scroll = Math.clamp(this.scroll, 0, maxScroll());
    }

    /** The live take (if any) plus every clip still being finalized. */
    private int jobCount() {
        // Any phase other than IDLE counts as one job, so a take that is stopping still gets a
        // row.
        ActionCamRecorder recorder = ActionCamRecorder.INSTANCE;
        return (recorder.phase() == ActionCamRecorder.Phase.IDLE ? 0 : 1)
                + recorder.savingJobs().size();
    }

    /**
     * Does nothing until the library revision moves. Otherwise it drops a selection whose file
     * vanished, selects the first clip when nothing is selected, closes thumbnails of vanished
     * clips and clamps scroll because the list may have shrunk.
     */
    private void pullClips() {
        RecordingLibrary library = library();
        if (library.revision() == this.seenRevision) {
            return;
        }
        this.seenRevision = library.revision();
        this.clips = library.clips();
        if (this.selected != null && indexOf(this.selected) < 0) {
            this.selected = null;
        }
        if (this.selected == null && !this.clips.isEmpty()) {
            this.selected = this.clips.getFirst().file();
        }
        releaseUnused();
        this.scroll = Math.clamp(this.scroll, 0, maxScroll());
        updateButtons();
    }

    /**
     * Linear search by path equality; -1 when the file is not in the current snapshot.
     */
    private int indexOf(Path file) {
        for (int i = 0; i < this.clips.size(); i++) {
            if (this.clips.get(i).file().equals(file)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null both when nothing is selected and when the selected path is not in the current list.
     */
    private @Nullable ClipInfo selectedClip() {
        Path file = this.selected;
        if (file == null) {
            return null;
        }
        int index = indexOf(file);
        return index < 0 ? null : this.clips.get(index);
    }

    /**
     * Stop shows only while RECORDING, not while a take is stopping; Play and Delete need a
     * resolved clip; the Delete label shows the confirm text while a delete is armed.
     */
    private void updateButtons() {
        if (this.stopButton != null) {
            boolean recording = ActionCamRecorder.INSTANCE.phase() == ActionCamRecorder.Phase.RECORDING;
            this.stopButton.visible = recording;
            this.stopButton.active = recording;
        }
        ClipInfo clip = selectedClip();
        if (this.playButton != null) {
            this.playButton.active = clip != null;
        }
        if (this.deleteButton != null) {
            this.deleteButton.active = clip != null;
            this.deleteButton.setMessage(Component.translatable(
                    KEY + (this.armedDelete != null ? "delete_confirm" : "delete")));
        }
    }

    // --- ticking & thumbnails ------------------------------------------------------------

    @Override
    public void tick() {
        // A finished clip shows up as a changed number of saving jobs or a new lastSaved path;
        // either, or every 40th tick, triggers a library rescan.
        this.ticks++;
        ActionCamRecorder recorder = ActionCamRecorder.INSTANCE;
        int saving = recorder.savingJobs().size();
        Path saved = recorder.lastSaved();
        boolean clipFinished = saving != this.lastSavingCount
                || (saved != null && !saved.equals(this.lastSaved));
        // A take that finished elsewhere appears by itself, without anyone touching the folder.
        if (clipFinished || (this.ticks % REFRESH_TICKS) == 0) {
            this.lastSavingCount = saving;
            this.lastSaved = saved;
            library().refresh();
        }
        // Runs every tick, but copies nothing unless the refresh above or another caller moved the
        // revision.
        pullClips();
        layoutList();
        updateButtons();
        // Disarm once the deadline passes so the Delete label reverts without a click.
        if (this.armedDelete != null && Util.getMillis() > this.armedUntil) {
            this.armedDelete = null;
            updateButtons();
        }
        pollThumbs();
    }

    /** Upload decoded thumbnails to the GPU as they arrive. */
    private void pollThumbs() {
        // Handles only finished decodes; loading is nulled first so each result is handled once,
        // and failed thumbnails keep the placeholder because thumbFor never starts a second load
        // for an existing entry.
        for (Map.Entry<Path, Thumb> entry : this.thumbs.entrySet()) {
            Thumb thumb = entry.getValue();
            CompletableFuture<NativeImage> loading = thumb.loading;
            if (loading == null || !loading.isDone()) {
                continue;
            }
            thumb.loading = null;
            if (loading.isCompletedExceptionally() || loading.isCancelled()) {
                thumb.failed = true;
                continue;
            }
            // join cannot block or throw here: the future is done and neither failed nor
            // cancelled.
            NativeImage image = loading.join();
            try {
                // The label supplier names the texture after the clip's file name.
                thumb.texture = new DynamicTexture(() -> "propwash recording " + entry.getKey().getFileName(), image);
            } catch (RuntimeException e) {
                // The image was not consumed; without releasing it here it leaks.
                image.close();
                thumb.failed = true;
            }
        }
    }

    /**
     * Entries are created on the first draw of a row; the thumbnail file is checked only then, so
     * a missing file marks the entry failed until the entry is removed.
     */
    private Thumb thumbFor(ClipInfo clip) {
        Thumb thumb = this.thumbs.get(clip.file());
        if (thumb == null) {
            thumb = new Thumb();
            Path file = RecordingLibrary.thumbnailOf(clip.file());
            if (Files.isRegularFile(file)) {
                thumb.loading = RecordingThumbnails.read(file);
            } else {
                thumb.failed = true;
            }
            this.thumbs.put(clip.file(), thumb);
        }
        return thumb;
    }

    /** Drop thumbnails of clips that no longer exist; each is a GPU texture. */
    private void releaseUnused() {
        // removeIf drops each entry whose path is no longer in clips, closing it first so its
        // texture or pending image is released.
        this.thumbs.entrySet().removeIf(entry -> {
            if (indexOf(entry.getKey()) >= 0) {
                return false;
            }
            entry.getValue().close();
            return true;
        });
    }

    @Override
    public void removed() {
        // Leaving the screen closes every thumbnail; decodes still running are closed when they
        // finish, via Thumb.close.
        for (Thumb thumb : this.thumbs.values()) {
            thumb.close();
        }
        this.thumbs.clear();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, which may be null.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open instead of pausing.
        return false;
    }

    // --- selection, playback, deletion ---------------------------------------------------

    private int contentHeight() {
        // Every clip takes one ROW, so the list is rows times 54 px tall.
        return this.clips.size() * ROW;
    }

    private double maxScroll() {
        // Example: 10 clips are 540 px; with a 300 px view the scroll range is 0 to 240. A list
        // shorter than the view gives 0.
        return Math.max(0, contentHeight() - (this.listBottom - this.listTop));
    }

    /**
     * Scrolls only as far as needed to show the whole row. Example: index 7 starts at 378 px; with
     * a 300 px view at scroll 0, 378 + 54 > 300, so scroll becomes 132.
     */
    private void ensureVisible() {
        Path file = this.selected;
        if (file == null) {
            return;
        }
        int index = indexOf(file);
        if (index < 0) {
            return;
        }
        int top = index * ROW;
        int view = this.listBottom - this.listTop;
        if (top < this.scroll) {
            this.scroll = top;
        } else if (top + ROW > this.scroll + view) {
            this.scroll = top + ROW - view;
        }
        this.scroll = Math.clamp(this.scroll, 0, maxScroll());
    }

    /**
     * With no selection the index is -1, so both +1 and -1 land on the first clip; deltas past
     * either end are clamped to the first or last clip.
     */
    private void moveSelection(int delta) {
        if (this.clips.isEmpty()) {
            return;
        }
        int index = this.selected == null ? -1 : indexOf(this.selected);
        int next = Math.clamp(index + delta, 0, this.clips.size() - 1);
        select(this.clips.get(next).file());
    }

    /** Hand the clip to the operating system's player. */
    public void playSelected() {
        ClipInfo clip = selectedClip();
        if (clip == null) {
            return;
        }
        // A missing file triggers a rescan; the next pullClips drops the clip and moves the
        // selection.
        if (!Files.isRegularFile(clip.file())) {
            // The file is gone; rescan the folder instead.
            library().refresh();
            return;
        }
        Blaze3D.openPath(clip.file());
    }

    /**
     * The folder is created first so there is something to open; a failure to create it is ignored
     * and the open is still attempted.
     */
    public void openFolder() {
        Path dir = library().directory();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // Still open it: the user may want to see what is there.
        }
        Blaze3D.openPath(dir);
    }

    /**
     * The first click, a click on another clip or a click after the 3 s window only arms; a second
     * click on the same clip within the window deletes. Success or failure is reported by toast.
     */
    public void deleteSelected() {
        ClipInfo clip = selectedClip();
        if (clip == null) {
            return;
        }
        if (!clip.file().equals(this.armedDelete) || Util.getMillis() > this.armedUntil) {
            this.armedDelete = clip.file();
            this.armedUntil = Util.getMillis() + DELETE_CONFIRM_MILLIS;
            updateButtons();
            return;
        }
        this.armedDelete = null;
        // Index taken before deletion, so the clip that moves into this slot can be selected
        // afterwards.
        int index = indexOf(clip.file());
        try {
            library().delete(clip.file());
            ThemedToast.show(this.minecraft.gui.toastManager(), "propwash_action_cam",
                    Component.translatable(KEY + "deleted"), Component.literal(clip.fileName()),
                    -17664, TOAST_MILLIS);
        } catch (IOException e) {
            // The toast shows the exception message, or the file name when the exception has none.
            ThemedToast.show(this.minecraft.gui.toastManager(), "propwash_action_cam",
                    Component.translatable(KEY + "delete_failed"),
                    Component.literal(e.getMessage() == null ? clip.fileName() : e.getMessage()),
                    -891298, TOAST_MILLIS);
        }
        // The thumbnail is closed even if the delete failed; the next draw of the row creates a
        // new entry.
        Thumb thumb = this.thumbs.remove(clip.file());
        if (thumb != null) {
            thumb.close();
        }
        // Resetting the seen revision forces pullClips to copy the list again.
        this.seenRevision = -1L;
        pullClips();
        // Select the clip that took the deleted one's place in the list.
        if (!this.clips.isEmpty()) {
            // Example: deleting index 4 of 5 leaves 4 clips, and clamp(4, 0, 3) selects the new
            // last clip.
            select(this.clips.get(Math.clamp(index, 0, this.clips.size() - 1)).file());
        } else {
            select(null);
        }
    }

    // --- input ------------------------------------------------------------------------------

    @Override
    public boolean keyPressed(KeyEvent event) {
        // List keys apply unless a button has focus; then the button gets the key.
        if (getFocused() == null || !(getFocused() instanceof FlatButton)) {
            // One row up or down per key press.
            if (event.isUp()) {
                moveSelection(-1);
                return true;
            }
            if (event.isDown()) {
                moveSelection(1);
                return true;
            }
            if (event.key() == 75 || event.key() == 78) {
                // A page is the number of fully visible rows minus one, at least 1; example: a 300
                // px view holds 300 / 54 = 5 rows, so a page moves 4.
                int page = Math.max(1, (this.listBottom - this.listTop) / ROW - 1);
                moveSelection(event.key() == 75 ? -page : page);
                return true;
            }
            if (event.key() == 74) {
                // Moving by the full list length lands on the first clip, since moveSelection
                // clamps.
                moveSelection(-this.clips.size());
                return true;
            }
            if (event.key() == 77) {
                // Moving by the full list length lands on the last clip.
                moveSelection(this.clips.size());
                return true;
            }
            if (event.isConfirmation()) {
                // Confirmation plays the selected clip.
                playSelected();
                return true;
            }
            if (event.key() == 76) {
                // Goes through the same two-step confirmation as the Delete button.
                deleteSelected();
                return true;
            }
        }
        // Keys not handled above, or any key while a button has focus, go to the default handling.
        return super.keyPressed(event);
    }

    /**
     * Maps the mouse y within the track, which starts 2 px below listTop and is 4 px shorter than
     * the list, to a scroll offset through ScrollMath, then clamps it to the valid range.
     */
    private void dragTo(double mouseY) {
        this.scroll = Math.clamp(
                ScrollMath.dragOffset(mouseY - (this.listTop + 2), contentHeight(), this.listBottom - this.listTop - 4),
                0, maxScroll());
    }

    private int barX() {
        // The 3 px wide scrollbar ends 2 px inside the window's right edge.
        return this.windowRight - 2 - 3;
    }

    public ScreenRectangle scrollbarArea() {
        // Same track geometry that extractList draws and dragTo reads; the height never goes
        // negative.
        return new ScreenRectangle(barX(), this.listTop + 2, 3, Math.max(0, this.listBottom - this.listTop - 4));
    }

    public double scrollOffset() {
        return this.scroll;
    }

    public double scrollMax() {
        return maxScroll();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Once a drag started on the bar, every drag event moves the scroll regardless of where
        // the pointer is.
        if (this.draggingBar) {
            dragTo(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends a bar drag.
        this.draggingBar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so buttons over the list keep working.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        double x = event.x();
        double y = event.y();
        // Clicks outside the list area are left unhandled.
        if (x < this.windowLeft || x >= this.windowRight || y < this.listTop || y >= this.listBottom) {
            return false;
        }
        // The bar area starts 2 px left of the bar for an easier grab, and counts only when the
        // list can scroll.
        if (event.button() == 1 && maxScroll() > 0 && x >= barX() - 2) {
            this.draggingBar = true;
            dragTo(y);
            return true;
        }
        // Row under the pointer, counting scrolled-off rows. Example: listTop 40, scroll 30, y 100
        // gives floor(90 / 54) = 1.
        int index = (int) Math.floor((y - this.listTop + this.scroll) / ROW);
        if (index >= 0 && index < this.clips.size()) {
            Path file = this.clips.get(index).file();
            // Double-clicking a row that was already selected plays it.
            boolean same = file.equals(this.selected);
            select(file);
            // Clearing focus lets the list keys work again, since keyPressed skips them while a
            // FlatButton has focus.
            setFocused(null);
            // A double click plays only if the row was already selected before this click.
            if (doubleClick && same) {
                playSelected();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel events outside the list, or when nothing can scroll, fall through to the default
        // handling.
        if (mouseY < this.listTop || mouseY >= this.listBottom || maxScroll() <= 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Each wheel step moves half a row, 27 px; a positive scrollY moves the list back toward
        // the top.
        this.scroll = Math.clamp(this.scroll - scrollY * ROW / 2.0, 0, maxScroll());
        return true;
    }

    // --- rendering -----------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Draws the themed backdrop over the whole screen.
        ThemeDraw.backdrop(graphics, this.width, this.height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // layoutList runs every frame too, so a job row appearing between ticks never overlaps the
        // list. Panels draw first, the widgets on top, and the window border last so it covers row
        // and widget edges.
        ThemeStats.frame(this);
        this.frames++;
        layoutList();
        ThemeDraw.window(graphics, this.windowLeft, this.windowTop, this.windowRight, this.windowBottom);

        ThemeDraw.headerBar(graphics, this.windowLeft, this.windowTop,
                this.windowRight, HEADER);
        int textY = Metrics.textY(this.windowTop, HEADER - 1);
        int titleX = ThemeDraw.brand(graphics, this.font, this.windowLeft + PAD, textY);
        // The title starts PAD + 2 past the brand, with a separator drawn in that gap.
        titleX += PAD + 2;
        ThemeDraw.verticalSeparator(graphics, titleX - (PAD - 3), this.windowTop + 5,
                this.windowTop + HEADER - 6);
        Component summary = summary();
        int summaryWidth = this.font.width(summary);
        ThemeText.textRight(graphics, this.font, summary, this.windowRight - PAD, textY, -5197648);
        // Width left for the title after the brand and the right-aligned summary; fitted keeps the
        // title within it.
        int titleRight = this.windowRight - titleX - PAD * 2 - summaryWidth;
        ThemeText.fitted(graphics, this.font, this.title, titleX, textY, titleRight, -1513240);

        extractJobs(graphics);
        extractList(graphics, mouseX, mouseY);

        int footerTop = this.windowBottom - FOOTER;
        ThemeDraw.footerBar(graphics, this.windowLeft, footerTop,
                this.windowRight, this.windowBottom);

        super.extractRenderState(graphics, mouseX, mouseY, a);
        ThemeDraw.windowBorder(graphics, this.windowLeft, this.windowTop,
                this.windowRight, this.windowBottom);
    }

    /** Clip count and total size, shown in the header. */
    private Component summary() {
        // Sums all clip sizes; the singular key is used only for exactly one clip, so zero uses
        // the plural form.
        long bytes = 0;
        for (ClipInfo clip : this.clips) {
            bytes += clip.sizeBytes();
        }
        int count = this.clips.size();
        return Component.translatable(KEY + (count == 1 ? "count.one" : "count.many"),
                count, ClipInfo.size(bytes));
    }

    /** What is being recorded and what is being finalized, above the list. */
    private void extractJobs(GuiGraphicsExtractor graphics) {
        ActionCamRecorder recorder = ActionCamRecorder.INSTANCE;
        List<ActionCamRecorder.SavingJob> saving = recorder.savingJobs();
        boolean active = recorder.phase() != ActionCamRecorder.Phase.IDLE;
        // Nothing is drawn when layoutList gave the strip no height.
        if (!active && saving.isEmpty()) {
            return;
        }
        int x0 = this.windowLeft + 1;
        int x1 = this.windowRight - 1;
        // The strip spans from the header to listTop, so its height is 26 px per job plus 6.
        int top = this.windowTop + HEADER;
        int bottom = this.listTop;
        // One background for the whole strip, live take and saving rows alike.
        ThemeDraw.subHeaderBar(graphics, x0, top, x1, bottom - top);

        int y = top + 4;
        int textX = this.windowLeft + PAD + 8;
        int barRight = this.windowRight - PAD;

        if (active) {
            boolean recording = recorder.phase() == ActionCamRecorder.Phase.RECORDING;
            // Live row. Example: the tile is 26 - 4 - 2 = 20 px high and 20 * 16 / 9 = 35 px wide.
            int rowBottom = y + JOB_ROW - 4;
            graphics.fill(this.windowLeft + PAD, y, this.windowLeft + PAD + 2, rowBottom,
                    -1754827);

            // The live tile reads as a camera instead of a text line.
            int tileHeight = rowBottom - y - 2;
            int tileWidth = tileHeight * 16 / 9;
            int tileX = textX;
            int tileY = y + 1;
            liveTile(graphics, tileX, tileY, tileWidth, tileHeight, recording, recorder.paused());

            // Whole seconds, rounded down.
            long seconds = recorder.recordedNanos() / 1_000_000_000L;
            RecordingFormat format = recorder.format();
            // While recording, the line shows paused or recording with the duration and format
            // label (empty when there is no format); in any other non-idle phase it shows the
            // stopping text.
            Component line = recording
                    ? Component.translatable(KEY + (recorder.paused() ? "job.paused" : "job.recording"),
                            ClipInfo.duration(seconds), format == null ? "" : format.label())
                    : Component.translatable(KEY + "job.stopping");
            int lineX = tileX + tileWidth + PAD;
            int lineY = y + (rowBottom - y - 8) / 2;
            // The text stops before the stop button while it is shown.
            int lineRight = this.stopButton != null && this.stopButton.visible
                    ? this.stopButton.getX() - PAD : barRight;
            ThemeText.fitted(graphics, this.font, line, lineX, lineY, lineRight - lineX,
                    recording ? -1513240 : -5197648);
            y += JOB_ROW;
        }

        for (ActionCamRecorder.SavingJob job : saving) {
            graphics.fill(this.windowLeft + PAD, y + 1, this.windowLeft + PAD + 2, y + JOB_ROW - 5,
                    -17664);
            // Example: a fraction of 0.456 shows as 46 percent.
            int percent = Math.round(job.progress().fraction() * 100f);
            Component line = Component.translatable(KEY + "job.saving",
                    job.file().getFileName().toString(), job.format().label(), percent);
            ThemeText.fitted(graphics, this.font, line, textX, y, barRight - textX, -1513240);
            // The progress bar runs from 11 to 15 px below the row top, under the text line.
            int barTop = y + 10 + 1;
            int barY = y + 10 + 5;
            ThemeDraw.valueBar(graphics, textX, barTop, barRight, barY, job.progress().fraction(), -17664);
            y += JOB_ROW;
        }
    }

    /**
     * A small 16:9 tile with a pulsing rec dot, or two bars while paused.
     *
     * <p>The dot and the label are drawn as one group, centred in the tile.
     */
    private void liveTile(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            boolean recording, boolean paused) {
        // Border colour follows the live state; the inner fill is a fixed colour.
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, recording && !paused
                ? -1754827 : -11776948);
        graphics.fill(x, y, x + width, y + height, -15856112);

        String label = Component.translatable(KEY + (paused ? "live.paused"
                : recording ? "live" : "live.stopping")).getString();
        int labelWidth = ThemeText.smallWidth(this.font, label);
        // The dot is 2 * 3 + 1 = 7 px wide. The dot, a 3 px gap and the label are centred
        // together; example: a 35 px tile with a 14 px label gives total 24 and left = x + 5.
        int dot = LIVE_DOT_RADIUS * 2 + 1;
        int total = dot + 3 + labelWidth;
        int left = x + (width - total) / 2;
        int cy = y + height / 2;
        if (paused) {
            // While paused, two 2 px bars at the dot's outer edges replace the dot.
            graphics.fill(left, cy - 3, left + 2, cy + 3 + 1, -1007568);
            graphics.fill(left + dot - 2, cy - 3, left + dot, cy + 3 + 1, -1007568);
        } else {
            // The pulse follows a sine with a one-second period, from 0.1 to 1.0, so alpha runs
            // from round(106.5) = 107 to 255; a stopping take stays at 0.35, alpha round(147.75) =
            // 148.
            float pulse = recording
                    ? 0.55f + 0.45f * (float) Math.sin(Util.getMillis() / 1000.0 * Math.PI * 2)
                    : 0.35f;
            disc(graphics, left + LIVE_DOT_RADIUS, cy, LIVE_DOT_RADIUS,
                    Palette.withAlpha(-1754827, Math.round(90f + 165f * pulse)));
        }
        int textColor = paused ? -1007568 : recording ? -855310 : -5197648;
        ThemeText.small(graphics, this.font, label, left + dot + 3,
                cy - ThemeText.smallLineHeight() / 2, textColor);
    }

    /**
     * Fills one row per dy with half width floor(sqrt(r^2 - dy^2 + 0.5)). For r = 3 the rows are
     * 1, 5, 5, 7, 5, 5, 1 px wide.
     */
    private static void disc(GuiGraphicsExtractor graphics, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int half = (int) Math.floor(Math.sqrt(radius * radius - dy * dy + 0.5));
            graphics.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /**
     * Rows are clipped to the list area and drawn from the first one partly visible until one
     * starts below the list. Example: scroll 130 gives first = 2, drawn from listTop + 108 - 130 =
     * listTop - 22.
     */
    private void extractList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x0 = this.windowLeft + 1;
        int x1 = this.windowRight - 1;
        if (this.clips.isEmpty()) {
            extractEmpty(graphics);
            return;
        }
        boolean scrollable = maxScroll() > 0;
        // Rows end 6 px earlier when the scrollbar is shown, leaving room for it.
        int rowRight = scrollable ? x1 - 3 - 3 : x1;
        graphics.enableScissor(x0, this.listTop, x1, this.listBottom);
        int first = Math.max(0, (int) Math.floor(this.scroll / ROW));
        for (int i = first; i < this.clips.size(); i++) {
            int y0 = this.listTop + i * ROW - (int) Math.round(this.scroll);
            if (y0 >= this.listBottom) {
                break;
            }
            ClipInfo clip = this.clips.get(i);
            boolean selected = clip.file().equals(this.selected);
            // Hover counts only the visible part of a row, so a row cut off by the list edge is
            // not hovered from outside the list.
            boolean hovered = mouseX >= x0 && mouseX < rowRight
                    && mouseY >= Math.max(y0, this.listTop)
                    && mouseY < Math.min(y0 + ROW, this.listBottom);
            // Odd rows get a stripe under the selection highlight.
            if ((i % 2) == 1) {
                graphics.fill(x0, y0, rowRight, y0 + ROW, 234881023);
            }
            ThemeDraw.selection(graphics, x0, y0, rowRight, y0 + ROW, selected, hovered);
            extractRow(graphics, clip, x0, y0, rowRight, selected);
        }
        graphics.disableScissor();
        if (scrollable) {
            ThemeDraw.scrollbar(graphics, barX(), this.listTop + 2,
                    this.listBottom - this.listTop - 4, contentHeight(), this.scroll, this.draggingBar);
        }
    }

    private void extractRow(GuiGraphicsExtractor graphics, ClipInfo clip,
            int x0, int y0, int x1, boolean selected) {
        int thumbX = x0 + PAD;
        int thumbY = y0 + 4;
        extractThumb(graphics, clip, thumbX, thumbY);

        int textX = thumbX + THUMB_WIDTH + PAD;
        int textWidth = x1 - textX - PAD;
        int lineY = thumbY + 2;
        ThemeText.fitted(graphics, this.font, dateLine(clip), textX, lineY, textWidth, -1513240);
        lineY += 13;
        // Readable clips show duration, format and size, with an audio variant; other clips show
        // an unreadable message with the size.
        if (clip.readable()) {
            Component details = Component.translatable(KEY + (clip.audio() ? "details.audio" : "details"),
                    clip.duration(), clip.format(), clip.size());
            ThemeText.fitted(graphics, this.font, details, textX, lineY, textWidth,
                    selected ? -1513240 : -5197648);
        } else {
            Component broken = Component.translatable(KEY + "unreadable", clip.size());
            ThemeText.fitted(graphics, this.font, broken, textX, lineY, textWidth, -1007568);
        }
        lineY += 13;
        ThemeText.fitted(graphics, this.font, clip.fileName(), textX, lineY, textWidth,
                selected ? -5197648 : -6908266);
    }

    /**
     * A 1 px frame around the 80x45 area; a loaded texture is stretched over the whole area.
     */
    private void extractThumb(GuiGraphicsExtractor graphics, ClipInfo clip, int x, int y) {
        int x1 = x + THUMB_WIDTH;
        int y1 = y + THUMB_HEIGHT;
        graphics.fill(x - 1, y - 1, x1 + 1, y1 + 1, -11776948);
        // Drawing a row is what starts its thumbnail loading.
        Thumb thumb = thumbFor(clip);
        if (thumb.texture != null) {
            graphics.blit(thumb.texture.getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
                    x, y, x1, y1, 0.0F, 1.0F, 0.0F, 1.0F);
        } else {
            // Recessed stage with a play triangle when no thumbnail is available.
            graphics.fill(x, y, x1, y1, -15592942);
            ThemeDraw.previewStage(graphics, x, y, x1, y1);
            int cx = (x + x1) / 2;
            int cy = (y + y1) / 2;
            // The play triangle is five 1 px columns shrinking from 11 px tall at the left to 3 px
            // at the tip.
            for (int i = 0; i < 5; i++) {
                graphics.fill(cx - 2 + i, cy - 5 + i, cx - 1 + i, cy + 6 - i, -6908266);
            }
        }
        // The clip length in the bottom-right corner.
        if (clip.readable()) {
            String duration = clip.duration();
            int w = this.font.width(duration) + 4;
            // A translucent backing 4 px wider than the text, inset 1 px from the thumbnail's
            // bottom-right corner.
            graphics.fill(x1 - w - 1, y1 - 8 - 3, x1 - 1, y1 - 1,
                    Palette.withAlpha(-16053493, 192));
            ThemeText.text(graphics, this.font, duration, x1 - w + 1, y1 - 8 - 2, -1513240);
        }
    }

    /** Date and time the clip was recorded, in the system time zone. */
    private Component dateLine(ClipInfo clip) {
        // Day, month, hour, minute and second are zero-padded and the year is not; the translation
        // string decides their order.
        LocalDateTime when = clip.when(ZoneId.systemDefault());
        return Component.translatable(KEY + "date",
                two(when.getDayOfMonth()), two(when.getMonthValue()), String.valueOf(when.getYear()),
                two(when.getHour()), two(when.getMinute()), two(when.getSecond()));
    }

    private static String two(int value) {
        // Locale.ROOT keeps ASCII digits; example: 7 becomes "07", while values of 100 or more are
        // not cut.
        return String.format(Locale.ROOT, "%02d", value);
    }

    private void extractEmpty(GuiGraphicsExtractor graphics) {
        // The empty-list message uses the list width minus padding, and shows a loading title
        // until the library has scanned once.
        int width = this.windowRight - this.windowLeft - PAD * 2 - 16;
        int centerX = (this.windowLeft + this.windowRight) / 2;
        Component title = Component.translatable(KEY + (library().scanned() ? "empty" : "loading"));
        Component hint = Component.translatable(KEY + "empty.hint",
                RecordingKeys.RECORD.getTranslatedKeyMessage());
        List<FormattedCharSequence> lines = ThemeText.balanced(this.font, hint, width);
        // Block height is a 16 px title step plus 10 px per hint line, centred in the list but at
        // least 8 px below its top.
        int height = 16 + lines.size() * 10;
        int y = this.listTop + Math.max(8, (this.listBottom - this.listTop - height) / 2);
        ThemeText.textCentered(graphics, this.font, title, centerX, y, -1513240);
        y += 16;
        for (FormattedCharSequence line : lines) {
            graphics.text(this.font, line, centerX - this.font.width(line) / 2, y, -6908266, false);
            y += 10;
        }
    }

    /** One clip's decoded thumbnail. */
    private static final class Thumb {
        /**
         * Non-null while a decode is running; pollThumbs clears it when the decode finishes.
         */
        @Nullable CompletableFuture<NativeImage> loading;
        /**
         * Set once pollThumbs has uploaded the decoded image.
         */
        @Nullable DynamicTexture texture;
        /**
         * Set when the thumbnail file is missing, the decode failed or the upload failed; the
         * placeholder is then drawn for good.
         */
        boolean failed;

        /**
         * Closes an uploaded texture now and a pending image when it arrives; thenAccept runs only
         * on normal completion, so a failed decode leaves nothing to close.
         */
        void close() {
            if (this.texture != null) {
                this.texture.close();
                this.texture = null;
            }
            CompletableFuture<NativeImage> pending = this.loading;
            if (pending != null) {
                // A decode still running owns an image; release it when it lands.
                pending.thenAccept(NativeImage::close);
                this.loading = null;
            }
        }
    }
}
