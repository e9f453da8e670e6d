package de.synetra.propwash.trick.client;

import de.synetra.propwash.trick.TrickCatalog;
import de.synetra.propwash.trick.TrickConfig;
import de.synetra.propwash.trick.TrickFamily;
import de.synetra.propwash.trick.TrickMode;
import de.synetra.propwash.trick.TrickScore;
import de.synetra.propwash.trick.TrickType;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.ScrollPanel;
import de.synetra.propwash.ui.client.widget.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The <em>Tricks</em> tab — the scoring mode switch plus the trick list.
 *
 * <p>Layout: help text, the mode cycle with its live status, search and family filters, a
 * trick table grouped by family with hover detail, and the scoring rules. Columns derive from
 * the scroll interior width via {@link #columnsFor} and tricks flow column-major, each row
 * showing the name and right-aligned points.
 */
public final class TrickConfigTab extends ConfigTab {
	public static final int ORDER = 610;

	/** Hard cap on trick-table columns. */
	public static final int MAX_COLUMNS = 3;
	/** Wrap width for the hover tooltip (description + alias). */
	public static final int TOOLTIP_WIDTH = 220;

	/** Vertical advance past a button row. */
	private static final int ROW = 16;
	/** Height of one text line / table row. */
	private static final int LINE = 10;
	/** Gap after a text block and between columns. */
	private static final int GAP = 6;

	/**
	 * Lies outside every ordinal, so selectedFamily() maps it to null (no family filter) and
	 * familyName() to the "all" label.
	 */
	private static final int ALL_FAMILIES = -1;
	/**
	 * A missing key gives "" instead of the key itself, so callers can test for an absent alias
	 * with isEmpty().
	 */
	private static final Function<String, String> TEXT = key ->
			Language.getInstance().has(key) ? Language.getInstance().getOrDefault(key) : "";

	private @Nullable TrickConfig working;
	private @Nullable CycleButton<TrickMode> modeButton;
	private @Nullable TextField searchBox;
	private @Nullable CycleButton<Integer> familyButton;

	/** The single scroll surface over the whole layout (help … rules) — see
	 * {@link de.synetra.propwash.ui.client.widget.ScrollPanel}. */
	private @Nullable ScrollPanel scroll;
	/** The scroll position, kept across rebuilds so the content doesn't jump. */
	private double scrollOffset;
	private String query = "";
	/** Selected family ordinal, or {@link #ALL_FAMILIES}. */
	private int family = ALL_FAMILIES;

	private final List<FormattedCharSequence> help = new ArrayList<>();
	private final List<FormattedCharSequence> rules = new ArrayList<>();
	private List<TrickType> visible = TrickType.REPERTOIRE;
	private List<TrickCatalog.Section> sections = List.of();

	/** Layout offsets relative to {@code top()}, computed in {@link #build()}; {@link #relayout}
	 * adds the rows-derived rules offset. {@link #statusTop} stays {@code -1} when the status
	 * fits beside the mode button. */
	private int helpTop;
	private int buttonTop;
	private int tableTop;
	private int statusTop = -1;
	private int listTop;
	private int rulesTop;
	/** Table lines in total: one header per family section plus its rows. */
	private int rows;
	private int columns = 1;
	private int columnWidth;
	/** The scroll panel's interior width the tab lays out within. */
	private int innerWidth;

	@Override public String id() {
		return "tricks";
	}

	@Override public Component title() {
		return Component.translatable("propwash.trick.tab.title");
	}

	@Override public int order() {
		return ORDER;
	}

	/** The editing config copy (lazily copied on first use). */
	public TrickConfig working() {
		// Edits go to this copy and only reach CONFIG in save(); discard() drops it, so the next
		// use copies CONFIG again.
		if (working == null) working = TrickClient.CONFIG.get().copy();
		return working;
	}

	public @Nullable CycleButton<TrickMode> modeButton() {
		return modeButton;
	}

	public int columns() {
		return columns;
	}

	public int rows() {
		return rows;
	}

	public @Nullable TextField searchBox() {
		return searchBox;
	}

	public @Nullable CycleButton<Integer> familyButton() {
		return familyButton;
	}

	public List<TrickType> visible() {
		return visible;
	}

	public List<TrickCatalog.Section> sections() {
		return sections;
	}

	/** Seed the filter text. Before the tab is built it only pre-fills the query;
	 * afterwards it goes through the search box. */
	public void search(String text) {
		if (searchBox != null) searchBox.setValue(text);
		else query = text;
		// Runs in both branches, so visible and sections follow the seeded text even before
		// build().
		relayout();
	}

	/** Seed the family filter the same way. */
	public void filterFamily(@Nullable TrickFamily value) {
		family = value == null ? ALL_FAMILIES : value.ordinal();
		if (familyButton != null) familyButton.setValue(family);
		relayout();
	}

	private @Nullable TrickFamily selectedFamily() {
		// Any value outside the ordinal range, including ALL_FAMILIES, means no family filter.
		return family >= 0 && family < TrickFamily.values().length ? TrickFamily.values()[family] : null;
	}

	private static Component familyName(int index) {
		return index >= 0 && index < TrickFamily.values().length
				? Component.translatable(TrickFamily.values()[index].translationKey())
				: Component.translatable("propwash.trick.tab.family.all");
	}

	/** The largest column count in 1..{@value #MAX_COLUMNS} every column of which is still
	 * 190 px wide. */
	public static int columnsFor(int width) {
		// Example: three columns need 3*190 + 2*6 = 582 px and two need 386 px, so a width of 500
		// gives 2. One column is the floor, even for widths under 190.
		int columns = MAX_COLUMNS;
		while (columns > 1
				&& width < columns * 190 + (columns - 1) * GAP) {
			columns--;
		}
		return columns;
	}

	@Override
	protected void build() {
		TrickConfig config = working();
		Font font = host.font();
		// One scroller over everything below the title: help … rules flow in a single stack.
		scroll = new ScrollPanel(x, y, Math.max(40, width), Math.max(20, height), scrollOffset);
		// This shadows the tab's width field. Everything below is laid out in the scroll interior,
		// which is at least 40 px.
		int width = Math.max(40, scroll.innerWidth());
		innerWidth = width;
		columns = columnsFor(width);
		columnWidth = Metrics.columnWidth(width, columns);

		help.clear();
		help.addAll(ThemeText.balanced(font,
				Component.translatable("propwash.trick.tab.help", TrickType.REPERTOIRE.size()), width));
		helpTop = 14;  // clears the section title above

		// The gap is only added when the help text has lines.
		buttonTop = helpTop + help.size() * LINE + (help.isEmpty() ? 0 : GAP);
		modeButton = CycleButton.builder(mode -> Component.translatable(mode.translationKey()), config.mode)
				.withValues(List.of(TrickMode.values()))
				.withTooltip(mode -> Tooltip.create(Component.translatable(mode.translationKey() + ".tooltip")))
				.create(x, y + buttonTop, Metrics.columnWidth(width, Metrics.columns(width)), 14,
						Component.translatable("propwash.trick.tab.mode"),
						(button, newMode) -> {
							working().mode = newMode;
							host.changed();
						});
		host.addWidget(modeButton);
		scroll.add(modeButton);

		// The status goes on its own line below the mode button on one-column panels, or
		// when the widest possible status doesn't fit beside the button.
		int statusLines = 0;
		int statusWidth = 0;
		// Measured with the widest variants, using 99999 and 99 as sample values for the live
		// score, so the status placement is fixed at build time and doesn't jump as the score
		// changes.
		List<Component> states = List.of(
				Component.translatable("propwash.trick.tab.live", 99999, 99),
				Component.translatable("propwash.trick.tab.state_off"),
				Component.translatable("propwash.trick.tab.state_idle"));
		for (Component state : states) statusWidth = Math.max(statusWidth, font.width(state));
		// -1 means the status sits beside the button; extract() and status() test for it with >=
		// 0.
		statusTop = -1;
		if (Metrics.columns(width) < 2 || statusWidth > width - modeButton.getWidth() - GAP) {
			for (Component state : states) statusLines = Math.max(statusLines, font.split(state, width).size());
			statusTop = buttonTop + ROW;
		}

		// statusLines stays 0 when the status sits beside the button, so the table then follows
		// the button row directly.
		tableTop = buttonTop + ROW + statusLines * LINE + GAP;

		// Search + family: side by side on wide panels, the family cycle stacked below the
		// search on one-column panels.
		int filterTop = tableTop + 14;
		boolean sideBySide = Metrics.columns(width) >= 2;
		int fieldWidth = sideBySide ? Metrics.columnWidth(width, 2) : width;
		TextField box = new TextField(font, x, y + filterTop, fieldWidth, 14,
				Component.translatable("propwash.trick.tab.search.narration"));
		box.hint(Component.translatable("propwash.trick.tab.search"));
		box.setMaxLength(40);
		box.setValue(query);
		box.setResponder(text -> {
			query = text;
			relayout();
		});
		searchBox = host.addWidget(box);
		scroll.add(box);

		List<Integer> families = new ArrayList<>();
		families.add(ALL_FAMILIES);
		for (TrickFamily value : TrickFamily.values()) families.add(value.ordinal());
		int buttonX = sideBySide ? x + fieldWidth + GAP : x;
		// When stacked, the family cycle goes one ROW below the search field.
		int buttonY = sideBySide ? filterTop : filterTop + ROW;
		familyButton = CycleButton.builder(TrickConfigTab::familyName, family)
				.withValues(families)
				.withTooltip(value -> Tooltip.create(Component.translatable("propwash.trick.tab.family.tooltip")))
				.create(buttonX, y + buttonY, fieldWidth, 14,
						Component.translatable("propwash.trick.tab.family"),
						(button, value) -> {
							family = value;
							relayout();
						});
		host.addWidget(familyButton);
		scroll.add(familyButton);

		// The table starts a few pixels below the filter row.
		listTop = buttonY + ROW + 3;

		// The rules block flows right below the table; rulesTop re-resolves whenever
		// the (possibly filtered) table grows or shrinks.
		rules.clear();
		rules.addAll(ThemeText.balanced(font,
				Component.translatable("propwash.trick.tab.rules",
						String.valueOf(Math.round(3.0)),
						formatMultiplier(4.0),
						"+" + Math.round(25.0) + " %"),
				width));
		// Must come last, because relayout() reads listTop and rules.size() to place the rules and
		// size the scroll content.
		relayout();
	}

	/** Re-filter the trick table and reflow the rules below it. */
	private void relayout() {
		visible = TrickCatalog.filter(query, selectedFamily(), TEXT);
		sections = TrickCatalog.sections(visible);
		int lines = 0;
		for (TrickCatalog.Section section : sections) lines += 1 + rowsOf(section);
		rows = lines;
		// One line is always reserved, so the "none" message has room when no section matches.
		// Example: sections of 5 and 2 tricks in 2 columns take 3 + 1 rows plus 2 headers, so 6
		// lines.
		rulesTop = listTop + Math.max(1, lines) * LINE + GAP;
		if (scroll != null) {
			scroll.setContentHeight(rulesTop + rules.size() * LINE);
			// Read back after the content height changes, so the stored offset matches the
			// panel's.
			scrollOffset = scroll.offset();
		}
	}

	/** The table rows a family section is drawn in, spread over all columns. */
	private int rowsOf(TrickCatalog.Section section) {
		// Ceiling division: 7 tricks in 3 columns need 3 rows; an empty section needs 0.
		return (section.tricks().size() + columns - 1) / columns;
	}

	private static String formatMultiplier(double value) {
		// Whole values print without a fraction, e.g. 4.0 becomes "4"; other values use
		// Double.toString.
		return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(value);
	}

	/** The scroll window's top edge — every extract-time layout y is anchored here. */
	private int top() {
		return scroll != null ? scroll.top() : y;
	}

	@Override
	public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		Font font = host.font();
		// Uses the scroll interior width captured in build(), not the tab's outer width.
		int width = innerWidth;
		int top = top();
		ThemeDraw.sectionTitle(graphics, font, Component.translatable("propwash.trick.tab.header"),
				x, top, width);

		int lineY = top + helpTop;
		for (FormattedCharSequence line : help) {
			ThemeText.text(graphics, font, line, x, lineY, 0xFFB0B0B0);
			lineY += LINE;
		}

		status(graphics, font);

		int tableY = top + tableTop;
		ThemeDraw.sectionTitle(graphics, font, Component.translatable("propwash.trick.tab.points"), x, tableY, width);
		Component count = Component.translatable("propwash.trick.tab.count", visible.size(), TrickType.REPERTOIRE.size());
		ThemeText.textRight(graphics, font, count, x + width, tableY + 2, 0xFF969696);

		int listY = top + listTop;
		TrickType hovered = null;
		if (sections.isEmpty()) {
			ThemeText.fitted(graphics, font,
					Component.translatable("propwash.trick.tab.none", query.strip()), x, listY, width, 0xFFB0B0B0);
		}
		for (TrickCatalog.Section section : sections) {
			List<TrickType> tricks = section.tricks();
			// Family header above its tricks.
			ThemeText.fitted(graphics, font, Component.translatable(section.family().translationKey()),
					x, listY, width, 0xFFFFBB00);
			listY += LINE;
			int sectionRows = rowsOf(section);
			for (int i = 0; i < tricks.size(); i++) {
				// Column-major order: with 7 tricks in 3 rows, index 4 is column 1, row 1.
				int column = i / sectionRows;
				int row = i % sectionRows;
				int left = x + column * (columnWidth + GAP);
				int right = left + columnWidth;
				int rowY = listY + row * LINE;
				TrickType type = tricks.get(i);
				// Hover only counts inside the visible scroll window.
				boolean over = mouseX >= left && mouseX < right
						&& mouseY >= rowY - 1 && mouseY < rowY - 1 + LINE
						&& mouseY >= y && mouseY < clipBottom();
				if (over) {
					graphics.fill(left, rowY - 1, right, rowY - 1 + LINE, 0x1EFFFFFF);
					hovered = type;
				} else if (row % 2 == 1) {
					graphics.fill(left, rowY - 1, right, rowY - 1 + LINE, 0x0DFFFFFF);
				}
				var label = Component.translatable(type.translationKey());
				// Speed-scaled tricks show their base as a "from" value.
				Component points = type.scaled()
						? Component.translatable("propwash.trick.tab.points_from", type.basePoints())
						: Component.literal(Integer.toString(type.basePoints()));
				int pointsWidth = font.width(points);
				// The label is clipped to the column minus the points width and 12 px of padding,
				// so it never runs into the right-aligned points.
				ThemeText.fitted(graphics, font, label, left + 2, rowY, columnWidth - pointsWidth - 12,
						over ? 0xFFFFCB3D : 0xFFE8E8E8);
				ThemeText.textRight(graphics, font, points, right - 2, rowY, 0xFFFFBB00);
			}
			listY += sectionRows * LINE;
		}

		// The scoring rules flow just under the table.
		int after = top + rulesTop;
		for (FormattedCharSequence line : rules) {
			ThemeText.text(graphics, font, line, x, after, 0xFF969696);
			after += LINE;
		}

		// The scrollbar is drawn after the content, and the tooltip after both, so the tooltip
		// stays on top.
		if (scroll != null) scroll.extractScrollbar(graphics);

		if (hovered != null) {
			List<FormattedCharSequence> tip = new ArrayList<>();
			tip.add(Component.translatable(hovered.translationKey()).getVisualOrderText());
			// Which family the trick belongs to.
			tip.add(ThemeText.colored(
					Component.translatable("propwash.trick.tab.in_family",
							Component.translatable(hovered.family().translationKey())),
					0xFF969696).getVisualOrderText());
			tip.addAll(font.split(Component.translatable(hovered.descriptionKey()), TOOLTIP_WIDTH));
			String aka = TEXT.apply(hovered.aliasKey());
			// The alias line is only added when the alias key has a translation, since TEXT
			// returns "" otherwise.
			if (!aka.isEmpty()) {
				tip.addAll(font.split(ThemeText.colored(
						Component.translatable("propwash.trick.tab.aka", aka), 0xFF969696), TOOLTIP_WIDTH));
			}
			ThemeText.tooltipSequences(graphics, font, tip, mouseX, mouseY);
		}
	}

	/** The live score or idle state, beside the mode button or on its own line below it. */
	private void status(GuiGraphicsExtractor graphics, Font font) {
		CycleButton<TrickMode> button = modeButton;
		if (button == null) return;
		TrickTracker tracker = TrickTracker.INSTANCE;
		Component text;
		int color;
		if (tracker.active()) {
			TrickScore score = tracker.session().score();
			text = Component.translatable("propwash.trick.tab.live",
					score.flightScore(), score.bestCombo());
			color = 0xFF5BC85B;
		} else {
			text = Component.translatable(working().mode == TrickMode.OFF
					? "propwash.trick.tab.state_off"
					: "propwash.trick.tab.state_idle");
			color = 0xFF969696;
		}
		// statusTop was decided in build() from the widest possible status text.
		if (statusTop >= 0) {
			// Own line under the mode button.
			ThemeText.wrapped(graphics, font, text, x, top() + statusTop, innerWidth, color);
			return;
		}
		int left = button.getX() + button.getWidth() + GAP;
		int textY = Metrics.textY(button.getY(), button.getHeight());
		// Clipped to the space between the button and the right edge of the interior.
		ThemeText.fitted(graphics, font, text, left, textY, x + innerWidth - left, color);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Only scrolls while the pointer is inside the panel. The offset is remembered so a
		// rebuild keeps it.
		if (scroll != null && scroll.rect().containsPoint((int) mouseX, (int) mouseY)
				&& scroll.scroll(verticalAmount)) {
			scrollOffset = scroll.offset();  // remember across rebuilds
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the scrollbar handles clicks here.
		return scroll != null && scroll.mouseClicked(event.x(), event.y());
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
		if (scroll != null && scroll.mouseDragged(event.y())) {
			scrollOffset = scroll.offset();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Returns false so the release is still passed on after the scrollbar ends its drag.
		if (scroll != null) scroll.mouseReleased();
		return false;
	}

	@Override
	public boolean scrollsItself() {
		return true;
	}

	/** Whether content is scrolled out above / below, exposed for the shell. */
	@Override public boolean contentAbove() {
		return scroll != null && scroll.offset() > 0;
	}

	@Override public boolean contentBelow() {
		return scroll != null && scroll.offset() < scroll.maxOffset();
	}

	/** The scroll window's bottom edge; hover ends here. */
	@Override public int clipBottom() {
		return scroll != null ? scroll.clipBottom() : Integer.MAX_VALUE;
	}

	@Override public void resetDefaults() {
		// Resets the config and both filters. The scroll offset is kept, and rebuild() recreates
		// the widgets from the cleared values.
		working = new TrickConfig();
		query = "";
		family = ALL_FAMILIES;
		host.changed();
		host.rebuild();
	}

	@Override public void save() {
		// Nothing is stored until the tab has been used; otherwise a copy() of the working config
		// is stored.
		if (working != null) TrickClient.CONFIG.set(working.copy());
	}

	@Override public void discard() {
		// The next working() call copies CONFIG again, so edits made since the last save are lost.
		working = null;
	}
}
