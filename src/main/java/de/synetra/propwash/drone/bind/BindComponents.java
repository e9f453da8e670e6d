package de.synetra.propwash.drone.bind;

import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Die Empfänger-Bindung als DataComponent — persistent und mit dem Client synchronisiert.
 */
public final class BindComponents {

    /**
     * persistent keeps the bind in saved stacks; networkSynchronized sends it to clients, which
     * the tooltips read.
     */
    public static final RegHolder<DataComponentType<ReceiverBind>> RECEIVER_BIND =
            PropwashRegistries.component("receiver_bind",
                    b -> b.persistent(BindCodecs.CODEC).networkSynchronized(BindCodecs.STREAM_CODEC));

    private BindComponents() {
    }

    /** Erzwingt das Laden der Klasse und damit die Registrierung der Komponente. */
    static void bootstrap() {
    }

    /** {@code null} bei leerem Stack oder ohne Komponente; {@link ReceiverBind#CLEARED} bei einem Reset. */
    public static @Nullable ReceiverBind of(ItemStack stack) {
        // Returns null for an empty stack without querying components. A reset stays distinct from
        // "no component".
        return stack.isEmpty() ? null : stack.get(RECEIVER_BIND.get());
    }

    /** Speichert oder entfernt die Bindung. {@code null} entfernt; {@link ReceiverBind#cleared()} ist ein Reset. */
    public static void store(ItemStack stack, @Nullable ReceiverBind bind) {
        // Empty stacks are never written to.
        if (stack.isEmpty()) {
            return;
        }
        // null removes the component entirely, which is not the same as storing CLEARED.
        if (bind == null) {
            stack.remove(RECEIVER_BIND.get());
        } else {
            stack.set(RECEIVER_BIND.get(), bind);
        }
    }

    /** Übernimmt die Bindung aus {@code from} in {@code to}. Ohne Bindung bleibt {@code to} unverändert. */
    public static void copy(ItemStack from, ItemStack to) {
        // copy never removes anything: with no bind on from, any bind already on to survives.
        var bind = of(from);
        if (bind != null) {
            store(to, bind);
        }
    }
}
