package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.ChunkScan;

import host.Server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Saving with the pool writes the same overworld chunks as saving without it. */
class ParallelSavingTest {
    static Server server;
    static ChunkMap map;
    static final List<ChunkAccess> chunks = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // 23 by 23 chunks around spawn: more than saving.minChunks (256) and than the 512 holders
        // the narrowed unload walk starts at.
        System.setProperty("skein.spawnRadius", "11");
        server = TestServer.start("general.threadCount", 4);
        map = server.server.overworld().getChunkSource().chunkMap;
        for (ChunkHolder holder : map.getChunks()) chunks.add(holder.getLatestChunk());
    }

    @Test
    void autosaveWritesTheSameChunksOnThePoolAsOnTheServerThread() {
        TestServer.set("saving.enabled", false);
        TestServer.tick(server, 1);
        List<Integer> serial = autosave();
        TestServer.set("saving.enabled", true);
        TestServer.tick(server, 1);
        List<Integer> parallel = autosave();
        assertEquals(serial, parallel);
        assertEquals(chunks.size(), parallel.size());
    }

    @Test
    void theUnloadWalkNarrowedOnThePoolSavesTheChunksTheFullWalkWould() {
        // No chunk changed and no save cooldown: then every other chunk changes.
        for (ChunkAccess chunk : chunks) chunk.tryMarkSaved();
        map.saveAllChunks(false);
        for (int i = 0; i < chunks.size(); i += 2) chunks.get(i).markUnsaved();
        long scans = ChunkScan.saveScans();
        // The chunk map's own tick, without the rest of the world's tick changing more chunks.
        map.tick(() -> true);
        List<Integer> saved = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) if (!chunks.get(i).isUnsaved() && i % 2 == 0) saved.add(i);
        // The full walk saves the first 20 changed chunks in the holders' order.
        assertEquals(List.of(0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38), saved);
        assertTrue(ChunkScan.saveScans() > scans);
    }

    /** Changes every overworld chunk, runs the autosave's save, and lists the chunks (by index) it wrote. */
    static List<Integer> autosave() {
        for (ChunkAccess chunk : chunks) chunk.markUnsaved();
        server.server.saveEverything(true, false, false);
        List<Integer> saved = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) if (!chunks.get(i).isUnsaved()) saved.add(i);
        return saved;
    }
}
