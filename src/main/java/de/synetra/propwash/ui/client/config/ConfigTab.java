package de.synetra.propwash.ui.client.config;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Ein Tab des Konfigurators. Jeder Tab baut die Widgets seiner Seite in {@link #build()}
 * über den {@link ConfigTabHost} auf.
 */
public abstract class ConfigTab {

    /** Wo der Tab Werte ablegt. */
    public enum Storage {
        /** Je Drohne. */
        DRONE,
        /** Projektweit im Spiel. */
        GAME,
        /** Gemischt — Hinweistext über {@link ConfigTab#mixedStorageKey()}. */
        MIXED
    }

    /**
     * Null until attach has run, so it must not be used before build().
     */
    protected ConfigTabHost host;
    /** Fläche des Tabs — gesetzt in {@link #attach} vor {@link #build()}. */
    protected int x, y, width, height;

    /** Stabile Kennung des Tabs, z. B. zum gezielten Öffnen. */
    public abstract String id();

    public abstract Component title();

    /** Sortierreihenfolge (niedriger zuerst). */
    public int order() {
        // Tabs with the same order are sorted by id in ConfigTabs.create().
        return 1000;
    }

    /**
     * Bindet den Tab an Host und Fläche, setzt die gemeldeten Unterkanten zurück und baut
     * seine Widgets.
     */
    public final void attach(ConfigTabHost host, int x, int y, int width, int height) {
        // Host and area are set before build() because build() lays out its widgets from them.
        this.host = host;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The reset makes a rebuilt tab forget the extents of its previous layout.
        this.builtBottom = Integer.MIN_VALUE;
        this.drawnBottom = Integer.MIN_VALUE;
        // With drawing cleared, reports made during build() count toward the build extent, not the
        // frame extent.
        this.drawing = false;
        build();
    }

    // Tiefste gemeldete Inhaltskoordinate, getrennt nach Aufbau und Zeichnen.
    private int builtBottom = Integer.MIN_VALUE;
    private int drawnBottom = Integer.MIN_VALUE;
    private boolean drawing;

    /** Meldet die Unterkante eines Inhalts — während des Zeichnens für das laufende Bild,
     *  sonst für den Aufbau. */
    protected void reportBottom(int bottomY) {
        // Only the maximum is kept. Integer.MIN_VALUE means nothing has been reported yet, so any
        // real value replaces it.
        if (drawing) drawnBottom = Math.max(drawnBottom, bottomY);
        else builtBottom = Math.max(builtBottom, bottomY);
    }

    /** Tiefste gemeldete Koordinate aus Aufbau und Zeichnen. */
    public int reportedBottom() {
        // Returns Integer.MIN_VALUE if neither build nor drawing has reported anything.
        return Math.max(builtBottom, drawnBottom);
    }

    /** Rahmt ein Bild ab: {@code true} vor dem Zeichnen setzt die Meldungen für dieses Bild
     *  zurück, {@code false} beendet das Zeichnen. */
    public void frame(boolean begin) {
        // Only the frame extent is reset per frame; the build extent lasts until the next attach.
        drawing = begin;
        if (begin) drawnBottom = Integer.MIN_VALUE;
    }

    /** Ob der Tab seine Widgets selbst scrollt. */
    public boolean scrollsItself() {
        return false;
    }

    protected abstract void build();

    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void tick() {
    }

    /** Maus-Ereignisse, die der Tab behandelt — true = behandelt. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    /** Esc im Tab — z. B. ein offenes Editierfeld schließen. true = konsumiert. */
    public boolean cancelAction() {
        return false;
    }

    /** Auf den Screen gezogene Dateien. true = übernommen. */
    public boolean filesDropped(List<Path> files) {
        return false;
    }

    /** Setzt die Werte des Tabs auf ihre Standardwerte zurück. */
    public void resetDefaults() {
    }

    /** Ob der Tab Standardwerte zum Zurücksetzen hat. */
    public boolean hasDefaults() {
        return true;
    }

    /** Ob der Tab nichts ändern kann. */
    public boolean readOnly() {
        return false;
    }

    /** Wo dieser Tab Änderungen ablegt. */
    public Storage storage() {
        return Storage.GAME;
    }

    /** Übersetzungsschlüssel des Hinweises für {@link Storage#MIXED}. */
    public String mixedStorageKey() {
        return "propwash.ui.footer.mixed";
    }

    /** Übersetzungsschlüssel des Hinweises für schreibgeschützte Tabs. */
    public String readOnlyKey() {
        return "propwash.ui.footer.read_only";
    }

    /** Ob der Tab Eingaben für sich beansprucht. */
    public boolean capturesInput() {
        return false;
    }

    /** Scrollt den Tab, bis {@code widget} sichtbar ist. {@code true} = der Tab hat selbst
     *  gescrollt. */
    public boolean reveal(AbstractWidget widget) {
        return false;
    }

    /** Ob oberhalb des sichtbaren Bereichs noch Inhalt steht. */
    public boolean contentAbove() {
        return false;
    }

    /** Ob unterhalb des sichtbaren Bereichs noch Inhalt steht. */
    public boolean contentBelow() {
        return false;
    }

    /**
     * Ob der Tab zeilenweise einrastend scrollt.
     */
    public boolean rowSnapped() {
        return false;
    }

    /** Untere Clip-Kante des Inhalts; {@link Integer#MAX_VALUE} = keine eigene. */
    public int clipBottom() {
        // Integer.MAX_VALUE tells the caller that the tab sets no clip of its own.
        return Integer.MAX_VALUE;
    }

    /** Speichert die Änderungen des Tabs. */
    public void save() {
    }

    /** Verwirft die Änderungen des Tabs. */
    public void discard() {
    }
}
