/*
 * Builds the OSD glyph table by reading the default font's JSON definition through the resource
 * manager and cutting unscaled bitmap cells into pixel masks. The shared GLYPHS holder is given
 * readCurrent as its reader and the background executor, and CACHE builds shapes on top of it. On
 * a resource reload, ReloadListener prepares a table with the current font options and installs it
 * in apply. begin also passes the current options to GLYPHS and advances the cache, once per frame
 * object. collect reads packs from the top down and follows references, and the first glyph stored
 * for a code point is kept.
 */
package de.synetra.propwash.osd.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import de.synetra.propwash.Constants;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Util;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jspecify.annotations.Nullable;

/**
 * Liest die Bitmap-Glyphen der Standardschrift aus den Ressourcen für das OSD.
 */
final class OsdFonts {
    private OsdFonts() {
    }

    static final Identifier RELOAD_LISTENER_ID = Constants.id("osd_glyphs");

    static final OsdGlyphs GLYPHS = new OsdGlyphs(
            OsdFonts::readCurrent, command -> Util.backgroundExecutor().execute(command));

    static final OsdTextCache CACHE = new OsdTextCache(GLYPHS, 16);

    static final class ReloadListener extends SimplePreparableReloadListener<OsdGlyphs.Table> {
        @Override
        protected OsdGlyphs.Table prepare(final ResourceManager manager, final ProfilerFiller profiler) {
            // The glyphs are read with the font options that are current when the reload runs.
            return GLYPHS.build(options(), options -> read(manager, options));
        }

        @Override
        protected void apply(
                final OsdGlyphs.Table table, final ResourceManager manager, final ProfilerFiller profiler) {
            // Counted as each prepared table is installed, so reloads() reflects every applied
            // reload.
            reloads++;
            GLYPHS.install(table);
        }
    }

    private static Map<Integer, OsdGlyphs.Glyph> readCurrent(final OsdGlyphs.Options options) {
        return read(Minecraft.getInstance().getResourceManager(), options);
    }

    /**
     * Glyph offsets are measured against the cap height: ascent 7 gives offset 0, and ascent 8
     * gives -1.
     */
    private static final int BASELINE = OsdDraw.GLYPH_HEIGHT;

    /**
     * Bounds reference chains, which also stops references that form a cycle.
     */
    private static final int MAX_DEPTH = 8;

    /**
     * Last object passed to begin, compared by identity to detect a new frame.
     */
    private static @Nullable Object frame;

    /** Wie oft der Schriftsatz im laufenden Spiel neu eingelesen wurde. */
    private static int reloads;

    /**
     * Einmal pro Frame-Objekt: gleicht die Glyphen mit den aktuellen Schriftoptionen ab und schaltet den
     * Textcache auf den nächsten Frame.
     */
    static void begin(final Object extractor) {
        if (extractor == frame) {
            return;
        }
        frame = extractor;
        GLYPHS.update(options());
        CACHE.nextFrame();
    }

    /** Wie oft der Schriftsatz im laufenden Spiel neu eingelesen wurde. */
    static int reloads() {
        return reloads;
    }

    static OsdGlyphs.Options options() {
        final Minecraft minecraft = Minecraft.getInstance();
        // Without a client or its options, both font flags are off.
        final Options settings = minecraft == null ? null : minecraft.options;
        if (settings == null) {
            return OsdGlyphs.Options.of(false, false);
        }
        return OsdGlyphs.Options.of(settings.forceUnicodeFont().get(),
                settings.japaneseGlyphVariants().get());
    }

    static Map<Integer, OsdGlyphs.Glyph> read(final ResourceManager manager, final OsdGlyphs.Options options) {
        final Map<Integer, OsdGlyphs.Glyph> glyphs = new HashMap<>();
        // The walk starts at minecraft:default with depth 0.
        collect(manager, options, Identifier.withDefaultNamespace("default"), glyphs, 0);
        return glyphs;
    }

    /**
     * Sammelt die Glyphen einer Schrift; das oberste Ressourcenpaket gewinnt, Verweise werden bis
     * {@link #MAX_DEPTH} Ebenen tief verfolgt.
     */
    private static void collect(
            final ResourceManager manager,
            final OsdGlyphs.Options options,
            final Identifier font,
            final Map<Integer, OsdGlyphs.Glyph> glyphs,
            final int depth) {
        if (depth > MAX_DEPTH) {
            return;
        }
        // Example: minecraft:default becomes minecraft:font/default.json.
        final List<Resource> resources =
                manager.getResourceStack(font.withPath(path -> "font/" + path + ".json"));
        // Walks the stack from its last entry down, reading higher packs first; putIfAbsent and
        // containsKey then keep their glyphs.
        for (int i = resources.size() - 1; i >= 0; i--) {
            final JsonObject root;
            try (Reader reader = resources.get(i).openAsReader()) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (final Exception defective) {
                continue;
            }
            final JsonArray providers = root.getAsJsonArray("providers");
            if (providers == null) {
                continue;
            }
            for (final JsonElement providerElement : providers) {
                if (!providerElement.isJsonObject()) {
                    continue;
                }
                final JsonObject provider = providerElement.getAsJsonObject();
                if (!accepted(provider, options)) {
                    continue;
                }
                // A missing type becomes the empty string and falls into the default branch.
                final String type = provider.has("type") ? provider.get("type").getAsString() : "";
                switch (type) {
                    case "bitmap" -> bitmap(manager, provider, glyphs);
                    case "space" -> space(provider, glyphs);
                    case "reference" ->
                            collect(manager, options, Identifier.parse(provider.get("id").getAsString()), glyphs, depth + 1);
                    default -> {
                        // Andere Providertypen werden nicht ausgewertet.
                    }
                }
            }
        }
    }

    /** Prüft den Filter eines Providers gegen die aktuellen Schriftoptionen. */
    private static boolean accepted(final JsonObject provider, final OsdGlyphs.Options options) {
        // A missing or non-object filter accepts the provider. Each key must match its option, and
        // unknown keys count as false, so an unknown key set to true rejects the provider while
        // one set to false passes.
        if (!provider.has("filter") || !provider.get("filter").isJsonObject()) {
            return true;
        }
        for (final Map.Entry<String, JsonElement> condition :
                provider.getAsJsonObject("filter").entrySet()) {
            final boolean wanted = switch (condition.getKey()) {
                case "uniform" -> options.uniform();
                case "jp" -> options.japanese();
                default -> false;
            };
            if (wanted != condition.getValue().getAsBoolean()) {
                return false;
            }
        }
        return true;
    }

    private static void space(final JsonObject provider, final Map<Integer, OsdGlyphs.Glyph> glyphs) {
        final JsonObject advances = provider.getAsJsonObject("advances");
        if (advances == null) {
            return;
        }
        for (final Map.Entry<String, JsonElement> entry : advances.entrySet()) {
            // Only single-code-point keys with whole-number advances become empty glyphs; e.g. 4.0
            // gives width 0 and advance 4, while 2.5 is skipped.
            final int[] chars = entry.getKey().codePoints().toArray();
            final float advance = entry.getValue().getAsFloat();
            if (chars.length == 1 && advance == Math.round(advance)) {
                glyphs.putIfAbsent(chars[0], new OsdGlyphs.Glyph(0, 0, 0, new boolean[0], Math.round(advance)));
            }
        }
    }

    private static void bitmap(
            final ResourceManager manager, final JsonObject provider, final Map<Integer, OsdGlyphs.Glyph> glyphs) {
        final JsonArray rows = provider.getAsJsonArray("chars");
        // File and ascent are required; a missing height falls back to CELL_HEIGHT.
        if (rows == null || rows.isEmpty() || !provider.has("file") || !provider.has("ascent")) {
            return;
        }
        final int[][] chars = new int[rows.size()][];
        for (int row = 0; row < chars.length; row++) {
            chars[row] = rows.get(row).getAsString().codePoints().toArray();
        }
        // The column count comes from the first row, while each row is read only up to its own
        // length.
        final int columns = chars[0].length;
        if (columns == 0) {
            return;
        }
        final int ascent = provider.get("ascent").getAsInt();
        final int height = provider.has("height") ? provider.get("height").getAsInt() : OsdDraw.CELL_HEIGHT;
        final Identifier file = Identifier.parse(provider.get("file").getAsString()).withPrefix("textures/");
        try (final InputStream stream = manager.open(file);
                final NativeImage image = NativeImage.read(stream)) {
            // Example: a 128 by 128 image with 16 columns and 16 rows gives 8 by 8 cells, which
            // are kept only if height is 8.
            final int cellWidth = image.getWidth() / columns;
            final int cellHeight = image.getHeight() / chars.length;
            // Nur unskalierte Bitmaps (Zellhöhe gleich der angegebenen Höhe) werden übernommen.
            final boolean unitScale = cellHeight == height;
            for (int row = 0; row < chars.length; row++) {
                for (int column = 0; column < chars[row].length; column++) {
                    final int cp = chars[row][column];
                    // Code point 0 marks an unused cell. A code point already filled by a higher
                    // pack or an earlier provider keeps its glyph.
                    if (cp == 0 || glyphs.containsKey(cp) || !unitScale) {
                        continue;
                    }
                    glyphs.put(cp, glyph(image, column * cellWidth, row * cellHeight, cellWidth, cellHeight, ascent));
                }
            }
        } catch (final Exception defective) {
            // A missing or unreadable texture stops this provider; glyphs stored before the
            // failure remain.
            Constants.LOG.debug("OSD-Schriftbild {} nicht lesbar", file, defective);
        }
    }

    /**
     * Schneidet eine Zelle aus: Breite bis zur letzten gesetzten Spalte, Vorschub eine Spalte mehr.
     */
    private static OsdGlyphs.Glyph glyph(
            final NativeImage image, final int x0, final int y0, final int cellWidth, final int cellHeight, final int ascent) {
        // Scans columns from the right and stops at the first column with a set pixel. Example:
        // last lit column 4 gives width 5 and advance 6, and an empty cell gets width 0, an empty
        // mask and advance 1.
        int width = 0;
        for (int x = cellWidth - 1; x >= 0 && width == 0; x--) {
            for (int y = 0; y < cellHeight; y++) {
                if (image.getLuminanceOrAlpha(x0 + x, y0 + y) != 0) {
                    width = x + 1;
                    break;
                }
            }
        }
        // Row-major mask with width entries per row, covering the full cell height.
        final boolean[] mask = new boolean[width * cellHeight];
        for (int y = 0; y < cellHeight; y++) {
            for (int x = 0; x < width; x++) {
                mask[y * width + x] = image.getLuminanceOrAlpha(x0 + x, y0 + y) != 0;
            }
        }
        return new OsdGlyphs.Glyph(width, cellHeight, BASELINE - ascent, mask, width + 1);
    }

}
