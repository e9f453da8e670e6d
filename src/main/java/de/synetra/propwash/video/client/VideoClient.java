/*
 * Wires the video feature into the client once, at startup. It loads the three configs and
 * bootstraps three key sets. It routes the two spectate payloads to the SpectateSession singleton
 * and registers the render pipelines and HUD layers. It attaches per-frame and per-tick hooks to
 * ClientBus and clears the session, stores and passes on disconnect. Most state lives in
 * singletons such as SpectateSession, VideoState and FlashbackCam, which these hooks drive.
 */
package de.synetra.propwash.video.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.registry.client.HudVisibility;
import de.synetra.propwash.ui.client.config.ConfigTabs;
import de.synetra.propwash.video.client.record.ActionCamCapture;
import de.synetra.propwash.video.client.record.ActionCamRecorder;
import de.synetra.propwash.video.client.record.ActionCamTab;
import de.synetra.propwash.video.client.record.FlashbackCam;
import de.synetra.propwash.video.client.record.RecordingConfig;
import de.synetra.propwash.video.client.record.RecordingHud;
import de.synetra.propwash.video.client.record.RecordingKeys;
import de.synetra.propwash.video.net.ChannelListS2C;
import de.synetra.propwash.video.net.SpectateS2C;

import net.minecraft.client.Minecraft;

/**
 * Client setup of the video feature: configs, keys, network receivers, render pipelines,
 * HUD layers, per-frame and per-tick hooks, disconnect cleanup and config tabs.
 */
public final class VideoClient {
    private VideoClient() {
    }

    public static void init() {
        VideoSettings.CONFIG.load();
        RecordingConfig.CONFIG.load();
        RecordingKeys.bootstrap();
        SpectateConfig.CONFIG.load();
        SpectateKeys.bootstrap();
        VtxKeys.bootstrap();

        // A channel list replaces the session's entries and allowed flag and bumps its list
        // revision.
        ClientNet.handle(ChannelListS2C.TYPE, (payload, context) ->
                SpectateSession.INSTANCE.onChannelList(payload));
        // Results drive the request, connect and stop transitions; the Minecraft instance is
        // passed because a refusal stops the session, restores the camera and may show a toast.
        ClientNet.handle(SpectateS2C.TYPE, (payload, context) ->
                SpectateSession.INSTANCE.onResult(context.minecraft(), payload));

        ClientRegistrar.renderPipeline(VideoPass.PIPELINE);
        ClientRegistrar.renderPipeline(VideoPass.LENS_PIPELINE);
        ClientRegistrar.renderPipeline(ActionCamCapture.FRAME_PIPELINE);
        ClientRegistrar.renderPipeline(ActionCamCapture.PACK_PIPELINE);
        ClientRegistrar.renderPipeline(HeadlightPass.PIPELINE);
        ClientRegistrar.renderPipeline(HeadlightOverlay.BOOST_PIPELINE);
        ClientRegistrar.renderPipeline(HeadlightOverlay.LIFT_PIPELINE);
        // The feed layer is always visible; the recording and spectate layers use the registrar's
        // default visibility.
        ClientRegistrar.hudLayer(Constants.id("video_feed"), VideoOverlay::extract, HudVisibility.ALWAYS);
        ClientRegistrar.hudLayer(RecordingHud.ID, RecordingHud::extract);
        ClientRegistrar.hudLayer(SpectateHud.ID, SpectateHud::extract);
        // The link card is registered when the HUD layers are collected.
        ClientBus.REGISTER_HUD_LAYERS.register(() -> ClientRegistrar.hudLayer(
                Constants.id("video_link"), VideoOverlay::extractCard, HudVisibility.ALWAYS));

        ClientBus.FRAME_START.register(GpuInfo::logOnce);
        // SpectateSession's frame hook records the watched drone's pose and attitude into
        // VideoState, and it is registered ahead of VideoState's own frame hook.
        ClientBus.FRAME_START.register(SpectateSession.INSTANCE::onFrame);
        ClientBus.FRAME_START.register(VideoState.INSTANCE::onFrame);
        ClientBus.FRAME_START.register(Headlight.INSTANCE::onFrame);
        ClientBus.FRAME_START.register(FlashbackCam.INSTANCE::onFrame);

        // The tick hook reads the cycle key, times out requests after CONNECT_TIMEOUT_TICKS,
        // attaches to the arriving drone and re-asserts the camera while watching.
        ClientBus.TICK_END.register(SpectateSession.INSTANCE::onClientTick);
        ClientBus.TICK_END.register(VideoState.INSTANCE::onTick);
        ClientBus.TICK_END.register(ControlLinkScan.INSTANCE::onTick);
        ClientBus.TICK_END.register(VtxRuntime.INSTANCE::onTick);
        ClientBus.TICK_END.register(ActionCamRecorder.INSTANCE::onClientTick);
        ClientBus.TICK_END.register(FlashbackCam.INSTANCE::onClientTick);

        // Disconnect cleanup: the spectate session goes idle first, then the stores and passes.
        ClientBus.DISCONNECT.register(minecraft -> {
            // No STOP is sent here; the pending stop acknowledgements, last result and channel
            // list are cleared as well.
            SpectateSession.INSTANCE.onDisconnect(minecraft); // sets IDLE first
            VideoState.INSTANCE.onDisconnect(minecraft);
            VtxRuntime.INSTANCE.clear();
            VideoPass.INSTANCE.release();
            VideoPass.INSTANCE.retry();
            ActionCamRecorder.INSTANCE.onDisconnect(minecraft);
            FlashbackCam.INSTANCE.onDisconnect(minecraft);
            Headlight.INSTANCE.reset();
            HeadlightPass.INSTANCE.release();
            HeadlightPass.INSTANCE.retry();
        });

        // Each tab is registered as a constructor reference.
        ConfigTabs.register(VideoConfigTab::new);
        ConfigTabs.register(ActionCamTab::new);
        ConfigTabs.register(ChannelTab::new);
    }
}
