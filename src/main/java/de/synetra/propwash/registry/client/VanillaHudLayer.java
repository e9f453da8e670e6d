/*
 * Lists the vanilla HUD layers a caller can pass to ClientRegistrar.hideVanillaHud, which records
 * each with its condition until freezeHiddenVanillaHud blocks further entries.
 */
package de.synetra.propwash.registry.client;

/**
 * Vanilla-HUD-Ebenen, die sich ausblenden lassen ({@link ClientRegistrar#hideVanillaHud}).
 */
public enum VanillaHudLayer {
    CAMERA_OVERLAYS,
    CROSSHAIR,
    HOTBAR,
    HEALTH,
    ARMOR,
    FOOD,
    AIR,
    VEHICLE_HEALTH,
    EXPERIENCE_LEVEL,
    INFO_BAR,
    HELD_ITEM_NAME,
    EFFECTS,
    BOSS_BAR,
    SCOREBOARD,
    OVERLAY_MESSAGE,
    TITLE,
    CHAT,
    PLAYER_LIST
}
