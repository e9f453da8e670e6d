/*
 * Turns a JoinReport into player-facing text: every message is a translatable component with an
 * English fallback, built through t() under the shared KEY prefix. The status and action builders
 * word each add-on line by its Action and by the Relevance the report assigns it, so the same line
 * reads as an instruction or as a note. disconnect() and details() assemble these pieces into the
 * short kick message and the full plain-text report. The session, blocked-item and code messages
 * reuse listed() to keep id lists short.
 */
package de.synetra.propwash.join;

import java.util.ArrayList;
import java.util.List;

import de.synetra.propwash.join.JoinReport.AddonLine;
import de.synetra.propwash.join.JoinReport.PropwashLine;
import de.synetra.propwash.join.JoinReport.Relevance;
import de.synetra.propwash.join.JoinReport.UnknownParts;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;

/**
 * All join text with translation keys and English fallback in one place.
 */
public final class JoinText {

    /**
     * Prefix of every key built by t(); ours() also recognizes disconnect reasons by it, so
     * changing it changes both the language-file keys and that recognition.
     */
    public static final String KEY = "propwash.join.";
    /** Key of the disconnect title. */
    public static final String DISCONNECT_KEY = KEY + "disconnect.title";
    /** The display name of Propwash itself. */
    public static final String PROPWASH_NAME = "Propwash FPV";

    /**
     * Cap on bullet lines in disconnect(); with 11 candidate lines, 8 are shown followed by "(+3
     * more)".
     */
    public static final int MAX_MESSAGE_LINES = 8;
    /**
     * Cap used by listed(); with 7 ids, the first 5 are joined and "(+2 more)" is appended.
     */
    public static final int MAX_LISTED_PARTS = 5;

    private JoinText() {
    }

    /**
     * Prepends KEY to the key and fills the %s placeholders of the fallback from args in order;
     * the result is mutable so callers can append further text to it.
     */
    private static MutableComponent t(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(KEY + key, fallback, args);
    }

    // --- Title bar -----------------------------------------------------------------

    /** The title of the report. */
    public static Component title() {
        return t("title", "Add-ons don't match this server");
    }

    /** One sentence on why this report exists – and how urgent it is. */
    public static Component intro(boolean propwashBlocked) {
        return propwashBlocked
            ? t("intro.blocked", "To join, your Propwash add-ons have to match the server's. This is what differs:")
            : t("intro.closed", "The connection was closed. Your Propwash add-ons differ from the server's – most likely that's the reason:");
    }

    // --- Versions and status of one line ---------------------------------------------

    public static Component version(@Nullable String version) {
        // A null version means the add-on is absent on that side; a blank one shows as "?" so the
        // line never prints an empty version.
        return version == null ? t("not_installed", "not installed") : Component.literal(version.isBlank() ? "?" : version);
    }

    public static Component versions(AddonLine line) {
        // Both sides go through version(), so a missing add-on on either side reads "not
        // installed" inside the same sentence.
        return t("versions", "Server: %s · You: %s", version(line.serverVersion()), version(line.clientVersion()));
    }

    public static Component propwashVersions(PropwashLine line) {
        // Reuses the "versions" key, but each side is a nested version_protocol component; the
        // protocol ints are passed as strings.
        return t("versions", "Server: %s · You: %s",
            t("version_protocol", "%s (network protocol %s)", line.serverVersion(), String.valueOf(line.serverProtocol())),
            t("version_protocol", "%s (network protocol %s)", line.clientVersion(), String.valueOf(line.clientProtocol())));
    }

    public static Component status(AddonLine line, Relevance relevance) {
        // Exhaustive switch over Action: a new Action constant needs a case here and in action().
        // Only INSTALL changes wording with relevance, because at INFO relevance Propwash allows
        // the gap and "missing" would overstate it.
        return switch (line.action()) {
            case INSTALL -> relevance == Relevance.INFO
                ? t("status.server_only", "Only on the server")
                : t("status.missing", "Missing on your side");
            case REMOVE -> t("status.extra", "Not on the server");
            case UPDATE -> t("status.older", "Older version");
            case SWITCH -> t("status.other_version", "Other version");
            case REINSTALL -> t("status.changed", "Different part data");
        };
    }

    public static Component propwashStatus(PropwashLine line) {
        return line.kind() == PropwashLine.Kind.PROTOCOL
            ? t("status.protocol", "Other network protocol")
            : t("status.builtins", "Other built-in parts");
    }

    // --- Target behavior + notes -------------------------------------------------------

    /** What there is to do – differentiated by how much the difference matters. */
    public static Component action(AddonLine line, Relevance relevance) {
        // The target is always the server's version; for REMOVE lines it would read "not
        // installed", but no REMOVE text uses it.
        Component name = Component.literal(line.name());
        Component target = version(line.serverVersion());
        // INFO lines get notes that say the difference is allowed, instead of steps the player
        // must take.
        if (relevance == Relevance.INFO) {
            return switch (line.action()) {
                case INSTALL -> t("note.server_only",
                    "The server also has %s %s. Propwash doesn't need it on your side, but the server might.",
                    name, target);
                // When the add-on has inactive parts or provides parts at all, the note explains
                // that it stays inactive on this server; otherwise it only says the difference is
                // allowed.
                case REMOVE -> (line.inactive() > 0 || line.providesParts())
                    ? t("note.client_only_inactive", "The server doesn't have it – Propwash lets you join anyway, %s stays inactive while you play there.", name)
                    : t("note.client_only", "Only on your side – Propwash allows that.");
                // Reached for UPDATE, SWITCH or REINSTALL at INFO relevance; report.relevance only
                // gives that when the line's parts don't differ, which is why the text speaks of
                // the same parts.
                default -> t("note.same_parts",
                    "Same parts in both versions – Propwash allows that. To match the server exactly, install %s %s.",
                    name, target);
            };
        }
        // Non-INFO lines (REQUIRED or LIKELY) get an imperative action; both relevances share one
        // wording.
        return switch (line.action()) {
            case INSTALL -> t("action.install", "Install %s %s.", name, target);
            case REMOVE -> t("action.remove", "Remove %s or ask the server owner to install it.", name);
            case UPDATE -> t("action.update", "Update %s to %s.", name, target);
            case SWITCH -> t("action.switch", "Install %s %s, the server's version.", name, target);
            case REINSTALL -> t("action.reinstall",
                "Reinstall %s %s – your copy has other part data than the server's (changed files?).", name, target);
        };
    }

    public static Component propwashAction(PropwashLine line) {
        // Same version but other built-in parts: reinstalling the same version is the fix
        if (line.kind() == PropwashLine.Kind.BUILTINS && line.serverVersion().equals(line.clientVersion())) {
            // The fix is to reinstall the server's version, because the versions already match.
            return t("action.propwash_reinstall", "Reinstall Propwash FPV %s – the built-in parts differ from the server's.", line.serverVersion());
        }
        // A protocol mismatch, or built-in parts that differ across versions, both end up as
        // installing the server's version.
        return t("action.propwash", "Install Propwash FPV %s, the server's version.", line.serverVersion());
    }

    /**
     * What exactly differs in the parts of one add-on. Only filled counts are spoken
     * of; returns null when nothing differs.
     */
    public static @Nullable Component parts(AddonLine line) {
        // Each count adds a phrase: at 1 the singular key is used, above 1 the plural key with the
        // number, at 0 nothing. The phrases always appear in the order missing, extra, inactive,
        // different. With missingOnClient 2 and different 1 the result is "2 parts missing on your
        // side, 1 part with other values".
        List<Component> parts = new ArrayList<>();
        if (line.missingOnClient() == 1) parts.add(t("parts.missing.one", "1 part missing on your side"));
        else if (line.missingOnClient() > 1) parts.add(t("parts.missing", "%s parts missing on your side", String.valueOf(line.missingOnClient())));
        if (line.missingOnServer() == 1) parts.add(t("parts.extra.one", "1 part the server doesn't have"));
        else if (line.missingOnServer() > 1) parts.add(t("parts.extra", "%s parts the server doesn't have", String.valueOf(line.missingOnServer())));
        if (line.inactive() == 1) parts.add(t("parts.inactive.one", "1 part inactive on this server"));
        else if (line.inactive() > 1) parts.add(t("parts.inactive", "%s parts inactive on this server", String.valueOf(line.inactive())));
        if (line.different() == 1) parts.add(t("parts.different.one", "1 part with other values"));
        else if (line.different() > 1) parts.add(t("parts.different", "%s parts with other values", String.valueOf(line.different())));
        // Null only when all four counts are zero; inactive parts alone still produce text, unlike
        // AddonLine.partsDiffer(). details() then skips the bracket entirely.
        if (parts.isEmpty()) return null;
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(parts.get(i));
        }
        return out;
    }

    // --- Unknown parts ------------------------------------------------------------------

    /** Header line of a foreign namespace. */
    public static Component unknownTitle(UnknownParts group) {
        return t("unknown.title", "Unknown parts (%s)", group.namespace());
    }

    /** The single messages of a foreign namespace, only those that apply. */
    public static List<Component> unknownLines(UnknownParts group) {
        List<Component> out = new ArrayList<>();
        // missingOnClient becomes "only on the server" and missingOnServer becomes "only on your
        // side"; the field names count from the other side than the wording.
        if (!group.missingOnClient().isEmpty()) out.add(t("unknown.missing", "Only on the server: %s", listed(group.missingOnClient())));
        if (!group.missingOnServer().isEmpty()) out.add(t("unknown.extra", "Only on your side: %s", listed(group.missingOnServer())));
        if (!group.different().isEmpty()) out.add(t("unknown.different", "Other values: %s", listed(group.different())));
        if (!group.inactive().isEmpty()) out.add(t("unknown.inactive", "Only on your side, inactive on this server: %s", listed(group.inactive())));
        return out;
    }

    /** Who this namespace actually belongs to – neither we nor the server know that. */
    public static Component unknownAction() {
        return t("unknown.action", "No add-on on your side or on the server names these parts – ask the server owner which add-on they come from.");
    }

    /** The action for a group: blocking groups need the server owner, inactive ones need nothing. */
    public static Component unknownAction(UnknownParts group) {
        // Blocking ignores inactive parts, so a group holding only inactive ids gets the
        // reassuring text instead of the request to ask the server owner.
        return group.blocking()
            ? unknownAction()
            : t("unknown.inactive_action", "Propwash keeps these parts inactive while you play on this server – nothing to do.");
    }

    // --- Session messages -----------------------------------------------------------

    /** Title of the session notice, singular or plural. */
    public static Component sessionTitle(int count) {
        // Only exactly 1 takes the singular; any other count, including 0, uses the plural title.
        return count == 1
            ? t("session.title.one", "Add-on inactive on this server")
            : t("session.title", "Add-ons inactive on this server");
    }

    /** Names the inactive add-ons in one sentence. */
    public static Component sessionMessage(List<String> names) {
        if (names.size() == 1) {
            // A single name fills the singular sentence; any other list size is joined with ", "
            // into the plural sentence.
            return t("session.message.one", "%s is not installed on this server and is inactive for this session.", names.getFirst());
        }
        return t("session.message", "%s are not installed on this server and are inactive for this session.", String.join(", ", names));
    }

    /** Something that doesn't exist on this server. */
    public static Component unavailable() {
        return t("session.unavailable", "Not available on this server");
    }

    /** Parts that are not available on this server. */
    public static Component unavailableParts(List<String> ids) {
        return t("session.unavailable_parts", "Parts not available on this server: %s", listed(ids));
    }

    /** An unavailable item was kept out of the inventory. */
    public static Component blockedItem(Component name) {
        return t("session.blocked_item", "%s is not available on this server – Propwash kept it out of your inventory.", name);
    }

    /** A code that uses parts not available on this server. */
    public static Component codeParts(List<String> ids) {
        return t("session.code_parts", "This code uses parts that are not available on this server: %s", listed(ids));
    }

    /** Comma-separated ids, at most {@link #MAX_LISTED_PARTS}, with a count of the rest. */
    public static Component listed(List<String> ids) {
        // A view of at most MAX_LISTED_PARTS leading ids; an empty list yields an empty literal
        // and no suffix.
        List<String> shown = ids.subList(0, Math.min(ids.size(), MAX_LISTED_PARTS));
        MutableComponent out = Component.literal(String.join(", ", shown));
        // The suffix counts only the ids cut off, so it never appears when everything fits.
        if (ids.size() > shown.size()) out.append(" ").append(t("more", "(+%s more)", String.valueOf(ids.size() - shown.size())));
        return out;
    }

    // --- Missing Propwash ---------------------------------------------------------------

    /** The server requires Propwash FPV, which is missing on this side. */
    public static Component missingPropwash(String version, int protocol, List<AddonInfo> addons) {
        // The add-on list goes on a second line only when the server named any add-ons, each
        // written as display name plus version.
        MutableComponent text = t("missing_propwash",
            "This server requires Propwash FPV %s (network protocol %s). Install exactly this version.", version, String.valueOf(protocol));
        if (!addons.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (AddonInfo addon : addons) names.add(addon.displayName() + " " + addon.version());
            text.append("\n").append(t("missing_propwash.addons", "Propwash add-ons on this server: %s", String.join(", ", names)));
        }
        return text;
    }

    // --- Restrictive disconnect ---------------------------------------------------------

    /**
     * The disconnect message: only the blocking problems, at most
     * {@link #MAX_MESSAGE_LINES} lines.
     */
    public static Component disconnect(JoinReport report) {
        // Built directly from DISCONNECT_KEY instead of through t(), because that constant already
        // carries the prefix.
        MutableComponent text = Component.translatableWithFallback(DISCONNECT_KEY, "Your Propwash add-ons don't match this server.");
        List<Component> lines = new ArrayList<>();
        PropwashLine propwash = report.propwash();
        // Candidate order is the Propwash line, then the actionable add-on lines in report order
        // (REQUIRED first), then the blocking unknown groups. Truncation cuts from the end, so
        // unknown groups are the first to be dropped.
        if (propwash != null) lines.add(bullet(Component.literal(PROPWASH_NAME), propwashVersions(propwash), propwashAction(propwash)));
        // lines(true) leaves out INFO lines, so allowed differences never reach the kick message.
        for (AddonLine line : report.lines(true)) {
            lines.add(bullet(Component.literal(line.name()), versions(line), action(line, report.relevance(line))));
        }
        for (UnknownParts group : report.unknown()) {
            // Groups holding only inactive parts don't block the join and are left out.
            if (!group.blocking()) continue;
            // Only the first detail line goes into the bullet
            List<Component> details = unknownLines(group);
            // A blocking group always yields at least one detail line; the empty fallback only
            // guards getFirst() against an empty list.
            lines.add(bullet(unknownTitle(group), details.isEmpty() ? Component.empty() : details.getFirst(), unknownAction()));
        }
        int shown = Math.min(lines.size(), MAX_MESSAGE_LINES);
        for (int i = 0; i < shown; i++) text.append("\n").append(lines.get(i));
        // The remainder counts whole bullets, not parts; the key is the same "more" as in
        // listed().
        if (lines.size() > shown) text.append("\n").append(t("more", "(+%s more)", String.valueOf(lines.size() - shown)));
        return text;
    }

    private static Component bullet(Component name, Component versions, Component action) {
        // Every bullet has the same three slots; for unknown groups the title stands in the name
        // slot and a detail line stands in the versions slot.
        return t("disconnect.line", "• %s (%s): %s", name, versions, action);
    }

    /**
     * Was this disconnect one of ours? Recognized by its translation key.
     */
    public static boolean ours(@Nullable Component reason) {
        // Only the top-level contents are inspected, so a literal reason or any other
        // non-translatable reason counts as not ours.
        if (reason == null) return false;
        if (reason.getContents() instanceof TranslatableContents contents) {
            // Our own keys, the parts handshake and the network version check
            String key = contents.getKey();
            // Besides this class's own keys, reasons from the parts handshake and from the network
            // version check are treated as Propwash's too.
            return key.startsWith(KEY)
                || key.startsWith("propwash.parts.handshake.")
                || key.startsWith("propwash.network.version_");
        }
        return false;
    }

    /** The report as plain text. */
    public static String details(JoinReport report, @Nullable Component reason) {
        StringBuilder out = new StringBuilder();
        // getString() resolves each component to text, so the plain-text report carries the
        // translated strings.
        out.append(t("details.header", "Propwash FPV – add-on check").getString()).append('\n');
        PropwashLine propwash = report.propwash();
        if (propwash != null) {
            out.append("- ").append(PROPWASH_NAME).append(" (propwash): ").append(propwashStatus(propwash).getString())
                .append(". ").append(propwashVersions(propwash).getString())
                .append(". ").append(propwashAction(propwash).getString()).append('\n');
        }
        // Unlike disconnect(), every add-on line is listed, including INFO ones, each with its
        // status, versions and action.
        for (AddonLine line : report.addons()) {
            Relevance relevance = report.relevance(line);
            out.append("- ").append(line.name()).append(" (").append(line.modId()).append("): ")
                .append(status(line, relevance).getString()).append(". ")
                .append(versions(line).getString()).append(". ")
                .append(action(line, relevance).getString());
            Component parts = parts(line);
            // The parts summary is bracketed and appended only when some count is non-zero.
            if (parts != null) out.append(" [").append(parts.getString()).append(']');
            // An empty homepage is skipped, so no trailing space is written.
            if (!line.homepage().isEmpty()) out.append(' ').append(line.homepage());
            out.append('\n');
        }
        // Every unknown group is written, blocking or not; unknownAction(group) picks the wording
        // that fits the group.
        for (UnknownParts group : report.unknown()) {
            out.append("- ").append(unknownTitle(group).getString()).append(':');
            for (Component detail : unknownLines(group)) out.append(' ').append(detail.getString()).append('.');
            out.append(' ').append(unknownAction(group).getString()).append('\n');
        }
        // A disconnect reason that isn't ours is appended on one line
        if (reason != null && !ours(reason)) {
            // Newlines in the reason are replaced by spaces so that the reason stays on a single
            // line.
            out.append(t("details.reason", "Message: %s", reason.getString().replace('\n', ' ')).getString()).append('\n');
        }
        return out.toString();
    }
}
