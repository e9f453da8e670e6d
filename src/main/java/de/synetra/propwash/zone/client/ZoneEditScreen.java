package de.synetra.propwash.zone.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.synetra.propwash.race.client.GateEditor;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.TextField;
import de.synetra.propwash.zone.ZoneDraft;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ToggleKeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Screen form of a zone edit session: the edit panel with a name field and buttons. Movement keys keep working while
 * it is open; Esc cancels and Enter saves, except while typing a name.
 */
public final class ZoneEditScreen extends Screen implements ThemedScreen {
    /**
     * The tooltip wraps at this width and starts TOOLTIP_GAP pixels to the right of the panel's
     * right edge.
     */
    private static final int TOOLTIP_WIDTH = 220;
    private static final int TOOLTIP_GAP = 2;

    private final ZoneEditor editor;
    /** Sticky screens ({@link ZoneEditScreen#openSticky}) survive focus loss and the release of the cursor key;
     * pressing the cursor key makes the screen non-sticky again. */
    private boolean sticky;
    private @Nullable ZoneEditPanel panel;
    private @Nullable TextField name;
    /**
     * Window focus as seen on the previous tick. A close needs a change from active to inactive,
     * so a screen opened while the window is already unfocused stays open.
     */
    private boolean windowActive;

    /**
     * This is the non-sticky form that ZoneEditor.tick opens while the cursor key is held.
     */
    ZoneEditScreen(ZoneEditor editor) { this(editor, false); }

    ZoneEditScreen(ZoneEditor editor, boolean sticky) {
        super(Component.translatable("propwash.zone.edit.title.edit"));
        this.editor = editor;
        this.sticky = sticky;
    }

    /**
     * Opens a sticky screen for the running edit session; false when there is none.
     */
    public static boolean openSticky() {
        ZoneEditor editor = ZoneEditor.current();
        if (editor == null) { return false; }
        Minecraft.getInstance().gui.setScreen(new ZoneEditScreen(editor, true));
        return true;
    }

    public ZoneEditor editor() { return editor; }

    public @Nullable ZoneEditPanel panel() { return panel; }

    /** The name field, or null before {@code init} has run. */
    public @Nullable TextField nameField() { return name; }

    /** Movement keys that stay live while the screen is open. */
    private static List<KeyMapping> movement(Options o) {
        return List.of(o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump, o.keyShift, o.keySprint);
    }

    @Override
    protected void init() {
        // A fresh panel and fresh widgets are built on every init, so their rectangles match the
        // current screen size.
        ZoneEditPanel built = new ZoneEditPanel(this.editor, true);
        built.layout(this.width, this.height);
        this.panel = built;

        ScreenRectangle r = built.nameField();
        TextField field = new TextField(this.font, r.left(), r.top(), r.width(), r.height(),
                Component.translatable("propwash.zone.edit.row.name"));
        field.setMaxLength(32);
        field.setValue(this.editor.draft().name());
        // Every keystroke goes straight into the model, so apply needs no separate step to take
        // over the name.
        field.setResponder(this.editor.model()::setName);
        this.name = this.addRenderableWidget(field);

        button(built, 0, "propwash.zone.edit.button.apply", FlatButton.Style.PRIMARY, this.editor::apply);
        button(built, 1, "propwash.zone.edit.button.cancel", FlatButton.Style.NORMAL, this.editor::cancel);
        button(built, 2, "propwash.zone.edit.button.center", FlatButton.Style.NORMAL, this.editor::centerOnPlayer);
        // The delete slot stays empty for a new draft, which has nothing on the server to delete.
        if (!this.editor.model().isNew()) {
            button(built, 3, "propwash.zone.edit.button.delete", FlatButton.Style.DANGER, this.editor::delete);
        }

        this.windowActive = this.minecraft.isWindowActive();
        // Movement keys already held when the screen opens get no press event here, so seed them from the real state.
        for (KeyMapping key : movement(this.minecraft.options)) {
            if (key instanceof ToggleKeyMapping) { continue; } // toggle latches must not be forced on
            // Only keyboard bindings are polled for their real state; movement keys bound to the
            // mouse are not seeded.
            InputConstants.Key bound = InputConstants.getKey(key.saveString());
            if (bound.getType() == InputConstants.Type.KEYBOARD && InputConstants.isKeyDown(bound.getValue())) {
                key.setDown(true);
            }
        }
    }

    private void button(ZoneEditPanel built, int index, String translationKey, FlatButton.Style style, Runnable action) {
        ScreenRectangle r = built.button(index);
        this.addRenderableWidget(new FlatButton(
                r.left(), r.top(), r.width(), r.height(), Component.translatable(translationKey), style, action));
    }

    /**
     * Closes when the session is no longer the current one, or, unless sticky, when the window loses focus.
     */
    @Override
    public void tick() {
        // This is checked before the focus rule, so a session ended elsewhere closes even a sticky
        // screen.
        if (ZoneEditor.current() != this.editor) { this.onClose(); return; }
        boolean active = this.minecraft.isWindowActive();
        if (this.windowActive && !active && !this.sticky) {
            this.onClose(); // alt-tabbing out ends it
            return;
        }
        // The focus state is stored only after the close check, so the change from active to
        // inactive is seen exactly once.
        this.windowActive = active;
        ZoneEditPanel p = this.panel;
        // The panel geometry is recomputed every tick, but the widgets placed in init keep their
        // positions.
        if (p != null) { p.layout(this.width, this.height); }
    }

    private boolean typing() { return this.name != null && this.name.isFocused(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        KeyMapping cursor = GateEditor.cursorKey();
        // The cursor key is consumed even while typing. Pressing it only clears stickiness;
        // releasing it decides about closing.
        if (cursor != null && cursor.matches(event)) { this.sticky = false; return true; }

        // Typing is handled before movement, so letters bound to movement keys reach the name
        // field.
        if (this.typing()) {
            // Esc leaves the field instead of discarding the edit.
            if (event.isEscape()) { this.setFocused(null); return true; }
            if (event.isConfirmation()) { this.editor.apply(); return true; } // Enter saves
            return super.keyPressed(event);
        }

        boolean move = false;
        for (KeyMapping key : movement(this.minecraft.options)) {
            // Every mapping that matches is set down, not just the first one.
            if (key.matches(event)) { key.setDown(true); move = true; }
        }
        if (move) { return true; }
        if (event.isEscape()) { this.editor.cancel(); return true; }
        if (event.isConfirmation()) { this.editor.apply(); return true; }

        // These are the same key codes and actions as ZoneEditor.onKey, so the keys behave alike
        // with the screen open and on the HUD.
        int key = event.key();
        if (key == 76 || key == 42) {
            this.editor.reset(this.editor.model().selected());
            return true;
        }
        if (key == 82 || key == 81) {
            this.editor.model().moveSelection(key == 82 ? -1 : 1);
            return true;
        }
        if (key == 80 || key == 79) {
            this.editor.change(this.editor.model().selected(), key == 79 ? 1 : -1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        KeyMapping cursor = GateEditor.cursorKey();
        // The key is consumed even when the screen stays open.
        if (cursor != null && cursor.matches(event)) {
            // Releasing the cursor key closes the screen unless it is sticky or a name is being typed.
            if (!this.sticky && !this.typing()) { this.onClose(); }
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        ZoneEditPanel p = this.panel;
        if (p != null) {
            // A click on a row never reaches the widgets; only clicks outside the rows go to
            // super.
            ZoneDraft.Row row = p.rowAt(event.x(), event.y());
            if (row != null) {
                this.setFocused(null); // leave the name field so keys go to the rows again
                if (event.button() == 3) {
                    this.editor.reset(row);
                    return true;
                }
                // A nonzero arrow value is passed on directly as the step count; 0 means the
                // pointer is not on an arrow.
                int arrow = p.arrowAt(event.x(), event.y());
                if (arrow != 0) {
                    this.editor.change(row, arrow);
                } else if (row.kind() == ZoneDraft.Kind.SHAPE || row.kind() == ZoneDraft.Kind.RACE_LEGAL) {
                    // A plain click on these rows steps them forward.
                    this.editor.change(row, 1);
                } else {
                    this.editor.model().select(row);
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int clicks = GateEditor.notches(deltaX, deltaY);
        // Scroll input that rounds to no notch is still consumed, so it never reaches super.
        if (clicks == 0) { return true; }
        ZoneEditPanel p = this.panel;
        // The hovered row takes the change, otherwise the selected row does; the selection itself
        // is unchanged.
        ZoneDraft.Row row = p == null ? null : p.rowAt(mouseX, mouseY);
        this.editor.change(row != null ? row : this.editor.model().selected(), clicks);
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // The panel is the background, so the widgets are drawn over it.
        if (this.panel != null) { this.panel.draw(g, mouseX, mouseY); }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // The tooltip is drawn after super so that it lies over the widgets.
        super.extractRenderState(g, mouseX, mouseY, a);
        ZoneEditPanel p = this.panel;
        if (p == null) { return; }
        ZoneDraft.Row row = p.rowAt(mouseX, mouseY);
        if (row == null) { return; }
        Component tooltip = p.tooltip(row);
        if (tooltip != null) { ThemeText.tooltipWrapped(g, this.font, tooltip, TOOLTIP_WIDTH, p.right() + TOOLTIP_GAP, mouseY); }
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
