package de.synetra.propwash.video.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;

import de.synetra.propwash.Constants;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/** Once-per-run log of the GPU. */
public final class GpuInfo {
    private static @Nullable String described;
    private static boolean logged;

    private GpuInfo() {}

    /**
     * A one-line GPU description, cut together from the client's render device. An `unbekannt` note when the device cannot
     * be queried.
     */
    public static String describe() {
        var text = described;
        // Only a successful description is cached, so a failed query is retried on the next call.
        if (text != null) return text;
        // The render device may not be available yet; only a successful description is cached.
        try {
            DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            text = String.format(
                    "%s / %s / %s (%s, Tiefe %s)",
                    clean(info.vendorName()),
                    clean(info.name()),
                    clean(info.driverInfo()),
                    clean(info.backendName()),
                    info.isZZeroToOne() ? "0..1" : "-1..1");
        } catch (RuntimeException exception) {
            // The failure note is not stored in described.
            return "unbekannt (" + exception.getClass().getSimpleName() + ")";
        }
        described = text;
        return text;
    }

    /** Logs the GPU description once per run. */
    static void logOnce(Minecraft minecraft, DeltaTracker deltaTracker) {
        if (logged) return;
        // Set before describing, so the log is written once even when it only holds the failure
        // note.
        logged = true;
        Constants.LOG.info("Grafik: {}", describe());
    }

    private static String clean(@Nullable String value) {
        if (value == null || value.isBlank()) return "?";
        // Trims and collapses inner whitespace: "  A\n  B " becomes "A B". A null or blank value
        // becomes "?".
        return value.strip().replaceAll("\\s+", " ");
    }
}
