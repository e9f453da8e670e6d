package de.synetra.propwash.input.client.screen.remote;

import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.client.render.RemoteGimbalModel;
import de.synetra.propwash.drone.client.render.RemoteGimbalRenderer;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.RemoteDemo;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.input.client.screen.InputGui;
import de.synetra.propwash.ui.client.theme.GuiLayerAccess;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The animated remote: the remote item model, posed from the active target, drawn into a
 * rectangle with the real item renderer, with highlight overlays drawn on top.
 *
 * <p>The pose is a function of elapsed time, the target and the current stick mode. The overlays
 * share one {@link RemoteProjection} with the model so they stay on the part they describe.
 */
public final class RemoteDemoView {

    /** Smallest footprint the panel needs to show the remote and its motion sensibly. */
    public static final int MIN_WIDTH = 64;
    public static final int MIN_HEIGHT = 56;

    private static final int PADDING = 4;

    /** Gimbal plate radius in model units, used for the stick highlight. */
    private static final float PLATE_RADIUS = 2.1f;

    /** Time step, in seconds, when scanning a motion for the cues it announces. */
    private static final float SAMPLE_STEP = 0.1f;

    private final ItemStackRenderState item = new ItemStackRenderState();

    private @Nullable ItemStack stack;
    private RemoteDemo.Target target = new RemoteDemo.Target(RemoteDemo.Motion.THROTTLE, 0);
    private long startNanos = Util.getNanos();
    /** Pinned seconds, or NaN to animate. */
    private float frozenSeconds = Float.NaN;
    private RemoteDemo.Frame lastFrame = RemoteDemo.frame(target, 0f);
    /** Set only when the model was actually submitted. */
    private boolean drawn;
    private long frames;

    /**
     * Every cue the current motion announces, scanned one period out. The caption reserves room
     * for its longest line, which cannot be known from one instant. Computed once per target
     * rather than once per frame.
     */
    private @Nullable Set<RemoteDemo.Cue> cues;

    /** What the caption was measured for, so resizing the dialog re-measures it. */
    private int captionWidth = -1;
    private int captionLines = 1;

    private @Nullable StickMode mode;

    /** Animate a different target, restarting the motion from its start. */
    public void show(RemoteDemo.Target next) {
        // Re-showing the same target keeps the clock running. Only a real change restarts it and
        // drops the cue scan and caption measure.
        if (!next.equals(target)) {
            target = next;
            startNanos = Util.getNanos();
            cues = null;
            // Forces captionLines to re-measure even when the width is unchanged, since the new
            // target's cues differ.
            captionWidth = -1;
        }
    }

    /** Animate a different motion on the whole remote. */
    public void show(RemoteDemo.Motion motion) {
        show(new RemoteDemo.Target(motion, 0));
    }

    /**
     * Render for a stick mode other than the configured one. Null returns to the configured
     * mode.
     */
    public void mode(@Nullable StickMode next) {
        mode = next;
    }

    /** The mode actually being drawn: the preview if any, otherwise the configured one. */
    public StickMode mode() {
        return mode != null ? mode : InputConfig.get().stickMode();
    }

    /** The target currently being drawn. */
    public RemoteDemo.Target target() {
        return target;
    }

    /** Freeze the animation at {@code seconds}, or NaN to let it run again. */
    public void freezeAt(float seconds) {
        frozenSeconds = seconds;
    }

    /** The animation clock, useful to anything layered on the same motion. */
    public float seconds() {
        if (!Float.isNaN(frozenSeconds)) {
            return frozenSeconds;
        }
        // Converts elapsed nanoseconds since the last target change into seconds.
        return (Util.getNanos() - startNanos) / 1_000_000_000f;
    }

    /** The frame computed last, for text, glyphs and tests. */
    public RemoteDemo.Frame lastFrame() {
        return lastFrame;
    }

    /** Forget last frame's submission. */
    public void beginFrame() {
        drawn = false;
    }

    /** Whether the model was submitted since the last {@link #beginFrame()}. */
    public boolean drawn() {
        return drawn;
    }

    /** How many frames have submitted the model. */
    public long frames() {
        return frames;
    }

    public static boolean fits(int width, int height) {
        return width >= MIN_WIDTH && height >= MIN_HEIGHT;
    }

    /**
     * Draw the remote and its overlay into an already-laid-out rectangle. Draws nothing when the
     * rectangle cannot hold it.
     */
    public void extract(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1) {
        if (!fits(x1 - x0, y1 - y0)) {
            return;
        }
        RemoteDemo.Frame frame = RemoteDemo.frame(target, seconds(), mode());
        lastFrame = frame;

        ThemeDraw.previewStage(g, x0, y0, x1, y1);

        Component title = Component.translatable("propwash.input.demo.title");
        ThemeText.fitted(g, font, title, x0 + PADDING, y0 + PADDING, x1 - x0 - 2 * PADDING, -6908266);

        int captionWidth = x1 - x0 - 2 * PADDING;
        int captionLines = captionLines(font, captionWidth);
        // Each caption line takes 10 px. For y1 = 200 with two lines, captionTop = 200 - 4 - 20 +
        // 2 = 178, the meter sits at 174 and the stage ends at 172.
        int captionTop = y1 - PADDING - captionLines * 10 + 2;
        int meterY = captionTop - 4;
        int stageTop = y0 + PADDING + 10;
        int stageBottom = meterY - 2;
        // Below 24 px of stage, the background and title are drawn but the model, overlay and
        // caption are not.
        if (stageBottom - stageTop < 24) {
            return;
        }

        // Switch and button cues zoom onto their row, and everything else fits the whole remote.
        RemoteProjection.Region region = switch (frame.focus()) {
            case SWITCH -> RemoteProjection.Region.SWITCHES;
            case BUTTON -> RemoteProjection.Region.BUTTONS;
            default -> RemoteProjection.Region.WHOLE;
        };
        int contentX0 = x0 + 1;
        int contentX1 = x1 - 1;
        RemoteProjection projection = RemoteProjection.fit(region, x0 + PADDING, stageTop, x1 - PADDING, stageBottom)
                .centeredAt((contentX0 + contentX1) * 0.5f, (stageTop + stageBottom) * 0.5f);

        // The item pass draws the remote through the picture-in-picture state; the overlay goes
        // over the top as ordinary GUI fills.
        if (submit(g, frame, projection, contentX0, stageTop, contentX1, stageBottom)) {
            // drawn and frames only move when the model was actually handed over.
            drawn = true;
            frames++;
        }

        // The scissor keeps rings and arrows out of the title and caption. It is released in
        // finally so it is popped even when drawing throws.
        g.enableScissor(contentX0, stageTop, contentX1, stageBottom);
        try {
            overlay(g, frame, projection);
        } finally {
            g.disableScissor();
        }

        caption(g, font, frame, x0, x1, captionTop, meterY, captionWidth);
    }

    /**
     * How many lines the caption needs, measured against every cue this motion can announce, so
     * the rectangle it sits in never moves while the text changes. One or two lines.
     */
    private int captionLines(Font font, int width) {
        // Width-keyed cache. fits() keeps real widths at 56 or more, so the -1 set by show()
        // always forces a re-measure.
        if (width == captionWidth) {
            return captionLines;
        }
        if (cues == null) {
            Set<RemoteDemo.Cue> found = EnumSet.noneOf(RemoteDemo.Cue.class);
            // Samples one period at 0.1 s steps, so a 2 s period costs 20 frame evaluations, once
            // per target.
            for (float t = 0; t < target.motion().period(); t += SAMPLE_STEP) {
                found.add(RemoteDemo.frame(target, t).cue());
            }
            // NONE has no text. With no other cues found, the caption keeps a single line.
            found.remove(RemoteDemo.Cue.NONE);
            cues = found;
        }
        int lines = 1;
        for (RemoteDemo.Cue cue : cues) {
            // Capped at two lines, whatever the longest cue needs.
            lines = Math.max(lines, Math.min(2, font.split(Component.translatable(cue.translationKey()), width).size()));
        }
        captionWidth = width;
        captionLines = lines;
        return lines;
    }

    /**
     * Hand the model to the current render state. False means there was nothing to submit with,
     * so the caller keeps whatever it can still show.
     */
    private boolean submit(GuiGraphicsExtractor g, RemoteDemo.Frame frame, RemoteProjection projection, int x0, int y0, int x1, int y1) {
        // Only graphics exposing a layer render state can take the model. Otherwise nothing is
        // submitted and the overlay is still drawn.
        if (g instanceof GuiLayerAccess access) {
            ItemStack remote = stack();
            if (remote.isEmpty()) {
                return false;
            }
            RemoteGimbalRenderer.Pose pose = new RemoteGimbalRenderer.Pose(
                    frame.leftX(), frame.leftY(), frame.rightX(), frame.rightY(),
                    new RemoteGimbalRenderer.Controls(
                            frame.switch0(), frame.switch1(), frame.switch2(), frame.switch3(),
                            frame.button0(), frame.button1(), frame.button2()));
            Minecraft minecraft = Minecraft.getInstance();
            RemoteGimbalRenderer.extractPosed(remote, pose,
                    () -> minecraft.getItemModelResolver()
                            .updateForTopItem(item, remote, ItemDisplayContext.NONE, minecraft.level, null, 0));
            // The same ItemStackRenderState field is handed over every frame, updated in place by
            // the resolver callback.
            access.propwash$renderState().addPicturesInPictureState(new RemoteDemoRenderState(
                    item, projection, x0, y0, x1, y1, access.propwash$scissor()));
            return true;
        }
        return false;
    }

    private ItemStack stack() {
        // Built on first use. The result, EMPTY included, is kept for the life of this view.
        if (stack == null) {
            stack = DroneModule.REMOTE.isBound() ? new ItemStack(DroneModule.REMOTE.get()) : ItemStack.EMPTY;
        }
        return stack;
    }

    // --- overlay ---------------------------------------------------------------------------

    private void overlay(GuiGraphicsExtractor g, RemoteDemo.Frame frame, RemoteProjection p) {
        // Channel colour when the frame names a channel, otherwise a fixed highlight colour.
        int color = frame.channel() == null ? -17664 : InputGui.channelColor(frame.channel());
        // Pulse runs from 0.3 to 1.0, so ring alpha runs from 77 to 255, about one cycle per 1.05
        // s.
        float pulse = 0.65f + 0.35f * (float) Math.sin(seconds() * 6f);
        int ring = Palette.withAlpha(color, Math.round(255 * pulse));

        switch (frame.focus()) {
            case LEFT_STICK -> stickOverlay(g, p, 4f, frame.leftX(), frame.leftY(), frame.arrow(), ring, color);
            case RIGHT_STICK -> stickOverlay(g, p, 12f, frame.rightX(), frame.rightY(), frame.arrow(), ring, color);
            case BOTH_STICKS -> {
                stickOverlay(g, p, 4f, frame.leftX(), frame.leftY(), frame.arrow(), ring, color);
                stickOverlay(g, p, 12f, frame.rightX(), frame.rightY(), frame.arrow(), ring, color);
            }
            case SWITCH -> switchOverlay(g, p, frame, ring, color);
            case BUTTON -> buttonOverlay(g, p, frame, ring, color);
            default -> {
            }
        }
    }

    private void stickOverlay(GuiGraphicsExtractor g, RemoteProjection p, float pivotX, float stickX, float stickY, RemoteDemo.Arrow arrow, int ring, int color) {
        // Keep the highlight in the same coordinate frame as the real gimbal.
        float cx = p.screenX(pivotX, 6.5f, 10.25f);
        float cy = p.screenY(pivotX, 6.5f, 10.25f);
        float halfWidth = PLATE_RADIUS * p.pixelScale();
        // The ring is foreshortened by the tilt. With 4 px per unit, halfWidth is 8.4 and at 15
        // degrees halfHeight is about 8.1.
        float halfHeight = halfWidth * (float) Math.cos(Math.toRadians(p.tiltDegrees()));
        outline(g, Math.round(cx - halfWidth), Math.round(cy - halfHeight),
                Math.round(cx + halfWidth), Math.round(cy + halfHeight), ring);

        // The plate itself does not move. Mark where the stick tip is: centre for neutral, the
        // channel direction for input.
        float[] tip = p.stickTip(pivotX, 6.5f, 10.25f, 3f, stickX, stickY);
        int dotX = Math.round(tip[0]);
        int dotY = Math.round(tip[1]);
        // A 5x5 dark backing under a 3x3 coloured core keeps the dot visible over any part of the
        // model.
        g.fill(dotX - 2, dotY - 2, dotX + 3, dotY + 3, Palette.withAlpha(-16053493, 192));
        g.fill(dotX - 1, dotY - 1, dotX + 2, dotY + 2, color);

        int size = Math.max(2, Math.round(p.pixelScale() * 0.7f));
        int margin = 2;
        // Only these three directions get an arrow beside the ring.
        switch (arrow) {
            // With direction 0 the rows grow down from the tip, so the arrow's base ends `margin`
            // px above the ring.
            case UP -> triangle(g, Math.round(cx), Math.round(cy - halfHeight) - margin - size, size, 0, color);
            case DOWN -> triangle(g, Math.round(cx), Math.round(cy + halfHeight) + margin + size, size, 2, color);
            case RIGHT -> triangle(g, Math.round(cx + halfWidth) + margin + size, Math.round(cy), size, 1, color);
            default -> {
            }
        }
    }

    private void switchOverlay(GuiGraphicsExtractor g, RemoteProjection p, RemoteDemo.Frame frame, int ring, int color) {
        // Clamped so an out-of-range target highlights an end switch instead of indexing past the
        // array.
        int index = Math.clamp(frame.target(), 0, RemoteGimbalModel.SWITCH_X.length - 1);
        float x = RemoteGimbalModel.SWITCH_X[index];
        float position = frame.switchPosition(index);
        int cx = Math.round(p.screenX(x, 10f, 9.25f));
        float baseY = p.screenY(x, 10f, 9.25f);
        float topY = p.screenY(x, 11f, 9.25f);
        // At least 3 px, so the outline stays visible at small scales.
        int halfWidth = Math.max(3, Math.round(p.pixelScale() * 0.75f));
        int top = Math.round(topY) - halfWidth;
        // The outline reaches half its width below the switch base.
        int bottom = Math.round(baseY) + halfWidth / 2;
        outline(g, cx - halfWidth, top, cx + halfWidth + 1, bottom, ring);

        // Travel meter beside the switch, with a mark at its current position.
        int meterX = cx + halfWidth + 3;
        g.fill(meterX, top, meterX + 3, bottom, Palette.withAlpha(-15592942, 224));
        g.fill(meterX + 1, top + 1, meterX + 2, bottom - 1, Palette.withAlpha(-6908266, 128));
        // Maps a position of -1..1 to 0..1.
        float fraction = (position + 1f) * 0.5f;
        // The 3 px mark runs from top + 1 to bottom - 4, so it never leaves the inner track.
        int mark = Math.round(top + 1 + (bottom - top - 5) * fraction);
        g.fill(meterX - 1, mark, meterX + 4, mark + 3, color);

        if (frame.arrow() == RemoteDemo.Arrow.FLIP) {
            // Arrow above the switch, pointing down at it.
            triangle(g, cx, top - 2 - 3, Math.max(2, Math.round(p.pixelScale() * 0.5f)), 2, color);
        }
    }

    private void buttonOverlay(GuiGraphicsExtractor g, RemoteProjection p, RemoteDemo.Frame frame, int ring, int color) {
        int index = Math.clamp(frame.target(), 0, RemoteGimbalModel.BUTTON_X.length - 1);
        float x = RemoteGimbalModel.BUTTON_X[index];
        float cx = p.screenX(x, 4.5f, 10f);
        float cy = p.screenY(x, 4.5f, 10f);
        int radius = Math.max(3, Math.round(p.pixelScale() * 0.85f));
        // A press counts once past one half.
        boolean pressed = frame.buttonPress(index) > 0.5f;
        if (pressed) {
            // Filled with the channel colour while pressed.
            g.fill(Math.round(cx) - radius + 1, Math.round(cy) - radius + 1,
                    Math.round(cx) + radius, Math.round(cy) + radius, Palette.withAlpha(color, 80));
        }
        outline(g, Math.round(cx) - radius, Math.round(cy) - radius,
                Math.round(cx) + radius + 1, Math.round(cy) + radius + 1, ring);
        // Marker below the button, moving closer and brightening while pressed.
        int markerSize = Math.max(2, Math.round(p.pixelScale() * 0.5f));
        // The gap shrinks from 3 px to 1 px while pressed. The tip sits at the top of the marker
        // so the arrow points up at the button.
        int markerTop = Math.round(cy) + radius + (pressed ? 1 : 3);
        triangle(g, Math.round(cx), markerTop, markerSize, 0,
                pressed ? color : Palette.withAlpha(color, 112));
    }

    // --- caption --------------------------------------------------------------------------

    private void caption(GuiGraphicsExtractor g, Font font, RemoteDemo.Frame frame, int x0, int x1, int captionTop, int meterY, int captionWidth) {
        if (frame.cue() != RemoteDemo.Cue.NONE) {
            Component text = Component.translatable(frame.cue().translationKey());
            int color = frame.cue() == RemoteDemo.Cue.DETECTED ? -10762149 : -17664;
            List<FormattedCharSequence> lines = font.split(text, captionWidth);
            int visible = ThemeText.shownLines(text, lines.size(), captionLines);
            // Fewer visible lines are centred in the reserved block. One line in a two-line block
            // moves down 5 px.
            int firstLine = captionTop + (captionLines - visible) * 10 / 2;
            for (int i = 0; i < visible; i++) {
                FormattedCharSequence line = lines.get(i);
                g.text(font, line, (x0 + x1) / 2 - font.width(line) / 2, firstLine + i * 10, color, false);
            }
        }

        // Hold progress bar, only for holding motions.
        if (frame.holding()) {
            // The bar is inset by a sixth of the caption width on each side, so 20 px each side at
            // width 120.
            int barX0 = x0 + PADDING + captionWidth / 6;
            int barX1 = x1 - PADDING - captionWidth / 6;
            g.fill(barX0, meterY, barX1, meterY + 2, -15592942);
            // The fill is proportional to frame.hold().
            g.fill(barX0, meterY, barX0 + Math.round((barX1 - barX0) * frame.hold()), meterY + 2, -10762149);
        }
    }

    // --- primitives ------------------------------------------------------------------------

    /** A one-pixel rectangle outline with open corners, drawn as four fills. */
    private static void outline(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // Under 2 px the edge fills would invert. Each edge stops one pixel short, which leaves
        // the corners open.
        if (x1 - x0 < 2 || y1 - y0 < 2) {
            return;
        }
        g.fill(x0 + 1, y0, x1 - 1, y0 + 1, color);
        g.fill(x0 + 1, y1 - 1, x1 - 1, y1, color);
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }

    /**
     * A solid arrowhead. {@code direction}: 0 = pointing up, 1 = pointing right, 2 = pointing down.
     */
    private static void triangle(GuiGraphicsExtractor g, int tipX, int tipY, int size, int direction, int color) {
        // Row i is 2i + 1 px wide, so size 3 gives rows of 1, 3 and 5. Direction 1 grows leftward
        // from the tip and direction 2 grows upward.
        for (int i = 0; i < size; i++) {
            switch (direction) {
                case 0 -> g.fill(tipX - i, tipY + i, tipX + i + 1, tipY + i + 1, color);
                case 1 -> g.fill(tipX - i - 1, tipY - i, tipX - i, tipY + i + 1, color);
                case 2 -> g.fill(tipX - i, tipY - i - 1, tipX + i + 1, tipY - i, color);
                default -> {
                }
            }
        }
    }

}
