// Stand-in for Minecraft's net.minecraft.server.level.ChunkResult: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

/** The outcome of a chunk request: the chunk, or an error message. */
public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String message) {
        return new Fail<>(message);
    }

    T orElse(T other);

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public T orElse(T other) {
            return this.value;
        }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        public T orElse(T other) {
            return other;
        }
    }
}
