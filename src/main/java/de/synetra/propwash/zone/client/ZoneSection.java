package de.synetra.propwash.zone.client;

import de.synetra.propwash.ui.client.search.SearchTags;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.zone.Zone;
import de.synetra.propwash.zone.ZoneText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The zone listing: the compact list of every authored zone (colour dot,
 * kind, name and a one-line fact summary) plus the authoring entry points,
 * which only exist while zones are editable.
 *
 * <p>Rebuilt whenever the synced store version or editability changes.
 */
public final class ZoneSection {
	/** Lang key prefix of this section. */
	public static final String KEY = "propwash.zone.section.";
	/** Vertical space of one zone row. */
	public static final int ENTRY = 26;
	/** Height of the New button; the edit buttons are slightly lower. */
	public static final int FIELD = 14;
	/** Width of the per-zone edit buttons. */
	public static final int BUTTON_WIDTH = 74;
	/** Hover tooltips wrap here. */
	public static final int TOOLTIP_WIDTH = 240;

	/** One layout entry. {@code edit} is null when the zones are not editable. */
	public record Entry(Zone zone, int y, @Nullable FlatButton edit) {}

	/**
	 * Refilled by every build. extract reads rows from it.
	 */
	private final List<Entry> entries = new ArrayList<>();
	private int builtVersion = -1;
	private boolean builtEditable;
	private int introY;
	private int introHeight;
	/** Top of the empty hint, -1 while the registry has entries. */
	private int emptyY = -1;
	private @Nullable FlatButton newButton;

	/** The section heading (translated). */
	public static Component title() {
		return Component.translatable(KEY + "title");
	}

	public List<Entry> entries() {
		// A copy, so callers cannot change the layout.
		return List.copyOf(entries);
	}

	public @Nullable FlatButton newButton() {
		return newButton;
	}

	/** The heading width left of the New button, or the full width when there is none. */
	public int headingWidth(int width) {
		// Leaves a 6 px gap before the New button.
		return newButton == null ? width : width - newButton.getWidth() - 6;
	}

	/**
	 * True when the state the visible widgets were built from is no longer
	 * the live one \u2014 a sync landed (new version) or editability changed.
	 */
	public boolean stale() {
		var synced = ClientZones.INSTANCE;
		// Either change means the widgets no longer match, so the owner should rebuild.
		return synced.version() != builtVersion || synced.editable() != builtEditable;
	}

	/**
	 * Lays out the zone listing and registers its widgets; returns the y
	 * below the section.
	 */
	public int build(int cy, int x, int top, int width, boolean tabEditable, Font font, Consumer<AbstractWidget> add, IntConsumer stop) {
		// Snapshot the state the widgets are built from: [stale]
		// compares against this.
		var synced = ClientZones.INSTANCE;
		// Recorded before any layout, so a stale() check made during this build compares against
		// the state being built.
		builtVersion = synced.version();
		builtEditable = synced.editable();
		// Creating and editing need editability; the listing itself is always shown.
		boolean editable = builtEditable && tabEditable;
		// Cleared so that without editability no old New button stays and headingWidth falls back
		// to the full width.
		entries.clear();
		newButton = null;
		if (editable) {
			var label = Component.translatable(KEY + "new");
			// Label width plus 12 px padding, capped at half the section width.
			int buttonWidth = Math.min(width / 2, font.width(label) + 12);
			// Right-aligned in the section heading.
			newButton = SearchTags.label(new FlatButton(x + width - buttonWidth, top + cy - FIELD, buttonWidth, FIELD, label, FlatButton.Style.PRIMARY, ZoneSection::createHere), label, title());
			add.accept(newButton);
		}
		// A y is reported after the heading, before each row and after the list.
		stop.accept(cy);
		var all = synced.zones();
		// -1 while there are zones, so extract draws the hint only for an empty list.
		emptyY = all.isEmpty() ? cy : -1;
		if (all.isEmpty()) {
			// Height from the same wrapped layout extract draws with, so
			// the intro below lands exactly where the text ends.
			cy += ThemeText.wrappedHeight(font, Component.translatable(KEY + "empty"), width - 4);
			stop.accept(cy);
			cy += 6;
		}
		for (var zone : all) {
			stop.accept(cy);
			FlatButton edit = null;
			if (editable) {
				// Rows are 26 high and this button is 12 high, 1 px below the row top. Its search
				// label carries the zone's name.
				edit = SearchTags.label(new FlatButton(x + width - BUTTON_WIDTH, top + cy + 1, BUTTON_WIDTH, FIELD - 2, Component.translatable(KEY + "edit"), FlatButton.Style.NORMAL, () -> edit(zone)), Component.translatable(KEY + "edit_search", zone.name()), title());
				add.accept(edit);
			}
			// y is relative to top, so only top changes when the section scrolls.
			entries.add(new Entry(zone, cy, edit));
			cy += ENTRY;
		}
		if (!all.isEmpty()) {
			stop.accept(cy);
			cy += 3;
		}
		introY = cy;
		var intro = Component.translatable(KEY + "intro");
		// The intro wraps at the full width. The empty hint used width − 4 because it is indented
		// 4 px.
		introHeight = ThemeText.wrappedHeight(font, intro, width);
		cy += introHeight;
		return cy + 6;
	}

	static void createHere() {
		// The screen opens only when the editor accepts the start.
		if (ZoneEditor.startNew()) {
			ZoneEditScreen.openSticky();
		}
	}

	static void edit(Zone zone) {
		if (ZoneEditor.start(zone)) {
			ZoneEditScreen.openSticky();
		}
	}

	/** Draws names, kind labels, fact lines, dot markers and the row tints; returns a tooltip (summary + transition) for a hovered row whose edit button is not itself under the cursor. */
	public @Nullable Component extract(GuiGraphicsExtractor g, Font font, int x, int top, int width, int mouseX, int mouseY, int clipTop, int clipBottom) {
		ThemeText.wrapped(g, font, Component.translatable(KEY + "intro"), x, top + introY, width, 0xFF969696);
		if (emptyY >= 0) {
			ThemeText.wrapped(g, font, Component.translatable(KEY + "empty"), x + 4, top + emptyY + 1, width - 4, 0xFFB0B0B0);
		}
		Component hover = null;
		for (int i = 0; i < entries.size(); i++) {
			var entry = entries.get(i);
			var zone = entry.zone;
			int y = top + entry.y;
			// Zebra banding: alternate rows get the faintest plate so the
			// rows don't read as one merged paragraph.
			if (i % 2 == 1) {
				// Band from y − 1 to y + 24 at alpha 0x0D.
				g.fill(x, y - 1, x + width, y + ENTRY - 2, 0x0DFFFFFF);
			}
			// Opaque version of the zone's renderer colour, so the dot matches the wires.
			int color = 0xFF000000 | ZoneRenderer.color(zone);
			ThemeDraw.dot(g, x + 5, y + 5, color);
			// The kind label right-aligns; the name fills up to whatever the
			// label leaves free \u2014 never past the edit button when one exists.
			int rightEdge = entry.edit != null ? x + width - BUTTON_WIDTH - 6 : x + width;
			var kind = ZoneText.kind(zone);
			int kindWidth = font.width(kind);
			// Example: width 300 with an edit button gives rightEdge = 220. A 40 px kind label
			// then leaves 220 − 12 − 40 − 6 = 162 px for the name.
			ThemeText.fitted(g, font, Component.literal(zone.name()), x + 12, y + 2, rightEdge - x - 12 - kindWidth - 6, 0xFFE8E8E8);
			ThemeText.textRight(g, font, kind, rightEdge, y + 2, color);
			// Shape, size, position, priority and overrides on one quiet line.
			var detail = Component.translatable(KEY + "detail", ZoneText.shape(zone), ZoneText.size(zone), ZoneText.position(zone), zone.priority(), ZoneText.overrides(zone));
			ThemeText.fitted(g, font, detail, x + 12, y + 2 + 10 + 1, width - 12, 0xFF969696);
			// Hover tooltip: summary + transition, only while the row is
			// hovered inside the clip and not over the edit button.
			boolean overButton = entry.edit != null && entry.edit.isHovered();
			// The clip test keeps rows scrolled out of view from raising a tooltip. Rows do not
			// overlap, so at most one row matches.
			if (!overButton && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + ENTRY - 2 && mouseY >= clipTop && mouseY < clipBottom) {
				hover = ZoneText.summary(zone)
					.append("\n")
					.append(Component.translatable("propwash.zone.transition.label", ZoneText.transition(zone.transitionTenths())));
			}
		}
		return hover;
	}

	/** Wrap width for hover tooltips. */
	public static int tooltipWidth() {
		return TOOLTIP_WIDTH;
	}
}
