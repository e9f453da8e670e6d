package de.synetra.propwash.ui.client.theme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Meldung als Karte im eigenen Stil statt des Vanilla-Toasts: Titel und optionaler Rumpf,
 * umbrochen, mit Akzentfarbe. Unter demselben Schlüssel wird eine bestehende Karte neu
 * befüllt, statt eine zweite anzulegen.
 */
public final class ThemedToast implements Toast {
	/** Mindestbreite der Karte in Pixeln. */
	private static final int MIN_WIDTH = 160;

	private static final int MAX_TEXT_WIDTH = 200;

	/** Linker Abstand der Schrift zur Kartenkante. */
	private static final int TEXT_X = 10;

	private static final int PAD_RIGHT = 10;

	private static final int PAD_Y = 7;

	private static final int LINE = 12;

	/** Außenabstand der Karte. */
	private static final int MARGIN = 6;

	private final Object token;

	/** Anzeigedauer in Millisekunden, vor dem Vanilla-Multiplikator. */
	private final long displayMillis;

	private Component title;

	private @Nullable Component message;

	private int accent;

	private List<FormattedCharSequence> titleLines = List.of();

	private List<FormattedCharSequence> messageLines = List.of();

	private int width = MIN_WIDTH;

	private long lastChanged;

	private boolean changed;

	private boolean forceHide;

	private Toast.Visibility wantedVisibility = Toast.Visibility.HIDE;

	private ThemedToast(
		final Object token,
		final Component title,
		final @Nullable Component message,
		final int accent,
		final long displayMillis
	) {
		this.token = token;
		this.displayMillis = displayMillis;
		this.title = title;
		this.accent = accent;
		this.layout(title, message);
	}

	/**
	 * Zeigt die Meldung: steht unter dem Schlüssel schon eine Karte, wird sie neu befüllt und ihre
	 * Anzeigedauer beginnt von vorn, sonst wird eine neue Karte angelegt.
	 */
	public static ThemedToast show(
		final ToastManager manager,
		final Object token,
		final Component title,
		final @Nullable Component message,
		final int accent,
		final long displayMillis
	) {
		final ThemedToast existing = manager.getToast(ThemedToast.class, token);

		if (existing != null) {
			// The existing card keeps the displayMillis it was created with. Only title, message
			// and accent change, and its timer restarts.
			existing.reset(title, message, accent);

			return existing;
		}

		final ThemedToast toast = new ThemedToast(token, title, message, accent, displayMillis);
		manager.addToast(toast);

		return toast;
	}

	/** Die Karte unter dem Schlüssel oder {@code null}. */
	public static @Nullable ThemedToast find(final ToastManager manager, final Object token) {
		return manager.getToast(ThemedToast.class, token);
	}

	public Component title() {
		return this.title;
	}

	/** Der Rumpf der Meldung oder {@code null}. */
	public @Nullable Component message() {
		return this.message;
	}

	public int accent() {
		return this.accent;
	}

	/** Blendet die Karte beim nächsten {@link #update} aus. */
	public void hide() {
		this.forceHide = true;
	}

	/** Neuer Inhalt; {@link #lastChanged} wird im nächsten {@link #update} neu gesetzt. */
	private void reset(final Component title, final @Nullable Component message, final int accent) {
		this.title = title;
		this.accent = accent;
		this.forceHide = false;
		this.layout(title, message);
		this.changed = true;
	}

	/** Bricht Titel und Rumpf um und bestimmt daraus die Kartenbreite. */
	private void layout(final Component title, final @Nullable Component message) {
		this.message = message;
		final Font font = Minecraft.getInstance().font;
		// The wrap width follows the GUI-scaled window width at the time of layout. Refilling the
		// card through reset measures again.
		final int room = textWidth(Minecraft.getInstance().getWindow().getGuiScaledWidth());
		this.titleLines = font.split(title, room);
		this.messageLines = message == null ? List.of() : ThemeText.balanced(font, message, room);
		int text = 0;

		for (final FormattedCharSequence line : this.titleLines) {
			text = Math.max(text, font.width(line));
		}

		for (final FormattedCharSequence line : this.messageLines) {
			text = Math.max(text, font.width(line));
		}

		// Card width is the widest wrapped line plus PAD_RIGHT on both sides, and never less than
		// MIN_WIDTH. For example, a 150 px line gives 170.
		this.width = Math.max(MIN_WIDTH, PAD_RIGHT + text + PAD_RIGHT);
	}

	/** Satzbreite für die gegebene Bildschirmbreite, zwischen 40 und {@link #MAX_TEXT_WIDTH}. */
	public static int textWidth(final int screenWidth) {
		// Example: a 427-wide screen gives min(200, 411) = 200, and a 50-wide screen gives 34,
		// which is raised to 40.
		return Math.max(40, Math.min(MAX_TEXT_WIDTH, screenWidth - TEXT_X - PAD_RIGHT - MARGIN));
	}

	@Override
	public Object getToken() {
		return this.token;
	}

	@Override
	public int width() {
		// The reported width includes MARGIN around the drawn card.
		return this.width + MARGIN;
	}

	@Override
	public int height() {
		// The height includes the outer margin and never drops below 32, the step that yPos uses
		// per slot.
		return Math.max(32, this.boxHeight() + MARGIN);
	}

	@Override
	public float yPos(final int firstSlotIndex) {
		return firstSlotIndex * 32;
	}

	private int boxHeight() {
		// A text block is lines * LINE - 4 high, plus PAD_Y on top and bottom. One line gives 22,
		// raised to 26; two lines give 34.
		return Math.max(26, PAD_Y * 2 + this.lines() * LINE - 4);
	}

	private int lines() {
		// At least one line counts, so an empty title still reserves one row.
		return Math.max(1, this.titleLines.size() + this.messageLines.size());
	}

	@Override
	public Toast.Visibility getWantedVisibility() {
		return this.wantedVisibility;
	}

	@Override
	public void update(final ToastManager manager, final long fullyVisibleForMs) {

		if (this.changed) {
			// fullyVisibleForMs is only known here, so reset() just sets the flag and the restart
			// point is taken on the next update. A new card keeps lastChanged at 0 and counts from
			// its first update.
			this.lastChanged = fullyVisibleForMs;
			this.changed = false;
		}

		final double shown = this.displayMillis * manager.getNotificationDisplayTimeMultiplier();
		// The card stays shown while the time since the last change is below displayMillis times
		// the manager's multiplier. A hide() request wins until the next reset clears it.
		this.wantedVisibility = !this.forceHide && fullyVisibleForMs - this.lastChanged < shown ? Toast.Visibility.SHOW : Toast.Visibility.HIDE;
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor graphics, final Font font, final long fullyVisibleForMs) {
		final int w = this.width;
		final int h = this.boxHeight();
		final int top = MARGIN;
		ThemeDraw.notice(graphics, 0, top, w, top + h, this.accent, 1f);
		// Textblock senkrecht mittig in der Karte
		int y = top + (h - (this.lines() * LINE - 4)) / 2;

		for (final FormattedCharSequence line : this.titleLines) {
			ThemeText.text(graphics, font, line, TEXT_X, y, 0xFFE8E8E8);
			y += LINE;
		}

		for (final FormattedCharSequence line : this.messageLines) {
			ThemeText.text(graphics, font, line, TEXT_X, y, 0xFFB0B0B0);
			y += LINE;
		}
	}
}
