// Stand-in for the mod loader's part: not NeoForge/FML; passes Mixin's log lines to SLF4J, where Skein's own lines go.
package host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

public final class MixinLogger extends LoggerAdapterAbstract {

    /** Every warning or error Mixin logged, for the tests that check all mixins applied cleanly. */
    public static final List<String> PROBLEMS = new CopyOnWriteArrayList<>();

    private final Logger logger;

    public MixinLogger(String name) {
        super(name);
        this.logger = LoggerFactory.getLogger(name);
    }

    @Override
    public String getType() {
        return "SLF4J";
    }

    @Override
    public void catching(Level level, Throwable thrown) {
        log(level, "Catching " + thrown, thrown);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        // SLF4J formats "{}" like Mixin does, and takes a trailing Throwable as the cause.
        if (level.ordinal() <= Level.WARN.ordinal()) PROBLEMS.add(message);
        // Of Mixin's "Mixing X from config into target" lines, those of the compat mixins (for
        // other mods) show in the start-up log.
        if (message.startsWith("Mixing ") && params.length > 0 && String.valueOf(params[0]).startsWith("compat.")) {
            level = Level.INFO;
        }
        logger.atLevel(toSlf4j(level)).log(message, params);
    }

    @Override
    public void log(Level level, String message, Throwable thrown) {
        if (level.ordinal() <= Level.WARN.ordinal()) PROBLEMS.add(message);
        logger.atLevel(toSlf4j(level)).setCause(thrown).log(message);
    }

    @Override
    public <T extends Throwable> T throwing(T thrown) {
        log(Level.WARN, "Throwing " + thrown, thrown);
        return thrown;
    }

    private static org.slf4j.event.Level toSlf4j(Level level) {
        return switch (level) {
            case FATAL, ERROR -> org.slf4j.event.Level.ERROR;
            case WARN -> org.slf4j.event.Level.WARN;
            case INFO -> org.slf4j.event.Level.INFO;
            case DEBUG -> org.slf4j.event.Level.DEBUG;
            case TRACE -> org.slf4j.event.Level.TRACE;
        };
    }
}
