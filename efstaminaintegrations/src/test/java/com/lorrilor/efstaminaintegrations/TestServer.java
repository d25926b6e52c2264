package com.lorrilor.efstaminaintegrations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;

/**
 * The server as its start command builds it, in a temporary game directory whose config file is
 * written first. What it prints and logs is kept.
 */
final class TestServer {
    final MinecraftServer server;
    private final Path gameDir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    TestServer(Path gameDir, String config, String... without) throws Exception {
        this.gameDir = gameDir;
        writeConfig(config);
        PrintStream console = new PrintStream(output, true, StandardCharsets.UTF_8);
        System.setErr(console);
        server = new MinecraftServer(gameDir, Set.of(without), console);
    }

    void writeConfig(String toml) throws IOException {
        Path file = gameDir.resolve("config/efstaminaintegrations-common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, toml);
    }

    /**
     * Returns the line of the last command.
     */
    String run(String... commands) {
        String line = null;
        for (String command : commands) {
            line = server.execute(command);
        }
        return line;
    }

    int count(String text) {
        return output.toString(StandardCharsets.UTF_8).split(Pattern.quote(text), -1).length - 1;
    }
}
