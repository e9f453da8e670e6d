package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.ui.client.theme.ThemedToast;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Einmaliger Hinweis auf die Größen-Einstellung der Drohnen-Darstellung,
 * angezeigt als Toast, sobald Spieler und Welt bereit sind und kein
 * Screen offen ist.
 */
public final class DroneSizeNotice {

	/** Stabiles Token für ThemedToast. */
	public static final Object TOAST_TOKEN = new Object();

	/** Anzeigedauer: 12 Sekunden. */
	private static final long TOAST_MILLIS = 12_000L;

	private DroneSizeNotice() {}

	static void onClientTick(Minecraft mc) {
		// Waits until a player and a world exist and no screen would cover the toast; the flag
		// stays set until then.
		if (mc.player == null || mc.level == null) return;
		if (mc.gui.screen() != null) return;

		DroneRenderConfig config = DroneRenderConfig.get();
		if (!config.sizeNotice) return;

		// Einmalig: das Flag vor dem Anzeigen löschen.
		DroneRenderConfig cleared = config.copy();
		cleared.sizeNotice = false;
		// The flag is cleared in the stored config before the toast is shown, so later ticks
		// return early and the notice appears at most once per set flag.
		DroneRenderConfig.CONFIG.set(cleared);

		ThemedToast.show(mc.gui.toastManager(), TOAST_TOKEN,
				Component.translatable("propwash.drone_render.size_notice.title"),
				Component.translatable("propwash.drone_render.size_notice.message"),
				0xFFFFBB00, TOAST_MILLIS);
	}
}
