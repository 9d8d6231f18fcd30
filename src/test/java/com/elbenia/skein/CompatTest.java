/*
 * Each case launches a separate server in a temporary directory with one other mod reported as
 * installed and the status command run, then checks the launch output text. The parameterized case
 * checks that every listed compat mixin was applied, that the hook check reports none missing, and
 * that neither a tick failure nor a wire handler warning appears. The other cases check the
 * warnings and phases line printed for a conflicting mod in three setups: as installed, with its
 * conflicting features turned off in its properties file, and with the ignore-conflicts option on.
 * A last case covers a rival threading mod.
 */
package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Other mods named installed, each on a server of its own: their compat mixins apply and land, and
 * a conflicting or rival mod switches phases off, as SkeinCompat says.
 */
class CompatTest {
    /**
     * Commands run on each launched server. Their status output carries the phases and state lines
     * matched below.
     */
    static final String[] STATUS = {"skein status"};

    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "create; CreateBrassTunnelMixin CreateDeployerMixin CreateFrequencyMixin CreateGeneratorMixin CreateKineticNetworkMixin"
            + " CreateLogisticsMixin CreateRedstoneLinkMixin CreateRotationMixin CreateTickBasedCacheMixin CreateTorquePropagatorMixin",
        "lithium; LithiumChunkStatusTrackerMixin LithiumBlockEntityRetrievalMixin LithiumRandomTickMixin LithiumPoiMixin",
        "alternate_current; AlternateCurrentLevelMixin AlternateCurrentServerAccessor",
        "neruina; NeruinaTickHandlerMixin",
        "ritchiesprojectilelib; RplChunkManagerMixin",
        "irons_spellbooks; IronsKnockbackMixin",
        "speedeeentity; OFEMUtilMixin SpeeDeeTickCacheMixin SpeeDeeLevelMixin SpeeDeeBlockChangeMixin SpeeDeeEntityCollidersMixin"
            + " SpeeDeeEpochAccessor SpeeDeeCacheHolderMixin SpeeDeeBlockEpochMixin",
        "c2me_opts_scheduling; MidTickChunkTasksMixin",
    })
    void aModsCompatMixinsApplyAndEveryHookLands(String mod, String mixins) throws Exception {
        String out = TestServer.launch(dir, mod, STATUS, "general.threadCount", 4, "general.adaptive", false);
        for (String mixin : mixins.split(" ")) {
            // The trailing space stops one mixin name from matching a longer name that starts with
            // it.
            assertTrue(out.contains("Mixing compat." + mixin + " "), mixin + " in\n" + out);
        }
        assertTrue(out.contains("hooks checked, 0 missing"), out);
        assertFalse(out.contains("tick failure"), out);
        // AlternateCurrentCompat's warnings, when it cannot build a thread's own wire handler
        assertFalse(out.contains("wire handler"), out);
    }

    @Test
    void lithiumWithItsConflictingCachesOnBlocksTheInLevelPhases() throws Exception {
        String out = TestServer.launch(dir, "lithium", STATUS);
        assertTrue(out.contains("WARN com.elbenia.skein.Skein - Skein: Lithium is installed and 9 of its features"), out);
        // Only the dimensions phase stays unblocked, and every in-level phase after it carries a
        // blocked mark.
        assertTrue(out.contains("phases: dimensions, scheduledTicks (blocked), randomTicks (blocked), spawning (blocked),"
                + " entities (blocked), blockEntities (blocked)"), out);
        assertTrue(out.contains("block entities is blocked: Skein: Lithium is installed"), out);
    }

    @Test
    void lithiumWithThoseCachesTurnedOffRunsAlongside() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Nine features are switched off here, as many as the warning in the earlier test counts.
        // The phases line expected below then has no blocked marks.
        Files.writeString(dir.resolve("config/lithium.properties"), """
                mixin.alloc.chunk_random=false
                mixin.util.world_border_listener=false
                mixin.util.block_entity_retrieval=false
                mixin.world.block_entity_ticking.world_border=false
                mixin.world.chunk_access=false
                mixin.block.hopper=false
                mixin.chunk.entity_class_groups=false
                mixin.entity.inactive_navigations=false
                mixin.entity.collisions.unpushable_cramming=false
                """);
        String out = TestServer.launch(dir, "lithium", STATUS);
        assertTrue(out.contains("Lithium is installed and the features that conflict with in-level threading are all disabled"), out);
        // The newline anchors the match at the end of the phases line, so no mark can trail
        // blockEntities.
        assertTrue(out.contains("phases: dimensions, scheduledTicks, randomTicks, spawning, entities, blockEntities\n"), out);
    }

    @Test
    void ignoringModConflictsRunsThePhasesWithAWarning() throws Exception {
        String out = TestServer.launch(dir, "lithium", STATUS, "general.ignoreModConflicts", true);
        assertTrue(out.contains("WARN com.elbenia.skein.Skein - Skein: Lithium is installed and caches per-level state"), out);
        assertTrue(out.contains("general.ignoreModConflicts is on, so they are running anyway"), out);
        assertTrue(out.contains("phases: dimensions, scheduledTicks, randomTicks, spawning, entities, blockEntities\n"), out);
    }

    @Test
    void aRivalThreadingModSwitchesSkeinOff() throws Exception {
        String out = TestServer.launch(dir, "dimthread", STATUS);
        assertTrue(out.contains("WARN com.elbenia.skein.Skein - Skein: DimThreads is installed"), out);
        // The rival mod turns Skein off as a whole, which shows in the state line rather than per
        // phase.
        assertTrue(out.contains("state: disabled: DimThreads is installed"), out);
    }
}
