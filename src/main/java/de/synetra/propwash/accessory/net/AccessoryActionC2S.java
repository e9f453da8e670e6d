/*
 * Client-to-server payload saying that one of the four accessory actions on a drone was pressed or
 * released. The codec writes the drone id and epoch as VarInts, then one packed byte. Reading
 * rebuilds the record through the same constructor, so the range check runs on both sides.
 */
package de.synetra.propwash.accessory.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AccessoryActionC2S(int droneId, int epoch, int number, boolean pressed) implements CustomPacketPayload {
   public static final int ACTIONS = 4;

   public static final CustomPacketPayload.Type<AccessoryActionC2S> TYPE = new CustomPacketPayload.Type<>(Constants.id("accessory_action"));
   public static final StreamCodec<ByteBuf, AccessoryActionC2S> CODEC =
           CustomPacketPayload.codec(AccessoryActionC2S::write, AccessoryActionC2S::read);

   public AccessoryActionC2S {
      // Numbers outside 1..ACTIONS are rejected both when a packet is built for sending and when a
      // decoded one is rebuilt, so handlers only ever see 1..4.
      if (number < 1 || number > ACTIONS) {
         throw new IllegalArgumentException("Zubehör-Aktion außerhalb 1..4: " + number);
      }
   }

   // Aktion und Zustand in einem Byte: (Nummer - 1) * 2 + gedrückt
   private void write(ByteBuf buf) {
      VarInt.write(buf, droneId);
      VarInt.write(buf, epoch);
      // For example, action 3 pressed packs to (3 - 1) * 2 + 1 = 5, and action 1 released packs to
      // 0.
      buf.writeByte((number - 1) * 2 + (pressed ? 1 : 0));
   }

   private static AccessoryActionC2S read(ByteBuf buf) {
      int droneId = VarInt.read(buf);
      int epoch = VarInt.read(buf);
      int packed = buf.readUnsignedByte();
      // With four actions the valid packed values are 0..7; anything from 8 up is refused before
      // it is unpacked.
      if (packed >= ACTIONS * 2) {
         throw new IllegalArgumentException("Ungültige Zubehör-Aktion: " + packed);
      }
      // This undoes the packing: 5 gives number 1 + 5 / 2 = 3, and the low bit 1 gives pressed.
      return new AccessoryActionC2S(droneId, epoch,
              1 + packed / 2, (packed & 1) != 0);
   }

   @Override
   public CustomPacketPayload.Type<AccessoryActionC2S> type() {
      return TYPE;
   }
}
