// Stand-in for NeoForge's net.neoforged.fml.jarcontents.JarContents: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.jarcontents;

/**
 * A mod's files. There are no separate jars here: every installed mod shares the class path, so a
 * file counts as the mod's when that resource is on the class path.
 */
public class JarContents {
    public boolean containsFile(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null && context.getResource(name) != null) return true;
        ClassLoader own = JarContents.class.getClassLoader();
        if (own != null && own.getResource(name) != null) return true;
        return ClassLoader.getSystemResource(name) != null;
    }
}
