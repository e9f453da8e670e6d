/*
 * Registers the home point packets and drone events, then serves three paths: a command's NBT edit
 * of a drone, a home point sent by its pilot, and pushing the drone's current home point to the
 * pilot. Command edits go through HomePointRules.edit; the result is either written back into the
 * tag or raised as a translatable command error. Pilot updates go through HomePointRules.check and
 * are dropped without a reply when anything fails. Pushes happen when a pilot takes over and after
 * each home edit the drone reports. init must run before any of these handlers receive anything.
 */
package de.synetra.propwash.rescue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.rescue.net.HomePointC2S;
import de.synetra.propwash.rescue.net.HomePointS2C;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

// Server side of a drone's home point: command edits, updates from the pilot and syncing to the pilot.
public final class HomePoints {
    /**
     * Prefix of the translation keys for command errors; error appends a suffix such as invalid or
     * height.
     */
    private static final String KEY = "propwash.rescue.home_point.";

    private HomePoints() {}

    static void init() {
        PropwashNet.registerC2S(HomePointC2S.TYPE, HomePointC2S.CODEC, HomePoints::onSet);
        PropwashNet.registerS2C(HomePointS2C.TYPE, HomePointS2C.CODEC);

        QuadcopterEntity.PILOT_CHANGED.register(HomePoints::onPilotChanged);
        // The flag true marks the push as caused by an edit, unlike a pilot change, which sends
        // false.
        QuadcopterEntity.HOME_EDITED.register(drone -> sendToPilot(drone, true));
    }

    // Checks and normalizes the HomePoint of an NBT edit of the drone; throws if the point is rejected.
    public static void prepareEdit(QuadcopterEntity drone, CompoundTag tag) throws CommandSyntaxException {
        Tag raw = tag.get("HomePoint");
        // An NBT edit that leaves HomePoint out passes through untouched.
        if (raw == null) {
            return;
        }

        Level level = drone.level();
        HomePoint current = drone.homePoint();
        // A parse failure becomes an empty Optional, and the codec's error detail is discarded in
        // favour of the fixed message below.
        Optional<HomePoint> parsed = HomePointCodecs.CODEC.parse(NbtOps.INSTANCE, raw).result();
        if (parsed.isEmpty()) {
            throw error("invalid", "HomePoint needs x, y and z as numbers; dimension, game_time and source are optional");
        }
        HomePoint edited = parsed.get();

        String dimension = HomePointCodecs.dimension(level);
        // Only x and z decide the border test; y is covered by the height band.
        boolean inside = level.getWorldBorder().isWithinBounds(edited.x(), edited.z());
        var edit = HomePointRules.edit(current, edited, dimension, level.getMinY(), level.getMaxY(),
                inside, level.getGameTime());
        HomePointRules.Problem problem = edit.problem();
        // The tag's HomePoint is replaced with the encoded result, so the drone loads either the
        // resolved, stamped point or the unchanged current one.
        if (problem == null && edit.home() != null) {
            tag.put("HomePoint", HomePointCodecs.CODEC.encodeStart(NbtOps.INSTANCE, edit.home()).getOrThrow());
            return;
        }

        // A missing home without a problem is reported as INVALID, so every path that stored no
        // result throws.
        throw switch (problem != null ? problem : HomePointRules.Problem.INVALID) {
            case INVALID -> error("invalid", "HomePoint needs x, y and z as numbers; dimension, game_time and source are optional");
            case DIMENSION -> error("dimension", "HomePoint must be in the drone's dimension (%s)", dimension);
            // With minY -64 and maxY 320 the message reads between -128 and 384.
            case HEIGHT -> error("height", "HomePoint y must be between %s and %s",
                    number(HomePointRules.lowest(level.getMinY())), number(HomePointRules.highest(level.getMaxY())));
            case BORDER -> error("border", "HomePoint is outside the world border");
        };
    }

    /**
     * Stores a pilot-reported home point only if its source is one a pilot may send, the entity is
     * a live drone in the player's level, and the player is flying it. Every failed check returns
     * without any reply.
     */
    public static void onSet(HomePointC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();

        HomePoint.Source source = payload.source();
        if (source == null || !source.fromPilot()) {
            return;
        }

        Entity entity = level.getEntity(payload.entityId());
        if (!(entity instanceof QuadcopterEntity drone) || drone.isRemoved()) {
            return;
        }

        if (!drone.isFlownBy(player.getUUID())) {
            return;
        }

        String dimension = HomePointCodecs.dimension(level);
        // The level's dimension is passed as both arguments, so the dimension check always passes;
        // a packet can only set points in the level the player is in.
        if (HomePointRules.check(payload.x(), payload.y(), payload.z(), dimension, dimension,
                level.getMinY(), level.getMaxY(), level.getWorldBorder().isWithinBounds(payload.x(), payload.z())) != null) {
            return;
        }

        // The point gets server game time, not a client time, and the payload's seq is passed to
        // setHomePoint along with it.
        drone.setHomePoint(new HomePoint(payload.x(), payload.y(), payload.z(), dimension, level.getGameTime(), source), payload.seq());
    }

    private static void onPilotChanged(QuadcopterEntity drone, Optional<UUID> previous, Optional<UUID> current) {
        // Only a new pilot gets a push; losing the pilot sends nothing.
        if (current.isPresent()) {
            sendToPilot(drone, false);
        }
    }

    private static void sendToPilot(QuadcopterEntity drone, boolean edited) {
        // Skips when there is no server-player pilot or its connection cannot take messages, so
        // nothing is sent to a disconnecting player.
        if (!(drone.pilotEntity() instanceof ServerPlayer pilot) || pilot.connection == null
                || !pilot.connection.isAcceptingMessages()) {
            return;
        }

        PropwashNet.sendToPlayer(pilot, new HomePointS2C(drone.getId(), drone.homeAck(), edited, drone.homePoint()));
    }

    private static String number(double value) {
        // Whole numbers print without decimals and others with two, in ROOT locale so the
        // separator is a dot: -128.0 gives -128 and 12.5 gives 12.50.
        return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static CommandSyntaxException error(String key, String fallback, Object... arguments) {
        // The fallback text is shown when the client has no translation for the key, with the
        // arguments filling its %s slots.
        return new SimpleCommandExceptionType(Component.translatableWithFallback(KEY + key, fallback, arguments)).create();
    }
}
