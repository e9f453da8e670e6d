package de.synetra.propwash.api.part;

/**
 * Action-Cam-Werte, angehängt an ein Zubehör.
 *
 * @param maxHeight           Höchstauflösung: 720, 1080, 1440 oder 2160
 * @param maxFps              Bildrate: 30 oder 60
 * @param stabilization       Verwacklungsschutz an?
 * @param horizonLevelling    Horizontausrichtung an?
 * @param ownBatteryWh        eigener Akku in Wh (0 = keiner)
 * @param recordWatts         Nennverbrauch im Aufnahme-Betrieb, Watt
 * @param maxRecordWatts      Spitzenverbrauch unter Last, Watt
 * @param fovDegrees          Bildwinkel, 60–180°
 * @param imageQuality        Bildqualität, 0–1
 * @param lowLightNoise       Rauschen bei wenig Licht, 0–1
 * @param sensorInches        Sensorgröße in Zoll, bis 2
 */
public record ActionCamDefinition(
        int maxHeight,
        int maxFps,
        boolean stabilization,
        boolean horizonLevelling,
        double ownBatteryWh,
        double recordWatts,
        double maxRecordWatts,
        double fovDegrees,
        double imageQuality,
        double lowLightNoise,
        double sensorInches) {

    public ActionCamDefinition {
        // These are exact allowed values, not a range. 900 fails, for example.
        if (maxHeight != 720 && maxHeight != 1080 && maxHeight != 1440 && maxHeight != 2160) {
            throw new IllegalArgumentException("Höchstauflösung muss 720, 1080, 1440 oder 2160 sein: " + maxHeight);
        }
        if (maxFps != 30 && maxFps != 60) {
            throw new IllegalArgumentException("Bildrate muss 30 oder 60 sein: " + maxFps);
        }
        // The peak draw must be at least the nominal draw, and the nominal draw must be above
        // zero. ownBatteryWh may be 0, meaning no battery. NaN in any field fails the whole check.
        if (!(ownBatteryWh >= 0.0 && ownBatteryWh <= 100.0
                && recordWatts > 0.0 && maxRecordWatts >= recordWatts && maxRecordWatts <= 50.0)) {
            throw new IllegalArgumentException("Energiewerte der Action-Cam ungültig");
        }
        // imageQuality excludes 0 while lowLightNoise allows it. The sensor size must be above 0
        // and at most 2.
        if (!(fovDegrees >= 60.0 && fovDegrees <= 180.0
                && imageQuality > 0.0 && imageQuality <= 1.0
                && lowLightNoise >= 0.0 && lowLightNoise <= 1.0
                && sensorInches > 0.0 && sensorInches <= 2.0)) {
            throw new IllegalArgumentException("Bildwerte der Action-Cam ungültig");
        }
    }
}
