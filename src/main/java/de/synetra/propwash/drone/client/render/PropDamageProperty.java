/*
 * Feeds a range-select item model with a propeller stack's damage stage. stage reads the
 * part-condition component, passes it through PartWear.quantize and classifies it with
 * PropDamage.of, and get returns that stage's ordinal as a float. The record holds no state, so
 * its codec is a unit codec around one fixed instance.
 */
package de.synetra.propwash.drone.client.render;

import com.mojang.serialization.MapCodec;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.core.CoreComponents;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Liest die Schadensstufe einer Luftschraube fürs Modell.
///
/// Eine *range select*-Property: der Wert ist die Ordinalzahl der [PropDamage]-Stufe.
public record PropDamageProperty() implements RangeSelectItemModelProperty {

    public static final Identifier ID = Constants.id("prop_damage");
    public static final MapCodec<PropDamageProperty> MAP_CODEC = MapCodec.unit(new PropDamageProperty());

    /// Stapel ohne Zustandskomponente gelten als unversehrt.
    public static PropDamage stage(ItemStack stack) {
        var condition = stack.get(CoreComponents.PART_CONDITION.get());
        // A stack with no condition component returns NONE without calling PartWear.
        return condition == null ? PropDamage.NONE : PropDamage.of(PartWear.quantize(condition));
    }

    @Override
    public float get(ItemStack itemStack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
        // NONE gives 0, WORN 1, DAMAGED 2 and BROKEN 3, so reordering the enum constants shifts
        // the values the model's ranges are matched against.
        return stage(itemStack).ordinal();
    }

    @Override
    public MapCodec<PropDamageProperty> type() {
        return MAP_CODEC;
    }
}
