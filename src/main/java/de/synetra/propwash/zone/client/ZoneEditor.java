package de.synetra.propwash.zone.client;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.race.client.GateEditor;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.zone.Zone;
import de.synetra.propwash.zone.ZoneCheck;
import de.synetra.propwash.zone.ZoneDraft;
import de.synetra.propwash.zone.ZoneEditC2S;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of editing one zone. At most one session runs at a time; {@link #tick} ends it when the player, the
 * dimension or the edit rights no longer allow it.
 */
public final class ZoneEditor {
    /** How long a first delete press stays armed. */
    public static final long DELETE_CONFIRM_NANOS = 4_000_000_000L;
    /**
     * No GLFW key code equals Integer.MIN_VALUE, so this marks that no key is being swallowed.
     */
    private static final int NO_KEY = Integer.MIN_VALUE;

    /**
     * A single static slot, so at most one session exists on the client.
     */
    private static @Nullable ZoneEditor current;
    /**
     * The HUD panel is cached across frames, rebuilt when the session changes, and dropped on
     * start and end.
     */
    private static @Nullable ZoneEditPanel hudPanel;
    /** The key whose press the editor consumed — its repeats are swallowed until it is released. */
    private static int swallowed = NO_KEY;

    private final ZoneDraft draft;
    /** The dimension the session was started in. */
    private final String dimension;
    private long deleteArmedUntil;

    private ZoneEditor(Zone zone, String dimension) {
        this.draft = new ZoneDraft(zone);
        this.dimension = dimension;
    }

    public static @Nullable ZoneEditor current() { return current; }

    public static boolean active() { return current != null; }

    /**
     * Start editing a zone. False without a player, a level or edit rights.
     */
    public static boolean start(Zone zone) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !ClientZones.INSTANCE.editable()) { return false; }
        // The gate editor must stop first, or tick would end this session at once because
        // GateEditor.active() is still true.
        GateEditor.stop(); // only one editor runs at a time
        if (mc.gui.screen() != null) { mc.gui.setScreen(null); }
        // The dimension is captured here; tick ends the session when the player's dimension
        // differs.
        current = new ZoneEditor(zone, ClientZones.dimension(mc.level));
        hudPanel = null;
        return true;
    }

    /** A fresh zone at the player's position, with the next free default name. */
    public static boolean startNew() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) { return false; }
        String name = Component.translatable("propwash.zone.new_name", nextNumber()).getString();
        return start(ZoneDraft.fresh(ClientZones.dimension(mc.level), name, player.getX(), player.getY(), player.getZ()));
    }

    /** First default number, counting up from the zone count plus one, whose name no zone uses yet. */
    static int nextNumber() {
        // The search starts at the zone count plus one. With 3 zones it tries 4, and moves to 5 if
        // a zone already uses the name built from 4.
        int n = ClientZones.INSTANCE.zones().size() + 1;
        while (taken(Component.translatable("propwash.zone.new_name", n).getString())) { n++; }
        return n;
    }

    private static boolean taken(String name) {
        for (Zone zone : ClientZones.INSTANCE.zones()) {
            if (ZoneCheck.sameName(zone.name(), name)) { return true; }
        }
        return false;
    }

    /** Ends the running session, if any. */
    public static void stop() { if (current != null) { current.end(null); } }

    public ZoneDraft model() { return this.draft; }

    public Zone draft() { return this.draft.zone(); }

    /** Whether this session edits the given existing zone. */
    public boolean replaces(Zone zone) {
        // A new draft never replaces any zone.
        return !this.draft.isNew() && zone.id() == this.draft.original().id();
    }

    /**
     * @return the check's complaint about the draft against the known zones, or null
     */
    public @Nullable String problem() {
        return ZoneCheck.problem(this.draft.zone(), ClientZones.INSTANCE.zones());
    }

    public boolean deleteArmed() {
        return this.deleteArmedUntil > Util.getNanos();
    }

    public void change(ZoneDraft.Row row, int notches) {
        // Holding Ctrl and the current physics rules are passed through to the draft's step logic.
        this.draft.change(row, notches, Minecraft.getInstance().hasControlDown(), ClientWorldRules.INSTANCE.physics());
    }

    /**
     * Wheel input: with sneak held it moves the selection, otherwise it changes the selected row.
     */
    public void scroll(int notches) {
        if (notches == 0) { return; }
        if (Minecraft.getInstance().options.keyShift.isDown()) {
            // The sign is flipped for the selection, so one notch in the positive direction moves
            // it by -1.
            this.draft.moveSelection(-notches);
            return;
        }
        change(this.draft.selected(), notches);
    }

    public void reset(ZoneDraft.Row row) {
        this.draft.reset(row);
    }

    /** Moves the draft to the player's position. */
    public void centerOnPlayer() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) { this.draft.centerOn(player.getX(), player.getY(), player.getZ()); }
    }

    /** Save the edit. False while the draft has a problem or when it couldn't be sent. */
    public boolean apply() {
        // An invalid draft keeps the session open, even when nothing was changed.
        if (problem() != null) { return false; }
        // An unchanged draft sends nothing and counts as saved.
        if (!this.draft.changed()) { end(null); return true; } // nothing changed, just close
        boolean sent = ClientNet.sendToServer(new ZoneEditC2S(ZoneEditC2S.Action.SAVE, this.draft.zone()));
        // The session ends even when the send fails; the red overlay is then the only trace of the
        // failed save.
        end(sent ? null : Component.translatable("propwash.zone.edit.not_sent").withStyle(ChatFormatting.RED));
        return sent;
    }

    /**
     * @return true once the delete was sent or the new draft dropped — the first press only arms it for
     *         {@link #DELETE_CONFIRM_NANOS}.
     */
    public boolean delete() {
        if (this.draft.isNew()) { end(null); return true; } // nothing on the server to delete
        if (!deleteArmed()) {
            // The first press only arms the delete. A second press within 4 s sends it; for
            // example, a press 5 s later just arms it again.
            this.deleteArmedUntil = Util.getNanos() + DELETE_CONFIRM_NANOS;
            return false;
        }
        // Deletes the original zone, not the edited draft.
        boolean sent = ClientNet.sendToServer(new ZoneEditC2S(ZoneEditC2S.Action.DELETE, this.draft.original()));
        end(sent ? null : Component.translatable("propwash.zone.edit.not_sent").withStyle(ChatFormatting.RED));
        return sent;
    }

    public void cancel() { end(null); }

    private void end(@Nullable Component overlay) {
        // Static state is cleared only if this is still the current session, so ending an older
        // editor leaves a newer one running.
        if (current == this) {
            current = null;
            hudPanel = null;
        }
        Minecraft mc = Minecraft.getInstance();
        // Any open ZoneEditScreen closes, whichever editor it belongs to.
        if (mc.gui.screen() instanceof ZoneEditScreen) { mc.gui.setScreen(null); }
        if (overlay != null && mc.player != null) { mc.player.sendOverlayMessage(overlay); }
    }

    // ------------------------------------------------------------- event wiring

    /**
     * Ends the session when the player, dimension, rights or other modes no longer allow it, and opens the screen
     * while the cursor key is held.
     */
    static void tick(Minecraft mc) {
        ZoneEditor editor = current;
        if (editor == null) { return; }
        LocalPlayer player = mc.player;
        // These reasons end the session silently. The loss of edit rights below shows a message
        // instead.
        if (player == null || mc.level == null || !ClientZones.dimension(mc.level).equals(editor.dimension)
                || player.isSpectator() || !player.isAlive() || PilotSession.INSTANCE.isActive()
                || GateEditor.active()) {
            editor.end(null);
            return;
        }
        if (!ClientZones.INSTANCE.editable()) {
            // Edit rights are gone; say why the session closed.
            editor.end(Component.translatable("propwash.zone.edit.closed.rights").withStyle(ChatFormatting.GRAY));
            return;
        }
        // An existing zone must still be known to ClientZones; otherwise the code falls through to
        // the removal message.
        if (editor.draft.isNew() || ClientZones.INSTANCE.get(editor.draft.original().id()) != null) {
            // The screen opens only when no other screen or overlay is showing.
            if (mc.gui.screen() == null && mc.gui.overlay() == null) {
                KeyMapping key = GateEditor.cursorKey();
                if (key != null && key.isDown()) { mc.gui.setScreen(new ZoneEditScreen(editor)); }
            }
            return;
        }
        // The zone was removed while it was being edited.
        editor.end(Component.translatable("propwash.zone.edit.closed.removed").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Swallows use and attack clicks while editing, so they don't reach the world; a use click saves the edit.
     */
    public static void beforeKeybinds(Minecraft mc) {
        ZoneEditor editor = current;
        if (editor == null) { return; }
        Options o = mc.options;
        boolean closePick = false;
        // All queued use clicks are drained; any number of them triggers a single apply.
        while (o.keyUse.consumeClick()) { closePick = true; }
        o.keyUse.setDown(false);
        while (o.keyAttack.consumeClick()) { /* drain */ }
        o.keyAttack.setDown(false);
        // Apply runs after both keys are drained and released, so the click that saved never
        // reaches the world.
        if (closePick) { editor.apply(); }
    }

    /** Wheel input from the window callback while no screen or overlay is open. */
    public static boolean onScroll(long window, double deltaX, double deltaY) {
        Minecraft mc = Minecraft.getInstance();
        ZoneEditor editor = current;
        if (editor == null || window != mc.getWindow().handle()
                || mc.gui.screen() != null || mc.gui.overlay() != null || mc.player == null) {
            return false;
        }
        // In discrete mode only the sign is kept. For example, a deltaY of 2.5 with sensitivity
        // 1.0 gives 1.0 instead of 2.5.
        boolean discrete = mc.options.discreteMouseScroll().get();
        double sensitivity = mc.options.mouseWheelSensitivity().get();
        double x = (discrete ? Math.signum(deltaX) : deltaX) * sensitivity;
        double y = (discrete ? Math.signum(deltaY) : deltaY) * sensitivity;
        editor.scroll(GateEditor.notches(x, y));
        return true;
    }

    /** Key input from the window callback; true when the editor consumed the event. */
    public static boolean onKey(long window, int action, KeyEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle()) { return false; }
        int key = event.key();
        // Releases always pass through to the game; they only clear the swallow mark.
        if (action == GLFW.GLFW_RELEASE) {
            if (key == swallowed) { swallowed = NO_KEY; }
            return false;
        }
        // This runs before the session check, so repeats of a swallowed key stay consumed even
        // after Esc or Enter has ended the session.
        if (key == swallowed) { return true; }
        ZoneEditor editor = current;
        // Only fresh presses act; repeats of keys that are not swallowed fall through to the game.
        if (editor == null || action != GLFW.GLFW_PRESS || mc.gui.screen() != null || mc.gui.overlay() != null) {
            return false;
        }
        if (event.isEscape()) { swallowed = key; editor.cancel(); return true; }
        if (event.isConfirmation()) { swallowed = key; editor.apply(); return true; }

        if (key == 76 || key == 42) {
            swallowed = key;
            editor.reset(editor.draft.selected());
            return true;
        }
        // The selection and step keys are not marked as swallowed, so their repeats are not
        // consumed here.
        if (key == 82 || key == 81) {
            editor.draft.moveSelection(key == 82 ? -1 : 1);
            return true;
        }
        if (key == 80 || key == 79) {
            editor.change(editor.draft.selected(), key == 79 ? 1 : -1);
            return true;
        }
        return false;
    }

    /** Draws the panel on the HUD while no edit screen is open. */
    public static void extractHud(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        ZoneEditor editor = current;
        if (editor == null || mc.gui.screen() instanceof ZoneEditScreen || mc.player == null) { return; }
        ZoneEditPanel p = hudPanel;
        // The cached panel is rebuilt whenever it belongs to a different session.
        if (p == null || p.editor() != editor) {
            p = new ZoneEditPanel(editor, false);
            hudPanel = p;
        }
        p.layout(g.guiWidth(), g.guiHeight());
        // The coordinates -1, -1 stand for no pointer, so nothing is drawn as hovered.
        p.draw(g, -1, -1); // no pointer
    }

    static List<ZoneDraft.Row> rows(ZoneEditor editor) { return editor.draft.rows(); }
}
