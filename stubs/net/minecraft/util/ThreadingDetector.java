// Stand-in for Minecraft's net.minecraft.util.ThreadingDetector: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;

public class ThreadingDetector {
    /** The exception thrown when two threads used a single-threaded object at once. */
    public static ReportedException makeThreadingException(String name, Thread other) {
        String message = "Accessing " + name + " from multiple threads"
                + (other != null ? " (other thread: " + other.getName() + ")" : "");
        return new ReportedException(CrashReport.forThrowable(new IllegalStateException(message), message));
    }
}
