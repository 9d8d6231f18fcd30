/*
 * A Mixin config plugin that picks the compatibility mixins and reports them to Hooks. getMixins
 * checks which mods are installed and, for most, whether the mod's file contains the class being
 * targeted, then gives the chosen names to Hooks.expectMixins. acceptTargets hands the targets to
 * Hooks.expect, and postApply reports each applied mixin to Hooks.applied, recording a failure to
 * check as unverifiable rather than failing. shouldApplyMixin accepts every mixin, so all
 * selection happens in getMixins.
 */
package com.elbenia.skein;

import com.elbenia.skein.core.Hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.apache.logging.log4j.LogManager;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Adds the compatibility mixins only for mods that are installed and ship the targeted class, and
 * reports the expected and applied mixins to {@link Hooks}.
 */
public final class SkeinMixinPlugin implements IMixinConfigPlugin {

    private static final String SPEEDEE_ENTITY = "speedeeentity";
    private static final String C2ME_SCHEDULING = "c2me_opts_scheduling";
    /**
     * A mixin name relative to the mixin package; postApply also matches it as a class-name
     * suffix.
     */
    private static final String MID_TICK_TASKS = "compat.MidTickChunkTasksMixin";
    private static final String LITHIUM_STATUS_TRACKER = "net/caffeinemc/mods/lithium/common/world/chunk/ChunkStatusTracker.class";
    /**
     * Default used until onLoad supplies the package actually configured.
     */
    private String mixinPackage = "com.elbenia.skein.mixin";

    @Override public void onLoad(final String mixinPackage) {
        this.mixinPackage = mixinPackage;
    }

    /**
     * Returning null leaves the refmap to the mixin config.
     */
    @Override public String getRefMapperConfig() { return null; }

    @Override public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Every target is accepted; mixins that should not apply are kept out of getMixins
        // instead.
        return true;
    }

    @Override public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
        Hooks.expect(myTargets);
    }

    @Override public List<String> getMixins() {
        List<String> mixins = new ArrayList<>();
        // Any of these mods may ship Lithium's chunk status tracker.
        for (String lithium : List.of("lithium", "radium", "superchunk")) {
            if (installed(lithium)
                    && containsClass(lithium, LITHIUM_STATUS_TRACKER)) {
                mixins.add("compat.LithiumChunkStatusTrackerMixin");
                break;
            }
        }
        // Each Lithium mixin needs its own class to be present in Lithium's file, not just Lithium
        // installed.
        if (installed("lithium")
                && containsClass("lithium", "net/caffeinemc/mods/lithium/mixin/util/block_entity_retrieval/LevelMixin.class")) {
            mixins.add("compat.LithiumBlockEntityRetrievalMixin");
        }
        if (installed("lithium")
                && containsClass("lithium", "net/caffeinemc/mods/lithium/mixin/world/chunk_ticking/random_block_ticking/ServerLevelMixin.class")) {
            mixins.add("compat.LithiumRandomTickMixin");
        }
        if (installed("lithium")
                && containsClass("lithium", "net/caffeinemc/mods/lithium/common/world/interests/PointOfInterestStorageExtended.class")) {
            mixins.add("compat.LithiumPoiMixin");
        }
        // This mixin and the ones for ritchiesprojectilelib and irons_spellbooks are added when
        // the mod is installed, with no class check.
        if (installed("neruina")) {
            mixins.add("compat.NeruinaTickHandlerMixin");
        }
        if (installed("ritchiesprojectilelib")) {
            mixins.add("compat.RplChunkManagerMixin");
        }
        if (installed("alternate_current")
                && containsClass("alternate_current", "alternate/current/interfaces/mixin/IServerLevel.class")) {
            // The level mixin and its accessor are always added together.
            mixins.add("compat.AlternateCurrentLevelMixin");
            mixins.add("compat.AlternateCurrentServerAccessor");
        }
        if (installed(C2ME_SCHEDULING)
                && containsClass(C2ME_SCHEDULING, "com/ishland/c2me/opts/scheduling/common/ServerMidTickTask.class")) {
            mixins.add(MID_TICK_TASKS);
        }
        if (installed("irons_spellbooks")) {
            mixins.add("compat.IronsKnockbackMixin");
        }
        if (installed(SPEEDEE_ENTITY)) {
            // These four are added whenever SpeeDeeEntity is installed; the two pairs below depend
            // on its file contents.
            mixins.addAll(List.of("compat.OFEMUtilMixin", "compat.SpeeDeeTickCacheMixin", "compat.SpeeDeeLevelMixin",
                    "compat.SpeeDeeBlockChangeMixin"));
            // Optional parts depend on which SpeeDeeEntity classes the installed build ships.
            boolean indexed = containsClass(SPEEDEE_ENTITY,
                    "com/elbenia/speedeeentity/ofem/EntityColliders.class");
            if (indexed) {
                mixins.add("compat.SpeeDeeEntityCollidersMixin");
                mixins.add("compat.SpeeDeeEpochAccessor");
            }
            boolean memo = containsClass(SPEEDEE_ENTITY, "com/elbenia/speedeeentity/ofem/MoveMemo.class");
            if (memo) {
                mixins.add("compat.SpeeDeeCacheHolderMixin");
                mixins.add("compat.SpeeDeeBlockEpochMixin");
            }
            // The message's two optional parts come from the memo and indexed checks, so it lists
            // only what was added.
            LogManager.getLogger("Skein")
                    .info("Skein: SpeeDeeEntity found; per-thread clearance caches{}{}, with block-change invalidation",
                            memo ? " and move memos" : "", indexed ? " and a shared per-tick collider index" : "");
        }
        // Names are reported together with the package so Hooks can match them against what
        // postApply later sees.
        Hooks.expectMixins(mixinPackage, mixins);
        return mixins;
    }

    @Override public void preApply(final String targetClassName, final ClassNode targetClass,
                                   final String mixinClassName, final IMixinInfo mixinInfo) {
    }

    @Override public void postApply(final String targetClassName, final ClassNode targetClass,
                                    final String mixinClassName, final IMixinInfo mixinInfo) {
        // The mid-tick mixin is not reported when its target has no executeTasksMidTick method.
        if (mixinClassName.endsWith("." + MID_TICK_TASKS)
                && targetClass.methods.stream().noneMatch(m -> m.name.equals("executeTasksMidTick"))) {
            return;
        }
        // A mixin whose application cannot be checked is reported as unverifiable instead of
        // failing the load.
        try {
            // Any Throwable from the check, errors included, is caught and reported as
            // unverifiable.
            Hooks.applied(targetClassName, targetClass, mixinClassName, mixinInfo);
        } catch (final Throwable failure) {
            Hooks.unverifiable(targetClassName, mixinClassName, failure);
        }
    }

    /**
     * Any failure while looking the mod up or reading its file, including a mod that is not
     * loaded, returns false.
     */
    private static boolean containsClass(final String modId, final String path) {
        try {
            return FMLLoader.getCurrent().getLoadingModList().getModFileById(modId)
                    .getFile().getContents().containsFile(path);
        } catch (final Throwable notAvailable) {
            return false;
        }
    }

    /**
     * A mod is installed when the loading mod list has a file for its id; if the list cannot be
     * read, the compat mixin is skipped and the reason goes to standard error.
     */
    private static boolean installed(final String modId) {
        try {
            return FMLLoader.getCurrent().getLoadingModList().getModFileById(modId) != null;
        } catch (final Throwable notAvailable) {
            System.err.println("[Skein] could not read the mod list while preparing mixins; compatibility mixin for "
                    + modId + " not applied: " + notAvailable);
            return false;
        }
    }
}
