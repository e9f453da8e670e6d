package de.synetra.propwash.drone.led;

/**
 * Rechnet den {@link LedMode} einer Drohne in Farben um — reine Mathematik
 * ohne Welt- und ohne Rendering-Bezug.  Alles ist eine Funktion von Eingang
 * und Zeit; die Animation hat keinen eigenen Zustand.
 */
public final class LedAnimator {

    /** Unter diesem Ladestand signalisiert die Niedervolt-Animation Alarm. */
    public static final float LOW_BATTERY_CHARGE = 0.20F;
    /** Gruen fuer "unscharf", unabhaengig von der gewaehlten Farbe. */
    public static final int DISARMED_RGB = 0x3CFF4A;
    /** Warmes Orange fuer "Akku fast leer", unabhaengig von der gewaehlten Farbe. */
    public static final int WARNING_RGB = 0xFF9020;

    /** Frequenz (Hz) des Blinkens. */
    public static final double BLINK_HZ = 2.0;
    /** Warn-Blinken der Niedervolt-Animation ist schneller als der Modus BLINK. */
    public static final double WARNING_HZ = 3.0;
    /** Dauer eines Atemzugs im unscharfen Zustand, Sekunden. */
    public static final double BREATH_SECONDS = 2.4;
    /** Tiefste Helligkeit des Atmens, bewusst ueber "aus". */
    public static final float BREATH_MIN = 0.30F;
    /** Umlaufzeit des Regenbogens, Sekunden. */
    public static final double RAINBOW_SECONDS = 4.0;
    /** Lichtstaerke bei voller Intensitaet. */
    public static final int MAX_LUMINANCE = 12;

    private LedAnimator() {}

    /**
     * Farbe LED {@code index} von {@code count} — {@code 0xAARRGGBB}, mit
     * Alpha, damit "zeitweise aus" genauso ausdrueckbar ist wie eine Dimmung.
     */
    public static int color(LedSettings settings, int index, int count, Input input) {
        // This runs before any mode logic, so no mode can light an unpowered strip.
        if (!input.powered()) {
            return 0x00000000;
        }
        int rgb;
        float intensity;
        switch (settings.mode()) {
            case BLINK -> {
                rgb = settings.color().rgb();
                // On for the first half of each cycle, off for the second. At 2 Hz and t = 0.3 s
                // the phase is 0.6, so the LED is off.
                intensity = phase(input.seconds() * BLINK_HZ) < 0.5 ? 1.0F : 0.0F;
            }
            case ARMED -> {
                rgb = input.armed() ? settings.color().rgb() : DISARMED_RGB;
                // Disarmed ignores the chosen colour. The breathing never drops below BREATH_MIN,
                // so the strip stays visible.
                intensity = input.armed() ? 1.0F : breath(input.seconds());
            }
            case LOW_BATTERY -> {
                // Strictly below: a charge of exactly 0.20 still shows the chosen colour.
                boolean low = input.batteryCharge() < LOW_BATTERY_CHARGE;
                rgb = low ? WARNING_RGB : settings.color().rgb();
                intensity = !low ? 1.0F
                        : phase(input.seconds() * WARNING_HZ) < 0.5
                                ? 1.0F : 0.0F;
            }
            case RAINBOW -> {
                // index / count spreads the ring over one full hue turn, and Math.max guards a
                // count of 0. LED 3 of 12 at t = 1 s gives 0.25 + 0.25 = 0.5, which is cyan.
                double hue = phase((double) index / Math.max(1, count)
                        + input.seconds() / RAINBOW_SECONDS);
                rgb = hueToRgb(hue);
                intensity = 1.0F;
            }
            default -> {
                rgb = settings.color().rgb();
                intensity = 1.0F;
            }
        }
        // Intensity and brightness both scale alpha: full intensity at 50 % brightness gives
        // 127.5, rounded to 128.
        int alpha = Math.round(255 * intensity * settings.brightness());
        // A zero alpha returns all zero bits, so the RGB of a dark LED is not carried along.
        if (alpha <= 0) {
            return 0x00000000;
        }
        // Alpha is capped at one byte, and the mask keeps only the low 24 bits of rgb.
        return (Math.min(255, alpha) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Farbe und Helligkeit des ganzen Rings als <em>ein</em> Wert.  Die Farbe
     * ist nach der Helligkeit der einzelnen LEDs gewichtet und auf den
     * staerksten Kanal normiert; die Intensitaet ist der mittlere Alpha-Wert
     * aller LEDs.
     */
    public static Light light(LedSettings settings, int count, Input input) {
        // A count of zero or less is treated as one LED, so the average below never divides by
        // zero.
        int n = Math.max(1, count);
        double red = 0;
        double green = 0;
        double blue = 0;
        double alphaSum = 0;
        for (int i = 0; i < n; i++) {
            int argb = color(settings, i, n, input);
            // The unsigned shift reads alpha as 0..255 instead of a sign-extended negative.
            double alpha = (argb >>> 24) / 255.0;
            // Dark LEDs add no colour but still count in n, so a blinking half of the ring lowers
            // the mean intensity.
            if (alpha <= 0) {
                continue;
            }
            red += ((argb >>> 16) & 0xFF) / 255.0 * alpha;
            green += ((argb >>> 8) & 0xFF) / 255.0 * alpha;
            blue += (argb & 0xFF) / 255.0 * alpha;
            alphaSum += alpha;
        }
        if (alphaSum <= 0) {
            return Light.OFF;
        }
        // The colour is normalised to its strongest channel, so brightness lives only in
        // intensity. red 0.5 and green 0.25 become 1.0 and 0.5.
        double max = Math.max(red, Math.max(green, blue));
        // Guards the division when every lit LED has a black colour.
        if (max <= 0 ) {
            return Light.OFF;
        }
        return new Light(
                (float) (red / max), (float) (green / max), (float) (blue / max),
                (float) (alphaSum / n));
    }

    /**
     * Brennt das LED-Modul? Ohne Akku, bei leerem Akku oder abgeschaltet
     * ist der Strom weg.
     */
    public static boolean powered(boolean hasBattery, float batteryCharge,
                                  boolean switchedOff) {
        // A charge of exactly 0 already counts as unpowered.
        return hasBattery && batteryCharge > 0 && !switchedOff;
    }

    /** Die Lichtstaerke des Rings, {@code 0} bis {@link #MAX_LUMINANCE}, geklemmt auf {@code 0..15}. */
    public static int luminance(LedSettings settings, int count, Input input) {
        Light light = light(settings, count, input);
        // Full intensity gives 12 and half gives 6. Intensity is a mean of alpha / 255 and never
        // exceeds 1, so the 15 clamp does not engage.
        return Math.max(0, Math.min(15, Math.round(12 * light.intensity())));
    }

    /** HSV-Farbton mit voller Saettigung und voller Helligkeit, als {@code 0x00RRGGBB}. */
    public static int hueToRgb(double hue) {
        // Six sectors of one sixth each. phase wraps the input, so a hue of 1.0 or -1.0 gives red,
        // like 0.
        double h = phase(hue) * 6.0;
        int sector = (int) Math.floor(h);
        double f = h - sector;
        double r;
        double g;
        double b;
        switch (sector) {
            case 0 -> {
                r = 1;
                g = f;
                b = 0;
            }
            case 1 -> {
                r = 1 - f;
                g = 1;
                b = 0;
            }
            case 2 -> {
                r = 0;
                g = 1;
                b = f;
            }
            case 3 -> {
                r = 0;
                g = 1 - f;
                b = 1;
            }
            case 4 -> {
                r = f;
                g = 0;
                b = 1;
            }
            // Only sector 5 reaches here, because h stays below 6.
            default -> {
                r = 1;
                g = 0;
                b = 1 - f;
            }
        }
        return (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    /**
     * Atmet per Kosinus zwischen {@link #BREATH_MIN} und voll und zurueck,
     * ein Zyklus dauert {@link #BREATH_SECONDS}.
     */
    static float breath(double seconds) {
        // The wave is 0 at the start of a cycle and 1 at its middle, so breathing starts at
        // BREATH_MIN and peaks after 1.2 s.
        double wave = 0.5 - 0.5 * Math.cos(2 * Math.PI * phase(seconds / BREATH_SECONDS));
        return (float) (BREATH_MIN + (1 - BREATH_MIN) * wave);
    }

    /** Bruchteil in {@code [0, 1)} — robust gegen negative und nicht endliche Eingaben. */
    private static double phase(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        // floor instead of a cast makes negatives wrap upward: -0.25 gives 0.75.
        return value - Math.floor(value);
    }

    /** Eine Farbkomponente als Byte, geklemmt auf {@code [0, 1]}. */
    private static int channel(double value) {
        // Clamping before rounding keeps every channel within 0..255.
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    /**
     * Alles, wovon die Animation abhaengt.
     *
     * @param armed          scharf geschaltet
     * @param powered        LED-Modul bestromt; ohne Strom bleiben alle LEDs aus
     * @param batteryCharge  Akkuladung
     * @param seconds        Zeit in Sekunden
     */
    public record Input(boolean armed, boolean powered, float batteryCharge, double seconds) {
    }

    /**
     * Farbe und Helligkeit eines ganzen LED-Rings.
     *
     * @param intensity mittlere Helligkeit aller LEDs
     */
    public record Light(float red, float green, float blue, float intensity) {

        /** Kein Strom, keine Helligkeit. */
        public static final Light OFF = new Light(0, 0, 0, 0);

        /**
         * Only intensity decides; the colour channels are not checked.
         */
        public boolean on() {
            return intensity > 0;
        }
    }
}
