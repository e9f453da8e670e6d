// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector2ic;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Collects what a GUI frame draws into a GuiRenderState: text with position and colour, filled
 * rectangles, textures and items. Positions are recorded after the current pose.
 */
public class GuiGraphicsExtractor {
    /**
     * Nothing is drawn here. Fills, text, blits, sprites, items and entities each become a record
     * on the GuiRenderState, which holds the pose-transformed bounds, the colour, a text label and
     * the top scissor rectangle; the game sends geometry to its renderer instead.
     */
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    private final int guiWidth;
    private final int guiHeight;
    private final int mouseX;
    private final int mouseY;
    private @Nullable Runnable deferredTooltip;

    public GuiGraphicsExtractor(GuiRenderState guiRenderState, int guiWidth, int guiHeight, int mouseX, int mouseY) {
        this.guiRenderState = guiRenderState;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public GuiRenderState renderState() {
        return guiRenderState;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle rect = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformAxisAligned(pose);
        ScreenRectangle last = scissorStack.peekLast();
        if (last != null) {
            ScreenRectangle cut = rect.intersection(last);
            rect = cut != null ? cut : ScreenRectangle.empty();
        }
        scissorStack.addLast(rect);
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle last = scissorStack.peekLast();
        return last == null || last.containsPoint(x, y);
    }

    private @Nullable ScreenRectangle scissor() {
        return scissorStack.peekLast();
    }

    private void area(String kind, float x0, float y0, float x1, float y1, int color, String text) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        guiRenderState.record(kind, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)), color, text, null, null, scissor());
    }

    // Fills.

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fill(null, x0, y0, x1, y1, color);
    }

    /**
     * The pipeline argument is ignored, so any pipeline, null included, records the same fill; the
     * game draws the rectangle through the given pipeline.
     */
    public void fill(@Nullable RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        if (x0 == x1 || y0 == y1) {
            return;
        }
        area("fill", Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color, "");
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        area("gradient", x0, y0, x1, y1, colorTop, String.format("to #%08X", colorBottom));
    }

    public void verticalLine(int x, int y0, int y1, int color) {
        fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // Text.

    private void textAt(String text, int x, int y, int color) {
        if ((color >>> 24) == 0 || text.isEmpty()) {
            return;
        }
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        guiRenderState.record("text", Math.round(p.x), Math.round(p.y), Math.round(p.x), Math.round(p.y),
                color, text, null, null, scissor());
    }

    public void text(Font font, @Nullable String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    /**
     * The font and shadow arguments are ignored, and only the text and its pose-mapped start point
     * are kept; the game draws a drop shadow when shadow is true.
     */
    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
        if (text != null) {
            textAt(text, x, y, color);
        }
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        textAt(text.getString(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        textAt(Font.plain(text), x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    /**
     * The effects argument is ignored, and the colour is chosen here from isActive; the game uses
     * the effects to add hover tooltips and cursor changes for styled text.
     */
    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return new ActiveTextCollector(this, net.minecraft.client.Minecraft.getInstance().font,
                widget.isActive() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    // Textures.

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int srcWidth, int srcHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, srcWidth, srcHeight, textureWidth, textureHeight, -1);
    }

    /**
     * The UVs, source size, texture size and pipeline are ignored, and only the destination box
     * and texture id are recorded; the game samples that region of the texture.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int srcWidth, int srcHeight, int textureWidth, int textureHeight, int color) {
        area("blit", x, y, x + width, y + height, color, String.valueOf(texture));
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
                     float u0, float u1, float v0, float v1) {
        area("blit", x0, y0, x1, y1, -1, "texture view");
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        area("sprite", x, y, x + width, y + height, color, String.valueOf(sprite));
    }

    // Items and entities.

    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        guiRenderState.record("item", Math.round(p.x), Math.round(p.y), Math.round(p.x) + 16, Math.round(p.y) + 16,
                -1, "", stack, null, scissor());
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        item(stack, x, y);
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       @Nullable Quaternionf overrideCameraAngle, int x0, int y0, int x1, int y1) {
        area("entity", x0, y0, x1, y1, -1, state.getClass().getSimpleName());
    }

    // Tooltips.

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(font, font.split(text, Math.max(guiWidth / 2, 170)), x, y);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(font, lines, DefaultTooltipPositioner.INSTANCE, x, y, false);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
                                       int x, int y, boolean focused) {
        // The first tooltip of a frame stays unless a focused one replaces it.
        if (deferredTooltip != null && !focused) {
            return;
        }
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (FormattedCharSequence line : lines) {
            components.add(ClientTooltipComponent.create(line));
        }
        deferredTooltip = () -> tooltip(font, components, x, y, positioner, null);
    }

    /** Draws the tooltip set for this frame, after everything else. */
    public void extractDeferredElements() {
        if (deferredTooltip != null) {
            nextStratum();
            Runnable tooltip = deferredTooltip;
            deferredTooltip = null;
            tooltip.run();
        }
    }

    private void tooltip(Font font, List<ClientTooltipComponent> lines, int x, int y,
                         ClientTooltipPositioner positioner, @Nullable Identifier style) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        int height = lines.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent line : lines) {
            width = Math.max(width, line.getWidth(font));
            height += line.getHeight(font);
        }
        Vector2ic placed = positioner.positionTooltip(guiWidth, guiHeight, x, y, width, height);
        int px = placed.x();
        int py = placed.y();
        pose.pushMatrix();
        TooltipRenderUtil.extractTooltipBackground(this, px, py, width, height, style);
        int lineY = py;
        for (int i = 0; i < lines.size(); i++) {
            ClientTooltipComponent line = lines.get(i);
            line.extractText(this, font, px, lineY);
            line.extractImage(font, px, lineY, width, height, this);
            lineY += line.getHeight(font) + (i == 0 ? 2 : 0);
        }
        pose.popMatrix();
    }

    public enum HoveredTextEffects {
        NONE,
        TOOLTIP_ONLY,
        TOOLTIP_AND_CURSOR
    }
}
