// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.device;

/** Description of the render device. */
public record DeviceInfo(String name, String vendorName, String driverInfo, String backendName, boolean isZZeroToOne) {
}
