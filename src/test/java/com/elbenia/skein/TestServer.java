package com.elbenia.skein;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import host.Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the stand-in server in the test's working folder (one JVM per test class) with a fresh
 * config, edits its config file as a user would, and captures what commands and the log print.
 */
final class TestServer {
    static final Path CONFIG = Path.of("config", "skein-common.toml");

    private TestServer() {
    }

    /** Starts with the given settings ({@code "general.threadCount", 4, ...}) in a new config file. */
    static Server start(Object... settings) throws IOException {
        for (Path dir : new Path[] {Path.of("config"), Path.of("world")}) {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "");
        for (int i = 0; i < settings.length; i += 2) set((String) settings[i], settings[i + 1]);
        return new Server(Path.of("world"));
    }

    /** Sets one value in config/skein-common.toml; the next tick reads it. */
    static void set(String path, Object value) {
        try (CommentedFileConfig config = CommentedFileConfig.builder(CONFIG).sync().build()) {
            config.load();
            config.set(path, value);
            config.save();
        }
    }

    /** What the command printed (commands print to standard output). */
    static String run(Server server, String command) {
        return capture(() -> server.command(command), false);
    }

    /** What {@code work} printed to standard output, or to the log (standard error). */
    static String capture(Runnable work, boolean log) {
        PrintStream saved = log ? System.err : System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream into = new PrintStream(out, true, StandardCharsets.UTF_8);
        if (log) System.setErr(into); else System.setOut(into);
        try {
            work.run();
        } finally {
            if (log) System.setErr(saved); else System.setOut(saved);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static void tick(Server server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }
}
