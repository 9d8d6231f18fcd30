// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One config file and its spec. {@link #load} writes the defaults when the file is absent and reads
 * it into the spec; {@link #reloadIfChanged} re-reads it when it changed on disk.
 */
public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfig.class);

    public enum Type {
        COMMON
    }

    private final ModConfigSpec spec;
    private final Path file;
    private String lastText;
    private FileTime lastModified;
    private long lastSize = -1;

    public ModConfig(ModConfigSpec spec, Path file) {
        this.spec = spec;
        this.file = file;
    }

    public Path getFullPath() {
        return file;
    }

    /** Writes the defaults when the file is absent, then reads it into the spec's values. */
    public void load() {
        read();
    }

    /** True when the file changed on disk since the last read and was read again. */
    public boolean reloadIfChanged() {
        if (Files.exists(file)) {
            try {
                if (Files.getLastModifiedTime(file).equals(lastModified) && Files.size(file) == lastSize) return false;
            } catch (IOException e) {
                return false;
            }
        }
        return read();
    }

    /** False when the text is unchanged or could not be parsed (the values then stay as they were). */
    private boolean read() {
        try {
            if (!Files.exists(file)) write(spec.toToml(true));
            String text = Files.readString(file, StandardCharsets.UTF_8);
            stamp();
            if (text.equals(lastText)) return false;
            lastText = text;
            CommentedConfig parsed = new TomlParser().parse(new StringReader(text));
            List<String> corrected = spec.load(parsed);
            if (!corrected.isEmpty()) {
                LOGGER.warn("Config {}: {} missing or invalid, set to the default and written back", file, corrected);
                write(spec.toToml(false));
                lastText = Files.readString(file, StandardCharsets.UTF_8);
                stamp();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read config {}; keeping the values in use: {}", file, e.toString());
            return false;
        }
    }

    private void write(CommentedConfig config) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        StringWriter out = new StringWriter();
        new TomlWriter().write(config, out);
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    private void stamp() throws IOException {
        lastModified = Files.getLastModifiedTime(file);
        lastSize = Files.size(file);
    }
}
