/*
 * Checks the built-in drone parts and preset builds. The first test touches one constant of each
 * part class so that their static loading runs. The second requires every preset to report an
 * empty problem list. The third derives each preset's thrust-to-weight ratio from its airframe
 * spec. The tests share no state.
 */
package de.synetra.propwash.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.sim.AirframeSpec;

import java.util.List;

import org.junit.jupiter.api.Test;

class BuiltinPartsTest {

    @Test
    void everyBuiltinPartFileLoads() {
        // Reading a constant initializes its class, which loads the files through BuiltinParts and
        // throws on any problem in them.
        Object[] builtins = {
            BatteryType.Chemistry.LIPO, BatteryType.Chemistry.LIHV, BatteryType.Chemistry.LION,
            FrameType.WHOOP_65, FrameType.CINEWHOOP_3, FrameType.FREESTYLE_5, FrameType.RACE_5,
            FrameType.LONG_RANGE_7,
            StackType.AIO_WHOOP, StackType.AIO_20, StackType.STACK_30, StackType.CREATIVE_FC,
            MotorType.M0802_22000, MotorType.M1404_4600, MotorType.M2004_3000, MotorType.M2207_1750,
            MotorType.M2306_1860, MotorType.M2807_1300,
            PropType.P31_4B, PropType.P31_3B, PropType.P3_3B, PropType.P51_3B, PropType.P7_2B,
            PropType.P51_29_3B,
            VideoType.ANALOG_NANO, VideoType.ANALOG_RACE, VideoType.DIGITAL_LITE, VideoType.DIGITAL_HD,
            BatteryType.B1S_300_HV, BatteryType.B4S_650, BatteryType.B6S_1100, BatteryType.B6S_1300,
            BatteryType.B6S_4000_LION,
            AccessoryType.LED_STRIP, AccessoryType.ACTION_CAM_LIGHT, AccessoryType.ACTION_CAM_HEAVY,
            AccessoryType.ACTION_CAM_FLASHBACK, AccessoryType.GRIPPER
        };
        // By the time this loop runs the array is already built, so any loading failure has
        // already been thrown; the loop only confirms that no slot is null.
        for (Object builtin : builtins) {
            assertNotNull(builtin);
        }
    }

    @Test
    void everyPresetIsBuildable() {
        for (DroneBuild build : DroneBuild.PRESETS) {
            // The frame name is the assertion message, so a failing preset is named in the report.
            assertEquals(List.of(), build.problems(), build.frame().name());
        }
    }

    @Test
    void everyPresetLiftsMoreThanItsWeight() {
        for (DroneBuild build : DroneBuild.PRESETS) {
            AirframeSpec spec = AirframeSpec.of(build);
            // Thrust grows with the square of rotor speed, so this is the thrust-to-weight ratio.
            double thrustToWeight = Math.pow(spec.fullLoadOmega / spec.hoverOmega, 2);
            assertTrue(thrustToWeight > 1.0, build.frame().name() + ": " + thrustToWeight);
        }
    }
}
