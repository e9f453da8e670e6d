/*
 * A non-pausing screen that frees the mouse while a gate is being edited. It hosts a
 * `GateEditPanel`'s widgets and keeps passing movement keys to the game, so the player can still
 * walk. `open` shows it only when an editor exists and no other screen is up. `tick` closes it
 * when the editor is replaced, when the window loses focus, or when the panel goes stale.
 * Releasing the cursor key also closes it. Escape cancels the edit, the confirmation key applies
 * it, the mount key rotates, and scrolling changes the row under the mouse or else the selected
 * row.
 */
package de.synetra.propwash.race.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.synetra.propwash.ui.client.theme.ThemedScreen;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ToggleKeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.jspecify.annotations.Nullable;

/**
 * 编辑门时放开鼠标的窗口：显示 {@link GateEditPanel}，移动键仍然交给游戏。
 *
 * <p>松开 {@link GateEditor#cursorKey()} 时关闭（见 {@link #keyReleased}）。
 */
public final class GateEditCursorScreen extends Screen implements ThemedScreen {

    private final GateEditor editor;

    /**
     * Stays null until `init` runs. It is replaced each time the widgets are rebuilt.
     */
    private @Nullable GateEditPanel panel;
    /**
     * The focus state seen on the last tick, so that only a change from focused to unfocused
     * closes the screen.
     */
    private boolean windowActive;

    GateEditCursorScreen(GateEditor editor) {
        super(GateEditPanel.title(editor.gate().kind()));
        this.editor = editor;
    }

    public GateEditor editor() {
        return editor;
    }

    public @Nullable GateEditPanel panel() {
        return panel;
    }

    /**
     * Walking, jumping, sneaking and sprinting bindings. These keep working while the screen is
     * open.
     */
    private static List<KeyMapping> movement(Options options) {
        return List.of(options.keyUp, options.keyDown, options.keyLeft, options.keyRight,
                options.keyJump, options.keyShift, options.keySprint);
    }

    @Override
    protected void init() {
        // A new panel is built on every `init`, which includes each rebuild started from `tick`.
        GateEditPanel built = new GateEditPanel(editor, true);
        built.layout(width, height);
        panel = built;
        for (AbstractWidget widget : built.widgets()) {
            addRenderableWidget(widget);
        }

        // 打开窗口时已按住的移动键，在这里补记为按下。
        windowActive = minecraft.isWindowActive();
        for (KeyMapping mapping : movement(minecraft.options)) {
            // Toggle mappings are left as they are.
            if (mapping instanceof ToggleKeyMapping) {
                continue;
            }
            // Only keyboard bindings are checked against the live key state. Movement bound to a
            // mouse button is not marked pressed here.
            InputConstants.Key key = InputConstants.getKey(mapping.saveString());
            if (key.getType() == InputConstants.Type.KEYBOARD
                    && InputConstants.isKeyDown(key.getValue())) {
                mapping.setDown(true);
            }
        }
    }

    @Override
    public void tick() {
        if (GateEditor.current() != editor) {
            onClose();
            return;
        }
        boolean active = minecraft.isWindowActive();
        // Opening while unfocused does not close the screen. Closing needs a change from active to
        // inactive.
        if (windowActive && !active) {
            // 窗口失去焦点时关闭。
            onClose();
            return;
        }
        windowActive = active;
        GateEditPanel built = panel;
        // The panel is rebuilt on a size change or when it reports itself stale. Otherwise it only
        // syncs its values.
        if (built == null || built.stale(width, height)) {
            rebuildWidgets();
        } else {
            built.sync();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        KeyMapping cursor = GateEditor.cursorKey();
        // Presses of the cursor key, including repeats while it is held, are consumed so they do
        // nothing else.
        if (cursor != null && cursor.matches(event)) {
            // 按住光标键时吞掉这次按下，松开时才关闭。
            return true;
        }

        // 移动键照常交给游戏，窗口开着也能走动。
        boolean moved = false;
        // Every matching mapping is pressed, so one key bound to two movement actions drives both.
        for (KeyMapping mapping : movement(minecraft.options)) {
            if (mapping.matches(event)) {
                mapping.setDown(true);
                moved = true;
            }
        }
        if (moved) {
            return true;
        }

        // Checked after movement, so a movement key never cancels or applies the edit.
        if (event.isEscape()) {
            editor.cancel();
            return true;
        }
        if (event.isConfirmation()) {
            editor.apply();
            return true;
        }
        KeyMapping rotate = GateMountKeys.mapping();
        if (rotate != null && rotate.matches(event)) {
            // Holding sneak is passed to the rotation.
            editor.rotateKey(minecraft.options.keyShift.isDown());
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        KeyMapping cursor = GateEditor.cursorKey();
        // The screen stays open only while the cursor key is held. Releasing it closes the screen.
        if (cursor != null && cursor.matches(event)) {
            onClose();
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // 点中某一行时先选中它。
        GateEditPanel built = panel;
        // The row is selected before the widgets see the click, and the click still reaches them
        // afterward.
        GateEditModel.Row row = built == null ? null : built.rowAt(event.x(), event.y());
        if (row != null) {
            editor.model().select(row);
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A scroll too small to make a full notch is still consumed, so it does not fall through
        // to the game.
        int notches = GateEditor.notches(scrollX, scrollY);
        if (notches == 0) {
            // 不足一格也吞掉这次滚动。
            return true;
        }
        GateEditPanel built = panel;
        GateEditModel.Row under = built == null ? null : built.rowAt(mouseX, mouseY);
        // The row under the mouse takes priority over the selected row, without changing the
        // selection.
        editor.change(under != null ? under : editor.model().selected(), notches);
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        if (panel != null) {
            panel.background(graphics);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (panel != null) {
            panel.foreground(graphics);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running, so movement and world updates continue while the screen is open.
        return false;
    }

    /** 为当前编辑器打开窗口；没有编辑器或已有界面时返回 false。 */
    public static boolean open() {
        Minecraft minecraft = Minecraft.getInstance();
        GateEditor editor = GateEditor.current();
        // Opens nothing if another screen is already showing.
        if (editor == null || minecraft.gui.screen() != null) {
            return false;
        }
        minecraft.gui.setScreen(new GateEditCursorScreen(editor));
        return true;
    }
}
