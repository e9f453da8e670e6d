/*
 * Lists the mod's key mappings in up to four sections and lets the user rebind them, holding every
 * change in a draft map until save writes it to the game options. build lays out a key button and
 * a reset button per mapping and records each row's and section's offset in the scroll content.
 * refresh then rewrites labels and tooltips from key(), which prefers the draft over the saved
 * binding. Clicking a key button sets listening, and the next key press or mouse click is assigned
 * to that mapping and clears it. extract draws titles, labels and the hint at the offsets build
 * stored, so build must run first.
 */
package de.synetra.propwash.input.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.input.client.KeyNames;
import de.synetra.propwash.platform.client.ClientServices;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.ui.TextFit;
import de.synetra.propwash.ui.client.search.SearchTags;
import de.synetra.propwash.ui.client.tab.UiTab;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.FlatButton;
import de.synetra.propwash.ui.client.widget.ScrollPanel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/** Key bindings tab. */
public final class KeysTab extends UiTab {
	public static final String ID = "keys";

	/**
	 * Both widths are subtracted from the inner width in build and extract to get the space left
	 * for mapping names.
	 */
	private static final int KEY_WIDTH = 96;
	private static final int RESET_WIDTH = 46;
	private static final int SECTION_GAP = 6;

	/**
	 * Declaration order fixes the order of sections in build and of results in mappings().
	 */
	enum Group {STICKS, DRONE, FUNCTIONS, COMMANDS}

	/**
	 * y is the offset inside the scroll content without top() or the stacked lead; extract adds
	 * top() back when drawing.
	 */
	private record Row(KeyMapping mapping, Group group, int y, FlatButton button, FlatButton reset) {}

	/** Bindings captured on this tab, applied on save so cancel leaves the real options untouched. */
	private final Map<KeyMapping, InputConstants.Key> draft = new HashMap<>();
	/**
	 * Rebuilt on every build in layout order; extract shades every second entry by its index.
	 */
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Only groups with at least one mapping get an entry, so extract draws titles for non-empty
	 * sections only.
	 */
	private final Map<Group, Integer> sectionY = new EnumMap<>(Group.class);
	/**
	 * The mapping waiting for its next key or mouse press; null when nothing is being captured.
	 */
	private @Nullable KeyMapping listening;
	private int hintY;
	/**
	 * True when the widest name would be cut beside the buttons; each row then puts its label
	 * above the buttons and grows 10 pixels taller.
	 */
	private boolean stacked;

	@Override
	public String id() {
		return ID;
	}

	@Override
	public Component title() {
		return Component.translatable("propwash.input.tab.keys");
	}

	@Override
	public int order() {
		return 420;
	}

	@Override
	public boolean capturesInput() {
		// True only while a mapping is waiting for its key.
		return listening != null;
	}

	public @Nullable KeyMapping listening() {
		return listening;
	}

	public static List<KeyMapping> mappings() {
		List<KeyMapping> out = new ArrayList<>();
		// Ordered by group first, then by registry order within each group.
		for (Group group : Group.values()) out.addAll(mappings(group));
		return out;
	}

	/** One group's bindings in registry order; empty when the group has none. */
	static List<KeyMapping> mappings(Group group) {
		List<KeyMapping> out = new ArrayList<>();
		for (KeyMapping mapping : ClientRegistrar.keyMappings())
			if (groupOf(mapping) == group) out.add(mapping);
		return out;
	}

	static Group groupOf(KeyMapping mapping) {
		// Command names are checked first, so a name that is a command and also in KeyDefaults.OWN
		// still goes to COMMANDS; names in OWN split on flightStick, and everything else falls to
		// FUNCTIONS.
		if (KeyDefaults.isCommand(mapping.getName())) return Group.COMMANDS;
		for (KeyDefaults.Entry entry : KeyDefaults.OWN)
			if (entry.mappingName().equals(mapping.getName()))
				return entry.flightStick() ? Group.STICKS : Group.DRONE;
		return Group.FUNCTIONS;
	}

	public InputConstants.Key key(KeyMapping mapping) {
		// A pending draft key wins; otherwise the saved string is parsed, so the tab shows unsaved
		// changes.
		return draft.getOrDefault(mapping, InputConstants.getKey(mapping.saveString()));
	}

	public void assign(KeyMapping mapping, InputConstants.Key key) {
		// Choosing the key already saved drops the draft entry, so draft holds only real
		// differences and save can return early when it is empty.
		if (key.equals(InputConstants.getKey(mapping.saveString()))) draft.remove(mapping);
		else draft.put(mapping, key);
		host.changed();
		refresh();
	}

	public void startListening(KeyMapping mapping) {
		// Only marks the mapping and relabels; the key itself arrives later through keyPressed or
		// mouseClicked.
		listening = mapping;
		refresh();
	}

	@Override
	protected void build() {
		rows.clear();
		sectionY.clear();
		ScrollPanel panel = beginScroll();
		int w = panel.innerWidth();
		int right = x + w;
		int cy = 0;
		int widest = 0;
		for (Group group : Group.values())
			for (KeyMapping mapping : mappings(group)) widest = Math.max(widest, font().width(Component.translatable(mapping.getName())));
		// With an inner width of 300, names get 300 - 96 - 46 - 6 - 8 = 144 pixels; a wider
		// translated name makes TextFit report CUT and switches to the stacked layout.
		stacked = TextFit.mode(widest, w - KEY_WIDTH - RESET_WIDTH - 6 - 8) == TextFit.Mode.CUT;
		int lead = stacked ? 10 : 0;
		for (Group group : Group.values()) {
			List<KeyMapping> mappings = mappings(group);
			if (mappings.isEmpty()) continue;
			sectionY.put(group, cy);
			panel.stop(cy);
			cy += 14;
			boolean first = true;
			for (KeyMapping mapping : mappings) {
				if (!first) panel.stop(cy - 1);
				first = false;
				// The lead pushes the buttons below the label in stacked mode, while the Row keeps
				// cy without it.
				int rowY = top() + cy + lead;
				FlatButton button = add(new FlatButton(right - RESET_WIDTH - 3 - KEY_WIDTH, rowY,
						KEY_WIDTH, 14, Component.empty(), FlatButton.Style.NORMAL, () -> startListening(mapping)));
				FlatButton reset = add(new FlatButton(right - RESET_WIDTH, rowY, RESET_WIDTH, 14,
						Component.translatable("propwash.input.keys.reset_short"), FlatButton.Style.NORMAL,
						() -> assign(mapping, mapping.getDefaultKey())).placeholderWhenInactive());
				SearchTags.label(button, Component.translatable(mapping.getName()));
				SearchTags.hide(reset);
				rows.add(new Row(mapping, group, cy, button, reset));
				// Rows advance 16 pixels, or 26 when stacked.
				cy += 16 + lead;
			}
			cy += SECTION_GAP;
		}
		hintY = cy;
		panel.stop(cy);
		// The hint's wrapped height plus 4 completes the content height passed to endScroll.
		cy += ThemeText.wrappedHeight(font(), Component.translatable("propwash.input.keys.hint"), w) + 4;
		endScroll(cy);
		refresh();
	}

	/**
	 * Recomputes every row from the current draft; runs after build, each assign, capture start or
	 * cancel, and on every tick.
	 */
	private void refresh() {
		for (Row row : rows) {
			KeyMapping mapping = row.mapping();
			InputConstants.Key key = key(mapping);
			List<Component> clashes = clashes(mapping, key);
			Component message;
			if (mapping == listening) {
				// Capture prompt while listening; clashing bindings turn red.
				message = ThemeText.accent(Component.literal("> ").append(Component.translatable("propwash.input.keys.press")).append(" <"));
			} else {
				Component name = keyName(mapping, key);
				// Only key names get clash coloring; the listening row always shows the prompt.
				message = clashes.isEmpty() ? name : ThemeText.colored(name, 0xfff0a030);
			}
			row.button().setMessage(message);
			MutableComponent tip = Component.translatable("propwash.input.keys.click", Component.translatable(mapping.getName()));
			if (!clashes.isEmpty())
				tip.append("\n").append(ThemeText.colored(Component.translatable(
						"propwash.input.keys.clash", joined(clashes)), 0xfff0a030));
			List<Component> partners = partners(mapping, key);
			if (!partners.isEmpty())
				tip.append("\n").append(ThemeText.colored(Component.translatable(
						"propwash.input.keys.shared", joined(partners)), 0xffb0b0b0));
			row.button().setTooltip(ThemeText.tip(tip));
			// Compared with the default rather than the saved key, so reset stays active whenever
			// the current binding, drafted or saved, differs from the default.
			boolean changed = !key.equals(mapping.getDefaultKey());
			row.reset().active = changed;
			row.reset().setTooltip(changed ? Tooltip.create(Component.translatable(
					"propwash.input.keys.reset", keyName(mapping, mapping.getDefaultKey()))) : null);
		}
	}

	/**
	 * Joins with ", "; an empty list yields an empty component.
	 */
	private static Component joined(List<Component> parts) {
		MutableComponent out = Component.empty();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) out.append(", ");
			out.append(parts.get(i));
		}
		return out;
	}

	private Component keyName(KeyMapping mapping, InputConstants.Key key) {
		// An unbound mapping names its movement fallback when InputKeys gives one, otherwise shows
		// a muted unbound label.
		if (key.equals(InputConstants.UNKNOWN)) {
			KeyMapping fallback = InputKeys.movementFallback(mapping);
			if (fallback != null) return Component.translatable("propwash.input.keys.follows", KeyNames.of(fallback));
			return ThemeText.muted(Component.translatable("propwash.input.key.unbound"));
		}
		return KeyNames.of(key);
	}

	/**
	 * Other bindings on the same key as {@code key} would be for {@code mapping}.
	 * Bindings that share the key by design (same modifier) are not clashes.
	 */
	public List<Component> clashes(KeyMapping mapping, InputConstants.Key key) {
		return sameKey(mapping, key, false);
	}

	/** Bindings that share {@code key} with {@code mapping} by design. */
	public List<Component> partners(KeyMapping mapping, InputConstants.Key key) {
		return sameKey(mapping, key, true);
	}

	/**
	 * Walks every mapping in the game options, not just this tab's. A pair counts as a designed
	 * share only when KeyDefaults.sharesKey and the platform modifier check both hold; shared
	 * false collects the other same-key mappings as clashes, shared true collects partners. Other
	 * mappings use their draft key when present, so pending rebinds count. An unbound key matches
	 * nothing.
	 */
	private List<Component> sameKey(KeyMapping mapping, InputConstants.Key key, boolean shared) {
		List<Component> out = new ArrayList<>();
		if (key.equals(InputConstants.UNKNOWN)) return out;
		Options options = Minecraft.getInstance().options;
		for (KeyMapping other : options.keyMappings) {
			boolean partner = KeyDefaults.sharesKey(mapping.getName(), other.getName())
					&& ClientServices.PLATFORM.sameKeyModifier(mapping, other);
			if (other == mapping || partner != shared) continue;
			InputConstants.Key otherKey = draft.containsKey(other)
					? draft.get(other) : InputConstants.getKey(other.saveString());
			if (key.equals(otherKey)) out.add(Component.translatable(other.getName()));
		}
		return out;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		KeyMapping mapping = listening;
		if (mapping == null) return false;
		// Cleared before assign so its refresh shows the new key name instead of the prompt;
		// Escape unbinds rather than cancels.
		listening = null;
		assign(mapping, event.isEscape() ? InputConstants.UNKNOWN : InputConstants.getKey(event));
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		KeyMapping mapping = listening;
		// Without a capture the click goes to the normal widgets, which is how a key button starts
		// listening; the next click binds that mouse button.
		if (mapping == null) return super.mouseClicked(event, doubleClick);
		listening = null;
		assign(mapping, InputConstants.Type.MOUSE.getOrCreate(event.button()));
		return true;
	}

	@Override
	public boolean cancelAction() {
		// Ends a capture without touching the binding; false when nothing was being captured.
		if (listening == null) return false;
		listening = null;
		refresh();
		return true;
	}

	@Override
	public void tick() {
		refresh();
	}

	@Override
	public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		Font font = font();
		int w = innerWidth();
		int top = top();
		for (var section : sectionY.entrySet())
			section(g, Component.translatable(
					"propwash.input.keys.group." + section.getKey().name().toLowerCase(Locale.ROOT)),
					x, top + section.getValue(), w);
		int labelWidth = w - KEY_WIDTH - RESET_WIDTH - 6;
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			int rowY = top + row.y();
			// The shaded band grows by 10 in stacked mode to cover the label line as well.
			if (i % 2 == 1) g.fill(x, rowY - 1, x + w, rowY + 16 - 1 + (stacked ? 10 : 0), 0x0dffffff);
			boolean active = row.mapping() == listening;
			// Stacked labels span the full width above the buttons; otherwise they are centered in
			// the 14-pixel row and limited to labelWidth less padding.
			ThemeText.fitted(g, font, Component.translatable(row.mapping().getName()),
					x + 4, stacked ? rowY + 1 : Metrics.textY(rowY, 14), (stacked ? w : labelWidth) - 8, active ? 0xffffbb00 : 0xffb0b0b0);
		}
		ThemeText.wrapped(g, font, Component.translatable("propwash.input.keys.hint"),
				x, top + hintY, w, 0xff969696);
		extractScrollbar(g);
	}

	@Override
	public void resetDefaults() {
		listening = null;
		// Defaults are only drafted through assign, which notifies the host and refreshes once per
		// mapping; save is still needed to apply them.
		for (KeyMapping mapping : mappings()) assign(mapping, mapping.getDefaultKey());
	}

	@Override
	public void save() {
		// Writes each drafted key into its mapping, clears the draft, rebuilds the game's key
		// lookup with KeyMapping.resetMapping and persists the options.
		if (draft.isEmpty()) return;
		for (Map.Entry<KeyMapping, InputConstants.Key> entry : draft.entrySet())
			entry.getKey().setKey(entry.getValue());
		draft.clear();
		KeyMapping.resetMapping();
		Minecraft.getInstance().options.save();
	}

	@Override
	public void discard() {
		// Drops pending changes and any capture, leaving the real bindings as they were.
		draft.clear();
		listening = null;
	}
}
