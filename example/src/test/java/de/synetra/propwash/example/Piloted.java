package de.synetra.propwash.example;

import com.mojang.blaze3d.platform.Window;

import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.function.Predicate;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** For the client tests: key presses on the client's window and a drone the player flies. */
public final class Piloted {
    private Piloted() {
    }

    /** Presses and releases the key with SDL scancode {@code key}, then runs one tick. */
    public static void press(ExampleHost host, int key) {
        long window = host.client.getWindow().handle();
        host.client.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, new KeyEvent(key, key, 0));
        host.client.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, new KeyEvent(key, key, 0));
        host.tick();
    }

    /** Clicks with the left button on the last drawn text {@code text}, then runs one tick. */
    public static void click(ExampleHost host, String text) {
        click(host, e -> text.equals(e.text()));
    }

    /** Clicks with the left button on the last drawn entry {@code shown} matches, then runs one tick. */
    public static void click(ExampleHost host, Predicate<GuiRenderState.Entry> shown) {
        point(host, shown);
        long window = host.client.getWindow().handle();
        host.client.mouseHandler.onButton(window, new MouseButtonInfo(1, 0), 1);
        host.client.mouseHandler.onButton(window, new MouseButtonInfo(1, 0), 0);
        host.tick();
    }

    /** Moves the mouse onto the last drawn entry {@code shown} matches. */
    public static void point(ExampleHost host, Predicate<GuiRenderState.Entry> shown) {
        var drawn = host.client.extractGui().entries().stream().filter(shown).toList().getLast();
        Window window = host.client.getWindow();
        double scale = (double) window.getScreenWidth() / window.getGuiScaledWidth();
        host.client.mouseHandler.onMove(window.handle(), (drawn.x0() + 2) * scale, (drawn.y0() + 4) * scale);
    }

    /**
     * Turns the player to look at {@code target} (a tick, in which the client reports its facing),
     * clicks with the right button, then runs two ticks: the server acts on the click, the client
     * gets its answer.
     */
    public static void use(ExampleHost host, Vec3 target) {
        turn(host, target);
        mouse(host, 3);
    }

    /** As {@link #use}, looking straight up into the air. */
    public static void useInAir(ExampleHost host) {
        host.client.player.setXRot(-90);
        mouse(host, 3);
    }

    /** As {@link #use}, with the left button: the player hits what it looks at. */
    public static void attack(ExampleHost host, Vec3 target) {
        turn(host, target);
        mouse(host, 1);
    }

    /** As {@link #use}, with the middle button: the player picks what it looks at. */
    public static void pick(ExampleHost host, Vec3 target) {
        turn(host, target);
        mouse(host, 2);
    }

    private static void turn(ExampleHost host, Vec3 target) {
        Vec3 to = target.subtract(host.client.player.getEyePosition());
        host.client.player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        host.client.player.setXRot((float) Math.toDegrees(-Math.atan2(to.y, to.horizontalDistance())));
    }

    private static void mouse(ExampleHost host, int button) {
        host.tick();
        host.client.mouseHandler.onButton(host.client.getWindow().handle(), new MouseButtonInfo(button, 0), 1);
        host.client.mouseHandler.onButton(host.client.getWindow().handle(), new MouseButtonInfo(button, 0), 0);
        host.tick();
        host.tick();
    }

    /**
     * Puts {@code stack} into hotbar slot {@code slot} of the server's inventory, as a chest or
     * /give would (a tick, in which the inventory sync brings it to the client), then selects that
     * slot with its number key (a tick).
     */
    public static void hold(ExampleHost host, int slot, ItemStack stack) {
        host.player.getInventory().setItem(slot, stack);
        host.tick();
        press(host, host.client.options.keyHotbarSlots[slot].getDefaultKey().getValue());
    }

    /** Holds or lets go of the sneak key, then runs one tick, in which the client reports it. */
    public static void sneak(ExampleHost host, boolean down) {
        int key = host.client.options.keyShift.getDefaultKey().getValue();
        host.client.keyboardHandler.keyPress(host.client.getWindow().handle(),
                down ? KeyboardHandler.PRESS : KeyboardHandler.RELEASE, new KeyEvent(key, key, 0));
        host.tick();
    }

    /** As {@link #fly(ExampleHost, double, ItemStack, Identifier)}: a plain drone through digital goggles (its video system). */
    public static QuadcopterEntity fly(ExampleHost host, double y) {
        return fly(host, y, new ItemStack(BuiltInRegistries.ITEM.getValue(ContentIds.DRONE)), ContentIds.GOGGLES_DIGITAL);
    }

    /**
     * The goggles {@code goggles} put on by a right-click in the air; a drone placed from
     * {@code item} on a stone block, its feet at height {@code y}, and bound to a remote, both by
     * right-clicks of the player stepping up north of the block (so it faces south); the block then
     * taken away so it hangs in the air, the player back where it stood, flown with the remote (it
     * stays in the main hand, as the server wants it), used in the air. The client's copy of it
     * that the game made, whose pilot session has then started.
     */
    public static QuadcopterEntity fly(ExampleHost host, double y, ItemStack item, Identifier goggles) {
        hold(host, 0, new ItemStack(BuiltInRegistries.ITEM.getValue(goggles)));
        useInAir(host);
        BlockPos floor = BlockPos.containing(0, y - 1, 0);
        host.level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Vec3 stood = host.client.player.position();
        host.client.player.setPos(0.5, floor.getY(), -1.5);
        hold(host, 0, item);
        use(host, new Vec3(0.5, floor.getY() + 1, 0.5));
        QuadcopterEntity drone = (QuadcopterEntity) host.client.level.getEntity(host.level.getEntities(DroneModule.DRONE.get(), e -> true).getLast().getId());
        hold(host, 1, new ItemStack(BuiltInRegistries.ITEM.getValue(ContentIds.REMOTE)));
        use(host, drone.getBoundingBox().getCenter());
        host.level.removeBlock(floor, false);
        host.client.player.setPos(stood);
        useInAir(host);
        return drone;
    }

    /**
     * One tick and one frame start (which the mod's GameRenderer mixin fires; the mixins are not
     * applied in this class loader, so the input poll its SDLEventHandler mixin runs is left out).
     */
    public static void frame(ExampleHost host) {
        host.tick();
        ClientBus.FRAME_START.fire(l -> l.onFrame(host.client, host.client.getDeltaTracker()));
    }
}
