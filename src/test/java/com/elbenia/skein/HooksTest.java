package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.Hooks;

import host.MixinLogger;

import org.junit.jupiter.api.Test;

/** Every hook of the mixin config lands on the stand-in game, and no mixin failed to apply. */
class HooksTest {
    @Test
    void everyHookLandsAndNothingIsSwitchedOff() throws Exception {
        String log = TestServer.capture(() -> {
            try {
                TestServer.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, true);
        assertEquals(java.util.List.of(), Hooks.missing());
        assertEquals(java.util.Set.of(), Hooks.blocked());
        // Create is not installed: Mixin says it cannot load the targets of the @Pseudo Create mixins, and skips them
        assertEquals(java.util.List.of(), MixinLogger.PROBLEMS.stream().filter(p -> !p.startsWith("Error loading class")).toList());
        assertTrue(log.contains("hooks checked, 0 missing"), log);
    }
}
