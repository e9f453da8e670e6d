/*
 * Copies a part definition under a new identifier. The copy is made by matching the concrete
 * record type and calling that record's constructor with the new id, followed by each of the
 * original's accessor values in constructor order. Because the switch has no default branch, it
 * must cover every permitted subtype of PartDefinition. A new kind of definition therefore needs
 * its own case here. A new component on an existing record needs its accessor added to the
 * matching constructor call.
 */
package de.synetra.propwash.build;

import de.synetra.propwash.api.part.AccessoryDefinition;
import de.synetra.propwash.api.part.BatteryDefinition;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.MotorDefinition;
import de.synetra.propwash.api.part.PartDefinition;
import de.synetra.propwash.api.part.PropDefinition;
import de.synetra.propwash.api.part.StackDefinition;
import de.synetra.propwash.api.part.VideoDefinition;

import net.minecraft.resources.Identifier;

/** Kopiert eine Definition mit anderer Kennung; alle übrigen Werte bleiben gleich. */
final class Definitions {
  /**
   * Holds only the static helper and is never instantiated.
   */
  private Definitions() { }

  /**
   * A null definition makes the pattern switch throw NullPointerException; otherwise every value
   * except the identifier is taken unchanged from the original.
   */
  static PartDefinition withId(PartDefinition definition, Identifier id) {
    return switch (definition) {
      case FrameDefinition d -> new FrameDefinition(id, d.basics(), d.role(), d.shape(), d.wheelbaseMm(),
          d.minPropMm(), d.maxPropMm(), d.motorMounts(), d.stackMounts(), d.accessoryMounts(),
          d.geometry(), d.aero(), d.duct(), d.impactTolerance(), d.batteryFit());
      case StackDefinition d -> new StackDefinition(id, d.basics(), d.mount(), d.escContinuousAmps(),
          d.minCells(), d.maxCells(), d.allInOne(), d.escBurstAmps(), d.escResistanceOhm(),
          d.brownoutVoltage(), d.boardSizeMm());
      case MotorDefinition d -> new MotorDefinition(id, d.basics(), d.statorLabel(),
          d.statorDiameterMm(), d.statorHeightMm(), d.kv(), d.mount(), d.maxCurrentAmps(),
          d.resistanceOhm(), d.minCells(), d.maxCells(), d.propMount(), d.thermal());
      case PropDefinition d -> new PropDefinition(id, d.basics(), d.diameterMm(), d.pitchInch(),
          d.blades(), d.thrustCoefficient(), d.powerCoefficient(), d.material(), d.stiffness(),
          d.mount(), d.reverseThrust());
      case VideoDefinition d -> new VideoDefinition(id, d.basics(), d.link(), d.latencyMs(),
          d.rangeBlocks(), d.imageQuality(), d.cameraWidthMm(), d.cameraFovDeg(), d.vtxPowerMw(),
          d.powerW(), d.vtxLevelsMw());
      // The chemistry identifier is passed along unchanged, so the copy resolves to the same
      // chemistry when a BatteryType is built from it.
      case BatteryDefinition d -> new BatteryDefinition(id, d.basics(), d.cells(), d.capacityMah(),
          d.cellResistanceOhm(), d.cRating(), d.chemistry(), d.packSize(), d.connector());
      case AccessoryDefinition d -> new AccessoryDefinition(id, d.basics(), d.slot(), d.widthMm(),
          d.heightMm(), d.depthMm(), d.flightBatteryWatts(), d.frontalAreaM2(),
          d.ledCount(), d.actionCam(), d.lensXMm(), d.lensLengthMm());
    };
  }
}
