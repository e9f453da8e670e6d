// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The game's sounds the mod plays. */
public final class SoundEvents {
    /**
     * Registers each listed sound in the sound event registry under the default namespace when the
     * class loads, as a variable-range event; those the mod needs as holders go through
     * registerForHolder, and the others return the plain event.
     */
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("block.amethyst_block.chime");
    public static final Holder<SoundEvent> ARMOR_EQUIP_GENERIC = holder("item.armor.equip_generic");
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = holder("item.armor.equip_leather");
    public static final SoundEvent ARMOR_STAND_BREAK = event("entity.armor_stand.break");
    public static final SoundEvent ARMOR_STAND_FALL = event("entity.armor_stand.fall");
    public static final SoundEvent ARMOR_STAND_PLACE = event("entity.armor_stand.place");
    public static final SoundEvent DISPENSER_DISPENSE = event("block.dispenser.dispense");
    public static final SoundEvent DYE_USE = event("item.dye.use");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    public static final SoundEvent GRINDSTONE_USE = event("block.grindstone.use");
    public static final SoundEvent HONEYCOMB_WAX_ON = event("item.honeycomb.wax_on");
    public static final Holder<SoundEvent> ITEM_BREAK = holder("entity.item.break");
    public static final SoundEvent ITEM_FRAME_ROTATE_ITEM = event("entity.item_frame.rotate_item");
    public static final SoundEvent ITEM_PICKUP = event("entity.item.pickup");
    public static final SoundEvent PLAYER_HURT = event("entity.player.hurt");
    public static final SoundEvent SMITHING_TABLE_USE = event("block.smithing_table.use");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");

    private SoundEvents() {
    }

    private static SoundEvent event(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder<SoundEvent> holder(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
