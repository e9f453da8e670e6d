/*
 * Keeps the server's table of race courses and the gate entities that belong to them, stored as a
 * pretty-printed JSON file in the world's data folder. start builds the single instance and loads
 * the file, and stop drops unused courses and saves. In between, each edit changes a Course, sets
 * dirty and broadcasts a CourseSyncS2C snapshot to every player. gateCourse maps entity UUIDs to
 * course ids and must agree with each course's gates list, whose positions reindex copies into
 * GateRecord.index. Gate changes go through layoutChanged, which drops ghosts and may archive the
 * leaderboard in RaceRecords; lap and race results go to the per-course Leaderboard held there.
 */
package de.synetra.propwash.race;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.synetra.propwash.Constants;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.race.world.WorldCourseBoard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * The static instance is set by start and cleared by stop, so get returns null outside that window
 * and callers must check for it.
 */
public final class CourseRegistry {

    /**
     * createCourse and the recovery path in reconcile refuse new courses once the table reaches
     * this size; courses read by load are not counted against it.
     */
    public static final int MAX_COURSES = 512;
    /** Hoechstzahl Kurse pro Sync-Paket beim Beitritt. */
    public static final int SYNC_BATCH = 32;

    /**
     * Also the base name for the ".tmp" file that save writes first and the ".broken" file that
     * load moves an unreadable file to.
     */
    private static final String FILE_NAME = "propwash_race.json";
    /** Schwelle, ab der Position oder Masse eines Tors als geaendert gelten. */
    private static final double MOVE_EPSILON = 1.0e-3;

    /**
     * Field names of FileData, Course, GateRecord, ArchivedBoard and Entry become the JSON keys;
     * the transient boardDirty is not written, and null fields are left out of the output.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static @Nullable CourseRegistry instance;

    public static @Nullable CourseRegistry get() {
        return instance;
    }

    /**
     * The file is loaded before the registry is published, so a missing or unreadable file gives
     * an empty registry instead of an exception from start.
     */
    public static void start(MinecraftServer server) {
        CourseRegistry registry = new CourseRegistry(
                server, server.getWorldPath(LevelResource.DATA).resolve(FILE_NAME),
                RaceRecords.get(server), RecordGhosts.get(server));
        registry.load();
        instance = registry;
    }

    /** Entfernt leere Kurse und speichert danach. */
    public static void stop() {
        // The instance is cleared before the final cleanup and save, so get already returns null
        // while they run.
        CourseRegistry registry = instance;
        instance = null;
        if (registry != null) {
            // removeUnusedCourses sets dirty when it drops anything, so the following save writes
            // even if nothing else changed.
            registry.removeUnusedCourses();
            registry.save();
        }
    }

    /** Entfernt Kurse ohne Tore und ohne Zeiten. Rueckgabe: Anzahl entfernter Kurse. */
    public int removeUnusedCourses() {
        int before = courses.size();
        // Removing through the values view removes from the TreeMap itself; only courses with no
        // gates qualify, so no gateCourse entry points at a removed id.
        courses.values().removeIf(this::unused);
        int removed = before - courses.size();
        if (removed > 0) {
            dirty = true;
            Constants.LOG.info("{} leere Kurse entfernt", removed);
        }
        return removed;
    }

    public boolean unused(Course course) {
        // Both conditions are needed: a course with no gates but stored times in RaceRecords is
        // kept.
        return course.gates.isEmpty() && records.isEmpty(course.id);
    }

    // ------------------------------------------------------------------ Daten

    public static final class Course {
        /**
         * Positive once stored; load skips entries with an id of 0 or less, because 0 is the "no
         * course" value returned by courseOf.
         */
        public int id;
        public String dimension = "";
        /** Leer = gehoert niemandem. */
        public String owner = "";
        public String ownerName = "";
        /** Leer: der Kurs wird ueber seine Nummer angezeigt. */
        public String name = "";
        /** Vorgabe der Rundenzahl, 0 = endlos. */
        public int laps = -1;
        /** Layout-Version; steigt, wenn bei einer Tor-Aenderung die Bestenliste archiviert wird. */
        public int layout = 1;
        /** Weltkurs-Variante; leer = normaler Kurs. */
        public String worldCourse = "";
        /** Rennplatz des Weltkurses. */
        public String site = "";
        /** Lage des Info-Bretts eines Weltkurses (drei Werte), sonst null. */
        public int @Nullable [] board;
        /** Das Brett muss neu aufgebaut werden. */
        public transient boolean boardDirty;
        /** Tor-Reihenfolge (index = aktuelle Position, lueckenlos). */
        public List<GateRecord> gates = new ArrayList<>();
        /** Alt-Daten: lagen hier die Zeiten, wandern sie beim Laden in die Weltdaten und
         *  diese Liste bleibt leer. */
        public List<Entry> leaderboard = new ArrayList<>();
        /** Alt-Daten vorangegangener Layouts, migriert wie {@link #leaderboard}. */
        public List<ArchivedBoard> archive = new ArrayList<>();

        public boolean ownedBy(UUID player) {
            // Compares against the UUID.toString form, which is also what createCourse and claim
            // write.
            return owner.equals(player.toString());
        }

        /** Elementfolge in Tor-Reihenfolge. */
        public List<CourseElement> kinds() {
            List<CourseElement> kinds = new ArrayList<>(gates.size());
            for (GateRecord gate : gates) {
                kinds.add(gate.kind());
            }
            return kinds;
        }

        public int checkpoints() {
            return CourseCheckpoints.count(kinds());
        }

        /** Wire-Schnappschuss (Reihenfolge = gates-Liste). */
        public CourseData toData() {
            // Each gate's index is copied as stored, and an owner that does not parse to a UUID,
            // including an empty owner string, is sent as null.
            List<CourseData.Gate> list = new ArrayList<>(gates.size());
            for (GateRecord gate : gates) {
                list.add(new CourseData.Gate(gate.index, gate.x, gate.y, gate.z,
                        gate.yaw, GateSize.byKey(gate.size), gate.mount(), gate.flipped,
                        gate.tilt(), gate.width, gate.height, gate.kind(), gate.variant(),
                        gate.region()));
            }
            return new CourseData(id, dimension, list, name, laps,
                    parseUuid(owner), ownerName);
        }
    }

    /**
     * Saved pose of one course element; uuid ties it to its entity and is the key used by
     * gateCourse and record.
     */
    public static final class GateRecord {
        public String uuid = "";
        public int index;
        public double x;
        public double y;
        public double z;
        public float yaw;
        /**
         * Size and mount are stored as their keys and turned back into values through
         * GateSize.byKey and mount().
         */
        public String size = GateSize.MEDIUM.key();
        public String mount = GateMount.STANDING.key();
        /** Um 180 Grad gedreht. */
        public boolean flipped;
        /** Neigung (Drehung, Nicken, Rollen). */
        public float turn;
        public float pitch;
        public float roll;
        /** Abweichende Masse; 0 = Standard. */
        public double width;
        public double height;
        /** Sortierschluessel fuer {@link CourseRegistry#insertGate}; -1 = ohne. */
        public int slot = -1;
        public @Nullable String kind;
        public @Nullable Integer variant;
        public @Nullable String region;

        public GateMount mount() {
            // Fehlt das Feld, wird ein leerer Key gelesen.
            return GateMount.byKey(mount == null ? "" : mount);
        }

        /** Fehlt der Key, ist das Element ein Tor. */
        public CourseElement kind() {
            // copyPose writes null here for gate kinds, so plain gates carry no kind key in the
            // JSON and read back as GATE.
            return kind == null ? CourseElement.GATE : CourseElement.byKey(kind);
        }

        /** Ohne gespeicherte Variante 0, sonst ueber das Element aufgeloest. */
        public int variant() {
            // The raw stored number is passed through kind().variant, so it is resolved against
            // the element it belongs to.
            return variant == null ? 0 : kind().variant(variant);
        }

        public GateTilt tilt() {
            return new GateTilt(turn, pitch, roll);
        }

        /** Nur das Freiform-Segment traegt ein Polygon. */
        public @Nullable FreeformRegion region() {
            // Non-freeform elements return null even if a region string is stored.
            return kind() == CourseElement.FREEFORM ? FreeformRegion.decode(region) : null;
        }
    }

    /**
     * Read only by migrateLegacy, which empties the archive list afterwards.
     */
    public static final class ArchivedBoard {
        public int layout;
        public long archivedAt;
        public int gates;
        public List<Entry> leaderboard = new ArrayList<>();
    }

    /**
     * Legacy leaderboard row; races defaults to a TreeMap and load replaces a null map in the
     * current leaderboard with an empty one.
     */
    public static final class Entry {
        public String uuid = "";
        public String name = "";
        public long bestLap = -1;
        public long bestLapAt;
        public int laps;
        public Map<String, Long> races = new TreeMap<>();
    }

    /**
     * Top-level JSON shape: the next id counter plus the list of courses.
     */
    private static final class FileData {
        int nextCourseId = 1;
        List<Course> courses = new ArrayList<>();
    }

    // ----------------------------------------------------------------- Laufzeit

    private final MinecraftServer server;
    private final Path path;
    private final RaceRecords records;
    private final RecordGhosts ghosts;
    /**
     * A TreeMap keyed by id, so sendAll, worldCourse and nearestCourse walk courses in ascending
     * id order.
     */
    private final Map<Integer, Course> courses = new TreeMap<>();
    /**
     * Reverse index from entity UUID to course id; load, insertGate, appendGate, removeGate,
     * deleteCourse and reconcile update it together with the gates lists.
     */
    private final Map<UUID, Integer> gateCourse = new HashMap<>();
    /**
     * Only grows: load, createCourse and reconcile raise it past every id they see, so ids are not
     * reused within the file.
     */
    private int nextCourseId = 1;
    /**
     * save does nothing unless this is set, and clears it only after a successful write.
     */
    private boolean dirty;

    private CourseRegistry(MinecraftServer server, Path path, RaceRecords records, RecordGhosts ghosts) {
        this.server = server;
        this.path = path;
        this.records = records;
        this.ghosts = ghosts;
    }

    public RaceRecords records() {
        return records;
    }

    public RecordGhosts ghosts() {
        return ghosts;
    }

    public Leaderboard board(Course course) {
        return records.board(course.id);
    }

    /**
     * Uebernimmt Alt-Daten der Kurs-JSON in die Weltdaten, sofern dort noch nichts liegt,
     * und leert danach die Listen des Kurses.
     */
    private void migrateLegacy(Course course) {
        // Courses without legacy lists are left untouched and do not mark the registry dirty.
        if (course.leaderboard.isEmpty() && course.archive.isEmpty()) {
            return;
        }
        // Legacy times are imported only when the world data holds nothing for this id; otherwise
        // they are simply dropped below.
        if (records.isEmpty(course.id)) {
            // Archivierte Layouts zuerst, danach die aktuelle Liste.
            for (ArchivedBoard board : course.archive) {
                Leaderboard current = records.board(course.id);
                for (Entry entry : board.leaderboard) {
                    UUID uuid = parseUuid(entry.uuid);
                    // Rows whose uuid does not parse are skipped.
                    if (uuid != null) {
                        current.importLegacy(uuid, entry.name, entry.bestLap,
                                entry.bestLapAt, entry.laps, entry.races);
                    }
                }
                records.archiveCurrent(course.id, board.layout, board.gates, board.archivedAt);
            }
            // The board is fetched again after the archive loop, and the course's last current
            // list is imported into it last.
            Leaderboard current = records.board(course.id);
            for (Entry entry : course.leaderboard) {
                UUID uuid = parseUuid(entry.uuid);
                if (uuid != null) {
                    current.importLegacy(uuid, entry.name, entry.bestLap,
                            entry.bestLapAt, entry.laps, entry.races);
                }
            }
            records.changed();
            Constants.LOG.info("Bestenliste von Kurs {} in die Weltdaten \u00fcbernommen", course.id);
        }
        // The lists are emptied in both branches, and dirty makes the next save rewrite the file
        // without them.
        course.leaderboard = new ArrayList<>();
        course.archive = new ArrayList<>();
        dirty = true;
    }

    public static String dimensionOf(Level level) {
        // Gives the dimension identifier as text; loadedGate parses this same string back into a
        // dimension key.
        return level.dimension().identifier().toString();
    }

    // -------------------------------------------------------------------- Disk

    private void load() {
        // A missing file leaves the registry empty and dirty unset, so nothing is written until
        // something changes.
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (java.io.Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson yields null for an empty file, which is treated like a missing one.
            FileData data = GSON.fromJson(reader, FileData.class);
            if (data == null) {
                return;
            }
            // Clamped to at least 1 so 0, the "no course" value, is not handed out.
            nextCourseId = Math.max(1, data.nextCourseId);
            if (data.courses == null) {
                return;
            }
            for (Course course : data.courses) {
                if (course == null || course.id <= 0) {
                    continue;
                }
                if (course.gates == null) {
                    course.gates = new ArrayList<>();
                }
                if (course.leaderboard == null) {
                    course.leaderboard = new ArrayList<>();
                }
                // Fehlende Felder auffuellen; ein ungueltiger Besitzer macht den Kurs frei.
                if (course.dimension == null) {
                    course.dimension = "";
                }
                // A non-empty owner that is not a valid UUID is cleared, which makes the course
                // editable by anyone through canEdit.
                if (course.owner == null || (!course.owner.isEmpty() && parseUuid(course.owner) == null)) {
                    course.owner = "";
                }
                if (course.ownerName == null) {
                    course.ownerName = "";
                }
                // Name and laps are normalised on every load, so setLaps and rename compare
                // against values in the same form.
                course.name = CourseNames.clean(course.name);
                course.laps = CourseLaps.stored(course.laps);
                if (course.worldCourse == null) {
                    course.worldCourse = "";
                }
                if (course.site == null) {
                    course.site = "";
                }
                // Weltkurse bauen ihr Brett nach dem Laden neu auf.
                course.boardDirty = !course.worldCourse.isEmpty();
                if (course.archive == null) {
                    course.archive = new ArrayList<>();
                }
                // Null archives and archives without a list are removed before the loop below,
                // which would otherwise dereference them.
                course.archive.removeIf(archived -> archived == null || archived.leaderboard == null);
                for (ArchivedBoard board : course.archive) {
                    board.leaderboard.removeIf(entry -> entry == null || parseUuid(entry.uuid) == null);
                }
                course.layout = Math.max(1, course.layout);
                // Gates without a parsable UUID are dropped, which is why parseUuid at the
                // gateCourse put further down returns a value.
                course.gates.removeIf(gate -> gate == null || parseUuid(gate.uuid) == null);
                course.leaderboard.removeIf(entry -> entry == null || parseUuid(entry.uuid) == null);
                for (Entry entry : course.leaderboard) {
                    if (entry.races == null) {
                        entry.races = new TreeMap<>();
                    }
                    if (entry.name == null) {
                        entry.name = "";
                    }
                }
                // Stored indices are sorted but not renumbered; gaps such as 0, 2, 5 remain until
                // reindex runs on the next gate change.
                course.gates.sort(java.util.Comparator.comparingInt(g -> g.index));
                // Migration runs before the unused check, so a gateless course whose legacy times
                // were just imported is kept.
                migrateLegacy(course);
                if (unused(course)) {
                    // Leere Kurse werden verworfen, ihre Kennung bleibt verbraucht.
                    nextCourseId = Math.max(nextCourseId, course.id + 1);
                    dirty = true;
                    continue;
                }
                courses.put(course.id, course);
                nextCourseId = Math.max(nextCourseId, course.id + 1);
                for (GateRecord gate : course.gates) {
                    gateCourse.put(parseUuid(gate.uuid), course.id);
                }
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            // Unlesbare Datei beiseitelegen und leer starten.
            Constants.LOG.error("Renn-Daten {} nicht lesbar, starte leer", path, e);
            try {
                // Moving the file keeps the bad data for inspection and lets a later save write a
                // fresh file; an older ".broken" file is replaced.
                Files.move(path, path.resolveSibling(FILE_NAME + ".broken"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveError) {
                Constants.LOG.error("Kaputte Renn-Daten konnten nicht verschoben werden", moveError);
            }
        }
    }

    public void save() {
        if (!dirty) {
            return;
        }
        FileData data = new FileData();
        data.nextCourseId = nextCourseId;
        // A copy in id order, written together with the counter so ids stay unique after reload.
        data.courses = new ArrayList<>(courses.values());
        try {
            java.nio.file.Files.createDirectories(path.getParent());
            // Writing to a sibling file first means an interrupted write leaves the previous data
            // file in place.
            Path temp = path.resolveSibling(FILE_NAME + ".tmp");
            try (java.io.Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
            // Ohne atomares Verschieben wird normal ersetzt.
            try {
                Files.move(temp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                // Fallback when the file system cannot move atomically; the target is then
                // replaced in an ordinary move.
                Files.move(temp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared only on success; after an IOException dirty stays set and the next save
            // tries again.
            dirty = false;
        } catch (IOException e) {
            Constants.LOG.error("Renn-Daten {} konnten nicht gespeichert werden", path, e);
        }
    }

    /**
     * Returns null for null or malformed text instead of throwing, so callers filter or skip on
     * null.
     */
    private static @Nullable UUID parseUuid(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ Kurse

    public List<Course> courses() {
        // An unmodifiable snapshot of the current courses; the Course objects in it are the live
        // ones, not copies.
        return List.copyOf(courses.values());
    }

    public @Nullable Course course(int id) {
        return courses.get(id);
    }

    public int nextCourseId() {
        return nextCourseId;
    }

    public boolean full() {
        return courses.size() >= MAX_COURSES;
    }

    /** 0, wenn die Kurstabelle voll ist. */
    public int createCourse(String dimension, @Nullable ServerPlayer owner) {
        // 0 doubles as the failure result because no course has id 0.
        if (full()) {
            return 0;
        }
        Course course = new Course();
        // Post-increment: with nextCourseId 12 the new course gets 12 and the counter moves to 13.
        course.id = nextCourseId++;
        course.dimension = dimension;
        if (owner != null) {
            course.owner = owner.getUUID().toString();
            course.ownerName = owner.getGameProfile().name();
            // Rundenvorgabe des Besitzers uebernehmen.
            course.laps = CourseEdits.defaultLaps(owner.getUUID());
        }
        courses.put(course.id, course);
        dirty = true;
        broadcast(course);
        return course.id;
    }

    /** Weltkurs auf dem Rennplatz {@code site} der Dimension, sonst null. */
    public @Nullable Course worldCourse(String dimension, String site) {
        // Linear scan; the first match in id order is returned.
        for (Course course : courses.values()) {
            if (!course.worldCourse.isEmpty()
                    && course.site.equals(site) && course.dimension.equals(dimension)) {
                return course;
            }
        }
        return null;
    }

    /**
     * Legt einen besitzerlosen Weltkurs an. Das Brett wird nur bei genau drei Werten
     * uebernommen. 0 bei voller Tabelle.
     */
    public int createWorldCourse(String dimension, String variant, String site,
            int[] board) {
        // The broadcast inside createCourse is enough here, because toData carries none of the
        // world-course fields set below.
        int id = createCourse(dimension, null);
        Course course = courses.get(id);
        if (course != null) {
            course.worldCourse = variant;
            course.site = site;
            course.board = board.length == 3 ? board.clone() : null;
            // Set so the next reconcile of one of its gates, or a refreshBoard call, builds the
            // board.
            course.boardDirty = true;
        }
        return id;
    }

    /**
     * Fuegt ein Tor nach seiner Seriennummer {@code slot} ein. -1 bei vollem Kurs oder
     * falscher Dimension.
     */
    public int insertGate(int courseId, GateEntity gate, int slot) {
        Course course = courses.get(courseId);
        // Rejects an unknown course, a gate in another dimension and a course that already has 256
        // records.
        if (course == null || !course.dimension.equals(dimensionOf(gate.level()))
                || course.gates.size() >= 256) {
            return -1;
        }
        // A gate already in a course, including this one, is taken out first so it is never listed
        // twice.
        if (courseOf(gate.getUUID()) != 0) {
            removeGate(gate.getUUID());
        }
        GateRecord record = new GateRecord();
        record.uuid = gate.getUUID().toString();
        // Negative slots are clamped to 0, so only records added by appendGate or recovery keep
        // -1.
        record.slot = Math.max(0, slot);
        copyPose(gate, record);
        int at = course.gates.size();
        // Inserts before the first record that has no slot or a larger slot: with slots [0, 2,
        // -1], slot 1 lands at position 1 and slot 5 at position 2, so slotted gates stay ahead of
        // unslotted ones and equal slots keep insertion order.
        for (int i = 0; i < course.gates.size(); i++) {
            int other = course.gates.get(i).slot;
            if (other < 0 || other > record.slot) {
                at = i;
                break;
            }
        }
        course.gates.add(at, record);
        gateCourse.put(gate.getUUID(), courseId);
        // reindex renumbers every record whose position shifted and updates those entities that
        // are loaded, so record.index is final before the new entity is told its index.
        reindex(course);
        gate.setCourse(courseId, record.index);
        layoutChanged(course);
        dirty = true;
        broadcast(course);
        return record.index;
    }

    /** Baut das Brett neu auf; gelingt das nicht, bleibt boardDirty gesetzt. */
    public void refreshBoard(Course course) {
        // Passes the board's top record, or null when there is none; a failed rebuild leaves
        // boardDirty true so reconcile retries.
        course.boardDirty = !WorldCourseBoard.update(server, course,
                board(course).record(null).orElse(null));
    }

    /** Nur Weltkurse haben ein Brett. */
    private void boardChanged(Course course) {
        if (!course.worldCourse.isEmpty()) {
            refreshBoard(course);
        }
    }

    // ------------------------------------------------------------ Aufsicht, Tor-Werkzeug

    public static boolean isGamemaster(ServerPlayer player) {
        // Gamemaster command permission lets a player edit any course through canEdit.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Ohne Besitzer darf jeder bearbeiten, sonst der Besitzer und Spielleiter. */
    public static boolean canEdit(ServerPlayer player, Course course) {
        return course.owner.isEmpty()
                || course.ownedBy(player.getUUID())
                || isGamemaster(player);
    }

    /** Ein Tor ohne Kurs ist frei. */
    public boolean mayEditGate(ServerPlayer player, UUID gate) {
        // courseOf returns 0 for an unassigned gate and course(0) finds nothing, so such gates are
        // editable by anyone.
        Course course = course(courseOf(gate));
        return course == null || canEdit(player, course);
    }

    /** Ein besitzerloser Kurs geht an den Spieler. */
    public void claim(Course course, ServerPlayer player) {
        // Only an unowned course changes hands; the change is saved but not broadcast here.
        if (course.owner.isEmpty()) {
            course.owner = player.getUUID().toString();
            course.ownerName = player.getGameProfile().name();
            dirty = true;
        }
    }

    // ------------------------------------------------------------- Identitaet

    /** Name, sonst "Kurs N". */
    public static Component label(Course course) {
        // Courses without a usable name are shown by their id through the translation key.
        return CourseNames.named(course.name)
                ? Component.literal(course.name)
                : Component.translatable("propwash.race.course.number", course.id);
    }

    /** Die kurze Ansprache: Name oder Nummer. */
    public static Component ref(Course course) {
        return Component.literal(CourseNames.named(course.name)
                ? course.name : Integer.toString(course.id));
    }

    /** Die Rundenvorgabe als Text; ohne Vorgabe die persoenliche, 0 faehrt endlos. */
    public static Component lapsLabel(int laps) {
        // Values CourseLaps.set rejects read as "personal", so the player's own lap count applies.
        if (!CourseLaps.set(laps)) {
            return Component.translatable("propwash.race.course.laps_personal");
        }
        return laps == 0
                ? Component.translatable("propwash.race.msg.endless")
                : Component.translatable("propwash.race.msg.laps", laps);
    }

    // ---------------------------------------------------------------- Aenderungen

    public boolean rename(Course course, String name) {
        // Compared after cleaning, so an input that cleans to the current name returns false
        // without saving or broadcasting.
        String clean = CourseNames.clean(name);
        if (clean.equals(course.name)) {
            return false;
        }
        course.name = clean;
        dirty = true;
        broadcast(course);
        return true;
    }

    public boolean setLaps(Course course, int laps) {
        // Normalised before comparing, so two inputs with the same stored value count as no
        // change.
        int stored = CourseLaps.stored(laps);
        if (stored == course.laps) {
            return false;
        }
        course.laps = stored;
        dirty = true;
        broadcast(course);
        return true;
    }

    /**
     * Setzt ein Tor an eine neue Position. Die Ordnungsregeln sitzen in
     * {@link CourseOrder}.
     */
    public boolean moveGate(Course course, int from, int to) {
        // The rules are checked on the element kinds before the list is touched, so a refused move
        // leaves the course unchanged.
        if (!CourseOrder.canMove(course.kinds(), from, to)) {
            return false;
        }
        CourseOrder.move(course.gates, from, to);
        reordered(course);
        return true;
    }

    /** Macht das Element an {@code index} zum Start-Tor, indem die Reihe rotiert wird. */
    public boolean makeStart(Course course, int index) {
        // The list is rotated so the chosen element becomes position 0, and reordered renumbers
        // the rest.
        if (!CourseOrder.canStart(course.kinds(), index)) {
            return false;
        }
        CourseOrder.rotate(course.gates, index);
        reordered(course);
        return true;
    }

    /** Loest ein Element aus dem Kurs; die Entity bleibt stehen. */
    public boolean detachGate(Course course, int index) {
        if (!CourseOrder.canRemove(course.kinds(), index)) {
            return false;
        }
        // The UUID is read while index still refers to this record, because removeGate shifts and
        // renumbers the list.
        UUID uuid = parseUuid(course.gates.get(index).uuid);
        GateEntity entity = loadedGate(course, uuid);
        if (uuid == null || !removeGate(uuid)) {
            return false;
        }
        if (entity != null) {
            // removeGate only updates the registry, so the loaded entity is cleared here; an
            // unloaded one is cleared by its next reconcile.
            entity.setCourse(0, -1);
        }
        return true;
    }

    private void reordered(Course course) {
        // layoutChanged runs before reindex, so any archive is made before the loaded entities get
        // their new indices.
        layoutChanged(course);
        reindex(course);
        dirty = true;
        broadcast(course);
    }

    public static Component ownerName(Course course) {
        return course.ownerName.isEmpty()
                ? Component.translatable("propwash.race.server.unknown_owner")
                : Component.literal(course.ownerName);
    }

    /** Loescht den Kurs samt Bestenliste und Tor-Zuordnung. Geladene Tore verlieren
     *  ihre Zuordnung sofort, ungeladene beim naechsten reconcile(). */
    public boolean deleteCourse(int id) {
        // Records and ghosts for the id are removed even when no course with that id is in the
        // table.
        Course course = courses.remove(id);
        records.remove(id);
        ghosts.removeCourse(id);
        if (course == null) {
            return false;
        }
        for (GateRecord gate : course.gates) {
            UUID uuid = parseUuid(gate.uuid);
            gateCourse.remove(uuid);
            GateEntity entity = loadedGate(course, uuid);
            if (entity != null) {
                entity.setCourse(0, -1);
            }
        }
        dirty = true;
        // The id goes in the removal list of a non-start sync packet, so clients drop just this
        // course.
        sendToAll(new RacePayloads.CourseSyncS2C(false, List.of(), List.of(id)));
        return true;
    }

    /** 0, wenn das Tor keinem Kurs gehoert. */
    public int courseOf(UUID gate) {
        return gateCourse.getOrDefault(gate, 0);
    }

    /** -1 bei vollem Kurs oder falscher Dimension. */
    public int appendGate(int courseId, GateEntity gate) {
        Course course = courses.get(courseId);
        if (course == null || !course.dimension.equals(dimensionOf(gate.level()))
                || course.gates.size() >= 256) {
            return -1;
        }
        // If the gate was already in this course it is removed first, so its index is computed on
        // the shorter list: from position 2 of 4 it is appended as index 3.
        int existing = courseOf(gate.getUUID());
        if (existing != 0) {
            removeGate(gate.getUUID());
        }
        GateRecord record = new GateRecord();
        record.uuid = gate.getUUID().toString();
        record.index = course.gates.size();
        copyPose(gate, record);
        course.gates.add(record);
        gateCourse.put(gate.getUUID(), courseId);
        gate.setCourse(courseId, record.index);
        layoutChanged(course);
        dirty = true;
        broadcast(course);
        return record.index;
    }

    public boolean removeGate(UUID uuid) {
        // The mapping is removed before the course lookup, so a mapping to a missing course is
        // dropped even though false is returned.
        Integer courseId = gateCourse.remove(uuid);
        if (courseId == null) {
            return false;
        }
        Course course = courses.get(courseId);
        if (course == null) {
            return false;
        }
        String key = uuid.toString();
        // Matched by UUID string, the same form written by insertGate, appendGate and recovery.
        course.gates.removeIf(g -> g.uuid.equals(key));
        layoutChanged(course);
        reindex(course);
        dirty = true;
        broadcast(course);
        return true;
    }

    private void reindex(Course course) {
        // Only records whose index changed are touched; unloaded entities are corrected later when
        // reconcile compares their gateIndex with record.index.
        for (int i = 0; i < course.gates.size(); i++) {
            GateRecord gate = course.gates.get(i);
            if (gate.index != i) {
                gate.index = i;
                GateEntity entity = loadedGate(course, parseUuid(gate.uuid));
                if (entity != null) {
                    entity.setCourse(course.id, i);
                }
            }
        }
    }

    /**
     * Tor-Aenderung: die Ghosts des Kurses verfallen. Wird die Bestenliste archiviert,
     * steigt das Layout und die Spieler in der Dimension werden benachrichtigt.
     */
    private void layoutChanged(Course course) {
        // Ghosts are dropped on every gate change, whether or not archiveCurrent archives
        // anything.
        ghosts.removeCourse(course.id);
        // archiveCurrent receives the gate count after the change; when it returns false the
        // layout number stays as is.
        if (!records.archiveCurrent(course.id, course.layout, course.gates.size(), System.currentTimeMillis())) {
            return;
        }
        int archivedLayout = course.layout;
        course.layout++;
        boardChanged(course);
        // The message names the archived layout: archiving layout 3 announces 3 while the course
        // moves on to 4.
        Component message = Component.translatable("propwash.race.server.leaderboard_archived", ref(course), archivedLayout)
                .withStyle(ChatFormatting.YELLOW);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players currently in the course's dimension are told.
            if (sameDimension(course, player.level())) {
                player.sendSystemMessage(message);
            }
        }
    }

    /** Aufraeumen beim Entfernen einer Entity. */
    public void gateDestroyed(GateEntity gate) {
        // The entity is cleared only if the registry actually held the gate.
        if (removeGate(gate.getUUID())) {
            gate.setCourse(0, -1);
        }
    }

    /**
     * Uebernimmt eine geaenderte Lage als Tor-Aenderung; sonst laeuft der normale
     * Abgleich.
     */
    public void gateRotated(GateEntity gate) {
        UUID uuid = gate.getUUID();
        Integer courseId = gateCourse.get(uuid);
        Course course = courseId == null ? null : courses.get(courseId);
        GateRecord record = course == null ? null : record(course, uuid);
        // Untracked gates, gates in another dimension and unchanged poses fall back to reconcile,
        // which also handles those cases.
        if (record == null || !course.dimension.equals(dimensionOf(gate.level()))
                || !moved(gate, record)) {
            reconcile(gate);
            return;
        }
        // Unlike reconcile, a changed pose here also counts as a layout change and may archive the
        // leaderboard.
        copyPose(gate, record);
        layoutChanged(course);
        dirty = true;
        broadcast(course);
    }

    /** Haelt den Server-Spiegel auf dem Ist-Zustand der Entity. */
    public void reconcile(GateEntity gate) {
        UUID uuid = gate.getUUID();
        Integer courseId = gateCourse.get(uuid);
        // The registry's mapping takes priority over what the entity itself claims.
        if (courseId != null) {
            Course course = courses.get(courseId);
            GateRecord record = course == null ? null : record(course, uuid);
            // A mapping with no matching course or record is stale and is dropped without touching
            // the entity.
            if (course == null || record == null) {
                gateCourse.remove(uuid);
                return;
            }
            // The entity's course id and index are overwritten from the registry, which covers
            // indices renumbered while it was unloaded.
            if (gate.courseId() != course.id || gate.gateIndex() != record.index) {
                gate.setCourse(course.id, record.index);
            }
            if (moved(gate, record) || !course.dimension.equals(dimensionOf(gate.level()))) {
                if (!course.dimension.equals(dimensionOf(gate.level()))) {
                    // Tor in einer anderen Dimension: aus dem Kurs loesen.
                    removeGate(uuid);
                    gate.setCourse(0, -1);
                    return;
                }
                // A changed pose is copied without calling layoutChanged, so ghosts and
                // leaderboard stay as they are.
                copyPose(gate, record);
                dirty = true;
                broadcast(course);
            }
            // Ausstehenden Brett-Aufbau nachholen.
            if (course.boardDirty) {
                refreshBoard(course);
            }
            return;
        }
        // Reached only for gates the registry does not track, using the course id stored on the
        // entity.
        int claimed = gate.courseId();
        if (claimed == 0) {
            return;
        }
        Course course = courses.get(claimed);
        // Recovery only accepts ids not yet handed out: with nextCourseId 10 a claim on 12 creates
        // course 12 and moves the counter to 13, while a claim on 4, a deleted or dropped id,
        // clears the entity.
        if (course == null && claimed >= nextCourseId && !full()) {
            // Unbekannter Kurs mit noch freier Kennung: aus der Entity wiederherstellen.
            course = new Course();
            course.id = claimed;
            course.dimension = dimensionOf(gate.level());
            courses.put(claimed, course);
            nextCourseId = claimed + 1;
            GateRecord record = new GateRecord();
            record.uuid = uuid.toString();
            record.index = Math.max(0, gate.gateIndex());
            copyPose(gate, record);
            course.gates.add(record);
            course.gates.sort(java.util.Comparator.comparingInt(g -> g.index));
            gateCourse.put(uuid, claimed);
            dirty = true;
            broadcast(course);
        } else {
            // Sonst verliert die Entity ihre Zuordnung.
            gate.setCourse(0, -1);
        }
    }

    /** Den Eintrag zur Entity bestimmt die UUID, nicht die Reihenfolge. */
    private @Nullable GateRecord record(Course course, UUID uuid) {
        // Linear search over the course's gates, comparing UUID strings.
        String key = uuid.toString();
        for (GateRecord gate : course.gates) {
            if (gate.uuid.equals(key)) {
                return gate;
            }
        }
        return null;
    }

    private static boolean moved(GateEntity gate, GateRecord record) {
        // Any difference in position, yaw, size, mount, flip, tilt, kind or variant counts as
        // moved, as well as the region for freeform elements or the opening size for everything
        // else.
        return Math.abs(gate.getX() - record.x) > MOVE_EPSILON
                || Math.abs(gate.getY() - record.y) > MOVE_EPSILON
                || Math.abs(gate.getZ() - record.z) > MOVE_EPSILON
                || Math.abs(gate.facingYaw() - record.yaw) > 0.01f
                || !gate.size().key().equals(record.size)
                || gate.mount() != record.mount()
                || gate.flipped() != record.flipped
                || !gate.tilt().equals(record.tilt())
                || gate.kind() != record.kind() || gate.variant() != record.variant()
                // Freiform vergleicht die Region statt der Masse.
                || (gate.kind() == CourseElement.FREEFORM
                        ? !gate.regionText().equals(record.region == null ? "" : record.region)
                        : Math.abs(recordWidth(gate, record) - gate.width()) > MOVE_EPSILON
                        || Math.abs(recordHeight(gate, record) - gate.height()) > MOVE_EPSILON);
    }

    /** 0 steht fuer die Standardbreite des Elements. */
    private static double recordWidth(GateEntity gate, GateRecord record) {
        // Stored 0 means default, so the default is recomputed from the entity's size for gates or
        // from the element kind otherwise before comparing with the entity's width.
        if (record.width > 0) {
            return record.width;
        }
        CourseElement kind = record.kind();
        return kind.gate() ? gate.size().width() : kind.outerWidth(kind.defaultWidth());
    }

    /** 0 steht fuer die Standardhoehe des Elements. */
    private static double recordHeight(GateEntity gate, GateRecord record) {
        // Same rule as recordWidth, for the height.
        if (record.height > 0) {
            return record.height;
        }
        CourseElement kind = record.kind();
        return kind.gate() ? gate.size().height() : kind.outerHeight(kind.defaultHeight());
    }

    /**
     * Copies the entity's current pose into the record; moved compares against exactly these
     * fields.
     */
    private static void copyPose(GateEntity gate, GateRecord record) {
        record.x = gate.getX();
        record.y = gate.getY();
        record.z = gate.getZ();
        record.yaw = gate.facingYaw();
        record.size = gate.size().key();
        record.mount = gate.mount().key();
        record.flipped = gate.flipped();
        GateTilt tilt = gate.tilt();
        record.turn = tilt.yaw();
        record.pitch = tilt.pitch();
        record.roll = tilt.roll();
        CourseElement kind = gate.kind();
        // Standardmasse werden als 0 gespeichert.
        boolean standard = kind.gate()
                ? gate.size().standard(gate.width(), gate.height())
                : !gate.customOpening();
        record.width = standard ? 0 : gate.width();
        record.height = standard ? 0 : gate.height();
        // Tore speichern weder Element-Key noch Variante.
        record.kind = kind.gate() ? null : kind.key();
        record.variant = kind.gate() ? null : gate.variant();
        // Only freeform elements keep their region text; for every other kind it is cleared to
        // null.
        record.region = kind == CourseElement.FREEFORM ? gate.regionText() : null;
        if (kind == CourseElement.FREEFORM) {
            // Das Polygon bestimmt den Grundriss.
            record.width = 0;
            record.height = 0;
        }
    }

    private @Nullable GateEntity loadedGate(Course course, @Nullable UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // The level is looked up from the course's stored dimension, so a gate whose entity has
        // moved to another level is not found.
        Identifier id = Identifier.tryParse(course.dimension);
        if (id == null) {
            return null;
        }
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            return null;
        }
        // Only an entity loaded in that level is found; unloaded gates give null and are left for
        // reconcile.
        Entity entity = level.getEntity(uuid);
        return entity instanceof GateEntity gate ? gate : null;
    }

    public List<GateGeometry> geometry(Course course) {
        // Built from the same snapshot that is sent to clients.
        return course.toData().geometry();
    }

    // ---------------------------------------------------------------- Bestenliste

    public Leaderboard.Outcome submitLap(Course course, ServerPlayer player, String frame, long lapNanos) {
        Leaderboard.Outcome outcome = board(course).submit(
                player.getUUID(), player.getGameProfile().name(), frame, lapNanos, System.currentTimeMillis());
        // Marked changed for every submission, not only records.
        records.changed();
        // Nur ein Rekord aendert das Brett.
        if (outcome.record()) {
            boardChanged(course);
        }
        return outcome;
    }

    public boolean submitRace(Course course, ServerPlayer player, int laps, long totalNanos) {
        // The result says whether this was a best; the board itself is not refreshed.
        boolean best = board(course).submitRace(player.getUUID(), laps, totalNanos);
        records.changed();
        return best;
    }

    /** Wie {@link #submitLap}, mit vermerkten Hilfen. */
    public boolean submitAssistedLap(Course course, ServerPlayer player, String frame,
            long lapNanos, AssistReasons assist) {
        // Assisted laps do not refresh the board.
        boolean best = board(course).submitAssisted(player.getUUID(), player.getGameProfile().name(),
                frame, lapNanos, System.currentTimeMillis(), assist);
        records.changed();
        return best;
    }

    public boolean submitAssistedRace(Course course, ServerPlayer player, int laps,
            long totalNanos, AssistReasons assist) {
        boolean best = board(course).submitAssistedRace(player.getUUID(), laps, totalNanos, assist);
        records.changed();
        return best;
    }

    public int rankOf(Course course, UUID player, @Nullable String frame) {
        return board(course).rank(player, frame);
    }

    /**
     * @param playerName null = die ganze Bestenliste; dann werden auch die Ghosts
     *        des Kurses geloescht.
     * @return Anzahl der geloeschten Eintraege
     */
    public int resetLeaderboard(Course course, @Nullable String playerName) {
        Leaderboard board = board(course);
        // Without a name the whole board is cleared; otherwise only that player's rows are
        // removed.
        int removed = playerName == null ? board.clear() : board.removePlayer(playerName);
        if (removed > 0) {
            records.changed();
            boardChanged(course);
        }
        if (playerName == null) {
            // Ghosts are dropped on a full reset even when the board was already empty.
            ghosts.removeCourse(course.id);
        }
        return removed;
    }

    /** Kurs mit Tor innerhalb {@code maxDistance}, sonst null. */
    public @Nullable Course nearestCourse(ServerPlayer player, double maxDistance) {
        String dimension = dimensionOf(player.level());
        Course best = null;
        // Compared in squared distance: maxDistance 16 gives 256, and a gate 10 blocks away (100)
        // qualifies; a gate exactly at maxDistance does not.
        double bestDistance = maxDistance * maxDistance;
        for (Course course : courses.values()) {
            if (!course.dimension.equals(dimension) || course.gates.isEmpty()) {
                continue;
            }
            for (GateRecord gate : course.gates) {
                double distance = player.distanceToSqr(gate.x, gate.y, gate.z);
                // Strict comparison keeps the earlier id when two courses have gates at the same
                // distance.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = course;
                }
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ Sync

    public void sendAll(ServerPlayer player) {
        // Every course is converted up front, then split into packets by joinBatches.
        List<CourseData> data = new ArrayList<>(courses.size());
        for (Course course : courses.values()) {
            data.add(course.toData());
        }
        for (RacePayloads.CourseSyncS2C payload : joinBatches(data)) {
            PropwashNet.sendToPlayer(player, payload);
        }
    }

    /**
     * Teilt die Kurse in Pakete mit hoechstens {@link #SYNC_BATCH} Kursen und begrenzter
     * geschaetzter Groesse. Mindestens ein Kurs pro Paket, die Reihenfolge bleibt
     * erhalten; nur das erste Paket traegt das Start-Flag.
     */
    public static List<RacePayloads.CourseSyncS2C> joinBatches(List<CourseData> courses) {
        List<RacePayloads.CourseSyncS2C> batches = new ArrayList<>();
        int start = 0;
        // The do-while produces one start-flagged packet even for an empty list, so a client with
        // no courses still gets the start packet.
        do {
            int end = start;
            int bytes = 0;
            // Packets hold at most SYNC_BATCH courses: 70 small courses become 32, 32 and 6.
            while (end < courses.size() && end - start < SYNC_BATCH) {
                int next = courses.get(end).estimatedBytes();
                // The estimated-size cap only applies from the second course on, so a single
                // course above 524288 estimated bytes still travels alone instead of looping
                // forever.
                if (end > start && bytes + next > 524288) {
                    break;
                }
                bytes += next;
                end++;
            }
            // Only the packet starting at index 0 carries the start flag; the lists are views into
            // the caller's list.
            batches.add(new RacePayloads.CourseSyncS2C(start == 0, courses.subList(start, end), List.of()));
            start = end;
        } while (start < courses.size());
        return batches;
    }

    private void broadcast(Course course) {
        // Single-course update without the start flag, sent to every player on the server.
        sendToAll(new RacePayloads.CourseSyncS2C(false, List.of(course.toData()), List.of()));
    }

    private void sendToAll(RacePayloads.CourseSyncS2C payload) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PropwashNet.sendToPlayer(player, payload);
        }
    }

    // ---------------------------------------------------------------- Allgemein

    public void markDirty() {
        // For callers that change a Course directly; the change is written on the next save.
        dirty = true;
    }

    public Path path() {
        return path;
    }

    static boolean sameDimension(Course course, Level level) {
        // Compares the stored dimension text with the level's identifier text.
        return Objects.equals(course.dimension, dimensionOf(level));
    }
}
