// Stand-in for Minecraft's net.minecraft.ReportedException: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft;

/** An unchecked exception carrying a crash report. */
public class ReportedException extends RuntimeException {
    private final CrashReport report;

    public ReportedException(CrashReport report) {
        super(report.getTitle(), report.getException());
        this.report = report;
    }

    public CrashReport getReport() {
        return this.report;
    }
}
