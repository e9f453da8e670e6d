// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ClasspathResourceManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * The client: options, window, GUI with screen and toasts, the player and level when one is
 * loaded, and the input handlers. Made on first getInstance(); the game folder comes from the
 * system property "minecraft.gameDir" (default "run").
 */
public class Minecraft implements Executor {
    private static @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    private @Nullable Entity cameraEntity;
    private @Nullable ClientPacketListener connection;
    private @Nullable IntegratedServer singleplayerServer;
    private final Window window = new Window(1708, 960);
    private final SDLEventHandler sdlEventHandler = new SDLEventHandler();
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 1708, 960, true);
    private final User user;
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ResourceManager resourceManager = new ClasspathResourceManager();
    private final Thread gameThread;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private boolean pause;

    protected Minecraft(File gameDirectory, User user) {
        instance = this;
        this.gameThread = Thread.currentThread();
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.options = new Options(this, gameDirectory.toPath());
        KeybindContents.setResolver(name -> () -> {
            KeyMapping key = KeyMapping.get(name);
            return key == null ? Component.translatable(name) : key.getTranslatedKeyMessage();
        });
        this.gui = new Gui(this);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.gameRenderer = new GameRenderer(itemModelResolver);
        entityRenderDispatcher.setPlayerRenderer(new AvatarRenderer(new EntityRendererProvider.Context(
                entityRenderDispatcher, itemModelResolver, resourceManager, EntityModelSet.EMPTY, font)));
    }

    /** The entity part of a resource reload: the model layers are set, the registered renderers created. */
    public void reloadEntityRenderers(Map<ModelLayerLocation, LayerDefinition> layers) {
        entityRenderDispatcher.setRenderers(EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(
                entityRenderDispatcher, itemModelResolver, resourceManager, new EntityModelSet(layers), font)));
    }

    public static Minecraft getInstance() {
        // In the game, getInstance only returns the client made at start-up, while this stub
        // builds one itself when none exists yet.
        if (instance == null) {
            synchronized (Minecraft.class) {
                if (instance == null) {
                    new Minecraft(new File(System.getProperty("minecraft.gameDir", "run")),
                            new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes())));
                }
            }
        }
        return instance;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** One frame of the game loop (its ticks stay with {@link #tick}): platform events polled, drawn, then shown. */
    public void renderFrame() {
        sdlEventHandler.pollEvents();
        gameRenderer.render(deltaTracker, !pause);
        window.updateDisplay();
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public @Nullable Overlay getOverlay() {
        return gui.overlay();
    }

    public boolean isWindowActive() {
        return window.isFocused();
    }

    public boolean isPaused() {
        return pause;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /** Queues a task for the next tick even on the game thread, as the connection hands over what it received. */
    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    /** Runs tasks handed over from other threads. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    public boolean hasShiftDown() {
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(225)
                || com.mojang.blaze3d.platform.InputConstants.isKeyDown(229);
    }

    public boolean hasControlDown() {
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(224)
                || com.mojang.blaze3d.platform.InputConstants.isKeyDown(228);
    }

    public boolean hasAltDown() {
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(226)
                || com.mojang.blaze3d.platform.InputConstants.isKeyDown(230);
    }

    /** Told which widget takes text input (the game turns the platform's text input on for it); the stand-in keeps nothing. */
    public void onTextInputFocusChange(GuiEventListener listener, boolean focused) {
    }

    public void showDebugChat(Component message) {
    }

    public @Nullable Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    public @Nullable ClientPacketListener getConnection() {
        return player == null ? connection : player.connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public @Nullable ServerData getCurrentServer() {
        // Always null in this stub; the game returns the data of the multiplayer server it is
        // connected to.
        return null;
    }

    /** One client tick: tasks, screen and toasts, what the crosshair is on, key bindings, sounds, the level's time and entities. */
    public void tick() {
        runAllTasks();
        Screen screen = gui.screen();
        // The game keeps running while a singleplayer world is open to LAN, even with a pause
        // screen up; this stub pauses whenever such a screen is shown with a local server.
        pause = screen != null && screen.isPauseScreen() && hasSingleplayerServer();
        gui.tick();
        pick();
        if (gui.screen() == null && player != null) {
            handleKeybinds();
        }
        soundManager.tick(pause);
        if (level != null && !pause) {
            level.tick(() -> true);
            level.tickEntities();
            particleEngine.tick();
        }
    }

    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            options.setCameraType(options.getCameraType().cycle());
        }
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) {
                if (player != null) {
                    player.getInventory().setSelectedSlot(i);
                    player.connection.send(new ServerboundSetCarriedItemPacket(i));
                }
            }
        }
        while (options.keyInventory.consumeClick()) {
            // The stand-in has the creative inventory only, no survival one.
            if (player.isCreative()) {
                gui.setScreen(new CreativeModeInventoryScreen());
            }
        }
        while (options.keyAttack.consumeClick()) {
            startAttack();
        }
        while (options.keyUse.consumeClick()) {
            startUseItem();
        }
        while (options.keyPickItem.consumeClick()) {
            // An entity's pick goes to the server; picking blocks is left out.
            if (hitResult instanceof EntityHitResult hit) {
                getConnection().send(new ServerboundPickItemFromEntityPacket(hit.getEntity().getId()));
            }
        }
        while (options.keySwapOffhand.consumeClick()) {
            // Swapping hands needs the game's interaction code, which the stand-in leaves out.
        }
        while (options.keyDrop.consumeClick()) {
            // Dropping items needs the game's interaction code, which the stand-in leaves out.
        }
    }

    /**
     * What the crosshair is on, seen from the camera: the nearest entity within the player's reach
     * before the first block, else that block (or a miss).
     */
    private void pick() {
        Entity camera = getCameraEntity();
        if (camera == null || level == null || player == null) {
            hitResult = null;
            return;
        }
        Vec3 eye = camera.getEyePosition();
        Vec3 view = camera.getViewVector(1.0F);
        hitResult = level.clip(new ClipContext(eye, eye.add(view.scale(player.blockInteractionRange())),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
        Vec3 reach = view.scale(Math.min(player.entityInteractionRange(), eye.distanceTo(hitResult.getLocation())));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, camera, eye, eye.add(reach),
                camera.getBoundingBox().expandTowards(reach).inflate(1.0), e -> !e.isSpectator() && e.isPickable(), 0.0F);
        if (entity != null) {
            hitResult = entity;
        }
    }

    /** A left-click: the entity the crosshair is on is attacked, the block it is on starts to break. */
    private void startAttack() {
        if (gameMode == null) {
            return;
        }
        // The game also swings the player's arm and honours the delay after a missed click; this
        // stub does neither.
        if (hitResult instanceof EntityHitResult hit) {
            gameMode.attack(player, hit.getEntity());
        } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        }
    }

    /**
     * A right-click: the main hand is used on the entity or block the crosshair is on, else (or when
     * the block takes no action and doesn't fail) on its own.
     */
    private void startUseItem() {
        if (gameMode == null) {
            return;
        }
        // The game tries the main hand and then the off hand, swings the arm and sets a delay
        // before the next use; this stub only ever tries the main hand, once per click.
        if (hitResult instanceof EntityHitResult hit) {
            gameMode.interact(player, hit.getEntity(), hit, InteractionHand.MAIN_HAND);
            return;
        }
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            InteractionResult result = gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction() || result instanceof InteractionResult.Fail) {
                return;
            }
        }
        gameMode.useItem(player, InteractionHand.MAIN_HAND);
    }

    /** Records one GUI frame at the current mouse position and returns what was drawn. */
    public GuiRenderState extractGui() {
        GuiRenderState state = new GuiRenderState();
        int mouseX = (int) mouseHandler.getScaledXPos(window);
        int mouseY = (int) mouseHandler.getScaledYPos(window);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(state, window.getGuiScaledWidth(),
                window.getGuiScaledHeight(), mouseX, mouseY);
        gui.extractRenderState(graphics, deltaTracker, mouseX, mouseY);
        return state;
    }
}
