package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;

/**
 * Guide scene on getting parts in survival: crafting at the table, the catalog book, loot
 * from chests, and the workshop with its first drone.
 */
public final class SurvivalScene {

    private SurvivalScene() {
    }

    public static final String ID = "survival";

    public static final String DRONE = "drone";
    public static final String CHEST = "chest";
    public static final String RESULT = "result";

    /** The build shown in the workshop step. */
    public static final DroneBuild BUILD = DroneBuild.WHOOP;

    /** The top of the crafting table. */
    public static final ScenePos TABLE_TOP = new ScenePos(-0.5F, 2.0F, 0.5F);

    /** Where the loot chest stands. */
    public static final ScenePos CHEST_POS = new ScenePos(1.5F, 1.7F, -0.5F);

    /** The handful of pieces on the table before crafting begins. */
    public static final String[] INGREDIENTS = {
            "minecraft:iron_ingot", "minecraft:copper_ingot", "minecraft:redstone"
    };

    /** What the catalog book opens to. */
    public static final String[] CATALOG = {
            SceneKit.part(MotorType.M2207_1750),
            SceneKit.part(PropType.P51_3B),
            SceneKit.part(StackType.STACK_30),
            SceneKit.part(VideoType.ANALOG_RACE),
            SceneKit.part(BatteryType.B6S_1300),
            SceneKit.GOGGLES_CREATIVE,
    };

    /** Index of the creative-only entry — the book shows it, crafting refuses it. */
    public static final int CREATIVE_GOGGLES = CATALOG.length - 1;

    /**
     * This must equal the id the book step spawns for this index ("catalog" + i). Because the
     * index is the last slot, the creative goggles must stay last in CATALOG.
     */
    public static final String CREATIVE_GOGGLES_ACTOR = "catalog" + CREATIVE_GOGGLES;

    /** Layout of the catalog row: gap between entries, item scale and height above the table. */
    public static final float CATALOG_SPACING = 0.78F;
    public static final float CATALOG_SCALE = 1.0f;

    public static final float CATALOG_HEIGHT = 1.05F;

    /** The parts that come out of the chest. */
    public static final String[] LOOT = {
            SceneKit.part(BatteryType.B4S_650),
            SceneKit.part(MotorType.M1404_4600),
            SceneKit.part(PropType.P3_3B),
            SceneKit.part(VideoType.ANALOG_NANO),
    };

    /** The opening camera target. */
    private static final ScenePos OVERVIEW = new ScenePos(0.4F, 1.9F, 0.2F);

    /** The direction rows of items are laid out along: unit length, flat to the floor. */
    private static final ScenePos RIGHT = new ScenePos(0.866F, 0.0F, -0.5F);

    public static Scene create() {
        return SceneBuilder.scene(ID)
                .icon("minecraft:crafting_table")
                .anyPart()
                .items(SceneKit.WORKBENCH, SceneKit.CHARGER, SceneKit.REMOTE,
                        SceneKit.GOGGLES_ANALOG, SceneKit.GOGGLES_DIGITAL,
                        SceneKit.GATE_SMALL, SceneKit.GATE_MEDIUM, SceneKit.GATE_LARGE,
                        SceneKit.COURSE_TOOL)
                .view(2.2F)
                .camera(OVERVIEW, 30.0F, 24.0F, 1.0F)
                .step("craft", 140.0F, s -> {
                    // A grass lot with a crafting table on it.
                    SceneKit.ground(s.at(0.0F), -2, -2, 2, 2, SceneKit.GRASS, SceneKit.GRASS, 1.5F, 10.0F);
                    // The table is block (-1, 1, 0). TABLE_TOP is the centre of its top face, and
                    // the book and workshop steps highlight and remove this same block.
                    s.at(16.0F).drop(-1, 1, 0, SceneKit.CRAFTING_TABLE, 10.0F);

                    s.at(20.0F)
                            .camera(TABLE_TOP.add(0.3F, 0.35F, 0.0F), 30.0F, 22.0F, 1.6F, 24.0F);

                    // Each ingredient pops up above the table, then they all sink into it.
                    for (int i = 0; i < INGREDIENTS.length; i++) {
                        String id = "ingredient" + i;
                        // The offsets are centred for exactly three ingredients: -0.55, 0, and
                        // +0.55 along RIGHT. The middle one sits 0.18 higher.
                        ScenePos rest = TABLE_TOP
                                .add(RIGHT.scale((i - 1) * 0.55F))
                                .add(0.0F, 0.7F + (i == 1 ? 0.18F : 0.0F), 0.0F);
                        // They pop at 28, 34 and 40, start sinking at 60, 63 and 66, and start
                        // fading at 74, 77 and 80.
                        s.at(28.0F + i * 6.0F).spawn(id,
                                new ActorSpec.Item(INGREDIENTS[i], 1.2F, true),
                                rest, 0.0F, Cue.Appear.POP, 8.0F);
                        s.at(60.0F + i * 3.0F).move(id, 16.0F, Ease.IN,
                                TABLE_TOP.add(0.0F, 0.1F, 0.0F));
                        s.at(74.0F + i * 3.0F).despawn(id, 4.0F);
                    }
                    // This anchors just above the third ingredient's resting spot (0.85 against
                    // its 0.7).
                    s.at(34.0F).callout("ingredients",
                            Anchor.at(TABLE_TOP.add(RIGHT.scale(0.55F)).add(0.0F, 0.85F, 0.0F)),
                            Cue.Side.RIGHT, 30.0F);

                    // The crafted frame appears over the table.
                    s.at(84.0F).spawn(RESULT,
                            new ActorSpec.Item(SceneKit.part(FrameType.FREESTYLE_5), 1.5F, true),
                            TABLE_TOP.add(0.0F, 0.6F, 0.0F), 0.0F, Cue.Appear.POP, 10.0F);
                    s.at(90.0F).callout("craft",
                            Anchor.on(RESULT, 0.0F, 0.3F, 0.0F), Cue.Side.RIGHT, 0.0F);
                })
                .step("book", 130.0F, s -> {
                    s.at(0.0F).despawn(RESULT, 8.0F);

                    s.at(0.0F).camera(TABLE_TOP.add(0.0F, 0.45F, 0.0F), 30.0F, 16.0F, 1.1F, 20.0F);
                    s.at(0.0F).highlightBlock(-1, 1, 0, 40.0F);

                    for (int i = 0; i < CATALOG.length; i++) {
                        s.at(8.0F + i * 5.0F).spawn("catalog" + i,
                                new ActorSpec.Item(CATALOG[i], CATALOG_SCALE, i != CREATIVE_GOGGLES),
                                catalogPos(i), 0.0F, Cue.Appear.POP, 8.0F);
                        s.at(116.0F).despawn("catalog" + i, 10.0F);
                    }

                    s.at(12.0F).keys("book", 0.0f, KeyToken.use());

                    // The anchor names the entry at index 2 by its spawned id, so renaming the
                    // spawn ids breaks it.
                    s.at(16.0F).callout("book", Anchor.on("catalog2", 0.0F, 0.35F, 0.0F), Cue.Side.ABOVE, 38.0F);

                    // A barrier over the creative goggles: no recipe for them.
                    ScenePos noCreative = catalogPos(CREATIVE_GOGGLES);
                    // All six entries have popped by tick 33 (8 + 5 * 5), so the barrier lands on
                    // a complete row.
                    s.at(54.0F).spawn("no_recipe",
                            new ActorSpec.Item(SceneKit.BARRIER, 0.7F, false),
                            noCreative.add(0.0F, 0.02F, 0.0F), 0.0F, Cue.Appear.POP, 8.0F);
                    s.at(56.0F).callout("no_creative", Anchor.on(CREATIVE_GOGGLES_ACTOR, 0.0F, 0.2F, 0.0F),
                            Cue.Side.RIGHT, 0.0F);
                    s.at(116.0F).despawn("no_recipe", 10.0F);
                })
                .step("chests", 130.0F, s -> {
                    s.at(0.0F).camera(CHEST_POS.add(-0.2F, 0.3F, 0.2F),
                            30.0F, 22.0F, 1.5F, 20.0F);
                    s.at(6.0f).spawn(CHEST,
                            new ActorSpec.Item("minecraft:chest", 3.0F, false),
                            CHEST_POS, 200.0f, Cue.Appear.POP, 10.0F);

                    // The loot rises out of the chest and fans out in a row above it.
                    for (int i = 0; i < LOOT.length; i++) {
                        String id = "loot" + i;
                        // Alternate items sit 0.2 higher, so neighbours stagger.
                        float lift = i % 2 * 0.2F;
                        // With four items this gives -1.5, -0.5, 0.5 and 1.5 times 0.45: a row
                        // centred over the chest.
                        float arm = (i - (LOOT.length - 1) / 2.0F) * 0.45F;
                        ScenePos train = CHEST_POS.add(0.0F, 0.2F, 0.0F);
                        ScenePos rest = CHEST_POS.add(RIGHT.scale(arm)).add(0.0F, 0.85F + lift, 0.0F);
                        // Halfway out and above the row, so the path arcs up before settling at
                        // rest.
                        ScenePos rise = CHEST_POS.add(RIGHT.scale(arm * 0.5F)).add(0.0F, 1.2F, 0.0F);
                        s.at(28.0F + i * 5.0F).spawn(id,
                                new ActorSpec.Item(LOOT[i], 1.1F, true),
                                train, 0.0F, Cue.Appear.POP, 6.0F);
                        s.at(28.0F + i * 5.0F)
                                .move(id, 14.0F, Ease.OUT, rise, rest);
                        s.at(116.0F).despawn(id, 10.0F);
                    }

                    s.at(52.0F).callout("chests",
                            Anchor.on(CHEST, 0.0F, 0.1F, 0.0F), Cue.Side.BELOW, 0.0F);
                    s.at(116.0F).despawn(CHEST, 10.0F);
                })
                .step("workshop", 150.0F, s -> {
                    // The crafting table makes way for the workbench and the charger.
                    s.at(0.0F).camera(OVERVIEW.add(0.2F, 0.0F, 0.2F), 30.0F, 24.0F, 1.1F, 20.0F);
                    s.at(0.0F).remove(-1, 1, 0, 8.0F);

                    s.at(8.0F).drop(0, 1, 1, SceneKit.WORKBENCH_BLOCK, 10.0F);
                    // "idle" is neither "charging" nor "done", so the first bay shows empty.
                    s.at(14.0F).drop(1, 1, -1, SceneKit.charger("south", "idle"), 10.0F);

                    s.at(20.0F).callout("workshop",
                            Anchor.at(new ScenePos(0.5F, 2.0F, 1.5F)), Cue.Side.RIGHT, 40.0F);

                    // The finished drone appears on the workbench.
                    s.at(56.0F).camera(new ScenePos(0.6F, 2.2F, 1.3F), 30.0F, 22.0F, 2.0F, 24.0F);
                    // This is the top centre of the workbench block (0, 1, 1), the same point the
                    // workshop callout uses.
                    ScenePos deck = new ScenePos(0.5F, 2.0F, 1.5F);
                    s.at(62.0F).spawn(DRONE, new ActorSpec.Drone(BUILD, true),
                            deck, 30.0F, Cue.Appear.POP, 10.0F);
                    s.at(66.0F).callout("whoop",
                            Anchor.on(DRONE, 0.0F, 0.12F, 0.0F), Cue.Side.RIGHT, 0.0F);

                    // It arms and lifts off.
                    s.at(90.0F).arm(DRONE, true);
                    s.at(90.0F).throttle(DRONE, 0.6F, 10.0F);
                    s.at(96.0F).move(DRONE, 40.0F, Ease.IN_OUT,
                            new ScenePos(0.6F, 2.5F, 1.4F), new ScenePos(0.4F, 2.7F, 1.1F));
                })
                .build();
    }

    /**
     * Where catalog entry {@code i} sits: in a row centred above the table.
     */
    public static ScenePos catalogPos(int i) {
        // With six entries, fan is 5, so offsets run from -2.5 to 2.5 times 0.78 (±1.95 blocks).
        // The row is centred on the table only because RIGHT is unit length.
        float fan = CATALOG.length - 1;
        float arm = (i - fan / 2.0F) * CATALOG_SPACING;
        return TABLE_TOP.add(RIGHT.scale(arm)).add(0.0F, CATALOG_HEIGHT, 0.0F);
    }

    /** Actor id of the barrier shown over the creative goggles. */
    private static final String BARRIER = "no_recipe";

}
