package de.synetra.propwash.example;

import net.minecraft.commands.CommandSourceStack;

/** For the area tests: a started host with its player joined, and what a command line answers. */
public final class Joined {
    private Joined() {
    }

    public static ExampleHost start() throws Exception {
        ExampleHost host = ExampleHost.start(false);
        if (!host.join("Player")) throw new IllegalStateException("join refused");
        host.tick();
        return host;
    }

    /** The chat lines {@code line} gives the player, one per line. */
    public static String run(ExampleHost host, String line) {
        return run(host, host.player.createCommandSourceStack(), line);
    }

    public static String run(ExampleHost host, CommandSourceStack source, String line) {
        StringBuilder out = new StringBuilder();
        host.server.getCommands().performPrefixedCommand(source.withSource(m -> out.append(m.getString()).append('\n')), line);
        return out.toString();
    }
}
