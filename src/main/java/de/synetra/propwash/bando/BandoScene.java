/*
 * Builds a five-step guide scene (find, fly, chest, map, locate) with SceneBuilder. The first step
 * assembles a small ruin block by block, using staggered time offsets. In the second, a freestyle
 * drone flies in and climbs out through a gap left in the roof. Then a chest releases three loot
 * items that fan out, and a map item lowers over the roof. The public constants expose actor keys,
 * positions, the drone build and the loot list. The private block specs and footprint bounds drive
 * the loops that place the blocks. Every actor spawned here is despawned later with a fade.
 */
package de.synetra.propwash.bando;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.BlockSpec;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;
import de.synetra.propwash.guide.scenes.SceneKit;

import java.util.List;

public final class BandoScene {

    public static final String ID = "bandos";
    /**
     * Actor keys: every spawn, arm, throttle, move, callout anchor and despawn refers to an actor
     * by this exact string, so a renamed key must change everywhere at once.
     */
    public static final String DRONE = "drone";
    public static final String CHEST = "chest";
    public static final String MAP = "map";
    public static final String MAP_ITEM = "propwash:bando_map";
    /** Die Drohne, die durch Dach-Loch und Fenster der Ruine fliegt. */
    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;

    /** Die Truhe in der Ruine (Bando-Raum). */
    public static final ScenePos CHEST_POS = new ScenePos(-1.5f, 1.0f, -0.5f);
    /** Das Dach-Loch, auf das die Flugbahn zielt (Bando-Raum). */
    public static final ScenePos ROOF_HOLE = new ScenePos(1.5f, 5.0f, 0.0f);
    /** Fenster der unbeschädigten Wand (Bando-Raum). */
    public static final ScenePos WINDOW = new ScenePos(-1.0f, 2.5f, 2.5f);
    /** Was aus der Truhe fällt: eine Propeller-Variante, ein Motor, ein LiPo. */
    public static final String[] LOOT = {
            SceneKit.part(PropType.P51_3B),
            SceneKit.part(MotorType.M1404_4600),
            "propwash:lipo_cell",
    };

    private static final BlockSpec GROUND = BlockSpec.of("minecraft:grass_block");
    private static final BlockSpec RIM = BlockSpec.of("minecraft:coarse_dirt");
    private static final BlockSpec FLOOR = BlockSpec.of("minecraft:polished_andesite");
    private static final BlockSpec COLUMN = BlockSpec.of("minecraft:polished_basalt");
    /**
     * The same basalt block as COLUMN, with its axis property set, so beams lie along x or z
     * instead of standing upright.
     */
    private static final BlockSpec BEAM_X = BlockSpec.of("minecraft:polished_basalt").with("axis", "x");
    private static final BlockSpec BEAM_Z = BlockSpec.of("minecraft:polished_basalt").with("axis", "z");
    private static final BlockSpec WALL = BlockSpec.of("minecraft:bricks");
    private static final BlockSpec ROOF = BlockSpec.of("minecraft:waxed_weathered_cut_copper_slab");
    private static final BlockSpec RUBBLE = BlockSpec.of("minecraft:cobblestone_slab");

    /** Die Überblicks-Orbit-Kamera über der Ruine (Bando-Raum). */
    private static final ScenePos OVERVIEW = new ScenePos(0.5f, 2.4f, 0.5f);

    // Grundriss der Ruine.
    private static final int X0 = -3;
    /**
     * Inclusive footprint bounds: x runs from -3 to 3 (seven columns) and z from -2 to 2 (five
     * rows), and the floor and roof loops cover exactly this area.
     */
    private static final int X1 = 3;
    private static final int Z0 = -2;
    private static final int Z1 = 2;
    private static final int EAVE = 4;

    private BandoScene() {
    }

    /** Baut die Szene zur Bando-Ruine. */
    public static Scene create() {
        // Each call builds a new Scene. The opening camera orbits OVERVIEW, and every step
        // schedules its cues by time offsets inside that step through s.at.
        return SceneBuilder.scene(ID)
                .icon("minecraft:cracked_stone_bricks")
                .view(4.6f)
                .camera(OVERVIEW, 35f, 26f, 1.0f)
                .step("find", 150, s -> {
                    SceneKit.ground(s.at(0), -4, -4, 4, 3, GROUND, RIM, 0.6f, 8f);
                    // Der Boden baut sich reihenweise auf.
                    float t = 10f;
                    for (int x = X0; x <= X1; x++) {
                        for (int z = Z0; z <= Z1; z++) {
                            // Each x column starts 0.8 later than the one before, and all five z
                            // cells in a column drop together: x=-3 lands at 10, x=3 at
                            // 10+6*0.8=14.8.
                            s.at(t + (x - X0) * 0.8f).drop(x, 0, z, FLOOR, 6f);
                        }
                    }
                    // Die Basaltsäulen treten an.
                    t = 18f;
                    // Stepping x by 3 and z by 4 yields posts at x in {-3,0,3} and z in {-2,2},
                    // six posts three blocks high. Timing t+2y+(x-X0) makes the x=-3 posts rise at
                    // 20, 22, 24 and the x=3 posts at 26, 28, 30.
                    for (int x = X0; x <= X1; x += 3) {
                        for (int z = Z0; z <= Z1; z += 4) {
                            for (int y = 1; y <= 3; y++) {
                                s.at(t + y * 2f + (x - X0)).drop(x, y, z, COLUMN, 6f);
                            }
                        }
                    }
                    // Die Balken fügen sich ein.
                    t = 34f;
                    for (int x = X0; x <= X1; x++) {
                        // Edge beams along x at z=-2 and z=2 on height 4, which also cap the
                        // corner posts. The x=-3 beam drops at 34 and the x=3 beam at 40.
                        s.at(t + (x - X0)).drop(x, 4, -2, BEAM_X, 6f);
                        s.at(t + (x - X0)).drop(x, 4, 2, BEAM_X, 6f);
                    }
                    // Only z from -1 to 1, because the z=-2 and z=2 ends at y=4 are already filled
                    // by the x beams. The outer cross beams drop at 42 and the middle one at x=0
                    // at 43.
                    for (int z = -1; z < 2; z++) {
                        s.at(t + 8f).drop(-3, 4, z, BEAM_Z, 6f);
                        s.at(t + 8f).drop(3, 4, z, BEAM_Z, 6f);
                        s.at(t + 9f).drop(0, 4, z, BEAM_Z, 6f);
                    }
                    // Die unbeschädigte Wand baut sich von links auf.
                    t = 48f;
                    // Builds the wall on the z=2 side for x from -2 to 2, leaving x=0 open. The
                    // cell skipped at x=-1, y=2 is the gap that WINDOW points at. The delay
                    // t+(x-X0)+y puts x=-2, y=1 at 50.
                    for (int x = -2; x < 3; x++) {
                        if (x == 0) continue;
                        for (int y = 1; y <= 2; y++) {
                            if (x == -1 && y == 2) continue; // Fensterloch.
                            s.at(t + (x - X0) + y).drop(x, y, 2, WALL, 6f);
                        }
                    }
                    // Die Dachfläche senkt sich ein, das Loch frei.
                    t = 58f;
                    for (int x = X0; x <= X1; x++) {
                        for (int z = Z0; z <= Z1; z++) {
                            // The 2x2 hole at x 1..2, z -1..0 lies under ROOF_HOLE and the flight
                            // path. The two skipped corners, (-3,2) and (3,-2), are the broken
                            // edges. The remaining tiles sweep diagonally: (-3,-2) lands at 58 and
                            // (3,2) at 58+4.2+1.6=63.8.
                            boolean hole = (x == 1 || x == 2) && (z == -1 || z == 0);
                            boolean broken = (x == -3 && z == 2) || (x == 3 && z == -2);
                            if (hole || broken) continue;
                            s.at(t + (x - X0) * 0.7f + (z - Z0) * 0.4f)
                                    .drop(x, 5, z, ROOF, 6f);
                        }
                    }
                    // Schutt unter dem Dach-Loch.
                    s.at(70f).drop(2, 1, -1, RUBBLE, 6f);
                    // Both rubble slabs sit on the floor inside the x/z range of the roof hole.
                    s.at(72f).drop(1, 1, 0, RUBBLE, 6f);
                    // Hinweis auf die Ruine.
                    s.at(84f).callout("ruin", Anchor.at(new ScenePos(3.5f, 5f, -1.5f)), Cue.Side.RIGHT, 0f);
                })
                .step("fly", 160, s -> {
                    // Die Drohne fliegt von Süden durchs Dach-Loch.
                    ScenePos start = new ScenePos(0.5f, 1.6f, -5.0f);
                    s.at(0).camera(OVERVIEW.add(0f, 0.4f, -0.4f), 50f, 22f, 1.0f, 20f);
                    // The drone appears at start, z=-5, outside the footprint. It is armed and
                    // throttled at 12, before SceneKit.fly moves it.
                    s.at(4).spawn(DRONE, new ActorSpec.Drone(BUILD, true), start, 0f, Cue.Appear.POP, 8f);
                    s.at(12).arm(DRONE, true);
                    s.at(12).throttle(DRONE, 0.6f, 10f);
                    // The waypoints climb from 2.2 to 6.6. The fourth point, (2.0, 5.6, 0.0), lies
                    // inside the roof hole columns just above roof height 5, and the last point
                    // leaves above the roof.
                    List<ScenePos> path = List.of(
                            new ScenePos(0.5f, 2.2f, -2.8f),
                            new ScenePos(1.5f, 2.6f, -1.2f),
                            new ScenePos(1.9f, 3.6f, 0.0f),
                            new ScenePos(2.0f, 5.6f, 0.0f),
                            new ScenePos(2.0f, 6.6f, -1.6f));
                    SceneKit.fly(s, DRONE, start, path, Ease.IN_OUT, 24f, 90f, 12, 25f);
                    s.at(30).callout("gap", Anchor.at(new ScenePos(0.5f, 2.2f, -1.5f)), Cue.Side.LEFT, 40f);
                    s.at(74).callout("roof", Anchor.at(ROOF_HOLE.add(0.5f, 0.6f, 0f)), Cue.Side.RIGHT, 0f);
                    s.at(118).callout("window", Anchor.at(WINDOW), Cue.Side.LEFT, 0f);
                })
                .step("chest", 140, s -> {
                    // The drone belongs to the fly step, so it is removed at the start of this
                    // step, before the chest and loot appear.
                    s.at(0).despawn(DRONE, 10f);
                    // Der Blick wechselt an die Truhe.
                    s.at(0).camera(CHEST_POS.add(0f, 0.9f, 0f), 180f, 30f, 1.4f, 20f);
                    // The chest item is raised 0.45 above CHEST_POS.
                    s.at(8).spawn(CHEST, new ActorSpec.Item("minecraft:chest", 2.2f, false),
                            CHEST_POS.add(0f, 0.45f, 0f), 180f, Cue.Appear.POP, 10f);
                    // Das Loot schwebt aus der Truhe und fächert sich auf.
                    for (int i = 0; i < LOOT.length; i++) {
                        String id = "loot" + i;
                        // Centres the fan on the chest: with three items, side is (i-1)*0.55,
                        // giving -0.55, 0 and 0.55. The height alternates with i%2 between 1.5,
                        // 1.7 and 1.5.
                        float side = (i - (LOOT.length - 1) / 2f) * 0.55f;
                        ScenePos from = CHEST_POS.add(0f, 0.6f, 0f);
                        ScenePos to = CHEST_POS.add(side, 1.5f + (i % 2) * 0.2f, -0.3f);
                        // Spawns are staggered at 30, 36 and 42, and each item glides for 14 from
                        // just above the chest to its fan slot. All items despawn at 126 together
                        // with the chest.
                        s.at(30 + i * 6f).spawn(id, new ActorSpec.Item(LOOT[i], 1.0f, true),
                                from, 0f, Cue.Appear.POP, 6f);
                        s.at(30 + i * 6f).move(id, 14f, Ease.OUT, to);
                        s.at(126).despawn(id, 10f);
                    }
                    // Anchored on the chest actor instead of a fixed point, so the callout tracks
                    // the chest.
                    s.at(50).callout("chest", Anchor.on(CHEST, 0f, 0.2f, 0f), Cue.Side.RIGHT, 0f);
                    s.at(126).despawn(CHEST, 10f);
                })
                .step("map", 130, s -> {
                    // Die Karte senkt sich über dem Dach des Bando ab.
                    ScenePos above = new ScenePos(0.5f, 6.4f, 0.5f);
                    s.at(0).camera(OVERVIEW.add(0f, 1.6f, 0f), 150f, 18f, 1.0f, 24f);
                    // The map spawns 1.2 above its target and then sinks to above (y 6.4) over 18,
                    // ending over the roof plane at y 5.
                    s.at(10).spawn(MAP, new ActorSpec.Item(MAP_ITEM, 4.5f, false),
                            above.add(0f, 1.2f, 0f), 150f, Cue.Appear.POP, 10f);
                    s.at(10).move(MAP, 18f, Ease.OUT, above);
                    s.at(36).callout("map", Anchor.on(MAP, 0f, 0.8f, 0f), Cue.Side.RIGHT, 0f);
                    s.at(118).despawn(MAP, 10f);
                })
                .step("locate", 120, s -> {
                    s.at(0).camera(OVERVIEW.add(0f, 0.6f, 0f), 215f, 30f, 0.9f, 30f);
                    // The last step spawns no actors: it only swings the camera and shows a
                    // callout above the roof.
                    s.at(20).callout("locate", Anchor.at(new ScenePos(0.5f, 5.8f, 0.5f)), Cue.Side.ABOVE, 0f);
                })
                .build();
    }
}
