/*
 * Builds the `DroneData` record that describes an assembled drone stack. It combines four parts:
 * the build spec taken from the stack's assembly, its paint, its flight tune (an empty tune when
 * the component is missing) and an optional custom name. Each part except the name is converted
 * through `Conversions` before being bundled.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.apiimpl.Conversions;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Liest aus einer zusammengeschraubten Drohne ihre vollständigen Daten. */
public final class DroneDataReader {

  private DroneDataReader() {}

  public static DroneData read(ItemStack drone) {
    FlightTune tune = drone.getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY);
    Component custom = drone.get(DataComponents.CUSTOM_NAME);
    // The name stays empty when the stack has no custom name component. Otherwise it is the plain
    // string, cut to 48 characters, so a 60-character name keeps characters 0 to 47.
    var name = Optional.ofNullable(custom).map(Component::getString).map(DroneDataReader::trim);
    return new DroneData(
        Conversions.spec(DroneAssembly.buildOf(drone)),
        Conversions.paint(PaintItems.paint(drone)),
        Conversions.tune(tune),
        name);
  }

  /** Begrenzt den Namen auf 48 Zeichen. */
  private static String trim(String name) {
    return name.length() > 48
        ? name.substring(0, 48)
        : name;
  }
}
