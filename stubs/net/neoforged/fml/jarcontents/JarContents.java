// Stand-in for NeoForge's net.neoforged.fml.jarcontents.JarContents: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.jarcontents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

/** A mod's files: the entries of its jar (the host's target/mods/<id>.jar); none when it has no jar. */
public class JarContents {
    private final Path jar;

    public JarContents(Path jar) {
        this.jar = jar;
    }

    public boolean containsFile(String path) {
        if (!Files.isRegularFile(jar)) return false;
        try (JarFile file = new JarFile(jar.toFile())) {
            return file.getEntry(path.startsWith("/") ? path.substring(1) : path) != null;
        } catch (IOException unreadable) {
            return false;
        }
    }
}
