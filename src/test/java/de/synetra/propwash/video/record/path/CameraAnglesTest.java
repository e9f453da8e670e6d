package de.synetra.propwash.video.record.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class CameraAnglesTest {

    @Test
    void anglesRoundTripAndFollowTheCameraConvention() {
        Random random = new Random(7);
        for (int i = 0; i < 1000; i++) {
            CameraAngles angles = new CameraAngles(
                    random.nextDouble() * 720 - 360, random.nextDouble() * 180 - 90, random.nextDouble() * 720 - 360);
            CameraAngles canonical = CameraAngles.of(angles.rotation());
            assertEquals(0, CameraAngles.degreesBetween(angles.rotation(), canonical.rotation()), 1e-6);
            assertTrue(canonical.yaw() >= -180 && canonical.yaw() < 180, canonical.toString());
        }
        // Yaw 0 looks toward +Z, yaw 90 toward -X, and a positive pitch looks down.
        assertEquals(0, new Vector3d(0, 0, 1).angle(forward(new CameraAngles(0, 0, 0))), 1e-9);
        assertEquals(0, new Vector3d(-1, 0, 0).angle(forward(new CameraAngles(90, 0, 0))), 1e-9);
        assertTrue(forward(new CameraAngles(0, 30, 0)).y < 0);

        // EulerPath's search relies on this: looking straight down, shifting yaw and roll together
        // keeps the rotation; looking up, shifting them apart does.
        CameraAngles down = new CameraAngles(20, 90, 5);
        CameraAngles up = new CameraAngles(20, -90, 5);
        assertEquals(0, CameraAngles.degreesBetween(down.rotation(), down.shifted(30, 30).rotation()), 1e-9);
        assertEquals(0, CameraAngles.degreesBetween(up.rotation(), up.shifted(30, -30).rotation()), 1e-9);

        // Interpolation takes the short way across ±180.
        assertEquals(180, new CameraAngles(170, 0, 0).lerpShortest(new CameraAngles(-170, 0, 0), 0.5).yaw(), 1e-9);

        // Straight up and down, yaw and roll share an axis; the canonical angles still rebuild the
        // rotation.
        for (double pitch : new double[] {90, -90}) {
            Quaterniond lock = new CameraAngles(35, pitch, 3).rotation();
            assertEquals(0, CameraAngles.degreesBetween(lock, CameraAngles.of(lock).rotation()), 1e-9);
        }

        // Over the zenith the canonical yaw and roll flip by 180°; the continuous track shifts
        // them together and interpolates closer to the true rotations.
        List<Quaterniond> rotations = new ArrayList<>();
        for (int i = 0; i <= 60; i++) {
            rotations.add(new CameraAngles(20 + i * 0.5, 60 + i, 3).rotation());
        }
        assertTrue(EulerPath.worstInterpolationError(rotations, EulerPath.continuous(rotations), 4)
                < EulerPath.worstInterpolationError(rotations, EulerPath.canonical(rotations), 4) - 0.05);
    }

    private static Vector3d forward(CameraAngles angles) {
        return angles.rotation().transform(new Vector3d(0, 0, -1));
    }
}
