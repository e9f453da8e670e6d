package de.synetra.propwash.ui.client.theme;

/**
 * The GCS theme's color tokens. Colors are packed ARGB ints exactly as GuiGraphics expects.
 *
 * <p>Functional widget tints are named by STATE (HOVER/PRESSED/DISABLED) so every widget resolves to
 * the same value for the same state.
 */
public final class Palette {

    /**
     * Holds constants and static helpers only, so it is never instantiated.
     */
    private Palette() {}

    // Surfaces (simulator dark)
    public static final int BACKDROP          = 0xC8060606; // page quad over the world
    public static final int SHADOW            = 0xFF0B0B0B; // deep drop shadow
    public static final int BACKGROUND        = 0xFF1A1A1A; // panel body
    public static final int PANEL             = 0xFF222222; // inset dark control fields
    public static final int PANEL_HEADER      = 0xFF2B2B2B; // top-bar gradient top, section captions
    public static final int HEADER            = 0xFF252525; // bottom action bar / group header fill
    public static final int SIDEBAR           = 0xFF202020; // sidebar surface
    public static final int FOOTER            = 0xFF252525;

    // Borders / fields
    public static final int BORDER            = 0xFF383838;
    public static final int BORDER_STRONG     = 0xFF4C4C4C;
    public static final int FIELD             = 0xFF121212; // slider track, recessed wells
    public static final int FIELD_HOVER       = 0xFF1C1C1C; // inset-field hover fill
    public static final int GRID              = 0xFF242424; // cell outline, table row divider
    public static final int TOOLTIP           = 0xFF161616; // tooltip tint

    // Widget tints, neutral gray, by STATE (same value wherever the state applies)
    public static final int BUTTON            = 0xFF353535; // raised button idle fill
    public static final int BUTTON_HOVER      = 0xFF434343; // raised button hover fill
    public static final int BUTTON_PRESSED    = 0xFF2A2A2A; // raised button press fill
    public static final int DISABLED          = 0xFF262626;

    // Destructive tints, same roles as the gray widget set
    public static final int DANGER            = 0xFF5A2320; // delete button fill
    public static final int DANGER_HOVER      = 0xFF7A2E2A; // delete button hover fill
    public static final int DANGER_PRESSED    = 0xFF4A1C1A; // delete button pressed fill

    // Accents
    /**
     * Brand amber. Focus outlines use ACCENT_FOCUS, hover washes use ACCENT_HOVER, passive gold
     * affordance accents use ACCENT_DIM.
     */
    public static final int ACCENT            = 0xFFFFBB00;
    public static final int ACCENT_HOVER      = 0xFFFFCB3D; // hover wash over amber surfaces
    public static final int ACCENT_PRESSED    = 0xFFD99F00; // pressed rung of the amber primary button
    public static final int ACCENT_DIM        = 0xFF6B5210; // passive gold affordance (dropdown chevrons)
    public static final int ACCENT_FOCUS      = 0xFF7D6014; // focus/keyboard outlines
    /**
     * Aliases TOOLTIP, so changing the tooltip tint also changes text drawn on amber fills.
     */
    public static final int ACCENT_TEXT       = TOOLTIP;    // text ON an amber fill (== tooltip tint)

    // Text
    public static final int TEXT              = 0xFFE8E8E8;
    public static final int TEXT_MUTED        = 0xFFB0B0B0;
    public static final int TEXT_FAINT        = 0xFF969696; // section captions, slot indices
    public static final int TEXT_DISABLED     = 0xFF5E5E5E;

    // Status
    public static final int SUCCESS           = 0xFF5BC85B; // passed checks / active-field dot
    public static final int SUCCESS_BG        = 0xFF1F3A1F; // active-row tint
    public static final int SUCCESS_BORDER    = 0xFF9ADB9A; // active-row outline
    public static final int LED_OFF           = 0xFF1E2E1E; // idle FC LED body
    public static final int LED_OFF_GLINT     = 0xFF34463A; // idle FC LED specular dot
    public static final int LED_BEZEL         = 0xFF5A5A5A; // idle FC LED rim
    public static final int WARNING           = 0xFFF0A030;
    public static final int WARNING_BG        = 0xFF3D2C12;
    public static final int ERROR             = 0xFFF2665E;
    public static final int ERROR_BG          = 0xFF3A1A18;
    public static final int INFO              = 0xFF4EA1F3;

    // Overlays
    public static final int HOVER_TINT        = 0x1EFFFFFF;
    public static final int HOVER_SOFT        = 0x10FFFFFF;
    public static final int ROW_STRIPE        = 0x0DFFFFFF;
    public static final int SELECTION         = 0x24FFFFFF;
    public static final int CROSSHAIR         = 0x66FFFFFF;
    public static final int HOVER_OUTLINE     = 0xA0FFFFFF;
    public static final int OVERLAY_GRID      = 0x28FFFFFF;

    // Stage + ItemIcon tile
    public static final int STAGE_TOP         = 0xFF252525;
    public static final int STAGE_BOTTOM      = 0xFF0F0F0F;
    public static final int STAGE_GRID        = 0xFF262626;
    public static final int STAGE_EDGE_DARK   = 0xFF0B0B0B;
    public static final int STAGE_EDGE_LIGHT  = 0xFF383838;
    public static final int ICON_TILE_TOP     = 0xFF6E6E6E;
    public static final int ICON_TILE_BOTTOM  = 0xFF505050;
    public static final int ICON_TILE_HIGHLIGHT = 0xFF858585;

    // Drone preview
    public static final int PREVIEW_SKY_TOP   = 0xFF3A5268;
    public static final int PREVIEW_SKY_BOTTOM = 0xFF1C242B;

    // Axes / graph series
    public static final int ROLL              = 0xFFF06B63;
    /**
     * Same value as SUCCESS but a separate literal, so changing one leaves the other unchanged.
     */
    public static final int PITCH             = 0xFF5BC85B;
    /**
     * Same value as INFO but not linked to it.
     */
    public static final int YAW               = 0xFF4EA1F3;
    public static final int THROTTLE          = 0xFFC792EA;
    public static final int AUX               = 0xFF8FA1B3;

    /** Color for sticks-page `axis` 0=roll 1=pitch 2=yaw 3=throttle. */
    public static int axisColor(int axis) {
        // Any axis other than 0 to 2, including negative values, falls through to THROTTLE. AUX is
        // never returned here.
        return switch (axis) {
            case 0 -> ROLL;
            case 1 -> PITCH;
            case 2 -> YAW;
            default -> THROTTLE;
        };
    }

    public static int withAlpha(int color, int alpha) {
        // Replaces only the alpha byte and keeps RGB. Alpha is clamped to 0..255, so 300 becomes
        // 255. For example, withAlpha(0xFF1A1A1A, 128) gives 0x801A1A1A.
        return (Math.clamp(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    public static int alpha(int color) {
        // The unsigned shift makes an opaque color give 255. A signed shift would give -1.
        return color >>> 24;
    }

    /** Linear per-channel blend; {@code t} 0=from, 1=to. */
    public static int mix(int from, int to, float t) {
        // Clamping t keeps the blend between the two colors, so each channel stays within 0..255.
        float f = Math.clamp(t, 0f, 1f);
        int a = Math.round(alpha(from) + (alpha(to) - alpha(from)) * f);
        // Each channel is blended on its own, with no premultiplied alpha. For example,
        // mix(0xFF000000, 0xFFFFFFFF, 0.5f) rounds 127.5 to 128 and gives 0xFF808080.
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * f);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * f);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * f);
        // With alpha 255, the shift sets the sign bit, which is the normal packed ARGB form.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
