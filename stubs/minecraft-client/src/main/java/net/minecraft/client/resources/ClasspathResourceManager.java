// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources;

import net.minecraft.server.packs.ClasspathPacks;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

/** The client resources ("assets/<namespace>/<path>") of every pack root on the classpath. */
public class ClasspathResourceManager extends MultiPackResourceManager {
    public ClasspathResourceManager() {
        super(PackType.CLIENT_RESOURCES, ClasspathPacks.find());
    }
}
