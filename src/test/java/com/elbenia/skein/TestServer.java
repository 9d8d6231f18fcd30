package com.elbenia.skein;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import host.Server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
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

    /**
     * Starts the server in a JVM of its own in {@code dir}, as ./server does, with the other mods
     * named installed ({@code skein.mods}: the host puts their stand-ins on the class path only at
     * start) and the config settings given; a second after it is up, types the commands, then stop.
     * Returns all it printed and logged.
     */
    static String launch(Path dir, String mods, String[] commands, Object... settings) throws Exception {
        Path config = dir.resolve(CONFIG);
        Files.createDirectories(config.getParent());
        Files.writeString(config, "");
        try (CommentedFileConfig file = CommentedFileConfig.builder(config).sync().build()) {
            for (int i = 0; i < settings.length; i += 2) file.set((String) settings[i], settings[i + 1]);
            file.save();
        }
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(arg -> arg.startsWith("-javaagent:")).findFirst().orElseThrow();
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-Dskein.mods=" + mods, "-cp", System.getProperty("java.class.path"), "host.Server")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (var lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
                var in = server.getOutputStream()) {
            for (String line; (line = lines.readLine()) != null; ) {
                out.append(line).append('\n');
                if (line.startsWith("Done!")) {
                    // the commands come once the server has run a second (about 20 ticks)
                    Thread.sleep(1000);
                    in.write((String.join("\n", commands) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
                    in.flush();
                }
            }
        }
        server.waitFor(60, TimeUnit.SECONDS);
        return out.toString();
    }
}
