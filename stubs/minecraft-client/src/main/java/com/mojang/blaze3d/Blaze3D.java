// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d;

import java.nio.file.Path;

/** Small platform helpers. */
public final class Blaze3D {
    private Blaze3D() {
    }

    /** Would open the path in the system file browser; there is no desktop here, so nothing opens. */
    public static void openPath(Path path) {
    }
}
