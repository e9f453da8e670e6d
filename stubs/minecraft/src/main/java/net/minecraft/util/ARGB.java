// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.util;

/** Colors packed as 0xAARRGGBB ints. */
public final class ARGB {
    /**
     * Reads and builds colours by shifting and masking 8-bit channels, and blends them one channel
     * at a time. For example, multiply(0xFF808080, 0xFFFF0000) gives 0xFF800000: red is
     * 128*255/255 = 128, green is 128*0/255 = 0, and alpha stays 255.
     */
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int color(int red, int green, int blue) {
        return color(255, red, green, blue);
    }

    /** The rgb of the color with the given alpha (0-255). */
    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /** The rgb of the color with the given alpha (0-1). */
    public static int color(float alpha, int rgb) {
        return as8BitChannel(alpha) << 24 | rgb & 0xFFFFFF;
    }

    public static int white(float alpha) {
        return color(alpha, 0xFFFFFF);
    }

    public static int white(int alpha) {
        return color(alpha, 0xFFFFFF);
    }

    public static int black(float alpha) {
        return color(alpha, 0);
    }

    public static int black(int alpha) {
        return color(alpha, 0);
    }

    public static int opaque(int color) {
        return color | 0xFF000000;
    }

    public static int transparent(int color) {
        return color & 0x00FFFFFF;
    }

    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    public static int lerp(float delta, int from, int to) {
        return color(Mth.lerpInt(delta, alpha(from), alpha(to)), Mth.lerpInt(delta, red(from), red(to)),
                Mth.lerpInt(delta, green(from), green(to)), Mth.lerpInt(delta, blue(from), blue(to)));
    }

    /** Blends in linear light: channels go from sRGB to linear, are mixed, and go back. */
    public static int srgbLerp(float delta, int from, int to) {
        return color(Mth.lerpInt(delta, alpha(from), alpha(to)),
                srgbChannelLerp(delta, red(from), red(to)),
                srgbChannelLerp(delta, green(from), green(to)),
                srgbChannelLerp(delta, blue(from), blue(to)));
    }

    private static int srgbChannelLerp(float delta, int from, int to) {
        double linear = Mth.lerp(delta, srgbToLinear(from / 255.0), srgbToLinear(to / 255.0));
        return (int) Math.round(linearToSrgb(linear) * 255.0);
    }

    private static double srgbToLinear(double c) {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double linearToSrgb(double c) {
        return c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
    }

    public static int average(int a, int b) {
        return color((alpha(a) + alpha(b)) / 2, (red(a) + red(b)) / 2, (green(a) + green(b)) / 2, (blue(a) + blue(b)) / 2);
    }

    public static int as8BitChannel(float value) {
        return Mth.floor(Mth.clamp(value, 0.0F, 1.0F) * 255.0F);
    }

    private static int clamp(float value) {
        return Mth.clamp((int) value, 0, 255);
    }
}
