package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The plugin lists a compat mixin only for a mod that is installed and ships the targeted class. */
class SkeinMixinPluginTest {
    static List<String> mixinsWith(String mods) {
        System.setProperty("skein.mods", mods);
        return new SkeinMixinPlugin().getMixins();
    }

    @Test
    void aModThatIsNotInstalledGetsNone() {
        assertEquals(List.of(), mixinsWith(""));
    }

    @Test
    void anInstalledModThatShipsTheTargetedClassGetsItsMixins() {
        assertEquals(List.of("compat.AlternateCurrentLevelMixin", "compat.AlternateCurrentServerAccessor"),
                mixinsWith("alternate_current"));
    }

    @Test
    void anInstalledModWithoutTheTargetedClassGetsNone() {
        // radium may ship Lithium's chunk status tracker; this one does not
        assertEquals(List.of(), mixinsWith("radium"));
    }
}
