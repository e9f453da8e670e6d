// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import java.util.function.Consumer;

/** One option value with a change listener. */
public final class OptionInstance<T> {
    private final String key;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, T initialValue, Consumer<T> onValueUpdate) {
        this.key = key;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public OptionInstance(String key, T initialValue) {
        this(key, initialValue, v -> { });
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        if (!this.value.equals(value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }

    @Override
    public String toString() {
        return key;
    }
}
