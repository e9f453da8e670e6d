/*
 * On themed screens, redraws cycle buttons either as an on/off toggle or as a generic cycle
 * control, choosing the form from the current value. Buttons whose option supplies a sprite, and
 * all buttons off themed screens, keep the vanilla look. The value text follows the display state:
 * HIDE shows none, and a name label appears only for NAME_AND_VALUE with a non-empty name. The
 * label width is derived from the room the control needs, and both are then passed to
 * ThemedWidgets.
 */
package de.synetra.propwash.mixin.ui.client;

import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CycleButton.class)
public abstract class CycleButtonMixin<T> extends AbstractButton {
    @Shadow @Final private Component name;
    @Shadow @Final private Function<T, Component> valueStringifier;
    @Shadow @Final private CycleButton.DisplayState displayState;
    @Shadow @Final private CycleButton.SpriteSupplier<T> spriteSupplier;
    @Shadow public abstract T getValue();

    /**
     * Present only to satisfy the AbstractButton constructor for compilation.
     */
    protected CycleButtonMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Inject(method = "extractContents", at = @At("HEAD"), cancellable = true)
    private void propwash$themedContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                         float partialTick, CallbackInfo ci) {
        if (!ThemedScreen.active()) {
            ThemeStats.vanilla(ThemeStats.Kind.CYCLE);
            return;
        }
        T value = getValue();
        // The cast through Object lets the sprite supplier receive this button as a CycleButton.
        @SuppressWarnings("unchecked")
        CycleButton<T> self = (CycleButton<T>) (Object) this;
        // Sprite-backed options keep the vanilla look.
        if (spriteSupplier.apply(self, value) != null) {
            ThemeStats.vanilla(ThemeStats.Kind.CYCLE);
            return;
        }
        Font font = Minecraft.getInstance().font;
        WidgetState state = WidgetState.of(this);
        Component valueText = displayState == CycleButton.DisplayState.HIDE
                ? Component.empty() : valueStringifier.apply(value);
        // An empty name counts as no label, so labelWidth becomes 0 and the control gets the full
        // width.
        boolean withLabel = displayState == CycleButton.DisplayState.NAME_AND_VALUE
                && !name.getString().isEmpty();
        // The label width is measured against the room the control needs.
        boolean onOff = value instanceof Boolean
                && valueStringifier.apply((T) Boolean.TRUE) == CommonComponents.OPTION_ON;
        // Room for the control: for toggles, 25 plus the width of the on/off text; otherwise the
        // value text plus 18 plus 8. For example, a value text 40 pixels wide needs 66.
        int controlNeed = onOff
                ? 25 + font.width(ThemedWidgets.onOff(((Boolean) value).booleanValue()))
                : font.width(valueText) + 18 + 8;
        // ThemedWidgets.labelWidth splits the width between the name and controlNeed.
        int labelWidth = withLabel
                ? ThemedWidgets.labelWidth(font, name, getWidth(), controlNeed) : 0;
        Component label = withLabel ? name : null;
        // Repeats the on/off test to bind the value as a Boolean. Only stringifiers that return
        // the very OPTION_ON component for TRUE (compared by reference) count as toggles.
        if (value instanceof Boolean on
                && valueStringifier.apply((T) Boolean.TRUE) == CommonComponents.OPTION_ON) {
            // In HIDE mode valueText stays empty, so the toggle is drawn without text.
            if (displayState != CycleButton.DisplayState.HIDE) {
                valueText = ThemedWidgets.onOff(on);
            }
            ThemedWidgets.toggle(graphics, font, getX(), getY(), getWidth(), getHeight(),
                    labelWidth, label, on, valueText, state, false);
        } else {
            // Any other value, including Booleans with custom captions, is drawn as a generic
            // cycle control.
            ThemedWidgets.cycle(graphics, font, getX(), getY(), getWidth(), getHeight(),
                    labelWidth, label, valueText, state, false);
        }
        ThemeStats.themed(ThemeStats.Kind.CYCLE);
        // Cancelling happens only on the themed path. The sprite path and the non-themed path
        // returned earlier and leave vanilla drawing to run.
        ci.cancel();
    }
}
