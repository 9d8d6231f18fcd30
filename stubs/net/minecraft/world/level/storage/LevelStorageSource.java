// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/** The folder that holds saved worlds. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(this.baseDir.resolve(levelId), levelId);
    }

    /** One world's folder, open for reading and writing. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;
        private final String levelId;

        public LevelStorageAccess(Path levelDirectory, String levelId) {
            this.levelDirectory = levelDirectory;
            this.levelId = levelId;
        }

        public String getLevelId() {
            return this.levelId;
        }

        public Path getLevelDirectory() {
            return this.levelDirectory;
        }

        @Override
        public void close() {
        }
    }
}
