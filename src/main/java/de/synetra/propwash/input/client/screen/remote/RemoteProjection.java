package de.synetra.propwash.input.client.screen.remote;

/**
 * The one mapping between the remote's model coordinates and its drawn stage.
 *
 * <p>The model is tilted around a fixed pivot and scaled to fit a region into the stage. Sharing
 * one projection between the model and its overlays keeps the overlay on the part it describes.
 */
public record RemoteProjection(
        float tiltDegrees,
        float pixelScale,
        float centerOffset,
        float centerX,
        float centerY,
        float pivotX
) {

    /** The point the projection tilts around, in model units. */
    public static final float PIVOT_Y = 7.75f;
    public static final float PIVOT_Z = 10.0f;

    /** How far a full stick input tilts the stick, in degrees. */
    public static final float STICK_DEFLECTION_DEGREES = 25f;

    /** What a region must fit inside the stage. */
    public enum Region {
        /** The whole remote. */
        WHOLE(15f, 1.5f, 14.5f, 0.5f, 15.0f, 7.0f, 13.25f),
        /** Zoomed onto the switch row. */
        SWITCHES(30f, 1.5f, 14.5f, 7.5f, 12.25f, 7.0f, 10.5f),
        /** Zoomed onto the top buttons. */
        BUTTONS(30f, 3.5f, 12.5f, 2.5f, 9.75f, 9.0f, 10.5f);

        final float tiltDegrees;
        /**
         * These are bounds in model units. The zoomed regions use a steeper tilt than the whole
         * remote.
         */
        final float minX, maxX, minY, maxY, minZ, maxZ;

        Region(float tiltDegrees, float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
            this.tiltDegrees = tiltDegrees;
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }

        public float width() {
            return maxX - minX;
        }

        public float tiltDegrees() {
            return tiltDegrees;
        }
    }

    public static RemoteProjection fit(Region region, float x0, float y0, float x1, float y1) {
        return fit(region.tiltDegrees, region, x0, y0, x1, y1);
    }

    public static RemoteProjection fit(
            float tiltDegrees,
            Region region,
            float x0,
            float y0,
            float x1,
            float y1
    ) {
        double radians = Math.toRadians(tiltDegrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);

        float minProjected = Float.POSITIVE_INFINITY;
        float maxProjected = Float.NEGATIVE_INFINITY;
        // The region is tilted as a Y/Z box around the pivot, and only its four Y/Z corners are
        // projected. X is never tilted, so its extent is just the region width.
        for (float y : new float[] { region.minY, region.maxY }) {
            for (float z : new float[] { region.minZ, region.maxZ }) {
                float dy = y - PIVOT_Y;
                float dz = z - PIVOT_Z;
                // This is the same formula screenY uses, so the fitted height matches what is
                // drawn.
                float projected = dy * cos - dz * sin;
                minProjected = Math.min(minProjected, projected);
                maxProjected = Math.max(maxProjected, projected);
            }
        }

        float projectedHeight = maxProjected - minProjected;
        // The scale is the smaller of the horizontal and vertical fits, so the region fits both
        // ways. It is floored at 0.1 so a flat or inverted stage never gives zero or negative
        // scale. The whole remote is 14 units wide, so in a 120 px stage it gives at most 120 / 14
        // ≈ 8.57 px per unit.
        float scale = Math.max(0.1f, Math.min((x1 - x0) / region.width(), (y1 - y0) / projectedHeight));
        // centerOffset is the midpoint of the projected extent, so the region's middle lands on
        // the stage centre. pivotX is the X midpoint of the region.
        return new RemoteProjection(
                tiltDegrees,
                scale,
                (minProjected + maxProjected) * 0.5f,
                (x0 + x1) * 0.5f,
                (y0 + y1) * 0.5f,
                (region.minX + region.maxX) * 0.5f
        );
    }

    /** Move only the stage centre, keeping the tilt and scale. */
    public RemoteProjection centeredAt(float x, float y) {
        return new RemoteProjection(tiltDegrees, pixelScale, centerOffset, x, y, pivotX);
    }

    /**
     * Tilt does not touch X, so y and z are ignored here.
     */
    public float screenX(float x, float y, float z) {
        return centerX + (x - pivotX) * pixelScale;
    }

    public float screenY(float x, float y, float z) {
        double radians = Math.toRadians(tiltDegrees);
        float projected = (float) ((y - PIVOT_Y) * Math.cos(radians) - (z - PIVOT_Z) * Math.sin(radians));
        // Screen Y grows downward, so a higher projected value is drawn higher up.
        return centerY - (projected - centerOffset) * pixelScale;
    }

    /**
     * Screen endpoint of a stick of {@code length} rotated around its pivot. Stick input tilts it
     * by up to {@link #STICK_DEFLECTION_DEGREES} on each axis from its resting +Z direction.
     */
    public float[] stickTip(float pivotX, float pivotY, float pivotZ, float length, float stickX, float stickY) {
        // stickY pitches and stickX yaws. An input of 1 leans the stick 25 degrees.
        double pitch = Math.toRadians(stickY * STICK_DEFLECTION_DEGREES);
        double yaw = Math.toRadians(stickX * STICK_DEFLECTION_DEGREES);
        // At zero input the tip is straight along +Z, at pivotZ + length.
        float x = pivotX + (float) (length * Math.cos(pitch) * Math.sin(yaw));
        float y = pivotY + (float) (length * Math.sin(pitch));
        float z = pivotZ + (float) (length * Math.cos(pitch) * Math.cos(yaw));
        return new float[] { screenX(x, y, z), screenY(x, y, z) };
    }
}
