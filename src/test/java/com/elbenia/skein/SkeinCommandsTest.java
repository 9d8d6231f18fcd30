/*
 * Runs the skein commands against one server started and ticked twenty times before any test. The
 * tests check the status rows, a reload that re-reads the config, unquarantine deleting the
 * demotions file, and dispatcher errors. Because every test shares the server, a test that changes
 * the config sets it back before it ends.
 */
package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import host.Server;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /skein commands through the dispatcher the server registered them on. */
class SkeinCommandsTest {
    static Server server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start();
        TestServer.tick(server, 20);
    }

    @Test
    void statusReportsWorkersPhasesHooksAndEveryDimension() {
        String out = TestServer.run(server, "skein status");
        for (String row : new String[] {"workers:", "cells: 8 chunks, 32-block margin", "phases: dimensions",
                "hooks:", "dimension overlap", "minecraft:overworld:", "minecraft:the_nether:", "minecraft:the_end:"}) {
            assertTrue(out.contains(row), row + " in\n" + out);
        }
    }

    @Test
    void reloadAppliesAnEditedConfigAtTheNextTick() {
        TestServer.set("general.logSummaryEveryTicks", 20);
        String out = TestServer.run(server, "skein reload");
        assertTrue(out.contains("config will be re-read"), out);
        // With the summary every 20 ticks, twenty ticks reach at least one summary, whose lines
        // begin with "Skein: ".
        String log = TestServer.capture(() -> TestServer.tick(server, 20), true);
        assertTrue(log.contains("Skein: ") && log.contains("dimension overlap"), log);
        // Set back to 0 so that later tests on the shared server log no summaries.
        TestServer.set("general.logSummaryEveryTicks", 0);
    }

    @Test
    void unquarantineAnswersWithCountsAndClearsTheDemotionsFile() throws Exception {
        Path demoted = Path.of("config", "skein-demoted.txt");
        // The file is written first so the test can see the command delete it.
        Files.writeString(demoted, "entity minecraft:snowball\n");
        String out = TestServer.run(server, "skein unquarantine");
        assertTrue(out.contains("0 dimension(s)"), out);
        assertFalse(Files.exists(demoted));
    }

    @Test
    void unknownCommandsAndSourcesWithoutPermissionGetTheDispatcherError() {
        assertTrue(TestServer.run(server, "skein bogus").contains("Unknown or incomplete command"));
        // Permission level 0 is too low for the skein command, so the dispatcher does not accept
        // it and throws.
        CommandSourceStack player = new CommandSourceStack(server.server, 0);
        assertThrows(CommandSyntaxException.class, () -> server.dispatcher.execute("skein status", player));
    }
}
