/*
 * Server side of workbench painting and its dye cost. init loads the component registrations and
 * registers the PaintC2S handler; onPaint hands a payload to the player's open workbench menu only
 * when the container id matches and the menu is still valid. Cost checks count the dye items in
 * the inventory per color name and ask PaintCost for a plan against those counts; pay then removes
 * the planned amounts stack by stack. check runs the same test without changing anything and
 * reports the outcome as a Result.
 */
package de.synetra.propwash.content.paint;

import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintCost;
import de.synetra.propwash.build.PaintSwatch;
import de.synetra.propwash.content.DroneWorkbenchMenu;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

/** Server-Logik für DRONE_PAINT: Paket-Registrierung, Behandlung des Paint-Pakets sowie
 *  Prüfung und Abzug der Farbstoff-Kosten (Creative zahlt nichts).
 */
public final class PaintService {

    /** Ergebnis einer Paint-Prüfung. */
    public enum Result {
        APPLIED,
        UNCHANGED,
        NO_FRAME,
        /**
         * Returned when the cost is not free, the player is not exempt, and PaintCost finds no
         * plan for the counted dyes.
         */
        MISSING_DYES
    }

    private PaintService() {}

    /** Registriert die Komponenten und das Paint-Paket. */
    public static void init() {
        // Referencing the class loads it, which runs its static component and serializer
        // registrations.
        PaintComponents.bootstrap();
        PropwashNet.registerC2S(PaintC2S.TYPE, PaintC2S.CODEC, PaintService::onPaint);
    }

    static void onPaint(PaintC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        // The container id check makes a payload that was sent for an earlier menu do nothing once
        // another menu is open.
        if (player.containerMenu instanceof DroneWorkbenchMenu menu
                && menu.containerId == payload.containerId()
                && menu.stillValid(player)) {
            menu.applyPaint(player, payload.paint());
        }
    }

    // ========================================================================
    // Kosten
    // ========================================================================

    /** Spieler mit unbegrenzten Materialien zahlen nichts. */
    public static boolean free(Player player) {
        return player.hasInfiniteMaterials();
    }

    /** Anzahl der Farbstoffe im Inventar je Farbname; jeder bekannte Farbstoff ist enthalten. */
    public static Map<String, Integer> availableDyes(Player player) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (PaintSwatch swatch : PaintSwatch.dyes()) {
            // Pre-filling means every known dye color reaches the plan with a count, even when the
            // player holds none of it.
            out.put(swatch.dye(), 0); // mit 0 vorbelegen
        }
        for (ItemStack stack : dyeStacks(player)) {
            DyeColor color = stack.get(DataComponents.DYE);
            if (color != null) {
                // Counts add up across stacks, so red stacks of 16 and 5 give "red" → 21; a dye
                // color missing from the pre-filled names is appended by merge.
                out.merge(color.getSerializedName(), stack.getCount(), Integer::sum);
            }
        }
        return out;
    }

    /** Bezahlbar, wenn kostenlos, der Spieler nichts zahlt oder ein Plan aus dem Inventar existiert. */
    public static boolean affordable(Player player, PaintCost cost) {
        // The inventory is only counted when neither the cost nor the player is free.
        return cost.free() || free(player) || cost.plan(availableDyes(player)).isPresent();
    }

    /** Zieht die Farbstoffe laut Plan aus dem Inventar ab.
     *  Gibt false zurück, wenn die Farbstoffe nicht reichen. */
    public static boolean pay(Player player, PaintCost cost) {
        if (cost.free() || free(player)) {
            return true;
        }
        // The plan maps dye names to the number of items to remove.
        Optional<Map<String, Integer>> plan = cost.plan(availableDyes(player));
        if (plan.isEmpty()) {
            return false;
        }
        for (var entry : plan.get().entrySet()) {
            int left = entry.getValue();
            for (ItemStack stack : dyeStacks(player)) {
                if (left <= 0) {
                    break;
                }
                DyeColor color = stack.get(DataComponents.DYE);
                if (color != null && color.getSerializedName().equals(entry.getKey())) {
                    // Takes from each matching stack in inventory order until the planned amount
                    // is met: with 5 needed and stacks of 3 and 4, it takes 3, then 2, leaving 2.
                    int take = Math.min(left, stack.getCount());
                    stack.shrink(take);
                    left -= take;
                }
            }
        }
        // Called once, after all planned dyes have been removed.
        player.getInventory().setChanged();
        return true;
    }

    // ========================================================================
    // Prüfung
    // ========================================================================

    /** Prüft ohne Änderung, ob die Lackierung auf den Rahmen angewendet werden kann. */
    public static Result check(Player player, ItemStack frame, DronePaint paint) {
        if (frame.isEmpty()) {
            return Result.NO_FRAME;
        }
        // An unpainted frame reads as DronePaint.DEFAULT, so requesting the default on it yields
        // UNCHANGED.
        DronePaint current = PaintItems.paint(frame);
        if (current.equals(paint)) {
            return Result.UNCHANGED;
        }
        // The cost depends on both the current and the requested paint.
        return affordable(player, PaintCost.of(current, paint))
                ? Result.APPLIED : Result.MISSING_DYES;
    }

    // ========================================================================
    // Inventar
    // ========================================================================

    private static List<ItemStack> dyeStacks(Player player) {
        // Keeps only non-empty stacks that are tagged as dyes and carry a DYE component, so the
        // counting and paying loops can read that component.
        return player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> !stack.isEmpty() && stack.is(ItemTags.DYES) && stack.get(DataComponents.DYE) != null)
                .toList();
    }
}
