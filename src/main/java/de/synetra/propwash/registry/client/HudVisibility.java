package de.synetra.propwash.registry.client;

/**
 * Sichtbarkeit einer {@link HudLayer}:
 *
 * <ul>
 *   <li>{@link #WITH_HUD} (Standard) — verschwindet bei ausgeblendetem HUD (F1).
 *   <li>{@link #ALWAYS} — wird immer gezeichnet, auch bei F1.
 * </ul>
 */
public enum HudVisibility {
    /** Nur sichtbar, solange das HUD nicht ausgeblendet ist. */
    WITH_HUD,
    /** Immer sichtbar, auch bei ausgeblendetem HUD (F1). */
    ALWAYS
}
