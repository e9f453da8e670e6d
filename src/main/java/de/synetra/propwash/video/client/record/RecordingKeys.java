package de.synetra.propwash.video.client.record;

import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

/**
 * Die registrierte Taste für die Action-Cam-Aufnahme, standardmäßig {@code B}.
 */
public final class RecordingKeys {
    
    /** Die ID der Taste. */
    public static final String NAME = "action_cam_record";
    
    /** Die Standardbelegung {@code B}. */
    public static final int DEFAULT_KEY = GLFW.GLFW_KEY_B;
    
    /** Die Taste selbst, mit anpassbarer Belegung über die Steuerung. */
    public static final KeyMapping RECORD = ClientRegistrar.keyMapping(NAME, DEFAULT_KEY);
    
    /**
     * Not instantiable. The only point is the static field, which is created the first time the
     * class loads, for example through bootstrap.
     */
    private RecordingKeys() {}
    
    /**
     * Nichts zu tun — der Aufruf lädt nur die Klasse und registriert damit die Taste.
     */
    public static void bootstrap() {}
}
