package de.synetra.propwash.video.client.record;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.video.record.CamPower;
import de.synetra.propwash.video.record.RecordingDiagnosis;
import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.RecordingJob;
import de.synetra.propwash.video.record.external.HardwareEncoders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Das HUD für die laufende Aufnahme — REC-Anzeige, Hinweiszeilen (Kodierer, Pause,
 * Bildverluste, Akku) und die Leiste laufender Speichervorgänge.
 * Nimmt die <strong>Flashback-Kamera</strong> auf, ersetzt ihre Anzeige die Action-Cam-Box.
 *
 * <p>Bewusst schlicht und ohne Interaktion: ein gemeinsames Panel mit rotem Randbalken und
 * REC-Punkt (blinkt, zeigt bei Pause zwei Balken), Zeitstempel links, Format und Kodierer rechts.</p>
 */
public final class RecordingHud {
    
    /** Die ID des HUD-Elements. */
    public static final Identifier ID = Constants.id("action_cam");
    
    /** Abstand der Box zum oberen Bildschirmrand. */
    public static final int MARGIN = 6;
    
    /** Mindestbreite der Box und des Textumbruchs. */
    public static final int MIN_WIDTH = 120;
    
    /** Obergrenze für den Textumbruch. */
    public static final int MAX_TEXT_WIDTH = 250;
    
    /** Unter diesem Akkustand weist das HUD auf die verbleibende Aufnahmezeit hin. */
    public static final float LOW_CAMERA_CHARGE = 0.30f;
    
    /** Der Kodierer-Hinweis bleibt so lange stehen — gelesen werden soll er, nicht nur aufblitzen. */
    public static final long ENCODER_NOTICE_NANOS = 6_000_000_000L;
    
    /** Unter diesem Akkustand wird der Hinweis rot. */
    private static final float CRITICAL_CAMERA_CHARGE = 0.15f;
    
    /** Abstand zwischen zwei Textzeilen der Box. */
    private static final int LINE = 11;
    
    /** Innenabstand der Box oben, unten und rechts. */
    private static final int PAD = 4;
    
    /** Einzug des Texts vom linken Rand der Box. */
    private static final int INSET = 7;
    
    /** Breite des REC-Felds (Punkt bzw. Pause-Balken und Luft) vor dem Zeitstempel. */
    private static final int DOT = 9;
    
    /** Hintergrund der Box. */
    private static final int BODY = Palette.withAlpha(0xFF222222, 0xD8);
    
    private static int renderedFrames;
    private static int noticeFrames;
    private static int savingFrames;
    private static int flashbackFrames;
    
    private RecordingHud() {}
    
    /** Wie oft das HUD gezeichnet hat (Diagnose). */
    public static int renderedFrames() {
        return renderedFrames;
    }
    
    /** Wie oft davon mit Hinweis-Box. */
    public static int noticeFrames() {
        return noticeFrames;
    }
    
    /** Wie oft davon mit Speicherleiste. */
    public static int savingFrames() {
        return savingFrames;
    }
    
    /** Wie oft die Flashback-Anzeige statt der Action-Cam-Box gezeichnet wurde. */
    public static int flashbackFrames() {
        return flashbackFrames;
    }
    
    /** Zeichnet die Aufnahme-Box und die Speicherleiste. */
    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // When the indicator is turned off, nothing is drawn at all, the Flashback panel included,
        // and no counter moves.
        if (!RecordingConfig.get().showIndicator) {
            return;
        }
        
        // Die Flashback-Kamera übernimmt die Anzeige — im FPV-Flug nur, solange sie pausiert.
        FlashbackCam flash = FlashbackCam.INSTANCE;
        // Flashback takes priority. Outside FPV it shows whenever it records. In FPV it shows only
        // while paused, otherwise the action-cam boxes are drawn instead.
        if (flash.recording() && (!PilotSession.INSTANCE.isFpv() || flash.paused())) {
            flashbackPanel(graphics, Minecraft.getInstance().font, flash, MARGIN);
            flashbackFrames++;
            return;
        }
        
        ActionCamRecorder recorder = ActionCamRecorder.INSTANCE;
        
        // In der Drohne: keine Speicherleiste im Flugbild.
        List<RecordingJob.Progress> saving = PilotSession.INSTANCE.isFpv() ? List.of() : recorder.saving();
        
        // Die Hinweise nur, solange eine Aufnahme läuft.
        List<Component> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Notices need the RECORDING phase, but the saving bar can still show in any other phase.
        if (recorder.phase() == ActionCamRecorder.Phase.RECORDING) {
            notices(recorder, lines, colors);
        }
        
        // Nichts zu zeigen: kein leerer Kasten.
        if (lines.isEmpty() && saving.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        int y = MARGIN;
        if (!lines.isEmpty()) {
            // The 3-pixel gap keeps the saving bar clear of the notice box's outline.
            y = noticePanel(graphics, font, recorder, lines, colors, y) + 3;
            noticeFrames++;
        }
        // Die Speicherleiste rückt unter die Hinweis-Box.
        if (!saving.isEmpty()) {
            savingPanel(graphics, font, saving, y);
            savingFrames++;
        }
        // Flashback frames return early and are counted only in flashbackFrames, never here.
        renderedFrames++;
    }
    
    /** Die Hinweiszeilen der laufenden Aufnahme, ohne ihre Farben. */
    public static List<Component> notices(ActionCamRecorder recorder) {
        List<Component> lines = new ArrayList<>();
        // The colours are collected and then dropped, so callers get the same lines the HUD shows.
        notices(recorder, lines, new ArrayList<>());
        return lines;
    }
    
    /** Sammelt die Hinweiszeilen samt ihren Farben. */
    private static void notices(ActionCamRecorder recorder, List<Component> lines, List<Integer> colors) {
        // With no camera, spec stays null and the battery notice is skipped.
        AccessoryType accessory = recorder.camera();
        ActionCamSpec spec = accessory == null ? null : accessory.camera().orElse(null);
        RecordingFormat format = recorder.format();
        
        // Der Kodierer-Hinweis steht nur in den ersten Sekunden der Aufnahme.
        if (recorder.recordedNanos() < ENCODER_NOTICE_NANOS) {
            // Every line is added together with exactly one colour. noticePanel looks up colours
            // by the line's index, so both lists must stay the same length.
            lines.add(encoderLine(recorder.hardwareRecording(), recorder.startStatus()));
            colors.add(0xFFB0B0B0);
        }
        
        if (recorder.paused()) {
            lines.add(Component.translatable("propwash.video.record.hud.paused"));
            colors.add(0xFFF0A030);
        }
        
        RecordingDiagnosis diagnosis = recorder.diagnosis();
        // Limit lines and tips are suppressed while paused, so the pause line stands alone.
        if (!recorder.paused() && diagnosis.limit() != RecordingDiagnosis.Limit.NONE) {
            lines.add(limitLine(diagnosis));
            colors.add(diagnosis.losing() ? 0xFFF2665E : 0xFFF0A030);
            if (diagnosis.limit() == RecordingDiagnosis.Limit.ENCODER) {
                // The save time is rounded and never shown below 1, so 0.3 s reads as 1.
                lines.add(Component.translatable(
                        "propwash.video.record.hud.tip.encoder",
                        Math.max(1, Math.round(diagnosis.saveSeconds()))
                ));
                colors.add(0xFFB0B0B0);
            }
            Component tip = tipLine(diagnosis, format);
            if (tip != null) {
                lines.add(tip);
                colors.add(0xFFB0B0B0);
            }
        }
        
        // Nur eine Kamera mit eigenem Akku meldet ihren Ladestand und die Restzeit in Minuten.
        if (spec != null && spec.ownBattery()) {
            float charge = recorder.cameraCharge();
            if (charge < LOW_CAMERA_CHARGE) {
                // Without a format, the default height feeds the runtime estimate.
                int height = format == null ? RecordingFormat.DEFAULT.height() : format.height();
                // Seconds are rounded to whole minutes and clamped at zero, so 150 s becomes 3 and
                // a negative estimate becomes 0.
                long minutes = Math.max(0, Math.round(CamPower.secondsLeft(charge, spec, height) / 60d));
                lines.add(Component.translatable(
                        "propwash.video.record.hud.battery",
                        Math.round(charge * 100f),
                        minutes
                ));
                // Below 0.15 the notice is red, from 0.15 up to 0.30 it is amber, and at 0.30 or
                // above it is hidden.
                colors.add(charge < CRITICAL_CAMERA_CHARGE ? 0xFFF2665E : 0xFFF0A030);
            }
        }
    }
    
    /** Welcher Kodierer die Aufnahme schreibt, als Satz. */
    public static Component encoderLine(boolean hardware, HardwareEncoders.Status status) {
        String key = "propwash.video.record.hud.encoder.";
        // Hardware without a known codec falls through to the state-based wording.
        if (hardware && status.codec() != null) {
            return Component.translatable(
                    key + "hardware",
                    status.codec().label()
            );
        }
        // This enum switch expression has no default, so a new state fails to compile until it
        // gets a case here.
        return switch (status.state()) {
            case NO_FFMPEG -> Component.translatable(key + "no_ffmpeg");
            case CHECKING -> Component.translatable(key + "checking");
            case NO_HARDWARE, UNUSABLE, BROKEN -> Component.translatable(key + "no_hardware");
            case OFF, READY -> Component.translatable(key + "builtin");
        };
    }
    
    /** Wie {@link #encoderLine}, nur als kurzes Wort für die Kopfzeile. */
    public static Component encoderShort(boolean hardware, HardwareEncoders.Status status) {
        if (hardware && status.codec() != null) {
            return Component.literal(status.codec().label());
        }
        // Unlike encoderLine, every non-hardware state collapses to the single built-in word.
        return Component.translatable("propwash.video.record.hud.encoder.short.builtin");
    }
    
    /** Die Verlustzeile als Satz: die Ursache, nicht der nackte Zähler. */
    public static Component limitLine(RecordingDiagnosis diagnosis) {
        String key = "propwash.video.record.hud.limit." + diagnosis.limit().key();
        // GAME and ENCODER report measured fps against the target, while the readback, disk and
        // memory causes report the lost-frame count. NONE yields an empty line; notices never asks
        // for it.
        return switch (diagnosis.limit()) {
            case GAME -> Component.translatable(
                    key,
                    Math.round(diagnosis.gameFps()),
                    diagnosis.targetFps()
            );
            case ENCODER -> Component.translatable(
                    key,
                    Math.round(diagnosis.encoderFps()),
                    diagnosis.targetFps()
            );
            case READBACK, DISK, MEMORY -> Component.translatable(
                    key,
                    diagnosis.lostFrames()
            );
            case NONE -> Component.empty();
        };
    }
    
    /**
     * Der Hinweis, was gegen die Ursache hilft; {@code null}, wenn die Diagnose keinen kennt.
     */
    public static @Nullable Component tipLine(
            RecordingDiagnosis diagnosis, @Nullable RecordingFormat format) {
        RecordingDiagnosis.Tip tip = diagnosis.tip();
        if (tip == RecordingDiagnosis.Tip.NONE) {
            return null;
        }
        String key = "propwash.video.record.hud.tip." + tip.key();
        // Tips that don't suggest lowering take no argument.
        if (!tip.suggestsLower()) {
            return Component.translatable(key);
        }
        Component lower = lowerText(format);
        // If LOWER has no lower step left, it falls back to the general busy tip rather than a
        // sentence with nothing to insert.
        if (tip == RecordingDiagnosis.Tip.LOWER) {
            // Geht nichts mehr tiefer, bleibt nur der allgemeine Hinweis.
            return lower != null
                    ? Component.translatable(key, lower)
                    : Component.translatable("propwash.video.record.hud.tip.busy");
        }
        // Sonst der Rat, wo möglich ergänzt um die niedrigere Stufe.
        return lower != null
                ? Component.translatable(key + ".or_lower", lower)
                : Component.translatable(key);
    }
    
    /** Was eine Stufe tiefer heißt — Auflösung, Bildrate, beides; {@code null}: kein Format oder nichts geht noch runter. */
    private static @Nullable Component lowerText(@Nullable RecordingFormat format) {
        if (format == null) {
            return null;
        }
        // Both texts are built up front, but each case uses only the one it needs. The rate is
        // always the first entry of RATES.
        Component resolution = Component.literal(RecordingDiagnosis.Lower.lowerHeight(format) + "p");
        Component rate = Component.literal(RecordingFormat.RATES.getFirst() + " fps");
        return switch (RecordingDiagnosis.Lower.of(format)) {
            case NONE -> null;
            case RESOLUTION -> resolution;
            case FRAME_RATE -> rate;
            case BOTH -> Component.translatable(
                    "propwash.video.record.hud.lower.both",
                    resolution,
                    rate
            );
        };
    }
    
    // ---------------------------------------------------------------- Panels
    
    /**
     * Die Statusbox zentriert am oberen Rand: roter Randbalken, REC-Punkt (blinkt, bei Pause
     * zwei Balken) mit Zeitstempel, rechts Format und Kodierer, darunter die umbrochenen
     * Hinweise. Liefert die untere Kante der Box.
     */
    private static int noticePanel(
            GuiGraphicsExtractor g,
            Font font,
            ActionCamRecorder recorder,
            List<Component> lines,
            List<Integer> colors,
            int y
    ) {
        RecordingFormat format = recorder.format();
        boolean paused = recorder.paused();
        // Seconds are truncated and minutes are not capped, so 125.9 s reads "02:05" and 3600 s
        // reads "60:00".
        long seconds = recorder.recordedNanos() / 1_000_000_000L;
        Component rec = Component.translatable(
                "propwash.video.record.hud.rec",
                String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        );
        // Format und Kodierer in einer Zeile.
        Component meta = format == null
                ? Component.empty()
                : Component.translatable(
                        "propwash.video.record.hud.format",
                        format.label(),
                        encoderShort(recorder.hardwareRecording(), recorder.startStatus())
                );
        // Umbruchbreite: zwischen Mindest- und Höchstbreite, abzüglich Rand und Einzug.
        int maxText = Math.max(MIN_WIDTH, Math.min(MAX_TEXT_WIDTH, g.guiWidth() - MARGIN * 2 - INSET - PAD));
        
        java.util.List<FormattedCharSequence> wrapped = new ArrayList<>();
        java.util.List<Integer> wrappedColors = new ArrayList<>();
        // Die Kopfzeile gibt die Mindestbreite vor; breitere Hinweise weiten die Box.
        int width = DOT + font.width(rec) + 12 + font.width(meta);
        for (int i = 0; i < lines.size(); i++) {
            // One notice can wrap into several rows, and each row keeps the colour of its source
            // line.
            for (FormattedCharSequence part : ThemeText.balanced(font, lines.get(i), maxText)) {
                wrapped.add(part);
                wrappedColors.add(colors.get(i));
                width = Math.max(width, font.width(part));
            }
        }
        // The box can end up wider than a very narrow screen, which makes x negative.
        width = Math.max(MIN_WIDTH, width + INSET + PAD);
        int x = (g.guiWidth() - width) / 2;
        // Example: two wrapped rows give 8 + 3 × 11 − 2 = 39. The −2 trims the spacing below the
        // last row.
        int height = PAD * 2 + (1 + wrapped.size()) * LINE - 2;
        
        // Hintergrund, Rahmen und roter Randbalken.
        g.fill(x, y, x + width, y + height, BODY);
        // The outline sits one pixel outside the filled area on every side.
        g.outline(x - 1, y - 1, width + 2, height + 2, 0xFF383838);
        g.fill(x, y, x + 2, y + height, 0xFFE53935);
        
        int textX = x + INSET;
        int rowY = y + PAD;
        // The dot toggles every 500 ms and is visible in even half-seconds.
        boolean blink = (Util.getMillis() / 500) % 2 == 0;
        if (paused) {
            // The two pause bars are 2 pixels wide and 6 high, with a 2-pixel gap between them.
            g.fill(textX, rowY + 1, textX + 2, rowY + 7, 0xFFF0A030);
            g.fill(textX + 4, rowY + 1, textX + 6, rowY + 7, 0xFFF0A030);
        } else if (blink) {
            g.fill(textX, rowY + 1, textX + 6, rowY + 7, 0xFFE53935);
        }
        g.text(font, rec, textX + DOT, rowY, paused ? 0xFFF0A030 : 0xFFE8E8E8, false);
        // The meta text is right-aligned to the box edge minus PAD.
        g.text(font, meta, x + width - PAD - font.width(meta), rowY, 0xFFB0B0B0, false);
        
        // Die Hinweiszeilen darunter, jede in ihrer Farbe.
        for (int i = 0; i < wrapped.size(); i++) {
            rowY += LINE;
            g.text(font, wrapped.get(i), textX, rowY, wrappedColors.get(i), false);
        }
        // This is the bottom edge of the box. The caller places the saving bar below it.
        return y + height;
    }
    
    /**
     * Die Statusbox der Flashback-Kamera am Platz der Action-Cam-Box: REC-Punkt mit
     * Zeitstempel, rechts die Beschriftung, bei Pause eine Hinweiszeile darunter.
     */
    private static void flashbackPanel(GuiGraphicsExtractor g, Font font, FlashbackCam cam, int y) {
        boolean paused = cam.paused();
        // Unlike the action-cam box, these seconds are rounded, so 59.6 s already reads "01:00".
        long seconds = Math.round(cam.recordedSeconds());
        
        Component rec = Component.translatable(
                "propwash.video.flashback.hud.rec",
                String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        );
        Component label = Component.translatable("propwash.video.flashback.hud.label");
        Component note = paused ? Component.translatable("propwash.video.flashback.hud.paused") : null;
        
        int width = DOT + font.width(rec) + 12 + font.width(label);
        if (note != null) {
            width = Math.max(width, font.width(note));
        }
        width = Math.max(MIN_WIDTH, width + INSET + PAD);
        int x = (g.guiWidth() - width) / 2;
        // One row, or two while paused. Example: 8 + 2 × 11 − 2 = 28.
        int height = PAD * 2 + ((note == null ? 1 : 2) * LINE) - 2;
        
        g.fill(x, y, x + width, y + height, BODY);
        g.outline(x - 1, y - 1, width + 2, height + 2, 0xFF383838);
        g.fill(x, y, x + 2, y + height, 0xFFE53935);
        
        int textX = x + INSET;
        int rowY = y + PAD;
        boolean blink = (Util.getMillis() / 500) % 2 == 0;
        if (paused) {
            g.fill(textX, rowY + 1, textX + 2, rowY + 7, 0xFFF0A030);
            g.fill(textX + 4, rowY + 1, textX + 6, rowY + 7, 0xFFF0A030);
        } else if (blink) {
            g.fill(textX, rowY + 1, textX + 6, rowY + 7, 0xFFE53935);
        }
        g.text(font, rec, textX + DOT, rowY, paused ? 0xFFF0A030 : 0xFFE8E8E8, false);
        g.text(font, label, x + width - PAD - font.width(label), rowY, 0xFFB0B0B0, false);
        if (note != null) {
            g.text(font, note, textX, rowY + LINE, 0xFFF0A030, false);
        }
    }
    
    /** Die Speicherleiste: Fortschritt des ersten Speichervorgangs, dazu die Zahl der weiteren. */
    private static void savingPanel(GuiGraphicsExtractor g, Font font, List<RecordingJob.Progress> saving, int y) {
        // getFirst throws on an empty list. extract only calls this with at least one job.
        RecordingJob.Progress first = saving.getFirst();
        // Example: a fraction of 0.456 reads as 46 %.
        int percent = Math.round(first.fraction() * 100f);
        Component text = saving.size() > 1
                ? Component.translatable(
                "propwash.video.record.hud.saving_more",
                percent,
                saving.size() - 1
        )
                : Component.translatable("propwash.video.record.hud.saving", percent);
        
        int width = Math.max(MIN_WIDTH, font.width(text) + INSET + PAD);
        int x = (g.guiWidth() - width) / 2;
        // Text row plus a 4-pixel bar plus 2 spare pixels: 8 + 11 + 4 + 2 = 25.
        int height = PAD * 2 + LINE + 4 + 2;
        g.fill(x, y, x + width, y + height, BODY);
        g.outline(x - 1, y - 1, width + 2, height + 2, 0xFF383838);
        g.fill(x, y, x + 2, y + height, 0xFFFFBB00);
        
        int textX = x + INSET;
        g.text(font, text, textX, y + PAD, 0xFFE8E8E8, false);
        int barY = y + PAD + LINE;
        int barWidth = width - INSET - PAD;
        g.fill(textX, barY, textX + barWidth, barY + 4, 0xFF121212);
        // Example: a bar width of 109 at 0.5 fills 55 pixels. At zero, only the dark track is
        // drawn.
        int filled = Math.round(barWidth * first.fraction());
        if (filled > 0) {
            g.fill(textX, barY, textX + filled, barY + 4, 0xFFFFBB00);
        }
    }
}
