package de.synetra.propwash.race;

import de.synetra.propwash.content.ItemHelp;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The course tool.
 * <ul>
 *   <li><b>click a gate</b> → adds it to the chosen course (slalom poles take their side from the previous
 *       pole), creating a course first when none is chosen and the gate can start one;</li>
 *   <li><b>right-click</b> → shows the chosen (or nearest) course on the action bar and sends its
 *       leaderboard;</li>
 *   <li><b>shift+right-click</b> → clears the chosen course.</li>
 * </ul>
 * The chosen course is stored in the {@link RaceModule#COURSE} data component on the stack. {@code 0} means
 * "none selected"; a selected course is shown with a foil glint.
 */
public class CourseToolItem extends Item {

	public CourseToolItem(Properties properties) {
		super(properties);
	}

	/** The course ID stored on the stack, or {@code 0} when none is selected. Never negative. */
	public static int courseOf(ItemStack stack) {
		Integer id = stack.get(RaceModule.COURSE.get());
		// A stored negative ID reads as 0, so it behaves as "none selected" everywhere, including
		// the glint and the tooltip.
		return id == null ? 0 : Math.max(0, id);
	}

	/** True when the stack is a course tool. */
	public static boolean isCourseTool(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem() instanceof CourseToolItem;
	}

	/** Right-click: show the chosen course and open its leaderboard. Shift+right-click: clear the chosen
	 *  course. */
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (player instanceof ServerPlayer serverPlayer) {
			CourseRegistry registry = CourseRegistry.get();
			if (registry != null) {
				if (player.isSecondaryUseActive()) {
					// Clear: drop the stamp so the holder is course 0 again.
					boolean hadCourse = courseOf(stack) != 0;
					stack.remove(RaceModule.COURSE.get());
					serverPlayer.sendOverlayMessage(
							Component.translatable("propwash.race.tool.cleared").withStyle(ChatFormatting.GREEN));
					if (hadCourse) {
						level.playSound(null, player.getX(), player.getY(), player.getZ(),
								SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 0.7f);
					}
				} else {
					// Info: action-bar the chosen course and open its leaderboard. Falls back to the nearest
					// course when none is selected.
					int id = courseOf(stack);
					// ID 0 is never looked up. When the selected ID no longer resolves, the
					// nearest course within 256 blocks is used instead, just as when nothing is
					// selected.
					CourseRegistry.Course course = id == 0 ? null : registry.course(id);
					if (course == null) {
						course = registry.nearestCourse(serverPlayer, 256.0);
					}
					if (course == null) {
						serverPlayer.sendOverlayMessage(Component.translatable("propwash.race.tool.no_course"));
					} else {
						serverPlayer.sendOverlayMessage(Component.translatable("propwash.race.tool.info",
								CourseRegistry.label(course), course.gates.size(),
								CourseRegistry.lapsLabel(course.laps), CourseRegistry.ownerName(course)));
						RaceServer.sendLeaderboard(serverPlayer, course.id, true);
					}
				}
			}
		}
		// Returned whatever the outcome, and also on the client and when no registry exists.
		return InteractionResult.SUCCESS;
	}

	/** Denial message for a course the holder may not edit. */
	private static void denied(ServerPlayer player, CourseRegistry.Course course) {
		player.sendOverlayMessage(Component.translatable("propwash.race.tool.not_owner",
				course.id, CourseRegistry.ownerName(course)).withStyle(ChatFormatting.RED));
	}

	private static boolean previousIsPole(CourseRegistry.Course course) {
		// An empty course has no previous gate, so the first pole keeps its own side.
		return !course.gates.isEmpty()
				&& course.gates.getLast().kind() == CourseElement.POLE;
	}

	/** Slalom side for a pole appended after the course's last gate; unchanged when that gate is no pole. */
	static int slalomSide(CourseRegistry.Course course, int own) {
		if (!previousIsPole(course)) {
			return own;
		}
		return CourseElement.slalomSide(course.gates.getLast().variant(), own);
	}

	/** Glint while a course is selected. */
	@Override
	public boolean isFoil(ItemStack stack) {
		return courseOf(stack) != 0;
	}

	/** Status line with the selected course, followed by the usage lines. */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> lines, TooltipFlag flag) {
		int id = courseOf(stack);
		Component status = id == 0
				? Component.translatable("propwash.race.tool.tooltip.none").withStyle(ChatFormatting.GRAY)
				: Component.translatable("propwash.race.tool.tooltip.course", id).withStyle(ChatFormatting.AQUA);
		ItemHelp.builder("course_tool")
				.status(status)
				.clearUse()
				.useLine(ItemHelp.line("propwash.race.tool.tooltip.click"))
				.useLine(ItemHelp.line("propwash.race.tool.tooltip.air"))
				.useLine(ItemHelp.line("propwash.race.tool.tooltip.sneak_gate",
						Component.keybind("key.propwash.gate_edit_cursor")))
				.useLine(ItemHelp.line("propwash.race.tool.tooltip.rotate",
						Component.keybind("key.propwash.gate_rotate")))
				.useLine(ItemHelp.line("propwash.race.tool.tooltip.sneak_air"))
				.useLine(ItemHelp.line("propwash.race.tool.tooltip.sneak_air_2"))
				.useLine(ItemHelp.line("propwash.help.course_tool.use.4"))
				.appendTo(lines);
	}

	/**
	 * Adds the gate to the stack's course. When no course is selected (or it lives in another dimension),
	 * a start-capable gate begins a new course that the stack then selects.
	 */
	public static void useOnGate(ItemStack stack, ServerPlayer player, GateEntity gate) {
		CourseRegistry registry = CourseRegistry.get();
		if (registry == null) return;

		if (!gate.kind().courseable()) {
			player.sendOverlayMessage(Component.translatable("propwash.race.pole.not_in_course")
					.withStyle(ChatFormatting.YELLOW));
			return;
		}

		// The course the gate currently belongs to must be editable by the player as well.
		int poleCourseId = registry.courseOf(gate.getUUID());
		CourseRegistry.Course poleCourse = registry.course(poleCourseId);
		if (poleCourse != null && !CourseRegistry.canEdit(player, poleCourse)) {
			denied(player, poleCourse);
			return;
		}

		String dim = CourseRegistry.dimensionOf(gate.level());
		int cid = courseOf(stack);
		CourseRegistry.Course course = (cid == 0) ? null : registry.course(cid);
		// A course in another dimension counts as no selection. The stack is then re-stamped with
		// the new course, which drops the old selection.
		if (course != null && !course.dimension.equals(dim)) {
			course = null; // the holder's course lives in another dimension — this gate starts a new one here
		}
		if (course != null && !CourseRegistry.canEdit(player, course)) {
			denied(player, course);
			return;
		}

		// Already in that course.
		if (course != null && poleCourseId == course.id) {
			player.sendOverlayMessage(Component.translatable("propwash.race.tool.already",
					gate.gateIndex() + 1, course.id));
			return;
		}

		// A course without gates must begin with a start-capable gate.
		if (!gate.kind().startable() && (course == null || course.gates.isEmpty())) {
			player.sendOverlayMessage(Component.translatable("propwash.race.tool.start_gate",
					GateMounting.elementName(gate.kind())).withStyle(ChatFormatting.RED));
			return;
		}

		// No course selected: create one and select it on the stack.
		if (course == null) {
			cid = registry.createCourse(dim, player);
			course = registry.course(cid);
			// A created ID that does not resolve is reported as the course cap shown in the
			// message, 512.
			if (course == null) {
				player.sendOverlayMessage(Component.translatable("propwash.race.tool.too_many",
						512)
						.withStyle(ChatFormatting.RED));
				return;
			}
			stack.set(RaceModule.COURSE.get(), cid);
			player.sendSystemMessage(Component.translatable("propwash.race.tool.new_course", cid,
					CourseRegistry.lapsLabel(course.laps))
					.withStyle(ChatFormatting.GREEN));
		}

		// A pole takes its slalom side from the previous pole.
		boolean newSlalom = false;
		// Once the course holds 256 gates, the one count the full message reports, the pole's side
		// is no longer adjusted.
		if (gate.kind() == CourseElement.POLE && course.gates.size() < 256) {
			int side = slalomSide(course, gate.variant());
			// Still counts as slalom when the pole follows another pole and its side already
			// matches.
			newSlalom = side != gate.variant() || previousIsPole(course);
			if (side != gate.variant()) gate.setVariant(side);
		}

		int index = registry.appendGate(cid, gate);
		if (index < 0) {
			player.sendOverlayMessage(Component.translatable("propwash.race.tool.full", 256)
					.withStyle(ChatFormatting.RED));
			return;
		}
		// Claim the target course and the course the gate came from.
		registry.claim(course, player);
		if (poleCourse != null) {
			registry.claim(poleCourse, player);
		}
		if (gate.element()) {
			String key = newSlalom ? "propwash.race.tool.assigned_slalom" : "propwash.race.tool.assigned_element";
			player.sendOverlayMessage(Component.translatable(key,
					GateMounting.elementName(gate.kind()),
					index + 1, cid, GateMounting.variantName(gate.geometry()))
					.withStyle(ChatFormatting.GREEN));
		} else {
			player.sendOverlayMessage(Component.translatable("propwash.race.tool.assigned", index + 1, cid)
					.withStyle(ChatFormatting.GREEN));
		}
		// A chime whose pitch climbs with each gate index.
		float pitch = 0.6f + Math.min(1.4f, index * 0.08f);
		gate.level().playSound(null, gate.getX(), gate.getY() + 1.0, gate.getZ(),
				SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, pitch);
	}
}
