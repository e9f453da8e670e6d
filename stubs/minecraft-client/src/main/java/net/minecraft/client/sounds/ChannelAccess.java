// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/** Hands out channels; work on a channel runs at once (there is no sound thread). */
public class ChannelAccess {
    private final Set<ChannelHandle> channels = new HashSet<>();

    public ChannelHandle createHandle() {
        ChannelHandle handle = new ChannelHandle(new Channel());
        channels.add(handle);
        return handle;
    }

    public void release(ChannelHandle handle) {
        handle.release();
        channels.remove(handle);
    }

    public int count() {
        return channels.size();
    }

    public class ChannelHandle {
        private Channel channel;
        private boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void execute(Consumer<Channel> action) {
            if (channel != null) {
                action.accept(channel);
            }
        }

        public void release() {
            stopped = true;
            if (channel != null) {
                channel.stop();
            }
            channel = null;
        }
    }
}
