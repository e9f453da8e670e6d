package de.synetra.propwash.race.world;

import com.mojang.serialization.MapCodec;

import de.synetra.propwash.Constants;
import de.synetra.propwash.race.CourseRegistry;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;
import de.synetra.propwash.server.ServerRules;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Registrations for generated world courses, and adoption of their gates into the course registry.
 */
public final class WorldCourses {
    /** Tag of the world course structures. */
    public static final TagKey<Structure> TAG = TagKey.create(Registries.STRUCTURE, Constants.id("world_courses"));

    public static final RegHolder<StructureType<WorldCourseStructure>> STRUCTURE_TYPE =
            PropwashRegistries.list(Registries.STRUCTURE_TYPE).add("world_course", id -> () -> WorldCourseStructure.CODEC);

    public static final RegHolder<StructurePlacementType<WorldCoursePlacement>> PLACEMENT =
            PropwashRegistries.list(Registries.STRUCTURE_PLACEMENT).add("world_course", id -> () -> WorldCoursePlacement.CODEC);

    public static final RegHolder<StructurePieceType> PIECE =
            PropwashRegistries.list(Registries.STRUCTURE_PIECE).add("world_course",
                    id -> (StructurePieceType.StructureTemplateType) WorldCoursePiece::new);

    private WorldCourses() {}

    /** Loads the class so the registrations above run. */
    public static void init() {}

    /** Whether the server rule allows generating world courses. */
    public static boolean generationEnabled() {
        // Read on every call, so a changed rule takes effect without a restart.
        return ServerRules.worldCourses();
    }

    /**
     * Adopts a placed gate into the world course its marker describes, creating the course on first use.
     * Returns {@code false} when the course could not be created or the gate could not be inserted.
     */
    public static boolean adopt(CourseRegistry registry, GateEntity gate, WorldCourseMarker marker) {
        String dimension = CourseRegistry.dimensionOf(gate.level());
        // Every gate of one course solves to the same origin, so its key finds the course already
        // made by an earlier gate.
        WorldCourseSite site = marker.site(gate.position(), gate.facingYaw());

        CourseRegistry.Course course = registry.worldCourse(dimension, site.key());
        if (course == null) {
            // The board is mapped to world coordinates only when the course is created. Later
            // gates never move it.
            int[] board = site.blockToWorld(marker.board().getX(), marker.board().getY(), marker.board().getZ());
            // Known variants are normalized; unknown keys are kept as given.
            String variant = WorldCourseVariant.byKey(marker.variant())
                    .map(WorldCourseVariant::key).orElse(marker.variant());
            int id = registry.createWorldCourse(dimension, variant, site.key(), board);
            course = registry.course(id);
            // Creation failed, so the gate is left as it is.
            if (course == null) return false;
        }

        // -1 means the gate was not inserted. Its marker is cleared only after a successful
        // insert.
        if (registry.insertGate(course.id, gate, marker.slot()) == -1) return false;

        gate.clearWorldCourse();
        // The board is rewritten after each gate is adopted.
        registry.refreshBoard(course);
        return true;
    }
}
