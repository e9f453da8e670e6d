package de.synetra.propwash.guide.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import de.synetra.propwash.guide.client.render.ScreenBox;
import de.synetra.propwash.guide.layout.CalloutLayout;
import de.synetra.propwash.guide.layout.LabelRect;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.ScenePos;
import de.synetra.propwash.guide.scene.SceneProjection;
import de.synetra.propwash.guide.scene.SceneState;
import de.synetra.propwash.input.client.StickModes;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Paints a scene's cues and key hints over the stage - {@link #callouts} pins each
 * cue's paper to its projected anchor and places it with {@link CalloutLayout};
 * {@link #keyHints} draws the press prompts.
 */
public final class SceneOverlay {
    /** Inner padding of a callout paper, in unscaled pixels. */
    private static final int PADDING = 5;
    /** Line height of callout text, in unscaled pixels. */
    private static final int LINE = 10;
    /** Gap kept between a key hint and the area's edges and between stacked hints. */
    private static final int MARGIN = 4;
    /** Inset of the label area from the stage's sides and bottom. */
    private static final int CALLOUT_PAD = 16;
    /** Strip at the stage's top kept free of callouts. */
    private static final int TOP_RESERVE = 22;
    /** Fixed key-hint height, in unscaled pixels. */
    private static final int HINT_HEIGHT = 18;
    /** Slide distance for cue and hint fade-in/out. */
    private static final float SLIDE = 6.f;
    /** Margin passed to the actor box containment test when finding a cue's owner. */
    private static final float OWNER_MARGIN = .45f;
    /** The narrowest wrap width a cue's text is laid out at. */
    private static final int MIN_WRAP = 80;
    /** Second-pass wrap width as a fraction of the viable one. */
    private static final float NARROW_WRAP = .7f;

    private SceneOverlay() {
    }

    /**
     * One painted paper after placement: the {@code (x0,y0,x1,y1)} rectangle and
     * anchor dot, its {@code textKey}, the {@code owner} actor, the share
     * {@code ownerCover} of the paper the owner covers, the stable {@code id}, the
     * {@code target} it is heading to, whether it is {@code gliding}, the previous
     * box {@code from}, the layout's {@code fade} and the unshifted {@code layoutBox}.
     */
    public record Placed(String textKey, int x0, int y0, int x1, int y1, float anchorX, float anchorY,
            @Nullable String owner, float ownerCover, String id, LabelRect target, boolean gliding,
            LabelRect from, float fade, LabelRect layoutBox) {
    }

    /**
     * One laid-out key hint: its tokens and caption, top-left corner, unscaled
     * width, integer scale and fade.
     */
    public record HintBox(List<Token> tokens, Component text, int x0, int y0, int width, int scale, float alpha) {
        /** The screen rectangle the scaled hint covers. */
        public LabelRect rect() {
            return new LabelRect(x0, y0, x0 + width * scale, y0 + HINT_HEIGHT * scale);
        }
    }

    /** One callout prepared for layout: wrapped text variants, owner, and their sizes. */
    private record Prepared(SceneState.CalloutView callout, @Nullable ScreenBox owner,
            List<List<FormattedCharSequence>> variants, List<CalloutLayout.Size> sizes) {
    }

    /** The region callouts may be placed in: the area less its side, bottom and top reserves. */
    public static LabelRect labelArea(ScreenRectangle area) {
        // For example, an area from (0,0) to (400,300) gives a label area of (16,22) to (384,284).
        return new LabelRect(area.left() + CALLOUT_PAD, area.top() + TOP_RESERVE,
                area.right() - CALLOUT_PAD, area.bottom() - CALLOUT_PAD);
    }

    /**
     * Lays out and paints every visible cue's paper with {@link CalloutLayout},
     * avoiding the {@code actors} boxes and {@code hints}; {@code dt} advances the
     * layout's motion, {@code reset} snaps it, and {@code scale} sets the integer
     * text scale. Returns the placed papers.
     */
    public static List<Placed> callouts(GuiGraphicsExtractor g, Font font,
            SceneState state, SceneProjection projection, ScreenRectangle area, List<ScreenBox> actors,
            List<HintBox> hints,
            CalloutLayout layout, float dt, boolean reset, int scale) {
        // A scale below 1 is treated as 1.
        int s = Math.max(1, scale);
        int pad = PADDING;
        int line = LINE;
        int areaWidth = area.width() / s;
        // The wrap width aims for a third of the unscaled area width, between MIN_WRAP and 170,
        // but never wider than the area less the side insets and paper chrome, with a floor of 40.
        // For example, 600 gives 170, while 120 gives min(80, 120 - 32 - 12 = 76) = 76, so narrow
        // areas can wrap below MIN_WRAP.
        int viableWrap = Math.min(Math.max(MIN_WRAP, Math.min(170, areaWidth / 3)),
                Math.max(40, areaWidth - 2 * CALLOUT_PAD - (2 * pad + 2)));
        float[] proj = new float[3];
        Map<String, Prepared> prepared = new HashMap<>();
        List<CalloutLayout.Label> labels = new ArrayList<>();
        for (SceneState.CalloutView callout : state.callouts()) {
            // Cues at alpha 0.02 or less are skipped entirely, which is the same cutoff used for
            // key hints.
            if (callout.alpha() <= 0.02f) continue;
            projection.project(callout.anchor().x(), callout.anchor().y(), callout.anchor().z(), proj);
            ScreenBox owner = owner(callout.anchor(), actors);
            Component text = StickModes.translatable(callout.textKey());
            List<List<FormattedCharSequence>> variants = new ArrayList<>();
            List<CalloutLayout.Size> sizes = new ArrayList<>();
            // Each cue gets up to two wrap variants: the viable width and 70% of it, but never
            // under MIN_WRAP (170 gives 119). When the first width is already at or below
            // MIN_WRAP, the loop stops after one pass.
            for (int maxWidth : new int[]{viableWrap, Math.max(MIN_WRAP, Math.round(viableWrap * NARROW_WRAP))}) {
                List<FormattedCharSequence> lines = ThemeText.balanced(font, text, maxWidth);
                int wrapped = 0;
                for (FormattedCharSequence value : lines) {
                    wrapped = Math.max(wrapped, font.width(value));
                }
                CalloutLayout.Size size = new CalloutLayout.Size(
                        (wrapped + 2 * pad + 2) * s, (lines.size() * line + 2 * pad - 2) * s);
                // Variants with an equal size are dropped, so the layout only chooses between
                // distinct sizes. Variants and sizes grow together, so placement.size() indexes
                // both lists.
                if (!sizes.contains(size)) {
                    variants.add(lines);
                    sizes.add(size);
                }
                if (maxWidth <= MIN_WRAP) break;
            }
            String id = callout.layoutId();
            // Entries are keyed by layout id; a repeated id replaces the earlier one. Placements
            // are matched back to cues by this id.
            prepared.put(id, new Prepared(callout, owner, variants, sizes));
            labels.add(new CalloutLayout.Label(id, proj[0], proj[1], callout.side(), sizes,
                    owner != null ? owner.actor() : null,
                    owner != null ? new LabelRect(owner.x0(), owner.y0(), owner.x1(), owner.y1()) : null,
                    leaving(callout)));
        }

        List<CalloutLayout.Obstacle> obstacles = new ArrayList<>(actors.size() + hints.size());
        for (ScreenBox actor : actors) {
            obstacles.add(new CalloutLayout.Obstacle(actor.actor(),
                    new LabelRect(actor.x0(), actor.y0(), actor.x1(), actor.y1()),
                    actor.actor().startsWith("block@") ? CalloutLayout.Kind.BLOCK : CalloutLayout.Kind.ACTOR));
        }
        for (HintBox hint : hints) {
            obstacles.add(new CalloutLayout.Obstacle("hint", hint.rect(), CalloutLayout.Kind.HINT));
        }
        // Hit testing uses the whole area, while placement uses the inset label area.
        LabelRect selectable = new LabelRect(area.left(), area.top(), area.right(), area.bottom());
        List<CalloutLayout.Placement> placements = layout.update(selectable,
                labelArea(area), dt, reset, s, labels, obstacles);
        List<Placed> placed = new ArrayList<>(placements.size());
        for (CalloutLayout.Placement placement : placements) {
            Prepared item = prepared.get(placement.id());
            SceneState.CalloutView cue = item.callout();
            float visibility = Math.clamp(placement.alpha(), 0, 1);
            float alpha = cue.alpha() * visibility;
            // The paper slides away from its anchor by the part of the cue fade still left. At cue
            // alpha 0.5 it is offset by 3 px toward its side.
            float travel = (1 - cue.alpha()) * SLIDE;
            float dx = placement.side() == Cue.Side.LEFT ? -travel
                    : placement.side() == Cue.Side.RIGHT ? travel : 0;
            float dy = placement.side() == Cue.Side.ABOVE ? -travel
                    : placement.side() == Cue.Side.BELOW ? travel : 0;
            LabelRect slot = placement.box();
            int x0 = Math.round(slot.x0() + dx);
            int y0 = Math.round(slot.y0() + dy);
            // The far edges come from the rounded width, so a sliding paper keeps its size instead
            // of gaining or losing a pixel as x0 and y0 round.
            int x1 = x0 + Math.round(slot.width());
            int y1 = y0 + Math.round(slot.height());
            float ax = placement.anchorX();
            float ay = placement.anchorY();
            float cx = Math.clamp(ax, x0, x1);
            float cy = Math.clamp(ay, y0, y1);
            // A leader runs only when the anchor lies outside the paper. It goes from the anchor
            // to the nearest point on the paper, drawn in a dark stroke and then a light one 1 px
            // above it.
            boolean covered = ax >= x0 && ax <= x1 && ay >= y0 && ay <= y1;
            if (!covered) {
                GuideDraw.line(g, ax, ay, cx, cy, GuideDraw.fade(Palette.withAlpha(-16053493, 192), alpha));
                GuideDraw.line(g, ax, ay - 1, cx, cy - 1, GuideDraw.fade(-17664, alpha));
            }
            // The anchor dot follows the cue's own fade, not the layout's, so it stays while the
            // layout hides the paper.
            GuideDraw.dot(g, ax, ay, GuideDraw.fade(-17664, cue.alpha()),
                    GuideDraw.fade(-16053493, cue.alpha()));
            // Papers that are all but invisible are not painted, but they are still reported with
            // an owner cover of 0 so callers see every placement.
            if (alpha <= 0.02f) {
                placed.add(new Placed(cue.textKey(), x0, y0, x1, y1, ax, ay,
                        item.owner() != null ? item.owner().actor() : null, 0,
                        placement.id(), placement.target(), placement.gliding(), placement.from(), placement.alpha(),
                        slot));
                continue;
            }

            g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1,
                    GuideDraw.fade(Palette.withAlpha(-16053493, 144), alpha));
            ThemeDraw.framedBox(g, x0, y0, x1, y1,
                    GuideDraw.fade(-15329770, alpha),
                    GuideDraw.fade(-11776948, alpha));
            // The accent strip is 2 * s wide on the left edge, and the text offset of pad + 2
            // clears it.
            g.fill(x0, y0 + 1, x0 + 2 * s, y1 - 1, GuideDraw.fade(-17664, alpha));
            g.pose().pushMatrix();
            // Translating before scaling lets text be drawn in unscaled coordinates, one LINE per
            // row.
            g.pose().translate(x0 + (pad + 2) * s, y0 + pad * s);
            g.pose().scale(s, s);
            int textY = 0;
            for (FormattedCharSequence value : item.variants().get(placement.size())) {
                g.text(font, value, 0, textY, GuideDraw.fade(-1513240, alpha), false);
                textY += LINE;
            }
            g.pose().popMatrix();
            ScreenBox checked = item.owner();
            float overlap = checked != null
                    ? checked.overlap(x0, y0, x1, y1) / Math.max(1.0f, (float) (x1 - x0) * (y1 - y0)) : 0;
            placed.add(new Placed(cue.textKey(), x0, y0, x1, y1, ax, ay,
                    checked != null ? checked.actor() : null, overlap, placement.id(),
                    placement.target(), placement.gliding(), placement.from(), placement.alpha(), slot));
        }
        return placed;
    }

    /** Whether a callout is fading out after having been shown for a while. */
    public static boolean leaving(SceneState.CalloutView callout) {
        // A cue counts as leaving only when its age is over 5 and its alpha has dropped below 1.
        return callout.age() > 5 && callout.alpha() < 1;
    }

    /**
     * The actor a cue speaks of - the smallest actor box containing the anchor
     * within {@link #OWNER_MARGIN}, or {@code null}.
     */
    static @Nullable ScreenBox owner(ScenePos anchor, List<ScreenBox> actors) {
        ScreenBox owner = null;
        for (ScreenBox box : actors) {
            // The smallest containing box wins, and among equal volumes the first one found is
            // kept.
            if (box.contains(anchor, OWNER_MARGIN) && (owner == null || box.volume() < owner.volume())) {
                owner = box;
            }
        }
        return owner;
    }

    /** Draws the state's key hints at scale 1; returns how many were drawn. */
    public static int keyHints(GuiGraphicsExtractor g, Font font, SceneState state,
            SceneProjection projection, ScreenRectangle area) {
        return keyHints(g, font, state, projection, area, 1);
    }

    /** Key hints painted at a stable integer scale. */
    public static int keyHints(GuiGraphicsExtractor g, Font font, SceneState state,
            SceneProjection projection, ScreenRectangle area, int scale) {
        return drawKeyHints(g, font, layoutKeyHints(font, state, projection, area, scale));
    }

    /**
     * Lays out the visible key hints: above their projected anchor, or stacked up
     * from the area's bottom when unanchored, clamped inside the area.
     */
    public static List<HintBox> layoutKeyHints(Font font, SceneState state,
            SceneProjection projection, ScreenRectangle area, int scale) {
        int s = Math.max(1, scale);
        int line = HINT_HEIGHT * s;
        // unanchored hints stack upward from just above the area's bottom
        int barY = area.bottom() - 8;
        List<HintBox> hints = new ArrayList<>();
        float[] proj = new float[3];
        for (SceneState.KeyHintView hint : state.keyHints()) {
            float alpha = hint.alpha();
            if (alpha <= 0.02f) continue;
            List<Token> tokens = tokens(hint.keys());
            Component caption = Component.translatable(hint.textKey());
            // This width must match what drawHint paints: 5 lead, each token, 4 + "+" + 4 between
            // tokens, and 13 for the divider gap (6 before, 7 after), then the caption and 6
            // trailing.
            int width = 5;
            for (int i = 0; i < tokens.size(); i++) {
                width += tokens.get(i).width(font);
                if (i < tokens.size() - 1) width += 4 + font.width("+") + 4;
            }
            width += 13 + font.width(caption) + 6;
            int boxWidth = width * s;
            int x0, y0;
            if (hint.anchor() != null) {
                projection.project(hint.anchor().x(), hint.anchor().y(), hint.anchor().z(), proj);
                // An anchored hint is centered on the anchor, with its bottom 4 px above it.
                x0 = Math.round(proj[0] - boxWidth / 2.f);
                y0 = Math.round(proj[1] - line - 4.f);
            } else {
                // Unanchored hints are centered and stack upward with a 4 px gap. Only they move
                // barY.
                x0 = area.left() + (area.width() - boxWidth) / 2;
                y0 = barY - line;
                barY = y0 - 4;
            }
            // Math.clamp throws when min exceeds max. The max keeps the bounds ordered, so a hint
            // wider than the area is pinned 4 px from the left.
            x0 = Math.clamp(x0, area.left() + 4, Math.max(area.left() + 4, area.right() - 4 - boxWidth));
            // While fading, a hint sits lower by up to SLIDE; the clamp is applied after that
            // shift.
            y0 = Math.clamp(y0 + Math.round((1 - alpha) * SLIDE), area.top() + 4,
                    Math.max(area.top() + 4, area.bottom() - 4 - line));
            hints.add(new HintBox(tokens, caption, x0, y0, width, s, alpha));
        }
        return hints;
    }

    /** Draws already laid-out hints; returns their count. */
    public static int drawKeyHints(GuiGraphicsExtractor g, Font font, List<HintBox> hints) {
        for (HintBox hint : hints) {
            g.pose().pushMatrix();
            g.pose().translate(hint.x0(), hint.y0());
            g.pose().scale(hint.scale(), hint.scale());
            drawHint(g, font, hint.tokens(), hint.text(), 0, 0, hint.width(), hint.alpha());
            g.pose().popMatrix();
        }
        return hints.size();
    }

    /** One hint panel: key tokens joined by "+", a divider, then the caption. */
    private static void drawHint(GuiGraphicsExtractor g, Font font, List<Token> tokens, Component caption,
            int x0, int y0, int width, float alpha) {
        int x1 = x0 + width, y1 = y0 + HINT_HEIGHT;
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1,
                GuideDraw.fade(Palette.withAlpha(-16053493, 144), alpha));
        ThemeDraw.framedBox(g, x0, y0, x1, y1,
                GuideDraw.fade(-14540254, alpha),
                GuideDraw.fade(-9743856, alpha));
        // Tokens take alpha as 0 to 255, unlike the 0 to 1 fade used for the panel.
        int keyAlpha = Math.round(255 * Math.clamp(alpha, 0, 1));
        int x = x0 + 5;
        for (int i = 0; i < tokens.size(); i++) {
            x += tokens.get(i).draw(g, font, x, y0 + 3, keyAlpha);
            if (i < tokens.size() - 1) {
                x += 4;
                g.text(font, "+", x, y0 + 5, GuideDraw.fade(-6908266, alpha), false);
                x += font.width("+") + 4;
            }
        }
        x += 6;
        g.fill(x, y0 + 4, x + 1, y1 - 4, GuideDraw.fade(-11776948, alpha));
        x += 7;
        g.text(font, caption, x, y0 + 5, GuideDraw.fade(-1513240, alpha), false);
    }

    /** The tokens a hint shows for its keys. */
    static List<Token> tokens(List<KeyToken> sources) {
        List<Token> tokens = new ArrayList<>();
        for (KeyToken source : sources) {
            tokens.add(Token.of(source));
        }
        return tokens;
    }

    /**
     * One painted keycap: {@code mouseButton} 0 for a key name, 1/2/3 for a drawn
     * mouse button (1 left, 2 middle, 3 right); {@code text} the label.
     */
    public record Token(int mouseButton, String text) {
        /**
         * The token a key source paints as - a mouse button drawn as such, a key by
         * the player's binding.
         */
        static Token of(KeyToken source) {
            if (source.kind() == KeyToken.Kind.MOUSE) {
                // Any mouse value other than "left" or "middle" paints as the right button.
                int button = switch (source.value()) {
                    case "left" -> 1;
                    case "middle" -> 2;
                    default -> 3;
                };
                return new Token(button, mouseLabel(button));
            }
            KeyMapping mapping = KeyMapping.get(source.value());
            if (mapping == null) {
                // A key name with no mapping shows its raw value shortened.
                return new Token(0, GuideDraw.shortKeyName(source.value()));
            }
            if (mapping.isUnbound()) {
                return new Token(0, Component.translatable("propwash.guide.key.unbound").getString());
            }
            // the player's binding as a drawn mouse button where that is the
            // binding, the key name otherwise
            InputConstants.Key key;
            try {
                // An unparsable saved key falls back to UNKNOWN, which ends up shown as the key
                // name.
                key = InputConstants.getKey(mapping.saveString());
            } catch (IllegalArgumentException e) {
                key = InputConstants.UNKNOWN;
            }
            // Only bindings to mouse buttons 1 to 3 draw as a mouse; every other binding shows its
            // translated key name.
            if (key.getType() == InputConstants.Type.MOUSE && key.getValue() >= 1 && key.getValue() <= 3) {
                return new Token(key.getValue(), mouseLabel(key.getValue()));
            }
            return new Token(0, GuideDraw.shortKeyName(mapping.getTranslatedKeyMessage().getString()));
        }

        /** A mouse button's translated label. */
        static String mouseLabel(int button) {
            String key = switch (button) {
                case 1 -> "propwash.guide.mouse.left";
                case 2 -> "propwash.guide.mouse.middle";
                default -> "propwash.guide.mouse.right";
            };
            return Component.translatable(key).getString();
        }

        /** The width {@link #draw} paints for this token. */
        int width(Font font) {
            // The 10 must match draw's text offset of 7 + 3 past the mouse icon.
            return mouseButton > 0 ? 10 + font.width(text) : GuideDraw.keycapWidth(font, text);
        }

        /** Paints the token at {@code (x,y)} and returns its width. */
        int draw(GuiGraphicsExtractor g, Font font, int x, int y, int alpha) {
            if (mouseButton > 0) {
                GuideDraw.mouse(g, x, y + 1, mouseButton, alpha);
                // The integer alpha is turned back into a fraction for the text fade.
                g.text(font, text, x + 7 + 3, y + 2, GuideDraw.fade(-17664, alpha / 255f), false);
                return width(font);
            }
            return GuideDraw.keycap(g, font, text, x, y, 12, alpha);
        }
    }
}
