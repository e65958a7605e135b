// Example host: starts the stand-in server on a world folder (default run/world) with one player,
// Dev, permission level 4, at x 8, y 1, z 8 of the overworld; ticks 20 times a second and runs the
// tasks handed to the server between ticks; runs each line of standard input as a command of Dev on
// the tick thread and prints each message sent to Dev. A line ending in a tab prints the suggestions
// for the text before it; stop, or the end of input, stops the server.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public class Main {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = MinecraftServer.start(Path.of(args.length > 0 ? args[0] : "run/world"));
        ServerPlayer dev = new ServerPlayer("Dev", server.overworld(), new BlockPos(8, 1, 8));
        CommandSourceStack source = new CommandSourceStack(dev, dev.m_284548_(), 4,
                text -> System.out.println(text.replaceAll("§.", "")));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                lines.add("stop");
            }
        }, "Input");
        input.setDaemon(true);
        input.start();

        while (true) {
            long next = System.currentTimeMillis() + 50;
            server.tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.endsWith("\t")) {
                    System.out.println(String.join(" ", server.suggest(source, line.substring(0, line.length() - 1))));
                } else if (line.strip().replaceFirst("^/", "").equals("stop")) {
                    server.stop();
                    return;
                } else if (!line.isBlank()) {
                    server.runCommand(source, line.strip());
                }
            }
            server.runTasksUntil(next);
        }
    }
}
