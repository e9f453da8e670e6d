// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.network.chat.Component;

/** Asks before opening a link; opening does nothing (no browser in the stand-in). */
public class ConfirmLinkScreen extends Screen {
    private final Screen parent;
    private final URI uri;
    private final boolean trusted;

    public ConfirmLinkScreen(Screen parent, URI uri, boolean trusted) {
        super(Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"));
        this.parent = parent;
        this.uri = uri;
        this.trusted = trusted;
    }

    public static void confirmLinkNow(Screen parent, URI uri, boolean trusted) {
        parent.minecraft().gui.setScreen(new ConfirmLinkScreen(parent, uri, trusted));
    }

    public URI uri() {
        return uri;
    }

    public void confirm(boolean open) {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        confirm(false);
    }
}
