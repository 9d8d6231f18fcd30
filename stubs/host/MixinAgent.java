// Stand-in for the mod loader's part: not NeoForge/FML; a Java agent that starts the real Mixin and applies Skein's mixins as classes load.
package host;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Run with {@code -javaagent:skein-host.jar}. Starts Mixin over the application class path, adds
 * the mixin configs (default {@code skein.mixins.json}; {@code -Dskein.mixinConfigs=a.json,b.json}
 * names others), and passes every class the application loads through Mixin's transformer.
 */
public final class MixinAgent {

    /**
     * Classes never handed to Mixin: the JDK's, Mixin's, ASM's, MixinExtras' and the agent's own,
     * and the libraries Mixin itself loads while it transforms (JSON, logging).
     */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/", "host/",
        "com/google/gson/", "org/slf4j/", "org/apache/logging/"
    };

    private static IMixinTransformer transformer;

    /** ClassLoader.defineClass, for the classes Mixin generates, which no class path holds. */
    private static Method defineClass;

    /** The inner classes of transformed targets already looked for among Mixin's generated ones. */
    private static final Set<String> named = ConcurrentHashMap.newKeySet();

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException, IOException {
        // Chosen by name, so the LaunchWrapper and ModLauncher services that Mixin's jar also
        // lists are never tried.
        System.setProperty("mixin.service", HostMixinService.class.getName());

        MixinBootstrap.init();
        String configs = System.getProperty("skein.mixinConfigs", "skein.mixins.json");
        for (String config : configs.split(",")) {
            if (!config.isBlank()) {
                Mixins.addConfiguration(config.strip());
            }
        }

        // A loader moves Mixin on to the DEFAULT phase once its configs are in; the method is
        // not public.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // The stand-in runs a dedicated server.
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.SERVER);

        // Creating the transformer makes it the active one, which MixinExtras needs.
        transformer = HostMixinService.transformerFactory().createTransformer();
        MixinExtrasBootstrap.init();

        // Each other mod named installed (skein.mods) goes on the class path from its own jar, as
        // a loader adds the jars of its mods folder; the classes of the others stay out of reach.
        for (String id : System.getProperty("skein.mods", "").split(",")) {
            Path jar = modJar(id.strip());
            if (!id.isBlank() && Files.isRegularFile(jar)) {
                instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
            }
        }

        // A loader defines the classes Mixin generates for a mixin's inner classes when asked for
        // them; this one defines them beside the target that names them.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);

        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                return redefined == null ? MixinAgent.transform(loader, className, bytes) : null;
            }
        });
    }

    /** The jar of a mod's stand-ins: target/mods/<id>.jar, beside the host's classes. */
    public static Path modJar(String id) {
        try {
            Path host = Path.of(MixinAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return host.getParent().resolve("mods").resolve(id + ".jar");
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The transformed class, or null to keep it as it is. */
    static byte[] transform(ClassLoader loader, String className, byte[] bytes) {
        // Classes of the boot loader and hidden classes (no name) are left alone.
        if (loader == null || className == null) {
            return null;
        }

        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return null;
            }
        }

        String name = className.replace('/', '.');
        try {
            byte[] transformed = transformer.transformClassBytes(name, name, bytes);
            if (transformed == bytes) {
                return null;
            }
            defineGenerated(loader, className, transformed);
            return transformed;
        } catch (Throwable failure) {
            // The JVM would drop this silently and load the class unchanged, so say it loudly.
            System.err.println("[host] Mixin failed to transform " + name + "; it loads without its mixins");
            failure.printStackTrace();
            return null;
        }
    }

    /** Defines in the loader each class Mixin generated that the target names as its own inner class. */
    private static void defineGenerated(ClassLoader loader, String className, byte[] target) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(target);
        char[] chars = new char[reader.getMaxStringLength()];
        for (int i = 1; i < reader.getItemCount(); i++) {
            int at = reader.getItem(i);
            // 7 tags a CONSTANT_Class entry; its content names the class.
            if (at == 0 || target[at - 1] != 7) {
                continue;
            }
            String inner = reader.readUTF8(at, chars);
            // An outer class names its nested classes' inner classes too; each is defined once.
            if (!inner.startsWith(className + "$") || !named.add(inner)) {
                continue;
            }
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), inner.replace('/', '.'));
            if (generated != null) {
                defineClass.invoke(loader, inner.replace('/', '.'), generated, 0, generated.length);
            }
        }
    }
}
