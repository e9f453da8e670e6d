/*
 * A client-side editor for one placed gate's pose, size, variant and signal, with at most one
 * session open at a time. `start` seeds a `GateEditModel` from the gate and stores the editor in
 * the static `current`. Every edit call changes the model and then runs `refresh`, which rebuilds
 * the `pending` preview geometry and a `Status`; `apply` sends the edit to the server only when
 * that status allows it. Static hooks (`tick`, `beforeKeybinds`, `onScroll`, `onKey`, `submit`,
 * `extractHud`) route scroll, use, Escape and Enter input into the session, close it when its
 * context is lost, and draw the world preview, the signal outline, the HUD panel and a timed start
 * notice. `end` clears the shared static state only if the ending editor is still `current`.
 */
package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.input.client.KeyNames;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.CourseToolItem;
import de.synetra.propwash.race.FreeformBlocks;
import de.synetra.propwash.race.FreeformFill;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateItem;
import de.synetra.propwash.race.GateMounting;
import de.synetra.propwash.race.GateSignal;
import de.synetra.propwash.race.GateSignalTarget;
import de.synetra.propwash.race.GateStacking;
import de.synetra.propwash.race.RacePayloads;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.ui.HintMemory;
import de.synetra.propwash.ui.client.FirstUseHints;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ScrollWheelHandler;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector2i;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class GateEditor {
  /**
   * Distance in blocks beyond which `tick` closes the session. It is wider than the 16-block reach
   * that `refresh` needs for FREE, so a player can drift out of applying range without losing the
   * session.
   */
  public static final double LEAVE_REACH = 32.0;
  /**
   * Packed ARGB: a faint white used to draw the gate's old pose behind a placeable edit.
   */
  public static final int OLD_POSE_TINT = 0x30FFFFFF;
  public static final int SIGNAL_MARK = 0xFFFF2B1C;

  private static final float SIGNAL_BAND = 0.10f;
  private static final float SIGNAL_EDGE = 0.04f;
  private static final double SIGNAL_LIFT = 0.006;
  /**
   * `refresh` resets the countdown to this value and `tick` runs `refresh` again when it reaches
   * zero, so the status follows the world about every ten ticks even with no input.
   */
  private static final int RECHECK_TICKS = 10;
  /**
   * Sentinel for `swallowed` that matches no GLFW key code.
   */
  private static final int NO_KEY = Integer.MIN_VALUE;

  /**
   * Hint id and show count passed to FirstUseHints, both for the cursor-key tip.
   */
  public static final String MOUSE_HINT = "gate_edit_mouse";
  public static final int MOUSE_HINT_TIMES = 3;

  public static final long NOTICE_MILLIS = 6_000L;
  private static final long NOTICE_FADE_MILLIS = 600L;
  private static final int NOTICE_MARGIN = 6;
  private static final int NOTICE_PAD = 4;
  private static final int NOTICE_STRIPE = 3;
  /**
   * The notice is dropped when less than this many pixels remain left of the panel; its bottom
   * edge sits NOTICE_ABOVE_HOTBAR pixels above the screen bottom.
   */
  private static final int NOTICE_MIN_ROOM = 110;
  private static final int NOTICE_ABOVE_HOTBAR = 68;

  /**
   * Result of `refresh`; only SAME and FREE let `apply` succeed, and the others are reported
   * through `statusText`.
   */
  public enum Status {
    SAME,
    FREE,
    BLOCKED,
    NOT_ALLOWED,
    STACKED,
    TOO_FAR
  }

  /**
   * One shared handler, so fractional wheel movement builds up across calls into whole notches.
   */
  private static final ScrollWheelHandler WHEEL = new ScrollWheelHandler();
  private static @Nullable GateEditor current;
  private static @Nullable KeyMapping cursorKey;
  /**
   * Key code of the Escape or Enter press the editor consumed. Repeat events of that key are eaten
   * until its release, so the key does not also reach the game after the session ends.
   */
  private static int swallowed = NO_KEY;
  private static @Nullable GateEditPanel hudPanel;
  private static boolean tipFresh;
  /**
   * NaN means the tip glow pulses live; any other value, set through `freezeTipGlow`, is returned
   * as is.
   */
  private static float frozenGlow = Float.NaN;
  /**
   * Util.getMillis deadline for the start notice; 0 hides it.
   */
  private static long noticeUntil;
  private static boolean noticeMuted;
  /**
   * Last drawn notice bounds as {x0, y0, x1, y1}; null when the notice was not drawn this frame.
   */
  private static int @Nullable [] noticeBox;

  private final GateEntity gate;
  private final GateEditModel model;
  /**
   * Preview geometry from the last `refresh`; it can equal the gate's current geometry.
   */
  private @Nullable GateGeometry pending;
  private Status status = Status.SAME;
  private int recheck;
  /**
   * Only updated for freeform gates with a loaded level; otherwise it keeps its previous value.
   */
  private FreeformFill.@Nullable Integrity integrity;

  /**
   * Seeding the model from the gate's current values means an untouched model previews the same
   * geometry, so the first `refresh` yields SAME.
   */
  private GateEditor(GateEntity gate) {
    this.gate = gate;
    GateGeometry current = gate.geometry();
    this.model = new GateEditModel(
        gate.kind(),
        current.heading(),
        current.tilt().pitch(),
        current.tilt().roll(),
        gate.openingWidth(),
        gate.openingHeight(),
        gate.variant(),
        gate.signal());
  }

  /**
   * Idempotent: the mapping is registered once, and later calls leave it as is.
   */
  static void register() {
    if (cursorKey == null) {
      cursorKey = ClientRegistrar.keyMapping(
          KeyDefaults.GATE_EDIT_CURSOR.name(),
          KeyDefaults.GATE_EDIT_CURSOR.key());
    }
  }

  public static @Nullable KeyMapping cursorKey() {
    return cursorKey;
  }

  public static Component cursorKeyName() {
    // Before registration there is no mapping, so a keybind component built from the default's
    // mapping name is returned instead.
    KeyMapping key = cursorKey;
    return key == null ? Component.keybind(KeyDefaults.GATE_EDIT_CURSOR.mappingName()) : KeyNames.of(key);
  }

  public static Component startNotice(CourseElement kind) {
    return Component.translatable(
        "propwash.race.edit.mouse.started",
        GateEditPanel.title(kind),
        ThemeText.accent(cursorKeyName()));
  }

  public static boolean tipHighlighted() {
    return tipFresh;
  }

  /**
   * 0 when the tip is not fresh; otherwise the frozen value if one is set, else a pulse computed
   * from the clock.
   */
  public static float tipGlow() {
    if (!tipFresh) {
      return 0f;
    }
    return Float.isNaN(frozenGlow) ? HintMemory.pulse(Util.getMillis()) : frozenGlow;
  }

  public static void freezeTipGlow(float glow) {
    frozenGlow = glow;
  }

  /**
   * Using the cursor key counts as learning the hint: the highlight stops, the notice hides, and
   * FirstUseHints records it.
   */
  public static void mouseUsed() {
    tipFresh = false;
    noticeUntil = 0L;
    FirstUseHints.learned(MOUSE_HINT, MOUSE_HINT_TIMES);
  }

  public static void showStartNotice() {
    // When muted, the deadline becomes 0, so the notice stays hidden.
    noticeUntil = noticeMuted ? 0L : Util.getMillis() + NOTICE_MILLIS;
  }

  public static void muteStartNotice(boolean muted) {
    noticeMuted = muted;
    if (muted) {
      noticeUntil = 0L;
    }
  }

  public static boolean startNoticeShown() {
    // Also false when no session is open, even if the deadline is still in the future.
    return current != null && Util.getMillis() < noticeUntil;
  }

  public static int @Nullable [] startNoticeBox() {
    // Returns a copy, so callers cannot change the stored box.
    return noticeBox == null ? null : noticeBox.clone();
  }

  /**
   * Centres the notice in the space left of the panel, using 10-pixel lines. Example: panelLeft
   * 200, guiHeight 240, textWidth 150 and 2 lines give room 188, width min(188, 161) = 161, height
   * 26, x0 19 and y1 172, so the result is {19, 146, 180, 172}. It returns null when room is under
   * 110 or there are no lines.
   */
  static int @Nullable [] noticeBounds(
      int panelLeft,
      int guiHeight,
      int textWidth,
      int lines) {
    int room = panelLeft - NOTICE_MARGIN * 2;
    if (room < NOTICE_MIN_ROOM || lines <= 0) {
      return null;
    }
    int width = Math.min(room, textWidth + NOTICE_PAD * 2 + NOTICE_STRIPE);
    int height = lines * 10 + NOTICE_PAD * 2 - 2;
    int x0 = (panelLeft - width) / 2;
    int y1 = guiHeight - NOTICE_ABOVE_HOTBAR;
    return new int[] {x0, y1 - height, x0 + width, y1};
  }

  /**
   * `noticeBox` is cleared first, so every early return leaves it null for this frame.
   */
  private static void extractNotice(GuiGraphicsExtractor g, GateEditor editor, GateEditPanel panel) {
    noticeBox = null;
    long left = noticeUntil - Util.getMillis();
    if (left <= 0L) {
      return;
    }
    Font font = Minecraft.getInstance().font;
    Component text = startNotice(editor.gate.kind());
    // Inner wrap width: the room left of the panel minus the margins, the padding and the stripe,
    // which matches the width `noticeBounds` allows.
    int wrap = panel.left() - NOTICE_MARGIN * 2 - NOTICE_PAD * 2 - NOTICE_STRIPE;
    if (wrap <= 0) {
      return;
    }
    List<FormattedCharSequence> lines = font.split(text, wrap);
    int widest = 0;
    for (FormattedCharSequence line : lines) {
      widest = Math.max(widest, font.width(line));
    }
    int[] box = noticeBounds(panel.left(), g.guiHeight(), widest, lines.size());
    // A negative top means the text is taller than the space above the hotbar, so nothing is
    // drawn.
    if (box == null || box[1] < 0) {
      return;
    }
    // Fades over the last 600 ms: with 300 ms left, alpha is 0.5, and it stays at 1 before that.
    float alpha = Math.min(1f, left / (float) NOTICE_FADE_MILLIS);
    ThemeDraw.notice(g, box[0], box[1], box[2], box[3], 0xFFFFBB00, alpha);
    // The text alpha has a floor of 16.
    int color = Palette.withAlpha(0xFFE8E8E8, Math.max(16, Math.round(alpha * 255f)));
    int y = box[1] + NOTICE_PAD;
    for (FormattedCharSequence line : lines) {
      ThemeText.text(g, font, line, box[0] + NOTICE_STRIPE + NOTICE_PAD, y, color);
      y += 10;
    }
    noticeBox = box;
  }

  /**
   * Replaces any running session without calling `end` on it. An open cursor screen was built for
   * the earlier editor, so it is closed, and `hudPanel` is reset so a new panel gets built.
   */
  public static void start(GateEntity gate) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null || gate.isRemoved()) {
      return;
    }
    if (minecraft.gui.screen() instanceof GateEditCursorScreen) {
      minecraft.gui.setScreen(null);
    }
    GateEditor editor = new GateEditor(gate);
    current = editor;
    hudPanel = null;
    // Freshness is read before `shown` counts this display.
    tipFresh = FirstUseHints.fresh(MOUSE_HINT, MOUSE_HINT_TIMES);
    FirstUseHints.shown(MOUSE_HINT, MOUSE_HINT_TIMES);
    showStartNotice();
    // Sets the initial `pending` and status.
    editor.refresh();
  }

  public static @Nullable GateEditor current() {
    return current;
  }

  public static boolean active() {
    return current != null;
  }

  public static void stop() {
    if (current != null) {
      current.end(null);
    }
  }

  /**
   * True only while this exact entity is being edited and its pending edit is placeable.
   */
  public static boolean replaces(GateEntity entity) {
    GateEditor editor = current;
    return editor != null && editor.gate == entity && editor.status == Status.FREE && editor.pending != null;
  }

  public GateEntity gate() {
    return gate;
  }

  public GateEditModel model() {
    return model;
  }

  public @Nullable GateGeometry pending() {
    return pending;
  }

  public Status status() {
    return status;
  }

  public FreeformFill.@Nullable Integrity integrity() {
    return integrity;
  }

  public boolean freeform() {
    return gate.kind() == CourseElement.FREEFORM;
  }

  public boolean changed() {
    // A signal change counts even when the geometry is unchanged.
    return status != Status.SAME || model.signalChanged();
  }

  public void showPage(int page) {
    model.showPage(page);
  }

  /**
   * Null when the gate kind has no signals or the signal is off. The preview's target is used only
   * for a placeable edit of an unstacked gate; otherwise the gate's current target is used.
   */
  public @Nullable GateSignalTarget signalTarget() {
    if (!gate.kind().signals() || !model.signal().enabled()) {
      return null;
    }
    GateGeometry next = pending;
    if (next == null || status != Status.FREE || gate.inStack()) {
      return gate.signalTarget();
    }
    return GateSignalTarget.of(next);
  }

  public void refresh() {
    GateGeometry current = gate.geometry();
    GateGeometry next = GateMounting.preview(
        gate,
        model.heading(),
        model.pitch(),
        model.roll(),
        model.width(),
        model.height(),
        model.variant());
    pending = next;
    Minecraft minecraft = Minecraft.getInstance();
    LocalPlayer player = minecraft.player;
    // The first matching check wins, so unchanged geometry gives SAME even for a stacked gate or a
    // player out of range.
    if (next.sameAs(current)) {
      status = Status.SAME;
    } else if (gate.inStack()) {
      status = Status.STACKED;
    } else if (player == null || !player.mayBuild()) {
      status = Status.NOT_ALLOWED;
    } else if (!player.isWithinEntityInteractionRange(gate, 16.0)) {
      status = Status.TOO_FAR;
    } else if (freeform()) {
      status = Status.FREE;
    } else {
      boolean free = minecraft.level != null
          && GateItem.insideWorld(minecraft.level, next)
          && GateItem.free(minecraft.level, next, GateStacking.placedBase(next), true, gate);
      status = free ? Status.FREE : Status.BLOCKED;
    }
    if (freeform() && minecraft.level != null) {
      // Integrity is measured on the current geometry, not on the preview.
      integrity = FreeformBlocks.integrity(minecraft.level, current);
    }
    recheck = RECHECK_TICKS;
  }

  public void change(GateEditModel.Row row, int notches) {
    // Zero notches return early, so the selection does not move either.
    if (notches == 0) {
      return;
    }
    model.select(row);
    model.change(row, notches, Minecraft.getInstance().hasControlDown());
    refresh();
  }

  public void scroll(int notches) {
    if (notches == 0) {
      return;
    }
    // Shift plus scroll moves the row selection, opposite to the notch sign, and changes no value.
    if (Minecraft.getInstance().options.keyShift.isDown()) {
      model.moveSelection(-notches);
      return;
    }
    change(model.selected(), notches);
  }

  public void set(GateEditModel.Row row, double value) {
    model.select(row);
    model.set(row, value);
    refresh();
  }

  public void set(float heading, float pitch, float roll, double width, double height) {
    model.set(heading, pitch, roll, width, height);
    refresh();
  }

  public void setVariant(int variant) {
    model.setVariant(variant);
    refresh();
  }

  /**
   * Freeform gates always cycle the variant. With sneak held, the variant cycles only if the model
   * has a variant row; otherwise sneak turns the heading one step backwards.
   */
  public void rotateKey(boolean sneaking) {
    if (freeform()) {
      change(GateEditModel.Row.VARIANT, 1);
      return;
    }
    if (sneaking && model.rows().contains(GateEditModel.Row.VARIANT)) {
      change(GateEditModel.Row.VARIANT, 1);
      return;
    }
    model.select(GateEditModel.Row.HEADING);
    model.turn(sneaking ? -GateMountKeys.step() : GateMountKeys.step());
    refresh();
  }

  public void reset() {
    // Four-turn mounts reset to the snapped heading; other mounts reset to the exact yaw.
    float heading = gate.mount().turns() == 4 ? gate.geometry().heading() : gate.geometry().yawDegrees();
    model.reset(heading, gate.standardOpeningWidth(), gate.standardOpeningHeight());
    refresh();
  }

  public void resetSignal() {
    // No `refresh`, because the signal is not part of the preview geometry.
    model.setSignal(GateSignal.DEFAULT);
  }

  public boolean apply() {
    // Refreshes first, so the status reflects the world as it is now.
    refresh();
    // The signal is sent on its own, ahead of the geometry, and also when the geometry is SAME.
    if ((status == Status.SAME || status == Status.FREE) && model.signalChanged()) {
      ClientNet.sendToServer(new RacePayloads.GateSignalC2S(gate.getId(), model.signal().pack()));
    }
    return switch (status) {
      case SAME -> {
        end(null);
        yield true;
      }
      case FREE -> {
        // Freeform edits send zero pose values and only the model's variant.
        ClientNet.sendToServer(freeform()
            ? new RacePayloads.GateEditC2S(
                gate.getId(),
                RacePayloads.GateEditAction.APPLY,
                0f,
                0f,
                0f,
                0f,
                0f,
                model.variant())
            : new RacePayloads.GateEditC2S(
                gate.getId(),
                RacePayloads.GateEditAction.APPLY,
                model.heading(),
                model.pitch(),
                model.roll(),
                (float) model.width(),
                (float) model.height(),
                model.variant()));
        end(null);
        yield true;
      }
      default -> {
        // A failing status leaves the session open and shows the reason in red.
        RaceHud.message(statusText(status), 0xFF5555);
        yield false;
      }
    };
  }

  public void cancel() {
    // The discard message appears only if something changed.
    end(changed() ? Component.translatable("propwash.race.edit.discarded") : null);
  }

  /**
   * Keeps the session open and sends the gate's current variant, not the model's.
   */
  public void rescan() {
    ClientNet.sendToServer(new RacePayloads.GateEditC2S(
        gate.getId(),
        RacePayloads.GateEditAction.RESCAN,
        0f,
        0f,
        0f,
        0f,
        0f,
        gate.variant()));
  }

  /**
   * Sends the model's pose without a variant, then ends the session.
   */
  public void unlink() {
    ClientNet.sendToServer(new RacePayloads.GateEditC2S(
        gate.getId(),
        RacePayloads.GateEditAction.UNLINK,
        model.heading(),
        model.pitch(),
        model.roll(),
        (float) model.width(),
        (float) model.height()));
    end(null);
  }

  public boolean holdingCourseTool() {
    LocalPlayer player = Minecraft.getInstance().player;
    return player != null
        && (CourseToolItem.isCourseTool(player.getMainHandItem()) || CourseToolItem.isCourseTool(player.getOffhandItem()));
  }

  private void end(@Nullable Component message) {
    // Static state is cleared only if this editor is still current, so a stale editor ending
    // cannot wipe a newer session.
    if (current == this) {
      current = null;
      hudPanel = null;
      noticeUntil = 0L;
      noticeBox = null;
    }
    Minecraft minecraft = Minecraft.getInstance();
    // The cursor screen is closed whether or not this editor was current.
    if (minecraft.gui.screen() instanceof GateEditCursorScreen) {
      minecraft.gui.setScreen(null);
    }
    if (message != null) {
      RaceHud.message(message, 0xFFFFFF);
    }
  }

  public static Component statusText(Status status) {
    return switch (status) {
      case SAME -> Component.translatable("propwash.race.edit.status.same");
      case FREE -> Component.translatable("propwash.race.edit.status.free");
      case BLOCKED -> Component.translatable("propwash.race.mount.blocked");
      case NOT_ALLOWED -> Component.translatable("propwash.race.mount.not_allowed");
      case STACKED -> Component.translatable("propwash.race.edit.status.stacked");
      case TOO_FAR -> Component.translatable("propwash.race.edit.status.too_far");
    };
  }

  /**
   * With no session, queued cursor-key clicks are drained so they do not fire later. The session
   * ends silently when its context is lost (player gone, gate removed, other level, spectator,
   * dead, piloting), and with a gray message when the tool is dropped or the gate is beyond
   * LEAVE_REACH. Holding the key (isDown, not a click) opens the cursor screen only when no screen
   * or overlay is up.
   */
  static void tick(Minecraft minecraft) {
    KeyMapping key = cursorKey;
    GateEditor editor = current;
    if (editor == null) {
      drain(key);
      return;
    }
    LocalPlayer player = minecraft.player;
    if (player == null
        || editor.gate.isRemoved()
        || editor.gate.level() != player.level()
        || player.isSpectator()
        || !player.isAlive()
        || PilotSession.INSTANCE.isActive()) {
      editor.end(null);
      return;
    }
    if (!GateMounting.holdsTool(player)) {
      editor.end(Component.translatable("propwash.race.edit.closed.tool").withStyle(ChatFormatting.GRAY));
      return;
    }
    if (!player.isWithinEntityInteractionRange(editor.gate, LEAVE_REACH)) {
      editor.end(Component.translatable("propwash.race.edit.closed.far").withStyle(ChatFormatting.GRAY));
      return;
    }
    // Pre-decrement: `refresh` runs once every RECHECK_TICKS ticks.
    if (--editor.recheck <= 0) {
      editor.refresh();
    }
    drain(key);
    if (key != null && key.isDown() && minecraft.gui.screen() == null && minecraft.gui.overlay() == null) {
      mouseUsed();
      minecraft.gui.setScreen(new GateEditCursorScreen(editor));
    }
  }

  // Discards all queued clicks of the key.
  private static void drain(@Nullable KeyMapping key) {
    if (key == null) {
      return;
    }
    while (key.consumeClick()) {
    }
  }

  /**
   * Consumes every use and attack click and clears both held states, so later handling sees
   * neither. Any number of use clicks applies the edit once.
   */
  public static void beforeKeybinds(Minecraft minecraft) {
    GateEditor editor = current;
    if (editor == null) {
      return;
    }
    Options options = minecraft.options;
    boolean used = false;
    while (options.keyUse.consumeClick()) {
      used = true;
    }
    options.keyUse.setDown(false);
    drain(options.keyAttack);
    options.keyAttack.setDown(false);
    if (used) {
      editor.apply();
    }
  }

  /**
   * Returns true when the scroll was consumed. Discrete scrolling keeps only the sign of each
   * offset before sensitivity is applied.
   */
  public static boolean onScroll(long handle, double xoffset, double yoffset) {
    Minecraft minecraft = Minecraft.getInstance();
    GateEditor editor = current;
    if (editor == null
        || handle != minecraft.getWindow().handle()
        || minecraft.gui.screen() != null
        || minecraft.gui.overlay() != null
        || minecraft.player == null) {
      return false;
    }
    boolean discrete = minecraft.options.discreteMouseScroll().get();
    double sensitivity = minecraft.options.mouseWheelSensitivity().get();
    double x = (discrete ? Math.signum(xoffset) : xoffset) * sensitivity;
    double y = (discrete ? Math.signum(yoffset) : yoffset) * sensitivity;
    editor.scroll(notches(x, y));
    return true;
  }

  public static int notches(double scaledX, double scaledY) {
    Vector2i wheel = WHEEL.onMouseScroll(scaledX, scaledY);
    // Vertical notches win. Horizontal ones count only when vertical is zero, and their sign is
    // flipped: x 1, y 0 gives -1.
    return wheel.y == 0 ? -wheel.x : wheel.y;
  }

  /**
   * A release clears the swallow and always passes through. Repeats of a swallowed key are eaten,
   * and only fresh presses act: Escape cancels and confirmation applies.
   */
  public static boolean onKey(long handle, int action, KeyEvent event) {
    Minecraft minecraft = Minecraft.getInstance();
    if (handle != minecraft.getWindow().handle()) {
      return false;
    }
    int key = event.key();
    if (action == GLFW.GLFW_RELEASE) {
      if (key == swallowed) {
        swallowed = NO_KEY;
      }
      return false;
    }
    if (key == swallowed) {
      return true;
    }
    GateEditor editor = current;
    if (editor == null
        || action != GLFW.GLFW_PRESS
        || minecraft.gui.screen() != null
        || minecraft.gui.overlay() != null) {
      return false;
    }
    if (event.isEscape()) {
      swallowed = key;
      editor.cancel();
      return true;
    }
    if (event.isConfirmation()) {
      swallowed = key;
      editor.apply();
      return true;
    }
    return false;
  }

  /**
   * The signal outline is drawn even when the status is SAME. A FREE edit is drawn as the edited
   * gate plus a faint old pose and a green arrow; other changed statuses get a ghost, and freeform
   * gates get no ghost.
   */
  static void submit(
      SubmitNodeCollector collector,
      PoseStack poseStack,
      LevelRenderState levelState) {
    Minecraft minecraft = Minecraft.getInstance();
    GateEditor editor = current;
    GateRenderer renderer = GateRenderer.current();
    Vec3 camera = levelState.cameraRenderState.pos;
    if (editor == null || renderer == null || camera == null || minecraft.level == null) {
      return;
    }
    GateSignalTarget target = editor.signalTarget();
    if (target != null) {
      submitSignal(target, collector, poseStack, camera);
    }
    GateGeometry pending = editor.pending;
    if (pending == null || editor.status == Status.SAME) {
      return;
    }
    if (editor.status == Status.FREE) {
      // Game time plus the partial tick, used as the render age.
      float age = minecraft.level.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
      renderer.submitEdited(editor.gate, pending, poseStack, collector, camera, age);
      if (!pending.freeform()) {
        GatePreview.submitTinted(
            renderer,
            editor.gate.geometry(),
            editor.gate.size(),
            OLD_POSE_TINT,
            0,
            minecraft.level,
            collector,
            poseStack,
            camera);
        GatePreview.submitArrow(
            renderer,
            pending,
            editor.gate.size(),
            0xE033FF66,
            minecraft.level,
            collector,
            poseStack,
            camera);
      }
    } else if (!pending.freeform()) {
      GatePreview.submitGhost(renderer, pending, editor.gate.size(), false, minecraft.level, collector, poseStack, camera);
    }
  }

  /**
   * Draws a square frame on each of the six faces of the target block, lifted 0.006 outward. The
   * target face gets a 0.10 band, the rest 0.04. `rotationTo` turns the quad's +Z normal to each
   * face direction.
   */
  private static void submitSignal(
      GateSignalTarget target,
      SubmitNodeCollector collector,
      PoseStack poseStack,
      Vec3 camera) {
    for (int face = 0; face < 6; face++) {
      int fx = GateSignalTarget.stepX(face);
      int fy = GateSignalTarget.stepY(face);
      int fz = GateSignalTarget.stepZ(face);
      float band = face == target.face() ? SIGNAL_BAND : SIGNAL_EDGE;
      poseStack.pushPose();
      poseStack.translate(
          target.x() + 0.5 + fx * (0.5 + SIGNAL_LIFT) - camera.x,
          target.y() + 0.5 + fy * (0.5 + SIGNAL_LIFT) - camera.y,
          target.z() + 0.5 + fz * (0.5 + SIGNAL_LIFT) - camera.z);
      poseStack.rotate(new Quaternionf().rotationTo(0, 0, 1, fx, fy, fz));
      collector.order(1).submitCustomGeometry(poseStack, GateRenderer.glowType(),
          (pose, buffer) -> GateRenderer.frameBand(
              pose,
              buffer,
              -0.5f,
              -0.5f,
              0.5f,
              0.5f,
              band,
              0f,
              SIGNAL_MARK,
              SIGNAL_MARK));
      poseStack.popPose();
    }
  }

  /**
   * The panel is cached across frames and rebuilt when the editor changes. Nothing is drawn while
   * the cursor screen is open. The notice is drawn after the panel because its layout uses
   * `panel.left()`.
   */
  public static void extractHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    Minecraft minecraft = Minecraft.getInstance();
    GateEditor editor = current;
    if (editor == null
        || minecraft.gui.screen() instanceof GateEditCursorScreen
        || minecraft.player == null) {
      return;
    }
    GateEditPanel panel = hudPanel;
    if (panel == null || panel.editor() != editor) {
      panel = new GateEditPanel(editor, false);
      hudPanel = panel;
    }
    panel.extractHud(graphics, deltaTracker.getGameTimeDeltaPartialTick(false));
    extractNotice(graphics, editor, panel);
  }
}
