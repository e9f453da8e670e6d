/*
 * An integer field that reads its value through a supplier and writes through a consumer, holding
 * no value of its own. Clicks on the edge zones, arrow keys, scrolling and horizontal drags change
 * the value by multiples of step, with shift multiplying by ten. Text entry is delegated to a
 * NumberEditor that is given the min/max range, and typed text reaches the setter only through
 * commitEdit. Before any step, pending text is committed or dropped so the step builds on a
 * settled value. Drag state set by onClick is read by onDrag and onRelease.
 */
package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.ui.NumberEntry;
import de.synetra.propwash.ui.client.widget.NumberEditor;
import de.synetra.propwash.ui.client.widget.NumberInput;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Integer editor: edge arrows step by {@code step}, dragging steps, shift multiplies
 * by ten, double-click (or click + Enter) edits, the result is committed on Enter
 * or focus loss, and Escape cancels.
 */
public final class MicrosField extends AbstractWidget implements NumberInput {
	/**
	 * Width in pixels of each edge zone, used for click hit tests, hover highlighting and text
	 * budgets.
	 */
	private static final int ARROW = 8;
	/** Mouse pixels per one drag step. */
	private static final int DRAG_PIXELS_PER_STEP = 4;
	private static final int FIELD = 0xff121212;
	private static final int FIELD_HOVER = 0xff1c1c1c;

	private final IntSupplier getter;
	private final IntConsumer setter;
	private final int step;
	/** Shared text-entry state machine (editing, caret, selection). */
	private final NumberEditor editor = new NumberEditor(false);
	/**
	 * True from a middle click until release.
	 */
	private boolean dragging;
	/**
	 * Records whether the current drag produced any step, telling a plain click apart from a drag.
	 */
	private boolean dragged;
	/** Raw drag pixels not yet converted into steps. */
	private double dragAccumulator;

	public MicrosField(int x, int y, int width, int height, Component label,
			IntSupplier getter, IntConsumer setter, int step, int min, int max) {
		super(x, y, width, height, label);
		this.getter = getter;
		this.setter = setter;
		this.step = step;
		editor.range(min, max);
		// Range values are shown rounded to whole numbers.
		editor.rangeFormat(value -> Integer.toString((int) Math.round(value)));
	}

	@Override
	public boolean isEditing() {
		return editor.editing();
	}

	/** The underlying editor. */
	public NumberEditor editor() {
		return editor;
	}

	@Override
	public String shownValue() {
		return Integer.toString(getter.getAsInt());
	}

	public String editText() {
		String text = editor.text();
		// Empty string when the editor holds no text.
		return text == null ? "" : text;
	}

	@Override
	public void cancelEdit() {
		editor.cancel();
	}

	@Override
	public void commitPending() {
		// Usable text is committed; empty or invalid text is cancelled, so it never blocks the
		// step that follows.
		NumberEntry.Result result = editor.result();
		if (result.usable()) commitEdit();
		else editor.cancel();
	}

	public void commitEdit() {
		if (!editor.editing()) return;
		NumberEntry.Result result = editor.finish();
		// An unusable result ends editing without writing; usable values are rounded, e.g. 12.5
		// becomes 13.
		if (result.usable()) setter.accept((int) Math.round(result.value()));
	}

	/** Starts editing the current value; {@code selectAll} selects it for overtyping. */
	private void startEdit(boolean selectAll) {
		editor.start(Integer.toString(getter.getAsInt()), selectAll);
	}

	private void stepBy(int steps) {
		// The sum goes straight to the setter; the editor's min/max is not applied here. With step
		// 5, a shift-click on the right zone adds 10 * 5 = 50.
		setter.accept(getter.getAsInt() + steps * step);
	}

	private static int multiplier(boolean shift) {
		return shift ? 10 : 1;
	}

	/**
	 * Arrow zones step and commit immediately. Outside editing the middle is a drag handle
	 * and double-click starts editing with everything selected; while already editing a
	 * click moves the caret and a double-click selects all.
	 */
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		int mult = multiplier(event.hasShiftDown());
		// Pending text is committed first so it cannot later overwrite the stepped value.
		if (event.x() < getX() + ARROW) {
			commitPending();
			stepBy(-mult);
			return;
		}
		if (event.x() >= getX() + width - ARROW) {
			commitPending();
			stepBy(mult);
			return;
		}
		if (editor.editing()) {
			if (doubleClick && editor.entry() != null) editor.entry().selectAll();
			else editor.caretFromMouse(Minecraft.getInstance().font, event.x(), getX() + width / 2);
		} else if (doubleClick) {
			startEdit(true);
		} else {
			// A plain middle click only arms dragging; onRelease opens editing if no step
			// happened.
			dragging = true;
			dragged = false;
			dragAccumulator = 0;
		}
	}

	@Override
	protected void onDrag(MouseButtonEvent event, double dx, double dy) {
		if (!dragging) return;
		dragAccumulator += dx;
		// Whole multiples of 4 pixels become steps and the remainder is kept: 10 pixels give 2
		// steps and leave 2. The cast truncates toward zero, so -5 gives -1 step and leaves -1.
		int steps = (int) (dragAccumulator / DRAG_PIXELS_PER_STEP);
		if (steps != 0) {
			dragAccumulator -= (double) steps * DRAG_PIXELS_PER_STEP;
			dragged = true;
			stepBy(steps * multiplier(event.hasShiftDown()));
		}
	}

	/** A click on the middle without dragging opens editing. */
	public void onRelease(MouseButtonEvent event) {
		// Opens editing only for a focused click that never stepped; dragging is cleared in every
		// case.
		if (dragging && !dragged && isFocused() && !editor.editing()) startEdit(true);
		dragging = false;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!isFocused() || !active) return false;
		return editor.charTyped(event.codepoint());
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!active) return false;
		if (editor.editing()) {
			NumberEditor.Action action = editor.keyPressed(event);
			return switch (action) {
				// Invalid input stays open to fix; empty input cancels.
				case COMMIT -> {
					NumberEntry.Result result = editor.result();
					// An INVALID result returns without cancelling, so the text stays open.
					if (result.status() == NumberEntry.Status.INVALID) yield true;
					if (result.status() == NumberEntry.Status.EMPTY) editor.cancel();
					else commitEdit();
					yield true;
				}
				case CANCEL -> {
					editor.cancel();
					yield true;
				}
				// Pending text is settled before stepping, as with the edge zones.
				case STEP_UP, STEP_DOWN -> {
					commitPending();
					stepBy((action == NumberEditor.Action.STEP_UP ? 1 : -1) * multiplier(event.hasShiftDown()));
					yield true;
				}
				// Only IGNORED reports the key unhandled; every other action consumes it.
				case IGNORED -> false;
				default -> true;
			};
		}
		// Outside editing, Up/Right increase and Down/Left decrease without opening the text
		// editor.
		if (event.isUp() || event.isRight()) {
			stepBy(multiplier(event.hasShiftDown()));
			return true;
		}
		if (event.isDown() || event.isLeft()) {
			stepBy(-multiplier(event.hasShiftDown()));
			return true;
		}
		if (event.isConfirmation() || event.isSelectAll()) {
			startEdit(true);
			return true;
		}
		// These keys open editing on the current value, then replay the key.
		if (event.key() == 42 || event.key() == 76) {
			// Nothing is selected here, so the replayed key acts on the existing text.
			startEdit(false);
			editor.keyPressed(event);
			return true;
		}
		if (event.isPaste()) {
			// Paste starts from an empty field, then replays the key.
			editor.startEmpty();
			editor.keyPressed(event);
			return true;
		}
		// Other keys start no edit; they count as handled exactly when NumberEditor.numericKey
		// accepts them.
		return NumberEditor.numericKey(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (!isFocused() || scrollY == 0) return false;
		commitPending();
		// Shift is read from the client because this callback carries no modifier state.
		stepBy((scrollY > 0 ? 1 : -1) * multiplier(Minecraft.getInstance().hasShiftDown()));
		return true;
	}

	@Override
	public void setFocused(boolean focused) {
		boolean was = isFocused();
		super.setFocused(focused);
		// Losing focus commits or drops pending text and ends any drag; the text-input notice
		// fires only on a real focus change.
		if (!focused) {
			commitPending();
			dragging = false;
		}
		if (was != focused) Minecraft.getInstance().onTextInputFocusChange(this, focused);
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		Font font = Minecraft.getInstance().font;
		int x0 = getX();
		int y0 = getY();
		int x1 = x0 + width;
		boolean editing = editor.editing();
		boolean hot = active && (isHovered() || isFocused());
		g.fill(x0, y0, x1, y0 + height, hot ? FIELD_HOVER : FIELD);
		int frame = editor.frameColor();
		// The editor's frame color is used only when nonzero and while editing or showing a
		// notice; otherwise focus picks yellow or gray.
		int outline = frame != 0 && (editing || editor.noticeActive())
				? frame : (isFocused() ? 0xffffbb00 : 0xff4c4c4c);
		g.outline(x0, y0, width, height, outline);
		// Centers the 8-pixel text line vertically.
		int textY = y0 + (height - 8) / 2;
		// Arrows appear while hovered or editing, and the one under the mouse is highlighted.
		if (active && (isHovered() || editing)) {
			boolean overLeft = isHovered() && mouseX < x0 + ARROW;
			boolean overRight = isHovered() && mouseX >= x1 - ARROW;
			g.text(font, "‹", x0 + 2, textY, overLeft ? 0xffffbb00 : 0xffb0b0b0, false);
			g.text(font, "›", x1 - 2 - font.width("›"), textY, overRight ? 0xffffbb00 : 0xffb0b0b0, false);
		}
		if (editing) {
			// The editor is drawn centered and kept clear of both arrow gutters.
			editor.extract(g, font, x0 + width / 2, textY, width - 2 * ARROW - 4);
			if (isFocused()) editor.extractHint(g, font, getRectangle());
		} else {
			// Trim to the arrow gutters while the arrows show.
			int budget = active && isHovered() ? width - 2 * ARROW - 2 : width - 4;
			// With width 60, a hovered field gets 60 - 16 - 2 = 42 pixels for text, otherwise 56.
			String text = InputGui.fit(font, Integer.toString(getter.getAsInt()), budget);
			g.text(font, text, x0 + (width - font.width(text)) / 2, textY,
					active ? 0xffe8e8e8 : 0xff969696, false);
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		// Narration reads the label followed by the current value.
		output.add(NarratedElementType.TITLE,
				Component.empty().append(getMessage()).append(" ").append(Integer.toString(getter.getAsInt())));
	}
}
