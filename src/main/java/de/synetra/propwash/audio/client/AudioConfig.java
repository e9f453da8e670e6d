package de.synetra.propwash.audio.client;

import de.synetra.propwash.config.JsonConfig;

/**
 * Lokale Client-Konfiguration des Audio-Moduls (Lautstärken, Doppler,
 * Stimmenlimit, Synthesizer an/aus), bearbeitet über den Audio-Tab des
 * Config-Screens ({@code AudioConfigTab}).
 */
public final class AudioConfig {

    public static final int MIN_VOICES = 1;
    public static final int MAX_VOICES = 6;

    public static final JsonConfig<AudioConfig> CONFIG =
            JsonConfig.create("audio", AudioConfig.class, AudioConfig::new, AudioConfig::validate);

    /** Motor-Lautstärke, Schieberegler 0.0..1.0. */
    public double motorVolume = 0.8;
    /** Piep-Lautstärke, Schieberegler 0.0..1.0. */
    public double beepVolume = 0.7;
    /** Doppler an/aus. */
    public boolean doppler = true;
    /** Maximale gleichzeitige Motor-Stimmen: 1..6. */
    public int voiceLimit = 4;
    /** Synthesizer für den Motorklang an/aus. */
    public boolean synthesizer = true;

    /** Kopie aller Werte. */
    public AudioConfig copy() {
        // Every new field must be copied here too. Otherwise the tab's working copy drops it and
        // save() writes the default back.
        AudioConfig c = new AudioConfig();
        c.motorVolume = motorVolume;
        c.beepVolume = beepVolume;
        c.doppler = doppler;
        c.voiceLimit = voiceLimit;
        c.synthesizer = synthesizer;
        return c;
    }

    /** Die aktuell geladene Konfiguration. */
    public static AudioConfig get() {
        return CONFIG.get();
    }

    /**
     * Volumes are clamped to 0..1, and a NaN or infinite value falls back to its default. The
     * voice limit is clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
     */
    static void validate(AudioConfig c) {
        c.motorVolume = clamp01(c.motorVolume, 0.8);
        c.beepVolume = clamp01(c.beepVolume, 0.7);
        c.voiceLimit = Math.max(MIN_VOICES, Math.min(MAX_VOICES, c.voiceLimit));
    }

    private static double clamp01(double value, double fallback) {
        // This check is needed because Math.max and Math.min pass NaN straight through.
        if (!Double.isFinite(value)) return fallback;
        return Math.max(0.0, Math.min(1.0, value));
    }
}
